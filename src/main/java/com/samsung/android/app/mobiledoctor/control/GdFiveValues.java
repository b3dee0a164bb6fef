/*
 * Collects float samples and updates a running min, max, sum, average and spread (max minus min)
 * on each add, without rescanning the list. All statistics read 0 before the first add.
 */
package com.samsung.android.app.mobiledoctor.control;

import java.util.ArrayList;
import java.util.List;

public class GdFiveValues {

    private List<Float> mValues = null;
    private float mMin, mMax, mSum, mAvg, mDelta;

    public GdFiveValues(){
        mValues = new ArrayList<Float>();
    }

    /**
     * The first sample seeds every statistic with a spread of 0. For example, adding 3, 1 and 5
     * gives min 1, max 5, sum 9, average 3 and spread 4.
     */
    public void add(float value){
        mValues.add(value);

        if( mValues.size() < 1 ){
            return;
        }
        if( mValues.size() == 1 ){
            mMin = mMax = mSum = mAvg = value;
            mDelta = value - value;
            return;
        }

        mMin = mMin > value ? value : mMin;
        mMax = mMax < value ? value : mMax;
        mSum += value;
        mAvg = mSum / mValues.size();

        mDelta = mMax - mMin;
    }

    public float MIN(){
        return mMin;
    }

    public float MAX(){
        return mMax;
    }    

    public float AVERAGE(){
        return mAvg;
    }

    public float DELTA(){
        return mDelta;
    }

    public int size(){
        return mValues.size();
    }

    /**
     * Every value, including the last, is followed by a comma, so 1.0 and 2.5 give "1.0,2.5,"; an
     * empty list gives "NONE".
     */
    public String VALUE_CSV(){
        StringBuilder sb = new StringBuilder();

        for( Float fval : mValues){
            sb.append(fval);
            sb.append(',');
        }

        if( sb.length() < 1 ){
            return "NONE";
        }

        return sb.toString();
    }
}
