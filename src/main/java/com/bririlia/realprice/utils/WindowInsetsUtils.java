/*
 * Pads views so that content clears the system bars on Android 15 and later, where edge-to-edge is
 * enforced; on older versions every method returns without making a change. apply finds the
 * activity's content view, then pads a child with id toolbar at the top and the content view
 * itself at the bottom. Each helper installs an insets listener and requests a dispatch so the
 * padding takes effect right away.
 */
package com.bririlia.realprice.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bririlia.realprice.R;

public class WindowInsetsUtils {

    private static boolean isEdgeToEdgeEnforced() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    public static void applyTopSystemBarPadding(View view) {
        if (!isEdgeToEdgeEnforced()) {
            return;
        }

        // Captured once, so each inset dispatch starts from the original value and repeated
        // dispatches do not keep adding the bar height.
        int originalPaddingTop = view.getPaddingTop();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Fixed heights are zero or more, while MATCH_PARENT and WRAP_CONTENT are negative and
        // skip the height change. Example: a 56 px toolbar under a 24 px status bar becomes 80 px
        // tall and gets 24 px more top padding.
        int originalHeight = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    v.getPaddingLeft(),
                    originalPaddingTop + systemBars.top,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
            );
            // 动态调整高度（如果原本是固定高度）
            if (originalHeight >= 0) { // 固定高度
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = originalHeight + systemBars.top;
                v.setLayoutParams(params);
            }

            return insets;
        });

        ViewCompat.requestApplyInsets(view); // 立即请求应用一次
    }

    public static void applyBottomSystemBarPadding(View view) {
        if (!isEdgeToEdgeEnforced()) {
            return;
        }

        int originalPaddingBottom = view.getPaddingBottom();

        // This replaces any insets listener already set on the view, including one from
        // applyTopSystemBarPadding if both helpers are given the same view.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    originalPaddingBottom + systemBars.bottom
            );

            return insets;
        });

        ViewCompat.requestApplyInsets(view); // 立即请求应用一次
    }

    public static void apply(Activity activity) {
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }

        View toolbar = contentView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            WindowInsetsUtils.applyTopSystemBarPadding(toolbar);
        }

        WindowInsetsUtils.applyBottomSystemBarPadding(contentView);
    }
}
