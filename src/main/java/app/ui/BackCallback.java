/*
 * Forwards each back invocation to GameActivity.handleBack. It holds a reference to that activity
 * for as long as the callback is registered.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import com.callevex.jadetilegarden.GameActivity;

/** API 33 이상의 '뒤로' 콜백 - GameActivity.handleBack으로 넘긴다. */
public final class BackCallback implements OnBackInvokedCallback {
    public final GameActivity activity;

    public BackCallback(GameActivity activity) { this.activity = activity; }

    @Override
    public final void onBackInvoked() { activity.handleBack(); }
}
