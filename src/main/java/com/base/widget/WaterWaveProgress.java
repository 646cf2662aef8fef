/*
 * Draws a round progress gauge: an outer ring, a water fill clipped to an inner circle, and the
 * percentage centred on top. The water's surface height tracks progress / maxProgress. setProgress
 * and setMaxProgress keep progress in range and redraw. animateWave starts waveTicker, which
 * shifts the wave phase and redraws every FRAME_MS until stopAnimateWave clears animating.
 * Detaching removes the pending tick, and reattaching restarts it while animating is set.
 */
package com.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水波进度: a round gauge filled with water up to the progress, with a moving wave on top while
 * animated, and the percentage in the middle.
 */
public class WaterWaveProgress extends View {

    public static final long FRAME_MS = 30;

    public int progress;
    public int maxProgress = 100;
    /**
     * Phase of the wave in radians, added to the sine angle in onDraw.
     */
    public float waveOffset;
    public boolean animating;

    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path wavePath = new Path();
    public final Path circlePath = new Path();

    public final Runnable waveTicker = new Runnable() {
        @Override
        public void run() {
            if (!animating) {
                return;
            }
            // At 0.08 rad per 30 ms frame, one full wave shift (2π) takes about 79 frames, roughly
            // 2.4 s.
            waveOffset += 0.08f;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public WaterWaveProgress(Context context) {
        this(context, null);
    }

    public WaterWaveProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterWaveProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFF4FC3F7);
        waterPaint.setStyle(Paint.Style.FILL);
        waterPaint.setColor(0xFF29B6F6);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    /** Values above the maximum are kept at the maximum. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        // At least 1, so the divisions in onDraw never divide by zero; progress is then clamped
        // again to the new maximum.
        this.maxProgress = Math.max(1, maxProgress);
        setProgress(progress);
    }

    public void setFull() {
        setProgress(maxProgress);
    }

    public boolean isFull() {
        return progress >= maxProgress;
    }

    public void animateWave() {
        if (!animating) {
            animating = true;
            // Removing first keeps a single ticker chain running, even if one was already queued.
            removeCallbacks(waveTicker);
            post(waveTicker);
        }
    }

    public void stopAnimateWave() {
        animating = false;
        removeCallbacks(waveTicker);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating) {
            removeCallbacks(waveTicker);
            post(waveTicker);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(waveTicker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed height the gauge is square, at most 200dp.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is capped at 200dp: at density 3 with a 1080 px width, it is 600 px. The
        // width always takes the spec's size.
        int size = Math.min(width, (int) (200 * getResources().getDisplayMetrics().density));
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : size;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        if (radius <= 0) {
            return;
        }
        ringPaint.setStrokeWidth(radius * 0.05f);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        float inner = radius * 0.92f;
        circlePath.reset();
        circlePath.addCircle(cx, cy, inner, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(circlePath);
        // Water surface y: progress 0 puts it at the bottom of the inner circle and the maximum at
        // the top; 25 of 100 gives cy + inner / 2.
        float level = cy + inner - 2 * inner * progress / (float) maxProgress;
        // The surface is flat when empty or full, so no wave shows against the circle's edge.
        float amplitude = isFull() || progress == 0 ? 0 : inner * 0.06f;
        wavePath.reset();
        wavePath.moveTo(cx - inner, cy + inner);
        for (float x = cx - inner; x <= cx + inner; x += 4) {
            // The angle runs from -2π to 2π across the diameter, so two wave periods show; x
            // advances in 4 px steps.
            double angle = (x - cx) / inner * Math.PI * 2 + waveOffset;
            wavePath.lineTo(x, level + (float) Math.sin(angle) * amplitude);
        }
        wavePath.lineTo(cx + inner, cy + inner);
        wavePath.close();
        canvas.drawPath(wavePath, waterPaint);
        canvas.restoreToCount(save);

        textPaint.setTextSize(radius * 0.4f);
        // The text is white once the water reaches the gauge's centre, where the text sits, and
        // water-coloured below that.
        textPaint.setColor(progress * 2 >= maxProgress ? Color.WHITE : 0xFF29B6F6);
        // Long math avoids overflow for large values; for example, progress 5 of 7 gives 500 / 7 =
        // 71%.
        int percent = (int) (100L * progress / maxProgress);
        // Shifting the baseline by half of ascent plus descent centres the text vertically on cy.
        canvas.drawText(percent + "%", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
