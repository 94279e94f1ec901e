/*
 * Only onTextChanged does any work; the before and after hooks are empty. Each keystroke runs
 * filterServers on the whole current text, not just the changed range, and then updates the window
 * layout.
 */
package app.bridge;

import android.text.Editable;
import android.text.TextWatcher;

/** Forwards search queries to filterServers and relayouts the sheet. */
public final class SearchTextWatcher implements TextWatcher {
    public final ServerPickerDialog sheet;

    public SearchTextWatcher(ServerPickerDialog sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // String.valueOf turns a null sequence into the string "null".
        String query = String.valueOf(charSequence);
        ServerPickerDialog sheet = this.sheet;
        sheet.filterServers(query);
        sheet.updateWindowLayout();
    }
}
