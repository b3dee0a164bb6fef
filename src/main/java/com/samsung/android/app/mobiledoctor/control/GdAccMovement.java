/*
 * Keeps the last ten accelerometer readings per axis in a ring buffer and reports movement when
 * the spread on any axis reaches a threshold. putAccs stores the samples. isMoved takes, for each
 * axis, the mean of squares minus the square of the mean, and compares the largest of the three
 * against 0.5.
 */
package com.samsung.android.app.mobiledoctor.control;

public class GdAccMovement {
    private float[] mAccXs = new float[COUNT];
    private float[] mAccYs = new float[COUNT];
    private float[] mAccZs = new float[COUNT];
    private int mIndex = 0;

    private static final int COUNT = 10;

    private static final String TAG = "GdAcceMovement";

    /**
     * Arrays with fewer than three entries are ignored; after ten samples the index wraps and the
     * oldest sample is overwritten.
     */
    public void putAccs(float[] values) {
        if(values != null && values.length >= 3) {
            float x = values[0];
            float y = values[1];
            float z = values[2];
            mAccXs[mIndex] = x;
            mAccYs[mIndex] = y;
            mAccZs[mIndex] = z;
            mIndex++;
            if(mIndex >= COUNT) {
                mIndex = 0;
            }
        }
    }

    /**
     * Returns null unless the index has just wrapped to 0, that is, after a multiple of ten
     * samples.
     */
    private float[] getAverage() {
        if(mIndex != 0) {
            return null;
        }
        return new float[] {getAverage(mAccXs), getAverage(mAccYs), getAverage(mAccZs)};
    }

    /**
     * Always divides by COUNT, so slots not yet filled count as zeros.
     */
    private float getAverage(float[] values) {
        float avr = 0.0f;
        for(int i = 0; i < COUNT; i++) {
            avr += values[i];
        }
        return avr /COUNT;
    }

    private float getVar(float[] values) {
        float vari = 0.0f;
        for(int i = 0; i < COUNT; i++) {
            vari += values[i] * values[i];
        }
        return vari /COUNT;
    }

    public boolean isMoved() {
        float avr = getAverage(mAccXs);
        float vari = getVar(mAccXs) - avr * avr;
        vari = (vari > 0)?vari:0.0f;

        avr = getAverage(mAccYs);
        float tmp = getVar(mAccYs) - avr * avr;
        vari = (vari<tmp)?tmp:vari;

        avr = getAverage(mAccZs);
        tmp = getVar(mAccZs) - avr * avr;
        vari = (vari<tmp)?tmp:vari;


        boolean isMoved = true;
        // Example: five samples of 0 and five of 1 on an axis give a mean of 0.5, a mean of
        // squares of 0.5 and a variance of 0.25, so that axis alone does not count as moved.
        if(vari < 0.5) {
            isMoved = false;
        }
        return isMoved;
    }

}
