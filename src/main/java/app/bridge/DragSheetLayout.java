/*
 * Root layout of the server picker sheet that turns vertical drags into live window resizing and,
 * on release, into expand, collapse or dismiss. onInterceptTouchEvent records the down position
 * and the sheet height, and it takes over the gesture once movement passes touch slop.
 * onTouchEvent then resizes the dialog window on each move and settles the result on release. It
 * reads and changes the ServerPickerDialog's mode, animator, dialog and window layout directly.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/** The sheet root: handles swipe-to-dismiss and vertical resize drags. */
public final class DragSheetLayout extends LinearLayout {
    public final ServerPickerDialog sheet;
    /**
     * Raw screen Y of the last down event; raw coordinates do not shift while the window itself is
     * being resized.
     */
    public float startY;
    /**
     * Sheet height computed at the down event; every move resizes relative to this value.
     */
    public int startHeight;
    /**
     * True only when the down event landed within the top 96dp, so a touch lower in the sheet
     * never starts a drag.
     */
    public boolean dragArmed;
    public boolean dragging;

    public DragSheetLayout(ServerPickerDialog sheet, Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.sheet = sheet;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        int actionMasked = motionEvent.getActionMasked();
        // On the down action (0) all gesture state is reset.
        if (actionMasked == 0) {
            this.startY = motionEvent.getRawY();
            // Drags may only start from the top area of the sheet.
            boolean armed = motionEvent.getY() < (float) this.sheet.dp(96);
            this.dragArmed = armed;
            this.dragging = false;
            this.startHeight = this.sheet.computeHeight();
        }
        else if (actionMasked == 2 && this.dragArmed) {
            float dy = motionEvent.getRawY() - this.startY;
            ViewConfiguration viewConfiguration = ViewConfiguration.get(this.getContext());
            if (Math.abs(dy) > viewConfiguration.getScaledTouchSlop()) {
                this.dragging = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        ServerPickerDialog sheet = this.sheet;
        Dialog dialog = sheet.dialog;
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        // Gestures that reach this view without being intercepted are checked against the same
        // slop here.
        if (!this.dragging && this.dragArmed && motionEvent.getActionMasked() == 2) {
            float f = motionEvent.getRawY() - this.startY;
            ViewConfiguration viewConfiguration = ViewConfiguration.get(this.getContext());
            if (Math.abs(f) <= viewConfiguration.getScaledTouchSlop()) {
                this.dragging = false;
            }
            else {
                this.dragging = true;
            }
        }
        // Events outside a drag keep the default LinearLayout handling.
        if (!this.dragging) {
            return super.onTouchEvent(motionEvent);
        }
        int actionMasked = motionEvent.getActionMasked();
        notReleased: {
            if (actionMasked != 1) {
                if (actionMasked != 2) {
                    // Cancel (3) restores the layout for the current mode without changing the
                    // mode.
                    if (actionMasked != 3) {
                        break notReleased;
                    }
                    sheet.updateWindowLayout();
                    this.dragging = false;
                }
                else {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // The new height is the start height plus the upward distance, clamped to
                        // between 200dp and maxHeight. Starting at 900 px, moving up 150 px asks
                        // for 1050 px, and moving down 300 px asks for 600 px.
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, RangesKt.coerceIn((int) (this.startHeight - (motionEvent.getRawY() - this.startY)), sheet.dp(200), sheet.maxHeight));
                    }
                }
                return true;
            }
            float rawY = motionEvent.getRawY();
            float downY = this.startY;
            int height = sheet.root.getHeight();
            // On release (1), a move of more than 35dp upward expands the sheet. A move of more
            // than 35dp downward collapses an expanded sheet or dismisses a compact one. A smaller
            // move keeps the mode.
            if (rawY - downY < -sheet.dp(35)) {
                sheet.mode = SheetState.EXPANDED;
                sheet.updateWindowLayout();
            }
            else if (rawY - downY > sheet.dp(35)) {
                if (sheet.mode == SheetState.EXPANDED) {
                    sheet.collapse();
                }
                else {
                    dialog.dismiss();
                }
            }
            // The height was read before any mode change, so the animation runs from the dragged
            // height to the new target. It is skipped after a dismiss or before the root has a
            // height. A running animator is cancelled first so that two animators never both set
            // the window size.
            if (dialog.isShowing() && height > 0) {
                ValueAnimator running = sheet.animator;
                if (running != null) {
                    running.cancel();
                }
                ValueAnimator animator = ValueAnimator.ofInt(new int[]{height, sheet.computeHeight()});
                animator.setDuration(180L);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new WindowResizeListener(sheet));
                animator.start();
                sheet.animator = animator;
            }
            this.dragging = false;
            return true;
        }
        // Other actions during a drag, such as extra pointers, are consumed without effect.
        return true;
    }
}
