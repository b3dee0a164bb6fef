/*
 * LinearLayout the user can drag. A touch-down records the view's position and the finger's raw
 * screen position, and each move places the view at that start offset by how far the finger has
 * travelled since.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FloatingLinearLayout extends LinearLayout {
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    public static final String TAG = "MobileDoctor_Manual_Burn_In_Cal_Test";

    public FloatingLinearLayout(Context context) {
        super(context);
    }

    public FloatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FloatingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast requires the parent to be a RelativeLayout, or it throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        Log.i(TAG, "onTouchEvent:"+event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN 일 때. View 의 좌표를 구한다.

                initialX = (int) getX();
                initialY = (int) getY();

                // 터치한 위치의 좌표를 구한다.
                initialTouchX = event.getRawX();
                // Raw coordinates are screen-relative, so they do not shift as the view moves
                // under the finger.
                initialTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // ACTION_MOVE 일 때의 위치를 구한다.
                // 차이만큼 이동시켜 주기 위해서 현재 위치에서 터치한 위치를 뺀다.
                setX(initialX + (int)(event.getRawX() - initialTouchX)) ;
                // Example: a view at x=100 touched at rawX=250 and dragged to rawX=280 gets
                // setX(130).
                setY(initialY + (int)(event.getRawY() - initialTouchY)) ;

                break;
        }

        // Returning true claims the gesture, so the later move events keep arriving here.
        return true;
    }
}
