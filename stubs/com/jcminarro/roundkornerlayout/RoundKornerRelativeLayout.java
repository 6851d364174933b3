// Stand-in for RoundKornerLayouts' RoundKornerRelativeLayout (served by no registry): a
// RelativeLayout whose content is clipped to rounded corners, radius from app:corner_radius.
package com.jcminarro.roundkornerlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import com.luda.farmcam.R;

public class RoundKornerRelativeLayout extends RelativeLayout {

    public RoundKornerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundKornerRelativeLayout);
        final float radius = a.getDimension(R.styleable.RoundKornerRelativeLayout_corner_radius, 0f);
        a.recycle();
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Only the single corner_radius is read, so all four corners round alike; the
                // library also takes a separate radius per corner.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
