// Stand-in for the vendored two-state switch widget com.tw.switchbutton_1.SwitchButton (served by
// no registry): a rounded track with a round thumb, left and grey when off, right and green when
// on. A click toggles it before the click listener runs.
package com.tw.switchbutton_1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final float density;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setClickable(true);
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        track.set(0, 0, w, h);
        paint.setColor(!isEnabled() ? 0xFFE0E0E0 : isChecked() ? 0xFF43A047 : 0xFF9E9E9E);
        canvas.drawRoundRect(track, h / 2, h / 2, paint);
        float r = h / 2 - 3 * density;
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(isChecked() ? w - h / 2 : h / 2, h / 2, r, paint);
    }
}
