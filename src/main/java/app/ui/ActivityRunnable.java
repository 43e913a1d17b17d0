/*
 * Runs one of three actions on the captured target, chosen by kind. Kind 0 plays sound 9 and kind
 * 1 clears the message text, both on a GameActivity; any other kind acts on an AppUpdater.
 */
package app.ui;

import com.callevex.jadetilegarden.GameActivity;

/**
 * Runnable whose behaviour is selected by kind; the target is captured in a final field.
 */
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((GameActivity) target).sounds.play(9);
                break;
            case 1:
                ((GameActivity) target).messageView.setText(null);
                break;
            default:
                // Every kind other than 0 or 1 reaches here, so the target must then be an
                // AppUpdater or the cast throws.
                AppUpdater updater = (AppUpdater) target;
                updater.dismissDialog();
                if (updater.resumed)
                    updater.resumeInstall();
                break;
        }
    }
}
