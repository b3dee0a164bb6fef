/*
 * Scores how well spectrum data matches a set of target frequencies. Callers average per-buffer
 * FFT arrays and dB levels with getAverageFFTData and getAverageDBData. getPossesProperFreq then
 * ranks the bins by magnitude and keeps the strongest fraction. It maps each target frequency to a
 * bin index, counts kept bins within one index of it, and reports the count as a percentage. The
 * mic type changes both the frequency-to-index mapping and the fraction kept.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GdSoundFreqAnalyzer {

    private static final String TAG = "GdSoundFreqAnalyzer";

    private int mFrequency;
    private GdSoundAnalyzer.MicType mMicType;

    public GdSoundFreqAnalyzer(GdSoundAnalyzer.MicType type, int frequency) {
        mMicType = type;
        mFrequency = frequency;
    }

    /**
     * The list is taken to span mFrequency/2 (mono) or mFrequency/4 (stereo), in integer
     * arithmetic. Mono at 44100 with 512 entries maps 1000 Hz to 512000 / 22050 = 23.
     */
    private int getIndexMappingFreq(int index, int size) {
        if (mMicType == GdSoundAnalyzer.MicType.STEREO) {
            return index * size / (mFrequency / 4);
        } else {
            return index * size / (mFrequency / 2);
        }
    }

    /**
     * Sorts largest first and keeps the top quarter (mono) or fiftieth (stereo). 512 entries keep
     * 128 or 10; fewer than 50 stereo entries keep none.
     */
    private List<FreqModel> getSortedList(List<Double> srcList) {
        List<FreqModel> sortedList = new ArrayList<FreqModel>();

        if (srcList == null || srcList.size() == 0) {
            return sortedList;
        }

        int size = srcList.size();
        FreqModel[] freqModels = new FreqModel[size];

        for (int i = 0; i < size; i++) {
            freqModels[i] = new FreqModel(i, srcList.get(i));
        }

        Arrays.sort(freqModels);
        for (int i = 0; i < size; i++) {
            sortedList.add(freqModels[i]);
        }

        return sortedList.subList(0, srcList.size() / (mMicType == GdSoundAnalyzer.MicType.STEREO ? 50 : 4));
    }

    public Double getAverageDBData(List<Double> srcList) {
        double sum = 0;

        for (int i = 0; i < srcList.size(); i++) {
            sum = sum + srcList.get(i);
            Log.i(TAG, "getAverageDBData srcList.get(i) " + srcList.get(i) + " sum : " + sum);
        }

        // Divides by size + 0.5, not size, then adds 100. Values -40 and -30 give -70 / 2.5 + 100
        // = 72, and an empty list gives 100.
        return (Double) (sum / (srcList.size() + 0.5) + 100);
    }

    /**
     * Each bin is summed over all arrays, then divided by the array count and also by the array
     * length. An exception while summing, such as a null bin, returns an empty list.
     */
    public List<Double> getAverageFFTData(List<Double[]> srcList) {
        List<Double> fftAverageData = new ArrayList<Double>();
        int arraySize;
        if ((srcList != null) && (srcList.size() > 0)) {
            Double[] sumArray = null;
            Double value = null;
            arraySize = srcList.get(0).length;
            Log.i(TAG, "getAverageFFTData doublearray size=" + arraySize);
            try {
                sumArray = new Double[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    sumArray[i] = 0.;
                }

                for (Double[] srcArray : srcList) {
                    for (int i = 0; i < srcArray.length; i++) {
                        sumArray[i] = sumArray[i] + srcArray[i];
                    }
                }
                for (int j = 0; j < arraySize; j++) {
                    value = ((sumArray[j] != null ? sumArray[j] : 0.) / srcList.size()) / arraySize;
                    fftAverageData.add(value.doubleValue());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return fftAverageData;
    }

    /**
     * Each target can match at most three neighbouring indices, hence the divisor length * 3. Two
     * targets with 4 matches give 66.7; an empty targetFreq gives NaN from the double division.
     */
    public Double getPossesProperFreq(List<Double> srcList, int[] targetFreq) {
        Double percent = 0.;

        if (targetFreq == null) {
            return percent;
        }

        List<FreqModel> sortedDataList = getSortedList(srcList);

        if (sortedDataList == null || sortedDataList.size() == 0) {
            return percent;
        }

        Log.i(TAG, "list size = " + srcList.size() + " / sublist size = " + sortedDataList.size());

        int matchCount = 0;

        try {
            for (int i = 0; i < targetFreq.length; i++) {
                matchCount += searchMatchingIndex(getIndexMappingFreq(targetFreq[i], srcList.size()), sortedDataList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "match count=" + matchCount);
        try {
            percent = ((double) matchCount / (targetFreq.length * 3.0)) * 100;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return percent;
    }

    /**
     * Indices in the list are distinct, so the result is 0 to 3.
     */
    private int searchMatchingIndex(int targetindex, List<FreqModel> dataList) {
        int matchIndex = 0;

        for (FreqModel model : dataList) {
            for (int i = (targetindex-1); i <= (targetindex + 1); i++) {
                if (i - model.index == 0) {
                    matchIndex++;
                }
            }
        }

        return matchIndex;
    }

    /**
     * compareTo reverses natural order, so Arrays.sort puts the largest values first.
     */
    private class FreqModel implements Comparable<FreqModel> {
        int index;
        double value;

        public FreqModel(int index, double value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public int compareTo(FreqModel arg0) {
            int ret = 0;
            if (arg0.value > this.value) {
                ret = 1;
            } else if (arg0.value < this.value) {
                ret = -1;
            } else {
                ret = 0;
            }

            return ret;
        }
    }
}
