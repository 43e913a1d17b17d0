/*
 * Deals tile types to positions through TileUtils.generateDeal and finds moves. A BoardIndex built
 * from tile positions decides which tiles are free, and findBestPair prefers the matching free
 * pair on the highest layers. redeal reshuffles the types of unremoved tiles and falls back to a
 * flat layout. rebuildGrid must run again whenever tile positions change.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Random;

public final class TileDealer {
	public final ArrayList<GameStats> tiles; public BoardIndex index;
	public TileDealer(ArrayList<GameStats> tiles){ this.tiles=tiles; rebuildGrid(); }
	/**
	 * x, y and layer are read from each tile; on success each tile's type is overwritten with its
	 * dealt type.
	 */
	public static boolean solveMatching(ArrayList<GameStats> list,int[] expected,Random random){ int count=list.size(); int[] x=new int[count], y=new int[count], z=new int[count], result=new int[count]; for(int i=0;i<count;i++){ x[i]=list.get(i).x; y[i]=list.get(i).y; z[i]=list.get(i).layer; } if(TileUtils.generateDeal(x,y,z,expected,random,result)==null) return false; for(int i=0;i<count;i++) list.get(i).type=result[i]; return true; }
	// Types 34 to 37 match each other, as do all types from 38 up.
	public GameStats[] findBestPair(){ ArrayList<GameStats> free=availableTiles(); GameStats[] best=null; int bestLayers=-1; for(int a=0;a<free.size();a++) for(int b=a+1;b<free.size();b++){ GameStats first=free.get(a), second=free.get(b); int firstType=first.type, secondType=second.type; if(firstType>=34) firstType=firstType<38?34:38; if(secondType>=34) secondType=secondType<38?34:38; if(firstType!=secondType) continue; int layers=first.layer+second.layer; if(layers>bestLayers){ best=new GameStats[]{first,second}; bestLayers=layers; } } return best; }
	/**
	 * Removed tiles do not block others.
	 */
	public ArrayList<GameStats> availableTiles(){ int count=tiles.size(); boolean[] open=new boolean[count]; for(int i=0;i<count;i++) open[i]=!tiles.get(i).removed; ArrayList<GameStats> result=new ArrayList<>(); for(int i=0;i<count;i++) if(index.isFree(i,open)) result.add(tiles.get(i)); return result; }
	public void rebuildGrid(){ int count=tiles.size(); int[] x=new int[count],y=new int[count],z=new int[count]; for(int i=0;i<count;i++){ GameStats tile=tiles.get(i); x[i]=tile.x; y[i]=tile.y; z[i]=tile.layer; } index=BoardIndex.build(x,y,z); }
	// Returns true only when the tiles had to be laid out again.
	public boolean redeal(Random random){
		ArrayList<GameStats> free=new ArrayList<>(); for(GameStats tile:tiles) if(!tile.removed) free.add(tile);
		if(free.isEmpty()) return false;
		// Groups types as findBestPair does, so 34 to 37 count under 34 and 38 and up under 38;
		// counts is therefore indexed up to 38.
		int count=free.size(); int[] counts=new int[Constants.tileTypeCount]; for(GameStats tile:free){ int type=tile.type; if(type>=34) type=type<38?34:38; counts[type]++; }
		// One entry per pair: counts {0:4, 34:2} gives expected [0,0,34].
		int[] expected=new int[count/2]; int position=0; for(int star=0;star<counts.length;star++) for(int pair=0;pair<counts[star]/2;pair++) expected[position++]=star;
		// A Fisher-Yates shuffle, so the solver gets the pairs in random order.
		for(int i=expected.length-1;i>0;i--){ int swap=random.nextInt(i+1); int temp=expected[i]; expected[i]=expected[swap]; expected[swap]=temp; }
		// This first try keeps positions and changes only types; false means no relayout happened.
		if(solveMatching(free,expected,random)) return false;
		// Fallback: lay the free tiles out flat in a spaced grid and solve again.
		int left=Integer.MAX_VALUE,right=Integer.MIN_VALUE,top=Integer.MAX_VALUE,bottom=Integer.MIN_VALUE;
		for(GameStats tile:free){ left=Math.min(left,tile.x); right=Math.max(right,tile.x); top=Math.min(top,tile.y); bottom=Math.max(bottom,tile.y); }
		// Columns = ceil(sqrt(2.5n)), at least 2. For 10 tiles this gives 5 columns and 2 rows.
		count=free.size(); int columns=Math.max(2,(int)Math.ceil(Math.sqrt(count*2.5))), rows=(count+columns-1)/columns;
		int offsetX=(left+right)/2, offsetY=(top+bottom)/2;
		// Tiles sit two units apart on layer 0, and each row is shifted left by its own tile
		// count. With 5 tiles in row 0 and offsetX 10, x runs 5, 7, 9, 11, 13.
		for(int i=0;i<count;i++){ int row=i/columns, rowCount=Math.min(columns,count-row*columns); GameStats tile=free.get(i); tile.x=offsetX+(i%columns)*2-rowCount; tile.y=offsetY+row*2-rows; tile.layer=0; }
		rebuildGrid();
		if(solveMatching(free,expected,random)) return true;
		// Even the flat layout could not be dealt, so the caller gets the exception.
		throw new IllegalStateException("flat redeal failed");
	}
}
