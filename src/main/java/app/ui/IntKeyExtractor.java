/*
 * Supplies int keys. For GameStats tiles, mode 0 gives layer, 1 gives x+y and 2 gives x. For int
 * arrays, mode 3 gives element 1 and other modes give element 0.
 */
package app.ui;

import java.util.function.ToIntFunction;

public final class IntKeyExtractor implements ToIntFunction { public final int mode; public IntKeyExtractor(int mode){ this.mode=mode; } @Override public int applyAsInt(Object value){ switch(mode){ case 0: return ((GameStats)value).layer; case 1: { GameStats tile=(GameStats)value; return tile.x+tile.y; } case 2: return ((GameStats)value).x; case 3: return ((int[])value)[1]; default: return ((int[])value)[0]; } } }
