/*
 * Feeds a ValueAnimator's float value into the board's drawing state and redraws. Mode 0 writes it
 * as a Segment effect's progress; any other mode stores it in the view's cellProgress map under a
 * GameStats tile.
 */
package app.ui;

import android.animation.ValueAnimator;

import com.callevex.jadetilegarden.BoardView;

public final class BoardAnimationUpdater implements ValueAnimator.AnimatorUpdateListener { public final BoardView view; public final Object target; public final int mode;
	public BoardAnimationUpdater(BoardView view,Object target,int mode){ this.mode=mode; this.view=view; this.target=target; }
	@Override public void onAnimationUpdate(ValueAnimator animation){
		switch(mode){ case 0: { Segment effect=(Segment)target; effect.progress=(Float)animation.getAnimatedValue(); view.invalidate(); break; }
			default: { GameStats tile=(GameStats)target; view.cellProgress.put(tile,(Float)animation.getAnimatedValue()); view.invalidate(); break; } } }
}
