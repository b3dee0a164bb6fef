/*
 * Pairs an index with a double value and orders instances by value in descending order, so sorting
 * values 3.0 and 5.0 puts 5.0 first.
 */
package com.samsung.android.app.mobiledoctor.manual;

class FreqModel implements Comparable<FreqModel> {
    int index;
    double value;

    public FreqModel(int index, double value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public int compareTo(FreqModel target) {
        if (target.value > this.value)
            return 1;
        else if (target.value < this.value)
            return -1;
        else
            return 0;
    }
}
