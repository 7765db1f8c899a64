// Stand-in for androidx.core (not served here): the called members of ViewCompat,
// handing on to the platform API.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).insets);
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
