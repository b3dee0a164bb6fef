/*
 * Shows a non-touchable popup at the bottom of the screen with a title and a description, inflated
 * from titleview_layout. The constructor and setTitleDescriptionText store the texts and a hidden
 * flag. showDescription dismisses any earlier popup, then builds and shows a fresh PopupWindow;
 * hideDescription dismisses it. updateDescription changes the stored text and, while a popup is
 * showing, its on-screen text view.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.R;

public class GdDescriptionPopupWindow{
    private String TAG = "GdDescriptionPopupWindow";
    private PopupWindow mDescriptionWindow = null;
    private TextView mDescriptionTextView = null;
    private String mTitleText;
    private String mDescriptionText;
    private boolean mIsDescriptionWindowHidden = false;
    private Activity mActivity;

    /**
     * New texts appear only on the next showDescription. Passing isHidden true turns
     * showDescription into a no-op.
     */
    public void setTitleDescriptionText(String title, String description, boolean isHidden) {
        mTitleText = title;
        mDescriptionText = description;
        mIsDescriptionWindowHidden = isHidden;
    }

    public GdDescriptionPopupWindow(Activity activity, String title, String description, boolean isHidden){
        setTitleDescriptionText(title, description, isHidden);
        mActivity = activity;
    }

    /**
     * The resolved string is also stored, so a later showDescription shows it; with a null
     * activity nothing changes.
     */
    public void updateDescription(int resId) {
        if ( mActivity == null ){
            return;
        }
        mDescriptionText = mActivity.getResources().getString(resId);
        if (mDescriptionTextView != null) {
            mDescriptionTextView.setText(resId);
        }
    }

    /**
     * Any exception during inflation or display is printed and swallowed, leaving no popup shown.
     */
    public void showDescription() {
        if (mIsDescriptionWindowHidden)
            return;

        if ( mActivity == null ){
            return;
        }

        try {
            View titleView = mActivity.getLayoutInflater().inflate(R.layout.titleview_layout, null);

            if (titleView != null) {

                // Dismisses the previous popup first, so repeated calls replace it rather than
                // stacking windows.
                hideDescription();

                mDescriptionWindow = new PopupWindow(titleView, LinearLayout.LayoutParams.WRAP_CONTENT,
                                          LinearLayout.LayoutParams.WRAP_CONTENT);
                // In PopupWindow, -1 selects the default animation, while 0 would disable
                // animation.
                mDescriptionWindow.setAnimationStyle(-1);
                // A non-touchable popup lets touch events go to the window behind it.
                mDescriptionWindow.setTouchable(false);
                mDescriptionWindow.showAtLocation(titleView, Gravity.BOTTOM,
                                                  0, getTitleBottomMargin());
                TextView currTestTxtView = (TextView) titleView.findViewById(R.id.currTestTxtView);
                TextView descriptionTextView = (TextView) titleView.findViewById(R.id.textView1);
                // Kept so updateDescription can change the visible text while the popup is
                // showing.
                mDescriptionTextView = descriptionTextView;

                currTestTxtView.setText(mTitleText);
                descriptionTextView.setText(mDescriptionText);
            } else {
                Log.i(TAG, "titleView is null ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The text view reference is cleared even when no popup is showing, so updateDescription
     * afterwards updates only the stored string.
     */
    public void hideDescription() {
        if (mDescriptionWindow != null && mDescriptionWindow.isShowing()) {
            mDescriptionWindow.dismiss();
            mDescriptionWindow = null;
        }
        mDescriptionTextView = null;
    }

    /**
     * Maps the density bucket to a bottom offset in pixels: ldpi and mdpi give 5, hdpi gives 20,
     * and xhdpi to xxxhdpi give 100. Any other density (such as 420 or 560), a null activity, or a
     * failure gives 200.
     */
    private int getTitleBottomMargin(){

        if ( mActivity == null ){
            return 200;
        }
        try {
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            Log.i(TAG, "densityDpi : " + dm.densityDpi);
            switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.i(TAG, "DENSITY_MID_or_LOW");
                return 5;
            case DisplayMetrics.DENSITY_HIGH:
                return 20;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                Log.i(TAG, "DENSITY_HIGH or High more");
                return 100;
            default:
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while getting title bottom margin.");
            e.printStackTrace();
        }
        return 200;
    }

}
