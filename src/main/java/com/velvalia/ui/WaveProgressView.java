package com.velvalia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round level gauge: over its background, water fills the circle from the bottom up to the
 * progress (0 to 100) with a wave on top, and a label sits in the middle. A second wave, shifted
 * by half a wave, may show behind the first.
 */
public class WaveProgressView extends View {

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Path wave = new Path();

    private Drawable waveBackground;
    private float waveLow = 0f;
    private float waveHigh = 30f;
    private int progress = 0;
    private String label = "";

    public WaveProgressView(Context context) {
        this(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(0xFFFFDF3F);
        secondWavePaint.setColor(Color.TRANSPARENT);
        labelPaint.setColor(0xFF212121);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setWaveBackground(Drawable background) {
        waveBackground = background;
        invalidate();
    }

    /**
     * The wave's height from trough to crest, as percent of the view's height: high less low.
     */
    public void setWaveRange(float low, float high) {
        waveLow = low;
        waveHigh = high;
        invalidate();
    }

    public void setWaveColor(String color) {
        wavePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setSecondWaveColor(String color, int alpha) {
        secondWavePaint.setColor(Color.parseColor(color));
        secondWavePaint.setAlpha(alpha);
        invalidate();
    }

    public void setProgress(int progress, String label) {
        this.progress = Math.max(0, Math.min(100, progress));
        this.label = label == null ? "" : label;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        canvas.save();
        clip.reset();
        clip.addOval(0, 0, w, h, Path.Direction.CW);
        canvas.clipPath(clip);
        if (waveBackground != null) {
            waveBackground.setBounds(0, 0, w, h);
            waveBackground.draw(canvas);
        }
        if (progress > 0) {
            float amplitude = h * (waveHigh - waveLow) / 200f;
            float level = h - h * progress / 100f;
            drawWave(canvas, w, h, level, amplitude, (float) Math.PI, secondWavePaint);
            drawWave(canvas, w, h, level, amplitude, 0f, wavePaint);
        }
        canvas.restore();
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        canvas.drawText(label, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2, labelPaint);
    }

    private void drawWave(Canvas canvas, int w, int h, float level, float amplitude, float phase, Paint paint) {
        wave.reset();
        wave.moveTo(0, h);
        for (int x = 0; x <= w; x += 2) {
            wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / w + phase));
        }
        wave.lineTo(w, h);
        wave.close();
        canvas.drawPath(wave, paint);
    }
}
