/*
 * One class serves two buttons: the mode passed in picks the behaviour, and both branches act on
 * the shared ServerPickerDialog.
 */
package app.bridge;

import android.view.View;
import android.widget.TextView;

/** Mode 0 toggles the sheet between compact and expanded; any other mode starts a latency check. */
public final class SheetClickListener implements View.OnClickListener {
    public final int mode;
    public final ServerPickerDialog sheet;

    public SheetClickListener(ServerPickerDialog sheet, int mode) {
        this.mode = mode;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                ServerPickerDialog sheet = this.sheet;
                // Any mode other than COMPACT counts as expanded here, so a tap collapses it.
                if (sheet.mode == SheetState.COMPACT) {
                    sheet.mode = SheetState.EXPANDED;
                    sheet.updateWindowLayout();
                } else {
                    sheet.collapse();
                }
                break;
            }
            default: {
                ServerPickerDialog sheet2 = this.sheet;
                TextView refreshButton = sheet2.refreshButton;
                // The refresh button is disabled and dimmed before refreshListener runs, so
                // repeated taps during a check do nothing. refreshListener receives a
                // LambdaCallback built around the sheet, and this method itself never re-enables
                // the button.
                refreshButton.setEnabled(false);
                refreshButton.setAlpha(0.45f);
                refreshButton.setContentDescription("Проверка задержки");
                sheet2.refreshListener.invoke(new LambdaCallback(2, sheet2));
                break;
            }
        }
    }
}
