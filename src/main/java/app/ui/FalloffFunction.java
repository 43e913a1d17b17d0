/*
 * Gives the strongest value at a point over a set of shapes. Mode 0 reads boxes {cx, cy,
 * half-width, half-height, boost} and yields 0.7 plus boost times nearness inside a box. Other
 * modes read Gaussian clouds {cx, cy, radius, strength}, with y stretched by 1.6.
 */
package app.ui;

import java.util.ArrayList;

public final class FalloffFunction implements DoubleBinaryFunction {
	public final int mode; public final Object params;
	public FalloffFunction(int mode,Object params){ this.mode=mode; this.params=params; }
	@Override public double evaluate(double x,double y){ switch(mode){ case 0:{ double best=0; for(double[] part:(ArrayList<double[]>)params){ double distance=Math.max(Math.abs(x-part[0])/part[2],Math.abs(y-part[1])/part[3]); if(distance<1) best=Math.max(best,(0.7+part[4]*(1-distance))); } return best; } default:{ double best=0; for(double[] cloud:(double[][])params){ double distance=Math.hypot(x-cloud[0],(y-cloud[1])*1.6)/cloud[2]; best=Math.max(best,Math.exp(-distance*distance)*cloud[3]); } return best; } } }
}
