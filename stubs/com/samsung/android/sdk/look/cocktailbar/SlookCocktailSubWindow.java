// Stand-in for the vendor UI SDK's edge panel window: a stock device has no edge panel, so the view is not placed.
package com.samsung.android.sdk.look.cocktailbar;

import android.app.Activity;
import android.view.View;

public class SlookCocktailSubWindow {
    public static void setSubContentView(Activity activity, View view) {
    }
}
