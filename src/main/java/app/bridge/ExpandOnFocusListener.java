/*
 * Switches the picker sheet to expanded mode and re-lays out its window whenever the watched view
 * gains focus; losing focus leaves the mode unchanged.
 */
package app.bridge;

import android.view.View;

/** Expands the sheet when the watched view gains focus. */
public final class ExpandOnFocusListener implements View.OnFocusChangeListener {
    public final ServerPickerDialog sheet;

    public ExpandOnFocusListener(ServerPickerDialog serverPickerDialog) {
        this.sheet = serverPickerDialog;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            (this.sheet).mode = SheetState.EXPANDED;
            (this.sheet).updateWindowLayout();
        }
    }
}
