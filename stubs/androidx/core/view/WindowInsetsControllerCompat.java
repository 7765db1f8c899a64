// Stand-in for androidx.core (not served here): light system bars through the platform
// WindowInsetsController.
package androidx.core.view;

import android.view.WindowInsetsController;

public class WindowInsetsControllerCompat {
    private final WindowInsetsController controller;

    WindowInsetsControllerCompat(WindowInsetsController controller) {
        this.controller = controller;
    }

    public void setAppearanceLightStatusBars(boolean light) {
        set(light, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        set(light, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    private void set(boolean light, int mask) {
        controller.setSystemBarsAppearance(light ? mask : 0, mask);
    }
}
