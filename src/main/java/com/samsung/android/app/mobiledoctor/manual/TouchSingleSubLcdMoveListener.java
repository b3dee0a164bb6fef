/*
 * Handles taps for the sub-display single-touch activity. Each click moves outer.btn within the
 * top-left quarter of the screen and increments outer.isDone, the count that the activity's
 * polling runnable waits on.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.util.DisplayMetrics;
import android.view.View;

import java.util.Random;

// Moves the button to a random position on each tap and hides it after the third tap.
class TouchSingleSubLcdMoveListener implements View.OnClickListener {
    final MobileDoctor_Manual_Touch_Single_SubLcd outer;
    final DisplayMetrics displayMetrics;

    TouchSingleSubLcdMoveListener(MobileDoctor_Manual_Touch_Single_SubLcd singletouch, DisplayMetrics dm) {
        outer = singletouch;
        displayMetrics = dm;
    }

    @Override
    public void onClick(View v) {
        Random randomic = new Random();
        // nextInt is bounded by half the width, so x runs from 0 to width/2 - 1; for example, 1080
        // pixels wide gives 0 to 539.
        float x = randomic.nextInt(displayMetrics.widthPixels / 2);
        float y = randomic.nextInt(displayMetrics.heightPixels / 2);
        outer.btn.setX(x);
        outer.btn.setY(y);
        outer.isDone++;
        if (outer.isDone > 2) {
            outer.btn.setAnimation(null);
            outer.btn.setVisibility(View.GONE);
        }
    }
}
