package app.ui;

import android.window.OnBackInvokedDispatcher;

/**
 * 시스템 '뒤로' 콜백 등록 래퍼.
 */
public abstract class BackCompat {

    /** 뒤로 콜백을 기본 우선순위로 등록한다. */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher,
                                     BackCallback callback) {
        // Needs API 33 or higher, where OnBackInvokedDispatcher exists.
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback);
    }
}
