package com.example.ecgsmartapp;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** Adds the system bar and display cutout insets to the root view's padding so
 *  nothing is hidden behind the system bars. Call once in onCreate, after
 *  setContentView. */
public final class EdgeToEdge {

    /**
     * Static helper only, so it has no instances.
     */
    private EdgeToEdge() {
    }

    public static void apply(Activity activity) {
        final View content = activity.findViewById(android.R.id.content);
        // The padding replaces whatever padding the layout gave the content view.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insetsCompat) -> {
            Insets bars = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insetsCompat;
        });
        // Light system bars with dark icons so they are visible over the app background.
        WindowCompat.getInsetsController(activity.getWindow(), content)
                .setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(activity.getWindow(), content)
                .setAppearanceLightNavigationBars(true);
        // Forces a dispatch, so the listener runs even if insets were delivered before it was set.
        ViewCompat.requestApplyInsets(content);
    }
}
