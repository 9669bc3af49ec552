/*
 * Draws one of four bottom-navigation icons as strokes on a 24-unit grid scaled to the view's
 * height. An active icon gets a pill-shaped tinted background and a brand-coloured stroke; an
 * inactive one is drawn muted with no background. The shape depends only on the tab index fixed at
 * construction.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NavIcon extends View {
    private final int tab;
    private final boolean active;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NavIcon(Context context, int tab, boolean active) {
        super(context);
        this.tab = tab;
        this.active = active;
        // The icon is skipped by accessibility services, so it carries no content description of
        // its own.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (active) {
            paint.setColor(Ui.TINT);
            paint.setStyle(Paint.Style.FILL);
            // A corner radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getHeight() / 2f,
                    getHeight() / 2f, paint);
        }
        // The 24-unit icon fills three quarters of the height and is centred; e.g. height 64 gives
        // scale 2, a 48 px icon and a top offset of 8 px.
        float scale = getHeight() / 32f;
        canvas.save();
        canvas.translate(getWidth() / 2f - 12 * scale, getHeight() / 2f - 12 * scale);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(1.8f);
        paint.setColor(active ? Ui.BRAND : Ui.MUTED);
        // Tab 0 draws the prebuilt path, 1 a rounded box with two circles, 2 four rounded
        // rectangles, and any other index a circle over a half-arc.
        switch (tab) {
            case 0 -> canvas.drawPath(capture, paint);
            case 1 -> {
                canvas.drawRoundRect(2, 7, 22, 20, 3, 3, paint);
                canvas.drawLine(6, 7, 8, 3, paint); canvas.drawLine(8, 3, 17, 3, paint);
                canvas.drawLine(17, 3, 19, 7, paint);
                canvas.drawCircle(8, 13.5f, 3, paint); canvas.drawCircle(17, 13.5f, 3, paint);
            }
            case 2 -> {
                canvas.drawRoundRect(3, 3, 10, 14, 1.2f, 1.2f, paint);
                canvas.drawRoundRect(14, 3, 21, 10, 1.2f, 1.2f, paint);
                canvas.drawRoundRect(3, 18, 10, 21, 1.2f, 1.2f, paint);
                canvas.drawRoundRect(14, 14, 21, 21, 1.2f, 1.2f, paint);
            }
            default -> {
                canvas.drawCircle(12, 7, 4, paint);
                canvas.drawArc(4, 13, 20, 25, 180, 180, false, paint);
            }
        }
        canvas.restore();
    }

    /**
     * Built once per instance at construction as three open subpaths: a peak, a U-shaped outline
     * and an inner rectangle open at the bottom.
     */
    private final Path capture = new Path() {{
        moveTo(3, 11); lineTo(12, 3); lineTo(21, 11);
        moveTo(5, 10); lineTo(5, 21); lineTo(19, 21); lineTo(19, 10);
        moveTo(10, 21); lineTo(10, 14); lineTo(14, 14); lineTo(14, 21);
    }};
}
