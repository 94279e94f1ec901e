/*
 * Each server row gets one instance that holds its name; the Auto row passes auto=true and reports
 * the fixed string "AUTO" instead.
 */
package app.bridge;

import android.view.View;

/** Relays a server-row tap back to the caller and dismisses the dialog. */
public final class ServerClickListener implements View.OnClickListener {
    public final ServerPickerDialog sheet;
    public final boolean auto;
    public final String name;

    public ServerClickListener(ServerPickerDialog sheet, boolean auto, String name) {
        this.sheet = sheet;
        this.auto = auto;
        this.name = name;
    }

    @Override
    public final void onClick(View view) {
        String selected = this.auto ? "AUTO" : this.name;
        ServerPickerDialog sheet = this.sheet;
        // expandPending is shared with SheetDismissListener. Setting it before dismiss means the
        // dismiss that follows does not report null, and a second tap reports nothing.
        if (!sheet.expandPending) {
            sheet.expandPending = true;
            sheet.selectionListener.invoke(selected);
            sheet.dialog.dismiss();
        }
    }
}
