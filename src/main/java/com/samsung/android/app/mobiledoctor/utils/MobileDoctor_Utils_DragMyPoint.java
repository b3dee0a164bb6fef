/*
 * Holds one point of a drag path as a serializable value: coordinates, a draw flag, a color and a
 * loc value, all in public mutable fields.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.graphics.Color;

import java.io.Serializable;

public class MobileDoctor_Utils_DragMyPoint implements Serializable {
    public MobileDoctor_Utils_DragMyPoint(int x, int y, boolean isDraw, int color) {
        this.x = x;
        this.y = y;
        this.bDraw = isDraw;
        this.color = color;
    }

    public MobileDoctor_Utils_DragMyPoint(int x, int y, boolean isDraw, int color, int loc) {
        this.x = x;
        this.y = y;
        this.bDraw = isDraw;
        this.color = color;
        this.loc = loc;
    }

    /**
     * Defaults the color to Color.WHITE and loc to 0; the four-argument constructor also leaves
     * loc at 0.
     */
    public MobileDoctor_Utils_DragMyPoint(int x, int y, boolean isDraw) {
        this(x, y, isDraw, Color.WHITE, 0);
    }

    public int x;
    public int y;
    public boolean bDraw;
    public int color;
    public int loc;
}
