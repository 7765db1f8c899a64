// Stand-in for androidx.core (not served here): the insets of one side each.
package androidx.core.graphics;

public final class Insets {
    public final int left, top, right, bottom;

    Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets toCompatInsets(android.graphics.Insets insets) {
        return new Insets(insets.left, insets.top, insets.right, insets.bottom);
    }
}
