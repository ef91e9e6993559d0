/*
 * Forwards each window-insets dispatch on a view to MiniCapsuleMenu.Companion.applyBottomInset and
 * returns that method's insets as its own result.
 */
package dev.quavorio;

import android.view.View;
import android.view.WindowInsets;

public final class BottomInsetListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) { return MiniCapsuleMenu.Companion.applyBottomInset(view, insets); }
}
