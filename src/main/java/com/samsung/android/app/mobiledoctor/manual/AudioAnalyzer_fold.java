/*
 * Turns 16-bit PCM buffers into per-channel FFT frames and level readings, then reduces the stored
 * frames to a text list of the strongest frequencies. Each storedata call splits the samples
 * (interleaved left/right in STEREO, one channel in MONO), runs the channel FFTs and hands time
 * and spectrum arrays to publishProgress. publishProgress appends amplitude, dB and spectrum
 * entries to the shared lists for up to 200 calls. makeTopFreq must run after the buffers are
 * stored: it averages the spectra bin by bin and ranks the bins, and getResult then returns the
 * left string in MONO and the right one in STEREO.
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

class AudioAnalyzer_fold {
    private final static String TAG = "AudioAnalyzer_fold";
    /**
     * These rates set up the FFTs and also map bin indices to hertz in getIndex2Freq.
     */
    public static final int FREQUENCY_8000 = 8000;
    public static final int FREQUENCY_48000 = 48000; // STEREO
    private int mFrequency;
    private int mBufferSize;
    TestMICType mMicType;
    private String mResult10_L;
    private String mResult10_R;
    private FFT mFFT_L;
    private FFT mFFT_R;

    /**
     * Reused input arrays, one per FFT; storedata overwrites their leading samples on each call
     * and publishes copies.
     */
    double[] toTransformChannel_L = null;
    double[] toTransformChannel_R = null;

    /**
     * The Amp and DB lists get one sample and the buffer's dB level every 16th (MONO) or 32nd
     * (STEREO) sample, and the FFT lists get one spectrum frame per accepted buffer; the R lists
     * fill only in STEREO.
     */
    List<Double> mSpeakerAmpDataL = new ArrayList<>();
    List<Double> mSpeakerAmpDataR = new ArrayList<>();
    List<Double> mSpeakerDBDataL = new ArrayList<>();
    List<Double> mSpeakerDBDataR = new ArrayList<>();
    List<Double[]> mSpeakerFFTDataL = new ArrayList<>();
    List<Double[]> mSpeakerFFTDataR = new ArrayList<>();

    List<Double> mDbListL = new ArrayList<>();
    List<Double> mDbListR = new ArrayList<>();
    /**
     * Counts every publishProgress call, including rejected ones; after 200 calls further buffers
     * are dropped.
     */
    public int mBufferCount = 0;

    public enum TestMICType{
        MONO, STEREO
    }

    /**
     * bufferSize counts 16-bit samples over all channels, so a bufferSize of 2048 gives two
     * 1024-point transforms at 48000 Hz in STEREO, or one 2048-point transform at 8000 Hz in MONO.
     */
    public AudioAnalyzer_fold(TestMICType micType, int bufferSize){
        mMicType = micType;
        mBufferSize = bufferSize;
        mFrequency = (mMicType == TestMICType.STEREO) ? FREQUENCY_48000 : FREQUENCY_8000;

        if(mMicType == TestMICType.STEREO) {
            mFFT_L = new FFT((mBufferSize / 2), mFrequency);
            mFFT_R = new FFT((mBufferSize / 2), mFrequency);

            toTransformChannel_L = new double[mBufferSize / 2];
            toTransformChannel_R = new double[mBufferSize / 2];
        } else if(mMicType == TestMICType.MONO){
            mFFT_L = new FFT(mBufferSize, mFrequency);
            toTransformChannel_L = new double[mBufferSize];
        } else {
            Log.i(TAG, "AudioAnalyer() no micType");
        }
    }

    public  List<Double[]> getLSpeakerFFTData(){
        return mSpeakerFFTDataL;
    }

    public  List<Double[]> getRSpeakerFFTData(){
        return mSpeakerFFTDataR;
    }

    /**
     * Reads the bytes as little-endian 16-bit samples, dropping an odd trailing byte: 7 bytes give
     * 3 shorts.
     */
    private  short[] bytesToShort(byte[] bufferData){
        short[] shortArray = new short[bufferData.length / 2];
        ByteBuffer.wrap(bufferData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);

        return shortArray;
    }

    /**
     * readSize caps how many per-channel samples are copied; positions past it keep the previous
     * buffer's values, so each FFT always runs over the full array.
     */
    public  void storedata(byte[] buffer, int readSize){
        short[] shortBuffer = bytesToShort(buffer);
        if(mMicType == TestMICType.STEREO) {
            for (int i = 0; i < (mBufferSize / 2)
                    && i < readSize; ++i) { // 16bit sample size
                toTransformChannel_L[i] = shortBuffer[i * 2];
                toTransformChannel_R[i] = shortBuffer[i * 2 + 1];
            }

            mFFT_L.forward(toTransformChannel_L);
            double[] L_fftData = mFFT_L.getSpectrum();

            mFFT_R.forward(toTransformChannel_R);
            double[] R_fftData = mFFT_R.getSpectrum();

            // Four arrays mark a STEREO update: left and right time data, then left and right
            // spectra.
            publishProgress(toTransformChannel_L.clone(), toTransformChannel_R.clone(),
                    L_fftData, R_fftData);
        } else if (mMicType == TestMICType.MONO){
            for (int i = 0; i < mBufferSize && i < readSize; ++i) { // 16bit sample size
                toTransformChannel_L[i] = shortBuffer[i];
            }

            mFFT_L.forward(toTransformChannel_L);
            double[] L_fftData = mFFT_L.getSpectrum();

            double[] L_recordingCloneData = toTransformChannel_L.clone();
            Log.i(TAG, "L_fftData " + L_fftData);
            Log.i(TAG, "L_fftData size=" + L_fftData.length);
            Log.i(TAG, "L_recordingCloneData size=" + L_recordingCloneData.length);
            Log.i(TAG, "L_fftData size=" + L_fftData.length);

            // Two arrays mark a MONO update: time data, then spectrum.
            publishProgress(L_recordingCloneData, L_fftData);
        }
    }

    /**
     * Dispatches on the argument count, 2 for MONO and 4 for STEREO; any other count is counted
     * but stores nothing.
     */
    protected void publishProgress(double[]... progress) {
        mBufferCount++;
        if(mBufferCount > 200) {
            Log.i(TAG, "ignored the progress update : exceeded buffer count");
            return;
        }
        if(progress == null) {
            return;
        }
        if(progress.length == 2) {

            Log.i(TAG, "real length="+progress[0].length+"/fft length="+progress[1].length+" /buffer= "+mBufferCount);

            double sum = 0;
            // The level uses only the first half of the samples, each scaled to about -1..1 by
            // dividing by 32768.
            for (int i = 0; i < progress[0].length / 2; ++i) {
                sum += Math.pow(progress[0][i] / 32768, 2.0);
            }

            // Keeps half the spectrum length; entries past half the sample count stay null.
            Double[] fftDouble = new Double[progress[1].length/2];
            for (int i = 0; i < progress[0].length/2; ++i) {

                if (i % 16 == 0 && mBufferCount >= 0) {
                    // This is the RMS in dB plus 3, or -90 for silence: a steady 16384 gives RMS
                    // 0.5, so 20*log10(0.5) = -6.02 and the result is -3.02 dB. Every sampled
                    // index of one buffer gets this same value.
                    double db = (sum == 0) ? -90 : 3 + (20 * Math.log10(Math.sqrt(sum / (progress[0].length / 2))));

                    mSpeakerAmpDataL.add(progress[0][i]);
                    mSpeakerDBDataL.add(db);
                }

                if(i < progress[1].length/2) {
                    try {
                        fftDouble[i] = progress[1][i];
                    } catch (Exception e){}
                }
            }

            mSpeakerFFTDataL.add(fftDouble.clone());

            return;
        } else if (progress.length == 4) {

            double sumL = 0;
            double sumR = 0;
            for (int i = 0; i < progress[0].length / 2; ++i) {
                sumL += Math.pow(progress[0][i] / 32768, 2.0);
                sumR += Math.pow(progress[1][i] / 32768, 2.0);
            }

            // Both frames are sized from half the right channel's sample count; copy exceptions
            // are swallowed, leaving nulls.
            Double[] fftDoubleL = new Double[progress[1].length/2];
            Double[] fftDoubleR = new Double[progress[1].length/2];

            for (int i = 0; i < progress[0].length/2; ++i) {

                if (i % 32 == 0 &&  mBufferCount >= 0) {
                    // RMS level in dB with a +3 dB offset
                    double dbL = (sumL == 0) ? -90 : 3 + (20 * Math.log10(Math.sqrt(sumL / (progress[0].length / 2))));

                    mSpeakerAmpDataL.add(progress[0][i]);
                    mSpeakerDBDataL.add(dbL);

                    // RMS level in dB with a +3 dB offset
                    double dbR = (sumR == 0) ? -90 : 3 + (20 * Math.log10(Math.sqrt(sumR / (progress[1].length / 2))));

                    mSpeakerAmpDataR.add(progress[1][i]);
                    mSpeakerDBDataR.add(dbR);
                }

                if(i < progress[0].length / 2) {
                    try {
                        fftDoubleL[i] = progress[2][i];
                        fftDoubleR[i] = progress[3][i];
                    } catch (Exception e){}
                }

            }

            mSpeakerFFTDataL.add(fftDoubleL.clone());
            mSpeakerFFTDataR.add(fftDoubleR.clone());
            return;
        }
    }

    /**
     * Builds the top 10 frequency results of both channels and returns the right channel's one,
     * or the left one in MONO, which fills only the left list.
     */
    public String makeTopFreq(){
        // In MONO the right list is empty, so mResult10_R becomes an empty string rather than NA.
        mResult10_L = getTop10Frequency(getAverageFFTData(getLSpeakerFFTData())); // Result : 1000:200.00,....
        mResult10_R = getTop10Frequency(getAverageFFTData(getRSpeakerFFTData())); // Result : 1000:200.00,....
        Log.i(TAG, "LSpkTop10Freq mResult10_L : " + mResult10_L);
        Log.i(TAG, "LSpkTop10Freq mResult10_R : " + mResult10_R);

        return getResult();
    }

    public String getResult(){
        return (mMicType == TestMICType.MONO) ? mResult10_L : mResult10_R;
    }

    private void printFFT() {

        int index = 0;

        for (double lfreq : getAverageFFTData(getLSpeakerFFTData())) {
            Log.i(TAG, "printFFT " + "LSpkFreq=" + lfreq + " index=" + index++);
        }

        index = 0;

        for (double rfreq : getAverageFFTData(getRSpeakerFFTData())) {
            Log.i(TAG, "printFFT " + "RSpkFreq=" + rfreq + " index=" + index++);
        }
    }

    /**
     * Sums each bin over all frames, then divides by the frame count and by the bin count of the
     * first frame: two 4-bin frames holding 8 and 4 in bin 0 give (8+4)/2/4 = 1.5. A null or empty
     * list gives an empty list. An exception, such as a null bin while summing, is printed and
     * yields an empty list.
     */
    public List<Double> getAverageFFTData(List<Double[]> fftData) {

        List<Double> avgList = new ArrayList<>();

        if(fftData == null || fftData.size() <= 0) {
            return avgList;
        }

        final int VALID_FFTDATA_SIZE = fftData.get(0).length;
        try {
            // sum
            Double[] avgFFTData = new Double[VALID_FFTDATA_SIZE];
            for (int i = 0; i < VALID_FFTDATA_SIZE; i++) {
                avgFFTData[i] = 0d;
            }

            for (Double[] fft : fftData) {
                for (int i = 0; i < fft.length; i++) {
                    avgFFTData[i] += fft[i];
                }
            }

            // average
            for (int i = 0; i < VALID_FFTDATA_SIZE; i++) {
                Double val = avgFFTData[i];
                if (val == null) {
                    val = 0d;
                }

                if(fftData != null && fftData.size() > 0) {
                    val = val / fftData.size() / fftData.get(0).length;
                }

                avgList.add(val);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return avgList;
    }

    /**
     * Sorts by FreqModel_fold's ordering and keeps the first size/50 entries in STEREO or size/4
     * in MONO, so 1024 values in STEREO keep 20.
     */
    private List<FreqModel_fold> getSortedList(List<Double> fftData){

        List<FreqModel_fold> sorted = new ArrayList<>();
        if(fftData == null || fftData.size() == 0) {
            return sorted;
        }

        int size = fftData.size();
        FreqModel_fold[] sortedArray = new FreqModel_fold[size];
        for(int i=0; i< size; i++){
            sortedArray[i] = new FreqModel_fold(i, fftData.get(i));
        }
        Arrays.sort(sortedArray);
        for(int i=0; i<size; i++) {
            sorted.add(sortedArray[i]);
        }

        int compress = (mMicType == TestMICType.STEREO) ? 50 : 4;
        return sorted.subList(0,fftData.size()/compress);
    }

    /**
     * Ranks only indices 0 to 256, largest value first through FreqPair, and writes up to ten
     * "hertz:value," entries in US format. Null input gives NA and an empty list gives an empty
     * string. At 48000 Hz with 1024 bins, index 10 prints as 234.38.
     */
    private String getTop10Frequency(List<Double> fftData){

        String top10 = "NA";
        if(fftData == null) {
            return top10;
        }

        int count = 0;

        PriorityQueue<FreqPair> q = new PriorityQueue<>();
        for(double f : fftData) {
            if (count > 256) {
                break;
            } else {
                q.add(new FreqPair(count, f));
                count++;
            }
        }

        StringBuffer sb = new StringBuffer();

        count = 1;
        while(!q.isEmpty() && count <= 10) {
            count++;
            FreqPair p = q.poll();
            sb.append(String.format(Locale.US, "%.2f:%.2f", getIndex2Freq(p.mIndex, mFrequency, fftData.size()), p.mValue) + ",");
        }

        top10 = sb.toString();

        return top10;
    }

    /**
     * Returns the frequency of the first largest value; if no value is positive the index stays 0,
     * giving 0 Hz.
     */
    private double getMaxFrequency(List<Double> fftData){
        double max = 0;
        if(fftData == null) {
            return 0d;
        }
        int index = 0;
        int tempIndex = 0;
        for(double f : fftData) {
            if(max < f){
                max = f;
                tempIndex = index;
            }
            index++;
        }
        return getIndex2Freq(tempIndex, mFrequency, fftData.size());
    }

    /**
     * Computes count * (f1 / f2) / 2 with f1 the sample rate and f2 the bin count: 8000 Hz over
     * 512 bins maps index 64 to 500 Hz.
     */
    public double getIndex2Freq(int count, int f1, int f2){
        return (count * (((double)f1/f2)/2));
    }


    /**
     * Sorts by descending value so PriorityQueue.poll yields the strongest bin first; compareTo
     * never returns 0.
     */
    private class FreqPair implements Comparable<FreqPair>{
        public int mIndex;
        public double mValue;

        public FreqPair(int index, double value){
            mIndex = index;
            mValue = value;
        }

        @Override
        public int compareTo(FreqPair f) {
            if(this.mValue < f.mValue) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
