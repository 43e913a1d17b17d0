/*
 * Copies a ValueAnimator's float value into a view's animation field and redraws the view. Mode 0
 * drives the board's feverPulse, mode 1 its hintPulse, and any other mode a ShopPreviewView's
 * progress. The view passed in must be the type its mode casts to.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

import com.callevex.jadetilegarden.BoardView;

public final class ViewAnimationUpdater implements ValueAnimator.AnimatorUpdateListener { public final View view; public final int mode;
	public ViewAnimationUpdater(View view,int mode){ this.mode=mode; this.view=view; }
	@Override public void onAnimationUpdate(ValueAnimator animation){
		switch(mode){ case 0: { BoardView board=(BoardView)view; board.feverPulse=(Float)animation.getAnimatedValue(); board.invalidate(); break; }
			case 1: { BoardView board=(BoardView)view; board.hintPulse=(Float)animation.getAnimatedValue(); board.invalidate(); break; }
			default: { ShopPreviewView shopPreview=(ShopPreviewView)view; shopPreview.progress=(Float)animation.getAnimatedValue(); shopPreview.invalidate(); } } }
}
