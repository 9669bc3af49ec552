/*
 * Paints a header background: a diagonal three-stop gradient across the bounds, overlaid with a
 * faint perspective grid of rays fanning from a point right of centre plus rows of small dots.
 * onBoundsChange rebuilds the gradient, so draw depends on bounds having been set first. The
 * stored alpha is scaled into each drawing pass, while a colour filter goes straight onto the one
 * shared paint.
 */
package cn.ixnofen.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class BrandHeaderDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Null until the first bounds change, so a draw before then fills without a shader.
     */
    private LinearGradient gradient;
    /**
     * Drawable-level opacity from 0 to 255, scaled separately into the fill, grid and dot passes.
     */
    private int alpha = 255;

    BrandHeaderDrawable(float density) { this.density = density; }

    @Override protected void onBoundsChange(android.graphics.Rect bounds) {
        gradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                new int[]{0xFF102F4D, 0xFF0B233D, 0xFF102B48},
                null, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
        android.graphics.Rect bounds = getBounds();
        paint.setShader(gradient);
        paint.setAlpha(alpha);
        canvas.drawRect(bounds, paint);

        paint.setShader(null);
        paint.setColor(0xFF3FA0E2);
        // Grid strength is 24/255 of the current alpha in integer maths: 255 gives 24, and 128
        // gives 3072/255 = 12.
        paint.setAlpha(alpha * 24 / 255);
        // Half a dp, but never under 1 px: at density 1.5 that is max(1, 0.75) = 1.
        paint.setStrokeWidth(Math.max(1f, density * .5f));
        float horizon = bounds.top + bounds.height() * .56f;
        float vanishing = bounds.left + bounds.width() * .52f;
        float destination = bounds.left + bounds.width() * .78f;
        // Nine rays whose lower ends start at 52% of the width and step by 7.5%, so the last one
        // lands at 112%, beyond the right edge.
        for (int i = 0; i < 9; i++) {
            float x = vanishing + bounds.width() * .075f * i;
            canvas.drawLine(destination, horizon, x, bounds.bottom, paint);
        }
        for (int i = 1; i <= 5; i++) {
            float progress = i / 5f;
            // Squaring the progress bunches rows near the horizon: row 1 sits 4% of the way down
            // to the bottom, and row 5 sits on the bottom edge.
            float y = horizon + (bounds.bottom - horizon) * progress * progress;
            // Reset on every row because the dot pass below raises the alpha to 50/255.
            paint.setAlpha(alpha * 24 / 255);
            canvas.drawLine(vanishing, y, bounds.right, y, paint);
            paint.setAlpha(alpha * 50 / 255);
            for (int j = 0; j < 6; j++) {
                float x = bounds.width() * .07f * j + vanishing;
                canvas.drawCircle(x, y, density * .6f, paint);
            }
        }
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Reported as translucent whatever the current alpha is.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
