package cn.com.evvarix.handerstarbms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the state of charge as a ring: a grey background ring and, over it, a coloured arc that
 * starts at the top and runs clockwise over progress percent of the circle. The number itself is
 * shown by the screen's own text view.
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;
    private static final int RING_COLOR = Color.parseColor("#DDDDDD");
    private static final int PROGRESS_COLOR = Color.parseColor("#1BB86B");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sets the SOC in percent and redraws. Values outside 0..100 are drawn as an empty or a full
     * ring.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float ringWidth = size / 12f;
        float radius = (size - ringWidth) / 2f;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        paint.setStrokeWidth(ringWidth);

        paint.setColor(RING_COLOR);
        canvas.drawCircle(centerX, centerY, radius, paint);

        int shown = Math.max(0, Math.min(MAX, progress));
        if (shown > 0) {
            paint.setColor(PROGRESS_COLOR);
            canvas.drawArc(oval, -90, 360f * shown / MAX, false, paint);
        }
    }
}
