/*
 * Turns raw 16-bit PCM recordings into per-buffer level and spectrum data, then reduces the
 * collected spectra to a text ranking of the strongest frequencies. Each recorded buffer goes to
 * storedata(), which splits stereo frames into left and right channels, runs an FFT per channel
 * and passes samples and spectra to publishProgress(). That method adds sampled amplitudes, dB
 * levels and one spectrum array per buffer to the list fields, and stops storing after 200
 * buffers. makeTopFreq() then averages the stored spectra and ranks the leading bins, and
 * getResult() returns that last ranking.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.util.Log;

import com.samsung.android.app.mobiledoctor.control.FFT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

class AudioAnalyzer {
    private static final String TAG = "AudioAnalyzer";
    TestMICType mMicType = null;
    /**
     * Reused FFT input arrays, one per channel; they keep their contents from one buffer to the
     * next.
     */
    double[] toTransformChannel_L = null;
    double[] toTransformChannel_R = null;
    List<Double> mSpeakerAmpDataL = new ArrayList<>();
    List<Double> mSpeakerAmpDataR = new ArrayList<>();
    List<Double> mSpeakerDBDataL = new ArrayList<>();
    List<Double> mSpeakerDBDataR = new ArrayList<>();
    /**
     * One spectrum array per stored buffer; getAverageFFTData combines them index by index.
     */
    List<Double[]> mSpeakerFFTDataL = new ArrayList<>();
    List<Double[]> mSpeakerFFTDataR = new ArrayList<>();
    List<Double> mDbListL = new ArrayList<>();
    List<Double> mDbListR = new ArrayList<>();
    /**
     * Counts every publishProgress call, ignored ones included; once it passes 200, further
     * buffers add nothing.
     */
    public int mBufferCount = 0;
    public static final int FREQUENCY_48000 = 48000;
    public static final int FREQUENCY_8000 = 8000;
    private FFT mFFT_L;
    private FFT mFFT_R;
    private int mFrequency;
    private int mBufferSize;
    private String mResult10_L;
    private String mResult10_R;

    public enum TestMICType {
        MONO,
        STEREO
    }

    public AudioAnalyzer(TestMICType micType, int bufferSize) {
        Log.i(TAG, "AudioAnalyer() create");
        mMicType = micType;
        mBufferSize = bufferSize;
        // A null micType gets the 8 kHz rate and matches neither branch below, leaving the FFTs
        // and input arrays null.
        mFrequency = (micType == TestMICType.STEREO) ? FREQUENCY_48000 : FREQUENCY_8000;

        if (mMicType == TestMICType.STEREO) {
            // Interleaved stereo has two samples per frame, so each channel gets half the buffer:
            // a 2048-sample buffer gives two 1024-point transforms.
            mFFT_L = new FFT(mBufferSize / 2, mFrequency);
            mFFT_R = new FFT(mBufferSize / 2, mFrequency);
            toTransformChannel_L = new double[mBufferSize / 2];
            toTransformChannel_R = new double[mBufferSize / 2];
        } else if (mMicType == TestMICType.MONO) {
            mFFT_L = new FFT(mBufferSize, mFrequency);
            toTransformChannel_L = new double[mBufferSize];
        } else {
            Log.i(TAG, "AudioAnalyer() no micType");
        }

    }

    public List<Double[]> getLSpeakerFFTData() {
        return mSpeakerFFTDataL;
    }

    public List<Double[]> getRSpeakerFFTData() {
        return mSpeakerFFTDataR;
    }

    private short[] bytesToShort(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        // Reads each byte pair as a little-endian signed 16-bit sample; an odd trailing byte is
        // dropped by the halving.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * numReadChannel caps how many frames are copied per channel. Slots past it keep the previous
     * buffer's samples, because the input arrays are reused.
     */
    public void storedata(byte[] byteSoundData, int numReadChannel) {
        short[] soundData = bytesToShort(byteSoundData);

        if (mMicType == TestMICType.STEREO) {
            for (int i = 0; i < mBufferSize / 2; i++) {
                if (i >= numReadChannel) {
                    break;
                }
                // Even indices hold the left channel and odd indices the right, as in interleaved
                // PCM.
                toTransformChannel_L[i] = soundData[2 * i];
                toTransformChannel_R[i] = soundData[2 * i + 1];
            }

            mFFT_L.forward(toTransformChannel_L);
            double[] L_fftData = mFFT_L.getSpectrum();

            mFFT_R.forward(toTransformChannel_R);
            double[] R_fftData = mFFT_R.getSpectrum();

            // The copies give publishProgress snapshots apart from the reused field arrays.
            double[] L_recordingCloneData = toTransformChannel_L.clone();
            double[] R_recordingCloneData = toTransformChannel_R.clone();

            publishProgress(L_recordingCloneData, R_recordingCloneData, L_fftData, R_fftData);
        } else if (mMicType == TestMICType.MONO) {
            for (int i = 0; i < mBufferSize; i++) {
                if (i >= numReadChannel) {
                    break;
                }
                toTransformChannel_L[i] = soundData[i];
            }

            mFFT_L.forward(toTransformChannel_L);
            double[] L_fftData = mFFT_L.getSpectrum();

            double[] L_recordingCloneData = toTransformChannel_L.clone();

            Log.i(TAG, "L_fftData " + L_fftData);
            Log.i(TAG, "L_fftData size=" + L_fftData.length);
            Log.i(TAG, "L_recordingCloneData size=" + L_recordingCloneData.length);
            Log.i(TAG, "L_fftData size=" + L_fftData.length);

            publishProgress(L_recordingCloneData, L_fftData);
        }
    }

    /**
     * values holds either four arrays (left samples, right samples, left spectrum, right spectrum)
     * or two (samples, spectrum), and that count picks the stereo or mono branch.
     */
    protected void publishProgress(double[]... values) {

        mBufferCount++;

        // After the 200th call, later buffers are still counted but not stored.
        if (mBufferCount > 200) {
            Log.i(TAG, "ignored the progress update : exceeded buffer count");
        } else if (values != null && values.length == 4) {
            double L_recordingQrms = 0, R_recordingRrms = 0;
            // Only the first half of each sample array enters the sum of squared samples; dividing
            // by 32768 scales a 16-bit sample to roughly -1..1.
            for (int i = 0; i < values[0].length / 2; i++) {
                L_recordingQrms += Math.pow(values[0][i] / (double) 32768, 2);
                R_recordingRrms += Math.pow(values[1][i] / (double) 32768, 2);
            }

            // Both arrays take half the right sample array's length; any slot not filled below
            // stays null.
            Double[] L_FftData = new Double[values[1].length / 2];
            Double[] R_FftData = new Double[values[1].length / 2];

            for (int i = 0; i < values[0].length / 2; i++) {
                // Every 32nd sample is kept as an amplitude point, each paired with the same
                // buffer-wide dB value.
                if (i % 32 == 0) {
                    if (mBufferCount >= 0) {
                        double db = 0.0d;
                        if (L_recordingQrms == 0) {
                            db = -90;
                        } else {
                            // Level in dB is the RMS in decibels plus 3. If every sample is 16384,
                            // each term is 0.25, the mean is 0.25 and the RMS is 0.5, so
                            // 20*log10(0.5)+3 gives about -3.02. A silent buffer is set to -90
                            // instead of taking the log of zero.
                            db = 20.0d * Math.log10(Math.sqrt(L_recordingQrms / (values[0].length / 2))) + 3.0d;
                        }
                        mSpeakerAmpDataL.add(values[0][i]);
                        mSpeakerDBDataL.add(db);
                        double db2 = 0.0d;
                        if (R_recordingRrms == 0) {
                            db2 = -90;
                        } else {
                            db2 = 20.0d * Math.log10(Math.sqrt(R_recordingRrms / (values[1].length / 2))) + 3.0d;
                        }
                        mSpeakerAmpDataR.add(values[1][i]);
                        mSpeakerDBDataR.add(db2);
                    }
                }

                // An index past the end of a spectrum array throws; the exception is swallowed and
                // that slot stays null.
                try {
                    if (i < values[0].length / 2) {
                        L_FftData[i] = values[2][i];
                        R_FftData[i] = values[3][i];
                    }
                } catch (Exception e) {
                }
            }
            mSpeakerFFTDataL.add(L_FftData.clone());
            mSpeakerFFTDataR.add(R_FftData.clone());

        } else if (values != null && values.length == 2) {
            Log.i(TAG, "real length=" + values[0].length + "/fft length=" + values[1].length + " /buffer= " + mBufferCount);

            double L_recordingQrms = 0;

            for (int i = 0; i < values[0].length / 2; i++) {
                L_recordingQrms += Math.pow(values[0][i] / (double) 32768, 2);
            }

            Double[] L_FftData = new Double[values[1].length / 2];

            for (int i = 0; i < values[0].length / 2; i++) {
                // Mono keeps every 16th sample as an amplitude point rather than every 32nd.
                if (i % 16 == 0) {
                    if (mBufferCount >= 0) {
                        double db = 0.0d;
                        if (L_recordingQrms == 0) {
                            db = -90;
                        } else {
                            db = 20.0d * Math.log10(Math.sqrt(L_recordingQrms / (values[0].length / 2))) + 3.0d;
                        }
                        mSpeakerAmpDataL.add(values[0][i]);
                        mSpeakerDBDataL.add(db);
                    }
                }

                try {
                    // Here the bound is the spectrum's own half length, so exactly the lower half
                    // of the spectrum is stored.
                    if (i < values[1].length / 2) {
                        L_FftData[i] = values[1][i];
                    }
                } catch (Exception e) {
                }
            }
            mSpeakerFFTDataL.add(L_FftData.clone());
        }
    }

    public String makeTopFreq() {
        // In MONO the right list is empty, so its average is empty and its ranking is an empty
        // string.
        mResult10_L = getTop10Frequency(getAverageFFTData(getLSpeakerFFTData()));
        mResult10_R = getTop10Frequency(getAverageFFTData(getRSpeakerFFTData()));

        Log.i(TAG, "LSpkTop10Freq mResult10_L : " + mResult10_L);
        Log.i(TAG, "LSpkTop10Freq mResult10_R : " + mResult10_R);

        // STEREO returns the right-channel result. MONO fills only the left list, so the left
        // result is returned.
        return (mMicType == TestMICType.MONO) ? mResult10_L : mResult10_R;
    }

    /**
     * Returns the ranking from the last makeTopFreq call, or null if it has not run yet.
     */
    public String getResult() {
        return (mMicType == TestMICType.MONO) ? mResult10_L : mResult10_R;
    }

    private void printFFT() {
        int i = 0;
        for (Double value : getAverageFFTData(getLSpeakerFFTData())) {
            Log.i(TAG, "printFFT LSpkFreq=" + value + " index=" + i);
            i++;
        }

        i = 0;
        for (Double value : getAverageFFTData(getRSpeakerFFTData())) {
            Log.i(TAG, "printFFT RSpkFreq=" + value + " index=" + i);
            i++;
        }
    }

    /**
     * Averages the stored spectra index by index, then divides again by the first array's length.
     * Two arrays of length 4 holding 2 and 6 at index 0 give (2+6)/2/4 = 1.0. A null or empty list
     * gives an empty result. A later array longer than the first, or a null slot, throws inside
     * the try; the exception is caught and the result stays empty.
     */
    public List<Double> getAverageFFTData(List<Double[]> data) {
        List<Double> result = new ArrayList<>();

        if (data != null && data.size() > 0) {
            int size = data.get(0).length;

            try {
                Double[] dArr = new Double[size];

                for (int i = 0; i < size; i++) {
                    dArr[i] = 0.0d;

                }
                for (Double[] d : data) {
                    for (int i = 0; i < d.length; i++) {
                        dArr[i] = dArr[i] + d[i];
                    }
                }
                for (int i = 0; i < size; i++) {
                    double avr = dArr[i] != null ? dArr[i] : 0.0d;
                    result.add(avr / ((double) data.size()) / ((double) data.get(0).length));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Ranks at most the first 257 bins (indices 0 to 256, since the break comes only once i passes
     * 256). It formats the largest as freq:value pairs with two decimals, each followed by a
     * comma. An empty list gives an empty string and null gives NA.
     */
    private String getTop10Frequency(List<Double> data) {
        if (data == null) {
            return "NA";
        }

        PriorityQueue<FreqPair> q = new PriorityQueue<>();

        final int FREQ_RANGE_LIMIT = 256;
        int i = 0;
        for (Double d : data) {
            if (i > FREQ_RANGE_LIMIT) {
                break;
            }
            q.add(new FreqPair(i, d));
            i++;
        }

        StringBuffer buffer = new StringBuffer();

        int j = 1;
        // The post-increment test lets at most ten entries be polled, strongest first.
        while (!q.isEmpty() && j++ <= 10) {
            FreqPair p = q.poll();
            String value = String.format(Locale.US, "%.2f:%.2f", getIndex2Freq(p.mIndex, mFrequency, data.size()), p.mValue);
            buffer.append(value).append(",");
        }

        return buffer.toString();
    }

    /**
     * Keeps the first index holding the largest value, since only a strictly greater one replaces
     * it; if all values are zero or below, index 0 is used.
     */
    private double getMaxFrequency(List<Double> data) {
        if (data == null) {
            return 0.0;
        }

        double max = 0.0;
        int maxIndex = 0;
        int i = 0;
        for (Double d : data) {
            if (max < d) {
                max = d;
                maxIndex = i;
            }
            i++;
        }

        return getIndex2Freq(maxIndex, mFrequency, data.size());
    }

    /**
     * Each index step is samplingRate/size/2 Hz: at 8000 Hz with 256 entries that is 15.625 Hz, so
     * index 4 maps to 62.5 Hz.
     */
    public double getIndex2Freq(int index, int samplingRate, int size) {
        return index * (samplingRate / (double) size / (double) 2);
    }

    /**
     * Wraps each value with its index and sorts by FreqModel's order. It keeps size/50 entries in
     * STEREO or size/4 otherwise, so 100 entries in MONO keep 25.
     */
    private List<FreqModel> getSortedList(List<Double> unsorted) {
        List<FreqModel> sorted = new ArrayList<>();

        if (unsorted == null || unsorted.size() == 0) {
            return sorted;
        }

        int size = unsorted.size();

        FreqModel[] array = new FreqModel[size];

        for (int i = 0; i < size; i++) {
            array[i] = new FreqModel(i, unsorted.get(i));
        }

        Arrays.sort(array);

        for (int i = 0; i < size; i++) {
            sorted.add(array[i]);
        }

        // Keep only the leading part of the sorted list
        int newSizeLimit = unsorted.size() / (mMicType == TestMICType.STEREO ? 50 : 4);
        return sorted.subList(0, newSizeLimit);
    }

    private class FreqPair implements Comparable<FreqPair> {
        public int mIndex;
        public double mValue;

        public FreqPair(int index, double value) {
            mIndex = index;
            mValue = value;
        }

        /**
         * Larger values sort first, so the PriorityQueue in getTop10Frequency polls the strongest
         * bin first.
         */
        @Override
        public int compareTo(FreqPair o) {
            // Reverse order
            if (this.mValue < o.mValue) {
                return 1;
            }

            return -1;
        }
    }

}
