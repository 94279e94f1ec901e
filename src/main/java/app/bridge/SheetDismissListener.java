/*
 * Runs on every dismissal of the sheet's dialog, whether it follows a row tap, a downward drag or
 * any other dismiss.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.content.DialogInterface;

/** Stops the height animation and reports a null result if none was delivered yet. */
public final class SheetDismissListener implements DialogInterface.OnDismissListener {
    public final ServerPickerDialog sheet;

    public SheetDismissListener(ServerPickerDialog sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        ServerPickerDialog sheet = this.sheet;
        ValueAnimator animator = sheet.animator;
        if (animator != null) {
            animator.cancel();
        }
        // If a row tap already set expandPending, the selection listener has its answer and gets
        // nothing more; otherwise it receives null exactly once.
        if (!sheet.expandPending) {
            sheet.expandPending = true;
            sheet.selectionListener.invoke(null);
        }
    }
}
