/*
 * Drawable that draws a logo normally and a rotating arc while loading. The dialog toggles the
 * mode through setLoading. While loading, draw schedules its own next frame about every 16 ms
 * through the Drawable callback, and setLoading removes any pending frame.
 */
package io.github.rallavan.xhsmodule;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

final class FeedCommentIcon extends Drawable {
    private final Drawable logo;
    /**
     * Logo height as a fraction of the bounds height; the offset is likewise a fraction of the
     * bounds height.
     */
    private final float logoHeightScale;
    private final float logoVerticalOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable frame = this::invalidateSelf;
    private boolean loading;

    FeedCommentIcon(Drawable logo) {
        // Scale 1 with offset 0 makes the logo fill the bounds.
        this(logo, 1f, 0f);
    }

    FeedCommentIcon(Drawable logo, float logoHeightScale, float logoVerticalOffset) {
        this.logo = logo;
        this.logoHeightScale = logoHeightScale;
        this.logoVerticalOffset = logoVerticalOffset;
        paint.setColor(0xffff2442);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    void setLoading(boolean value) {
        loading = value;
        // Removing the pending frame stops a leftover animation tick after loading is switched
        // off.
        unscheduleSelf(frame);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (!loading) {
            // With bounds height 100 from top 0, scale 0.8 and offset 0.05: center 50 + 5 = 55,
            // half height 40, logo spans 15 to 95.
            float logoCenterY = bounds.exactCenterY() + logoVerticalOffset * bounds.height();
            float halfHeight = bounds.height() * logoHeightScale / 2f;
            logo.setBounds(bounds.left, Math.round(logoCenterY - halfHeight),
                    bounds.right, Math.round(logoCenterY + halfHeight));
            logo.draw(canvas);
            return;
        }
        float size = Math.min(bounds.width(), bounds.height());
        float radius = size * 0.38f;
        paint.setStrokeWidth(size * 0.13f);
        // Start angle cycles through 360° every 850 ms; an uptime of 1275 ms gives 425 ms, which
        // is 180°.
        float start = SystemClock.uptimeMillis() % 850L * 360f / 850f;
        canvas.drawArc(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius,
                start, 275f, false, paint);
        // Frames keep coming only while loading, because the logo branch returns before reaching
        // this line.
        scheduleSelf(frame, SystemClock.uptimeMillis() + 16L);
    }

    @Override
    public int getIntrinsicWidth() {
        return logo.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return logo.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        logo.setAlpha(alpha);
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        logo.setColorFilter(colorFilter);
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
