/*
 * Splits a list of {x, y, z} triples into parallel coordinate arrays tagged with an id.
 */
package app.ui;

import java.util.List;

public final class TilePositions { public final int id; public final int[] xs,ys,zs; public TilePositions(int id,List<int[]> tiles){this.id=id; int n=tiles.size(); xs=new int[n]; ys=new int[n]; zs=new int[n]; for(int i=0;i<n;i++){xs[i]=tiles.get(i)[0]; ys[i]=tiles.get(i)[1]; zs[i]=tiles.get(i)[2];} } }
