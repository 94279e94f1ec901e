/*
 * Recomputes the sheet's bottom padding on each insets pass and stores it in the sheet's padding
 * field, with 24dp side padding and no top padding. Before API 30 only the system window bottom
 * inset is used, and the keyboard counts as zero.
 */
package app.bridge;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

/** Pads the sheet above the navigation bar or the keyboard, whichever is taller. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final ServerPickerDialog sheet;

    public InsetsListener(ServerPickerDialog sheet) {
        this.sheet = sheet;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        int sdk = Build.VERSION.SDK_INT;
        int navBottom = (sdk >= 30)
            ? windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom
            : windowInsets.getSystemWindowInsetBottom();
        int imeBottom = (sdk >= 30)
            ? windowInsets.getInsets(WindowInsets.Type.ime()).bottom
            : 0;
        ServerPickerDialog sheet = this.sheet;
        // If dp(12) is 36, a 48 px navigation bar and a 700 px keyboard give 700; with neither
        // shown, the result is 36.
        int max = Math.max(sheet.dp(12), Math.max(navBottom, imeBottom));
        // setPadding and the relayout are skipped when the value has not changed.
        if (max != sheet.padding) {
            sheet.padding = max;
            sheet.root.setPadding(sheet.dp(24), 0, sheet.dp(24), sheet.padding);
            sheet.updateWindowLayout();
        }
        // The insets are returned unconsumed.
        return windowInsets;
    }
}
