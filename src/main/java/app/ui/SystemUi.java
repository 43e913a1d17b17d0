package app.ui;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * 창·시스템 바 관련 API 래퍼.
 */
public abstract class SystemUi {

    /** 시스템 바를 스와이프하면 잠시 보이게 하는 동작으로 설정한다. */
    public static void setSwipeBarsBehavior(WindowInsetsController c) {
        // Needs API 30 or higher, so callers must check the version first.
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** 콘텐츠가 시스템 바 영역까지 창 전체에 그려지게 한다. */
    public static void disableFitSystemWindows(Window w) {
        // Needs API 30 or higher; insets must then be handled by listeners such as
        // InsetsPaddingListener.
        w.setDecorFitsSystemWindows(false);
    }
}
