/*
 * Paints the primary button background as a darker rounded base with a gradient face on top.
 * `onStateChange` records whether the view is enabled and pressed and asks for a redraw, and
 * `draw` reads those flags. When the button is enabled and not pressed, the face is 2dp shorter so
 * the base shows below it as a raised edge, and a light line marks the top. The alpha from
 * `setAlpha` and any color filter apply to every layer, and `getOutline` reports the same 12dp
 * corner radius used in drawing.
 */
package cn.ixnofen.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded blue gradient button face with a raised edge that flattens when pressed or disabled. */
final class PrimaryButtonDrawable extends Drawable {
  private final float density;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF face = new RectF();
  private int alpha = 255;
  private boolean enabled = true;
  private boolean pressed;

  PrimaryButtonDrawable(float density) {
    this.density = density;
  }

  /**
   * Only `state_enabled` and `state_pressed` matter, and a missing `state_enabled` means disabled.
   * Returning false when neither changed skips a redraw.
   */
  @Override protected boolean onStateChange(int[] states) {
    boolean nextEnabled = false;
    boolean nextPressed = false;
    for (int state : states) {
      if (state == android.R.attr.state_enabled) nextEnabled = true;
      if (state == android.R.attr.state_pressed) nextPressed = true;
    }
    if (nextEnabled == enabled && nextPressed == pressed) return false;
    enabled = nextEnabled;
    pressed = nextPressed;
    invalidateSelf();
    return true;
  }

  @Override public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float radius = 12 * density;
    // A depth of zero lets the face cover the base completely, so a pressed or disabled button
    // looks flat.
    float depth = enabled && !pressed ? 2 * density : 0;
    face.set(bounds);
    // The gradient from the previous layer or frame would otherwise override the solid base color.
    paint.setShader(null);
    paint.setColor(enabled ? 0xff104eaf : 0xffedf3f9);
    // `setColor` also resets the paint alpha to the color's own alpha, so the drawable alpha is
    // reapplied after each color change.
    paint.setAlpha(alpha);
    canvas.drawRoundRect(face, radius, radius, paint);

    face.bottom -= depth;
    int topColor = enabled ? pressed ? 0xff1462dd : 0xff2f7df7 : 0xffedf3f9;
    int bottomColor = enabled ? pressed ? 0xff1258c7 : Ui.BRAND : 0xffedf3f9;
    // The gradient spans the face after it is shortened, so its colors end where the raised edge
    // begins.
    paint.setShader(new LinearGradient(0, face.top, 0, face.bottom,
      topColor, bottomColor, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(face, radius, radius, paint);
    paint.setShader(null);
    // The highlight is inset by the corner radius to stay off the rounded corners. An offset of
    // half the density centers a stroke about one density wide just inside the top edge.
    if (enabled && !pressed) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1, density));
      paint.setColor(0xff88b7ff);
      paint.setAlpha(alpha);
      canvas.drawLine(face.left + radius, face.top + density / 2,
        face.right - radius, face.top + density / 2, paint);
      // The paint is put back to fill, because the next `draw` reuses it for the rounded
      // rectangles.
      paint.setStyle(Paint.Style.FILL);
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

  @Override public int getOpacity() {
    // The rounded corners are transparent and the alpha can vary, so the result is never opaque.
    return PixelFormat.TRANSLUCENT;
  }

  @Override public boolean isStateful() {
    return true;
  }

  @Override public void getOutline(Outline outline) {
    outline.setRoundRect(getBounds(), 12 * density);
  }
}
