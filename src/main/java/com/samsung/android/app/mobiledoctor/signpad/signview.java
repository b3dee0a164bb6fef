/*
 * Custom view that records touch points in arVertex and repaints them as line segments on a dark
 * gray background. ACTION_DOWN starts a stroke with a point that is not drawn, and each
 * ACTION_MOVE adds a point joined to the one before it. The hosting activities call clear to reset
 * the pad and sign_check to test whether anything was recorded.
 */
package com.samsung.android.app.mobiledoctor.signpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class signview extends View
{
    Paint mpaint;
    /**
     * Points in touch order; a point flagged draw is joined to its predecessor, and a down point
     * with draw false breaks the line between strokes.
     */
    ArrayList<Vertex> arVertex = new ArrayList<Vertex>();
    public signview(Context c,AttributeSet a)
    {
        super(c,a);
        mpaint = new Paint();
        mpaint.setColor(Color.BLACK);
        mpaint.setStrokeWidth(5);
        mpaint.setAntiAlias(true);

    }

    protected void onDraw(Canvas c)
    {
        c.drawColor(getResources().getColor(android.R.color.darker_gray));
        for (int i = 0; i < arVertex.size(); i++)
        {
            // a move vertex is joined to the vertex recorded before it
            if (arVertex.get(i).draw) c.drawLine(arVertex.get(i-1).x, arVertex.get(i-1).y, arVertex.get(i).x,arVertex.get(i).y, mpaint);
        }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_MOVE:
                arVertex.add(new Vertex(event.getX(),event.getY(),true));
                invalidate();
                break;
            // Returning true for the down event makes the view receive the move events that
            // follow; no redraw is needed because a down point draws nothing.
            case MotionEvent.ACTION_DOWN:
                arVertex.add(new Vertex(event.getX(),event.getY(),false));
                break;
            // Up, cancel and secondary-pointer actions are not consumed and add no point.
            default:
                return false;
        }

        return true;
    }
    public void clear()
    {
        arVertex.clear();
        invalidate();
    }
    // true when nothing has been signed yet
    public boolean sign_check()
    {
        return arVertex.size() == 0;
    }

    public class Vertex
    {
        float x;
        float y;
        boolean draw;
        Vertex(float cx,float cy,boolean flag)
        {
            this.x = cx;
            this.y = cy;
            this.draw = flag;
        }
    }

}
