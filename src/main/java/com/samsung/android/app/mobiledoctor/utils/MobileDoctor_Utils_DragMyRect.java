/*
 * Pairs an android.graphics.Rect with a loc value, a draw flag and an optional id, all in public
 * mutable fields.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.graphics.Rect;

import java.io.Serializable;

public class MobileDoctor_Utils_DragMyRect implements Serializable {

    /**
     * This form leaves id null, and the Rect is stored by reference, so later changes to it show
     * here.
     */
    public MobileDoctor_Utils_DragMyRect(Rect r, int loc, boolean rDraw) {
        this.r = r;
        this.loc = loc;
        this.rDraw = rDraw;
    }

    public MobileDoctor_Utils_DragMyRect(Rect r, int loc, boolean rDraw, String id){
        this.r = r;
        this.loc = loc;
        this.rDraw = rDraw;
        this.id = id;
    }

    public Rect r;
    public int loc;
    public boolean rDraw;
    public String id;
}
