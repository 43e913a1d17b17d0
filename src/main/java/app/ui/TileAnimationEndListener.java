/*
 * When a tile's animation ends, removes its animator and progress entries from the board. It does
 * so only if the view still maps the tile to this same animator, so a newer animation for that
 * tile keeps its state.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.callevex.jadetilegarden.BoardView;

public final class TileAnimationEndListener extends AnimatorListenerAdapter { public final BoardView view; public final GameStats tile; public final ValueAnimator animator;
	public TileAnimationEndListener(BoardView view,GameStats tile,ValueAnimator animator){ super(); this.view=view; this.tile=tile; this.animator=animator; }
	@Override public void onAnimationEnd(Animator animation){ if(view.cellAnimators.get(tile)==animator){ view.cellAnimators.remove(tile); view.cellProgress.remove(tile); } } }
