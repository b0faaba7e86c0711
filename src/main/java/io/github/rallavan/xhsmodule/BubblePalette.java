/*
 * Draws a custom colour picker: a saturation/value field for the current hue on top and a hue
 * strip below it. The colour lives as HSV in hsv. Touches edit it, redraw the view and report the
 * resulting ARGB colour to onChange on each down, move and up event. setColor replaces the state
 * without notifying onChange. The field's height is whatever remains of the view after the strip
 * and the gap.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

final class BubblePalette extends View {
  /**
   * Seven evenly spaced stops from red back to red, so a fraction x across the strip matches hue x
   * * 360.
   */
  private static final int[] HUES = {
    0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
  };
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Hue in 0–360, saturation and value in 0–1.
   */
  private final float[] hsv = new float[3];
  private final float gap;
  private final float strip;
  private final float corner;
  private final IntConsumer onChange;
  /**
   * Fixed on ACTION_DOWN, so a drag that crosses into the other area keeps editing the control it
   * started on.
   */
  private boolean draggingHue;

  BubblePalette(Context context, int color, IntConsumer onChange) {
    super(context);
    var density = getResources().getDisplayMetrics().density;
    gap = 12f * density;
    strip = 24f * density;
    corner = 10f * density;
    Color.colorToHSV(color, hsv);
    this.onChange = onChange;
    setContentDescription("调色盘，上方选深浅，下方选色相");
  }

  void setColor(int color) {
    Color.colorToHSV(color, hsv);
    invalidate();
  }

  private int selectedColor() {
    return Color.HSVToColor(hsv);
  }

  private float fieldHeight() {
    // E.g. a 200 px tall view at density 1 leaves 200 - 24 - 12 = 164 px for the field.
    return getHeight() - strip - gap;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    var width = getWidth();
    var height = fieldHeight();
    if (width <= 0 || height <= 0) return;

    var pure = Color.HSVToColor(new float[] {hsv[0], 1f, 1f});
    // White to the pure hue across gives saturation; the transparent-to-black overlay drawn next
    // darkens downwards for value.
    paint.setShader(new LinearGradient(0, 0, width, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(0, 0, width, height, corner, corner, paint);
    paint.setShader(
        new LinearGradient(0, 0, 0, height, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(0, 0, width, height, corner, corner, paint);

    paint.setShader(
        new LinearGradient(0, 0, width, 0, HUES, null, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(
        0, height + gap, width, getHeight(), corner, corner, paint);
    // Cleared so the markers draw with solid colours instead of the last gradient.
    paint.setShader(null);

    // 让标记保持在边缘以内，始终完整可见。
    var inset = gap * 0.64f;
    var fieldX = boundedMarker(hsv[1] * width, width, inset);
    var fieldY = boundedMarker((1f - hsv[2]) * height, height, inset);
    var hueX = boundedMarker(hsv[0] / 360f * width, width, inset);
    marker(canvas, fieldX, fieldY);
    marker(canvas, hueX, getHeight() - strip / 2f);
  }

  private static float boundedMarker(float value, float span, float inset) {
    // Clamps to [inset, span - inset]; e.g. at density 1 the inset is 7.68, so saturation 0 on a
    // 300 px field draws at x = 7.68.
    return Math.max(inset, Math.min(span - inset, value));
  }

  /**
   * Three concentric circles, black, white and the current colour, with radii 0.58, 0.44 and 0.30
   * of gap.
   */
  private void marker(Canvas canvas, float x, float y) {
    paint.setColor(Color.BLACK);
    canvas.drawCircle(x, y, gap * 0.58f, paint);
    paint.setColor(Color.WHITE);
    canvas.drawCircle(x, y, gap * 0.44f, paint);
    paint.setColor(selectedColor());
    canvas.drawCircle(x, y, gap * 0.30f, paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are ignored until layout has given the view room for the field.
    if (getWidth() <= 0 || fieldHeight() <= 0) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        draggingHue = event.getY() > fieldHeight();
        // Keeps scrolling parents from taking over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // fall through
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        var x = unit(event.getX() / getWidth());
        if (draggingHue) {
          // x = 0.5 gives hue 180; x = 1 is capped at 359.999 instead of 360.
          hsv[0] = Math.min(359.999f, x * 360f);
        } else {
          hsv[1] = x;
          // The top edge gives value 1 and the bottom edge value 0.
          hsv[2] = 1f - unit(event.getY() / fieldHeight());
        }
        invalidate();
        onChange.accept(selectedColor());
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          // Releases the parent and reports a click, so accessibility services see the gesture
          // end.
          getParent().requestDisallowInterceptTouchEvent(false);
          performClick();
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
        // A cancelled gesture only releases the parent; the last reported colour stands.
        getParent().requestDisallowInterceptTouchEvent(false);
        return true;
      default:
        return false;
    }
  }

  private static float unit(float value) {
    return Math.max(0f, Math.min(1f, value));
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }
}
