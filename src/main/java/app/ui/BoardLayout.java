/*
 * Fits the unremoved tiles into a view of the given size and converts tile grid positions to
 * screen pixels; findTileAt applies the same transform in reverse for hit tests.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class BoardLayout {
	public final float tileWidth, tileHeight; public final float scale, offsetX, offsetY;
	public BoardLayout(ArrayList<GameStats> tiles,float zoom,int width,int height,float inset){
		// Grid step per unit: zoom 0 gives 84 by 112, and zoom 1 gives 168 by 201.6.
		tileWidth=168f*(1f+zoom)/2f;
		tileHeight=224f*(1f+0.8f*zoom)/2f;
		float left=Float.MAX_VALUE,top=Float.MAX_VALUE,right=-Float.MAX_VALUE,bottom=-Float.MAX_VALUE;
		for(GameStats t:tiles){
			if(t.removed) continue;
			float x=t.x*tileWidth-14*t.layer-6, y=t.y*tileHeight-18*t.layer-6;
			left=Math.min(left,x); top=Math.min(top,y); right=Math.max(right,x+210f); bottom=Math.max(bottom,y+270f);
		}
		float boardWidth=right-left,boardHeight=bottom-top;
		// Scale is capped at 1.15, and the offsets centre the bounding box in the view.
		scale=Math.min(1.15f,Math.min((width-inset*2)/boardWidth,(height-inset*2)/boardHeight));
		offsetX=(width-boardWidth*scale)/2f-left*scale; offsetY=(height-boardHeight*scale)/2f-top*scale;
	}
	public float tileToScreenX(GameStats tile){ return offsetX+scale*(tile.x*tileWidth-14*tile.layer); }
	public float tileToScreenY(GameStats tile){ return offsetY+scale*(tile.y*tileHeight-18*tile.layer); }
	public float scaledTileWidth(){ return scale*168f; }
	public GameStats findTileAt(List<GameStats> tiles,float x,float y){
		// Scans from the end of the list, so later tiles win over earlier tiles that overlap them.
		for(int i=tiles.size()-1;i>=0;i--){
			GameStats t=tiles.get(i); if(t.removed) continue;
			// Converts the touch into the tile's unscaled frame. The six-point outline is the tile
			// face with two cut corners, and a point inside it or within 18 units of an edge is a
			// hit.
			float u=(x-tileToScreenX(t))/scale+6,v=(y-tileToScreenY(t))/scale+6;
			double distance=Double.MAX_VALUE; boolean inside=true; double[] xs={24,156,170,170,38,24}, ys={24,24,42,230,230,212};
			for(int p=0;p<6;p++){ int q=(p+1)%6; double ex=xs[q]-xs[p], ey=ys[q]-ys[p], px=u-xs[p], py=v-ys[p]; inside &= (ex*py-ey*px)>=0; double h=Math.max(0,Math.min(1,(px*ex+py*ey)/(ex*ex+ey*ey))); distance=Math.min(distance,Math.hypot(px-h*ex,py-h*ey)); }
			if(inside) distance=0; if(distance<=18) return t;
		}
		return null;
	}
}
