/*
 * Draws a red filled circle with a white bold count centred in it, in the top-right corner of the
 * drawable's area. It draws only while the last count given was positive. setCount turns the
 * number into text, decides whether to show it, and asks for a redraw. draw reads that state and
 * the current bounds each time it runs. Alpha and colour filters are ignored.
 */
package fi.dallatra.ape.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import fi.dallatra.ape.R;

public class BadgeDrawable extends Drawable {

    private float mTextSize;
    private Paint mBadgePaint;
    private Paint mTextPaint;
    private Rect mTxtRect = new Rect();

    private String mCount = "";
    private boolean mWillDraw = false;

    public BadgeDrawable(Context context) {
        // Text size comes from a dimension resource, returned in pixels.
        mTextSize = context.getResources().getDimension(R.dimen.global_text_size_badge);
        mBadgePaint = new Paint();
        mBadgePaint.setColor(Color.RED);
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        // Centre alignment makes the x given to drawText the horizontal middle of the text, so
        // passing the circle's centerX centres the digits.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }

        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // Position the badge in the top-right quadrant of the icon.
        float radius = ((Math.min(width, height) / 2) - 1) / 2;
        // Coordinates use only the size of the bounds, measured from the canvas origin. For 48x48
        // bounds, radius is ((48 / 2) - 1) / 2 = 11.5, and the centre is (35.5, 12.5), so the
        // circle stops 1 px short of the top and right edges.
        float centerX = width - radius - 1;
        float centerY = radius + 1;

        // Draw badge circle.
        canvas.drawCircle(centerX, centerY, radius, mBadgePaint);

        // Draw badge count text inside the circle.
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        // drawText's y is the baseline, so adding half the measured text height centres the glyphs
        // on centerY; text 10 px tall gets its baseline at centerY + 5.
        float textY = centerY + ((mTxtRect.bottom - mTxtRect.top) / 2f);
        canvas.drawText(mCount, centerX, textY, mTextPaint);

    }

    /*
      Sets the count (i.e notifications) to display.
     */
    public void setCount(int count) {
        mCount = Integer.toString(count);

        // Only draw a badge if there are notifications.
        mWillDraw = count > 0;

        // The text is stored even for zero or negative counts, but draw returns early then.
        // invalidateSelf makes the host redraw so the change shows.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
