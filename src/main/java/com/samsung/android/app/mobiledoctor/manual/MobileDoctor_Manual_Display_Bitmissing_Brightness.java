package com.samsung.android.app.mobiledoctor.manual;

import android.graphics.Color;
import android.view.View;

import com.samsung.android.app.mobiledoctor.common.Defines.ManualTestItems;

/**
 * Older manual run: the main display shows full-screen colours one after another on each tap, so
 * that the operator finds bad pixels, then judges the display.
 */
public class MobileDoctor_Manual_Display_Bitmissing_Brightness extends ManualCheckActivity {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};
    private View mColorView;
    private int mColorIndex;

    @Override
    protected ManualTestItems getItem() {
        return ManualTestItems.DISPLAY_COLOR_BAD_PIXEL;
    }

    @Override
    protected String getResultName() {
        return "Display_Color";
    }

    @Override
    protected boolean startPart() {
        mColorView = new View(this);
        mColorView.setBackgroundColor(COLORS[0]);
        mColorView.setOnClickListener(v -> {
            mColorIndex++;
            if (mColorIndex < COLORS.length) {
                mColorView.setBackgroundColor(COLORS[mColorIndex]);
            } else {
                mColorView.setVisibility(View.GONE);
            }
        });
        addContentView(mColorView, new android.view.ViewGroup.LayoutParams(-1, -1));
        return true;
    }
}
