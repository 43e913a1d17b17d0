/*
 * When an effect's animation ends, removes its Segment from the board's effects and redraws the
 * board without it.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.callevex.jadetilegarden.BoardView;

public final class TileRemoveListener extends AnimatorListenerAdapter { public final BoardView view; public final Segment sprite;
	public TileRemoveListener(BoardView view,Segment sprite){ super(); this.view=view; this.sprite=sprite; }
	@Override public void onAnimationEnd(Animator animation){ view.effects.remove(sprite); view.invalidate(); } }
