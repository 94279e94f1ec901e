/*
 * Draws one circle centred in the view, in a fixed colour set at construction, either filled or as
 * an outline.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class CircleView extends View {
    public final int color;
    public final boolean filled;
    public final Paint paint;

    public CircleView(Context context, int color, boolean filled) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.color = color;
        this.filled = filled;
        this.paint = new Paint(1);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        this.paint.setColor(this.color);
        this.paint.setStyle(this.filled ? Paint.Style.FILL : Paint.Style.STROKE);
        // The stroke width is one density unit, so the outline is 1dp thick; it only shows when
        // filled is false.
        this.paint.setStrokeWidth(this.getResources().getDisplayMetrics().density);
        // The radius is 0.32 of the shorter side, so a 100 by 60 px view gets a 19.2 px circle
        // centred at (50, 30).
        canvas.drawCircle(this.getWidth() / 2.0f, this.getHeight() / 2.0f, 0.32f * Math.min(this.getWidth(), this.getHeight()), this.paint);
    }
}
