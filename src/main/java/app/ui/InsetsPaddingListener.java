package app.ui;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * 뷰에 디스플레이 컷아웃 안전 영역만큼의 패딩과 고정 패딩을 더해 적용한다.
 * 컷아웃 정보는 API 28 이상에서만 쓴다.
 */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final int padding;    // 안전 영역에 더할 패딩 px

    public InsetsPaddingListener(int pad) {
        this.padding = pad;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets ins) {
        // Stays 0 below API 28 or without a cutout, so only the fixed padding applies.
        int l = 0, t = 0, ri = 0, b = 0;    // safe-area insets (>= API 28)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cut = ins.getDisplayCutout();
            if (cut != null) {
                l = cut.getSafeInsetLeft();  t = cut.getSafeInsetTop();
                ri = cut.getSafeInsetRight(); b = cut.getSafeInsetBottom();
            }
        }
        view.setPadding(l + padding, t + padding, ri + padding, b + padding);
        // Returns the insets without consuming them, so child views still receive them.
        return ins;
    }
}
