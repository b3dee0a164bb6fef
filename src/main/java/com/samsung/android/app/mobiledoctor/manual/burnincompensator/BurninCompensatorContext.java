/*
 * Holds the shared static state, file and sysfs paths, and background tasks that write a burn-in
 * compensation vector to display memory or suspend and erase an existing one. POCApplyTask copies
 * a vector file to the device node behind a progress dialog. It can then cycle the screen off and
 * on through delayed handler messages, and for several device names it verifies a checksum and
 * retries the write up to retryMax times. AFPCSuspendTask erases or switches off the current
 * compensation according to BurninDevice.getVectorType(), then hands over to DisplayOnOff.
 * CopyFileTask performs the same size-capped copy with no checksum or screen cycle, and the static
 * helpers read nodes, parse hex checksums and check erase or earlier compensation.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctorManualBurnInCalTest;
import com.samsung.android.hardware.display.SemMdnieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BurninCompensatorContext {
    public static int DISPLAY_W;
    public static int DISPLAY_H;
    public static float AFC_JND = (float) -1.0;

    public static boolean mPOCWrited = false;
    /**
     * Cleared by the first POCApplyTask on a model where BurninDevice.useShortFirstWrite holds, so
     * the one-time "1" write to MCADeviceFile happens at most once per process.
     */
    public static boolean mPOCFirstTimeWrite = true;
    public static boolean enableContinuousAbc = false;

    public static boolean bPOC = false;
    /**
     * Shared by every POCApplyTask because it is static. The post-increment test lets counts 0
     * through 4 start a retry, so a sixth failed checksum reaches setErrorCodeWrite. Nothing in
     * this class resets it.
     */
    public static int retryCount = 0;
    public static final int retryMax = 5;

    public static final String AFCNode = "/sys/class/mdnie/mdnie/afc";

    /**
     * Burnin Compensation Related
     */
    public static final String CS_HANJI_SPOT_MURA = "/sys/class/lcd/panel/spot_repair_check";

    public static String wasAFCApplied = "UNSUPPORTED";
    public static final String mPOCBackupFileName = "poc_org.vec";
    public static final String mAFPCDeviceFile = "/efs/afc/mdnie_block";

    /**
     * tempVectorFile is the source that retries copy from again, and it names the same path the
     * checksum writers below receive as a literal.
     */
    public static final String tempVectorFile = "/sdcard/poc.vec";
    public static final String tempGLUTFile = "/sdcard/SMDSP.bin";
    public static final String tempmAFPCFile = "/sdcard/mdnie_block";

	public static final String ContinuousMCACheckFile = "/efs/afc/cs_mca_applied";
    public static final String MCADoneCheckFile = "/efs/afc/rewrited";
    public static final String MCADeviceFile =  "/dev/poc";


    /**
     * Compared against BurninDevice.getVectorType() to choose how AFPCSuspendTask clears the old
     * data and how its result is checked.
     */
    public static final int VECTORTYPE_MCA_OLD = 0;
    public static final int VECTORTYPE_MCA_FIRSTERASENEED = 1;         //need to erase all first(MCA)
    public static final int VECTORTYPE_MCA_FIRSTERASENEED_NO_READ_FUNCTION = 2; //need to erase all first(MCA), but HW doesn't give fail information
    public static final int VECTORTYPE_MAFPC = 3;

    /**
     * File Related
     */
    public static final String tempAFC_APPLYCOUNTFile = "/sdcard/apply_count";



    public static final String AFC_DIFFDATAFile = "/efs/afc/diff_data";
    public static final String AFC_APPLYCOUNTFile = "/efs/afc/apply_count";

    public static boolean bHanjiMode = false;
    public static String strAFCCount = "0";

    /**
     *Apply BurnIn Compensation (for return thread result)
     */
    public static class POCApplyTask extends AsyncTask<String, Void, Void> {
        private final MobileDoctorManualBurnInCalTest mainActivity;
        ProgressDialog asyncdialog;
        /**
         * Flags arrive as the strings "TRUE" or "FALSE" in the execute arguments and are matched
         * exactly with compareTo, so any other spelling, such as "true", counts as false.
         */
        String sendSignal = "FALSE";
        String resetScreen = "FALSE";
        String bErasePOC4Hanji = "FALSE";
        private static final int MSG_LCD_OFF = 0;
        private static final int MSG_LCD_ON = 1;
        private static final int MSG_SEND_FINISH_SIGNAL = 2;

        /**
         * Runs the screen cycle after a write: MSG_LCD_OFF, then MSG_LCD_ON 2 s later, then
         * MSG_SEND_FINISH_SIGNAL 2 s after that. Built with the callback-only constructor, so it
         * posts to the looper of the thread that constructs the task.
         */
        private Handler mHandlerPocWriteTask = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what){
                    case MSG_LCD_OFF:
                        // Release Old wake lock
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "mHandlerPocWriteTask:MSG_LCD_OFF");
                                // Instrumentation's synchronous key methods refuse to run on the
                                // app's main thread, hence the worker thread. The flag stays
                                // raised for the whole cycle and is lowered only at the end of
                                // MSG_SEND_FINISH_SIGNAL.
                                MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(true);
                                Instrumentation mInstrumentation = new Instrumentation();

                                // WakeLock.release throws on a lock that isn't held, so it is
                                // released only when held and acquired again after the key is
                                // sent.
                                if(mainActivity.wakeLock.isHeld()){
                                    mainActivity.wakeLock.release();
                                }

                                // soft sleep key
                                mInstrumentation.sendKeyDownUpSync(276);

                                // Re-acquire the wake lock
                                mainActivity.wakeLock.acquire();

                                // Posting from the worker thread still runs the next step on the
                                // handler's own looper, 2000 ms later.
                                mHandlerPocWriteTask.sendEmptyMessageDelayed(MSG_LCD_ON, 2000);
                            }
                        }).start();
                        break;
                    case MSG_LCD_ON:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "mHandlerPocWriteTask:MSG_LCD_ON");
                                MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(true);
                                Instrumentation mInstrumentation = new Instrumentation();

                                // KEYCODE_WAKEUP turns the screen back on; the finish step follows
                                // 2000 ms later so the panel has come up before the checksum is
                                // read.
                                mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_WAKEUP);

                                mHandlerPocWriteTask.sendEmptyMessageDelayed(MSG_SEND_FINISH_SIGNAL, 2000);
                            }
                        }).start();
                        break;
                    case MSG_SEND_FINISH_SIGNAL:
                        Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "mHandlerPocWriteTask:MSG_SEND_FINISH_SIGNAL");
                        // Only the exact string "TRUE" from the third execute argument sends the
                        // network process signal.
                        if(sendSignal.compareTo("TRUE")==0) {
                            Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "Send Signal");
                            NetworkSender mNetworkSender = new NetworkSender();
                            mNetworkSender.sendProcessSignal();
                        }

                        // The first group verifies the checksum and on success writes the
                        // done-marker. The second group verifies and retries but writes no marker.
                        // The two names that break out do nothing here, and every other name is
                        // checked by POCContext.checkPOCChecksum.
                        switch (BurninDevice.getShortName()) {
                            case "S10":
                            case "S9":
                            case "S9+":
                            case "Note9":
                            case "S10e":
                            case "Note10":
                            case "S10+":
                            case "S10_5G":
                                byte[] checksum = getChecksumArray();
                                // A return of 1 means success. Any other value counts as failure,
                                // including the -1 that writeCheckSumForBurninDevice returns for a
                                // name it has no writer for.
                                if (writeCheckSumForBurninDevice(BurninDevice.getShortName(), checksum) != 1) {
                                    if (retryCount++ < retryMax) {
                                        Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), BurninDevice.getShortName() + " poc erase calls");
                                        // Erases a region sized by the vector, then restarts
                                        // POCApplyTask from tempVectorFile with no signal and
                                        // screen reset "TRUE". The retry therefore ends in another
                                        // screen cycle and another checksum check, bounded by
                                        // retryCount.
                                        MobileDoctorManualBurnInCalTest.writeToPath("/sys/class/lcd/panel/poc", "7 0 " + BurninDevice.getPOCVectorSize());
                                        new POCApplyTask(mainActivity).execute(tempVectorFile, MCADeviceFile, "FALSE", "TRUE");
                                    } else {
                                        mainActivity.setErrorCodeWrite();
                                    }
                                } else {
                                    try {
                                        // This marker is one of the two files isAlreadyCompensated
                                        // looks for, and its content is today's date as yyyyMMdd.
                                        // An IOException is only printed, so the marker may then
                                        // be missing.
                                        new File(MCADoneCheckFile).createNewFile();
                                        MobileDoctorManualBurnInCalTest.fileWriteString(MCADoneCheckFile, new SimpleDateFormat("yyyyMMdd").format(new Date()));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "Note20":
                            case "A8_Star":
                            case "A7":
                            case "A6+":
                            case "A30":
                            case "A50":
                            case "A51":
                            case "A70":
                                byte[] checksum3 = getChecksumArray();
                                if (writeCheckSumForBurninDevice(BurninDevice.getShortName(), checksum3) != 1) {
                                    if (retryCount++ < retryMax) {
                                        Log.e(MobileDoctorManualBurnInCalTest.class.getSimpleName(), BurninDevice.getShortName() + " poc erase calls");
                                        MobileDoctorManualBurnInCalTest.writeToPath("/sys/class/lcd/panel/poc", "7 0 " + BurninDevice.getPOCVectorSize());
                                        new POCApplyTask(mainActivity).execute(tempVectorFile, MCADeviceFile, "FALSE", "TRUE");
                                    } else {
                                        mainActivity.setErrorCodeWrite();
                                    }
                                }
                                break;
                            case "S24+":
                            case "S24U":
                                break;
                            default:
                                POCContext.checkPOCChecksum(mainActivity);
                        }

                        // Runs after every branch, including the retry branch, so the finish
                        // button appears even while a retry task is still copying.
                        mainActivity.mButtonFinish.setVisibility(View.VISIBLE);
                        mainActivity.mPatchView.setKeepOnScreen(true);
                        MobileDoctorManualBurnInCalTest.doNotRunOnOffFunction.set(false);
                        break;
                }
                return true;
            }
        });

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the copy. bPOC is set and passed to
            // POCContext.enablePOC2 before the first byte is written.
            asyncdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            asyncdialog.setCancelable(false);
            asyncdialog.setMessage(mainActivity.getString(R.string.IDS_BURNIN_MSG_COPYING));
            bPOC = true;
            POCContext.enablePOC2(bPOC);
            asyncdialog.show();
            super.onPreExecute();
        } // end onPreExecute

        public POCApplyTask(MobileDoctorManualBurnInCalTest activity) {
            mainActivity = activity;
            asyncdialog = new CustomProgressDialog(activity);
        }

        /**
         * Needs at least four arguments: source path, destination path, send-signal flag and
         * reset-screen flag. An optional fifth is the erase flag. With fewer than four, an
         * ArrayIndexOutOfBoundsException is thrown before any copy.
         */
        protected Void doInBackground(String... paths) {
            sendSignal = paths[2];
            resetScreen = paths[3];

            if(paths.length >= 5)
                bErasePOC4Hanji = paths[4];
            else
                bErasePOC4Hanji = "FALSE";

            if(BurninDevice.useShortFirstWrite(Build.MODEL)) {
                if(mPOCFirstTimeWrite) {
                    MobileDoctorManualBurnInCalTest.writeToPath(MCADeviceFile,"1");
                    mPOCFirstTimeWrite = false;
                }
            }

            if (bErasePOC4Hanji.compareTo("TRUE")==0) {
                // With a fifth argument of "TRUE", the erase command goes to the panel node before
                // the new vector is copied.
                MobileDoctorManualBurnInCalTest.writeToPath("/sys/class/lcd/panel/poc","7 0 121820 "+BurninDevice.getPOCVectorSize());
            }


            File sourceFile = new File(paths[0]);
            File desFile = new File(paths[1]);

            InputStream is = null;
            OutputStream os = null;
            try {
                // File.length() returns 0 for a missing file or one that reports no size, so the
                // device's vector size becomes the cap. A missing source still fails when the
                // stream opens below.
                long maximumSize = sourceFile.length();
                if(maximumSize == 0) {
                    maximumSize = BurninDevice.getPOCVectorSize();
                }
                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "vector size : " + maximumSize);

                is = new FileInputStream(sourceFile);
                os = new FileOutputStream(desFile);

                long nReadSize = 0;
                int readNum;
                byte[] buf = new byte[4096];

                // Each chunk is added to the running total. While the total stays within the cap,
                // the whole chunk is written and progress is total over cap times 100, truncated:
                // 8192 of 10000 gives 81.
                while (-1 != (readNum = is.read(buf))) {
                    nReadSize += readNum;
                    Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "file copy : " + readNum + " / " + nReadSize);
                    // Once the total passes the cap, the last chunk is cut to the cap minus the
                    // full 4096-byte blocks already written. With cap 10000 and three full reads,
                    // the total is 12288 and (12288/4096-1)*4096 = 8192, so 1808 bytes are written
                    // and the copy ends at exactly 10000.
                    if(nReadSize <= maximumSize) {
                        os.write(buf, 0, readNum);

                        asyncdialog.setProgress((int)(((float)nReadSize/(float)maximumSize)*100f));
                    } else {
                        // write only up to the vector size and stop
                        os.write(buf, 0, (int)(maximumSize - ((nReadSize/4096)-1)*4096));

                        asyncdialog.setProgress(100);
                        break;
                    }
                }
                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "file copy finished: " + nReadSize);
            } catch (IOException e) {
                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(),"FileCopyException : " + e.toString());
                // The exception is shown as a toast on the UI thread. The task still completes, so
                // onPostExecute runs and marks mPOCWrited.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.showToast(e.toString());
                    }
                });
                e.printStackTrace();
            } finally {
                // os is opened after is, so os != null means is is open too. If FileOutputStream
                // fails, is is closed on its own in the else branch.
                if (os != null) {
                    try {
                        is.close();
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            asyncdialog.dismiss();

            // These statics are reset after every run, failed copies included, before
            // refresh(false) redraws the activity.
            mPOCWrited = true;
            MobileDoctorManualBurnInCalTest.nShowCompensated = 0;
            MobileDoctorManualBurnInCalTest.mGray = 245;
            MobileDoctorManualBurnInCalTest.showingRGBW = 0;

            mainActivity.refresh(false);

            // The screen cycle only starts when the fourth argument is "TRUE". The toggle is
            // checked and hidden for VECTORTYPE_MCA_FIRSTERASENEED, and keep-on-screen is turned
            // off so the sleep key 500 ms later can blank the panel.
            if(resetScreen.compareTo("TRUE")==0) {
                mainActivity.mToggleButton.setChecked(true);
                if(BurninDevice.getVectorType() == VECTORTYPE_MCA_FIRSTERASENEED)
                    mainActivity.mToggleButton.setVisibility(View.INVISIBLE);
                mainActivity.mPatchView.setKeepOnScreen(false);
                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "mHandlerPocWriteTask:MSG_LCD_OFF CALL");
                mHandlerPocWriteTask.sendEmptyMessageDelayed(MSG_LCD_OFF, 500);
            }
            super.onPostExecute(unused);
        }
    }

    /**
     * Reads the first line of the panel's poc_mca node and strips all spaces before parsing. For
     * example, "12 AB" becomes "12AB" and then the bytes 0x12 and 0xAB.
     */
    public static byte[] getChecksumArray() {
        Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "getChecksumArray()");

        String checkSum = readFromPath("/sys/class/lcd/panel/poc_mca").replace(" ", "");
        Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "checkSum : " + checkSum);

        return hexStringToByteArray(checkSum);
    }

    /**
     * Each pair of hex digits becomes one byte, high digit shifted left by 4 plus the low digit:
     * "1A" gives 16 + 10 = 26. An odd-length string throws StringIndexOutOfBoundsException on its
     * last character. A non-hex character yields -1 from Character.digit and skews that byte
     * instead of throwing.
     */
    public static byte[] hexStringToByteArray(String s) {
        Log.e(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "hexStringToByteArray(String s)");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Dispatches on the device short name to the matching POCContext writer, passing the same
     * vector path to each. An unlisted name returns -1.
     */
    public static int writeCheckSumForBurninDevice(String strDeviceShortName, byte[] cs) {

        int ret = -1;
        switch (strDeviceShortName) {
            case "S9":
            case "S9+":
            case "Note9":
                ret = POCContext.writeCheckSumStarCrown("/sdcard/poc.vec", cs);
                break;
            case "Note10":
            case "S10e":
                ret = POCContext.writeCheckSumBeyond0("/sdcard/poc.vec", cs);
                break;
            case "S10":
            case "S10+":
            case "S10_5G":
            case "Note10+":
                ret = POCContext.writeCheckSumBeyond12("/sdcard/poc.vec", cs);
                break;
            case "Note20":
                ret = POCContext.writeCheckSumCanvas1("/sdcard/poc.vec", cs);
                break;
            case "A8_Star":
            case "A7":
            case "A6+":
                ret = POCContext.writeCheckSumJackpot("/sdcard/poc.vec", cs);
                break;
            case "A30":
            case "A50":
                ret = POCContext.writeCheckSumA30A50("/sdcard/poc.vec", cs);
                break;
            case "A51":
                ret = POCContext.writeCheckSumA51("/sdcard/poc.vec", cs);
                break;
            case "A70":
                ret = POCContext.writeCheckSumA70("/sdcard/poc.vec", cs);
                break;
        }
        return ret;
    }

    /**
     * Prepares for a new write by erasing MCA memory or switching mAFPC data off in the
     * background. It then checks the result on the UI thread and hands over to DisplayOnOff.
     */
    public static class AFPCSuspendTask extends AsyncTask<Boolean, Void, String> {
        private final MobileDoctorManualBurnInCalTest mainActivity;
        ProgressDialog asyncdialog ;
        boolean bSendSignal = false;

        private static final int MSG_LCD_OFF = 0;
        private static final int MSG_LCD_ON = 1;
        private static final int MSG_SEND_FINISH_SIGNAL = 2;

        public AFPCSuspendTask(MobileDoctorManualBurnInCalTest activity) {
            mainActivity = activity;
            asyncdialog = new CustomProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            asyncdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncdialog.setCancelable(false);
            asyncdialog.setMessage(mainActivity.getString(R.string.IDS_BURNIN_MSG_PREPARING));
            asyncdialog.show();
            super.onPreExecute();
        }

        /**
         * The single Boolean argument is the send-signal flag for DisplayOnOff. VECTORTYPE_MCA_OLD
         * and VECTORTYPE_MCA_FIRSTERASENEED_NO_READ_FUNCTION need no work here.
         */
        protected String doInBackground(Boolean... paths) {
            switch (BurninDevice.getVectorType()) {
                case VECTORTYPE_MCA_FIRSTERASENEED: {
                    Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), Build.MODEL + " mca erase calls");
                    MobileDoctorManualBurnInCalTest.writeToPath("/sys/class/lcd/panel/poc", "7 0 " + BurninDevice.getPOCVectorSize());
                    break;
                }
                case VECTORTYPE_MAFPC: {
                    try{
                        // afpcDataOff is looked up and invoked by reflection on the service
                        // object. Any failure, such as no such method, is logged and the task
                        // carries on as if it had succeeded.
                        SemMdnieManager mSemMdnieManager = (SemMdnieManager) mainActivity.getSystemService("mDNIe");
                        Class<?> clz = Class.forName("com.samsung.android.hardware.display.SemMdnieManager");
                        if(clz != null) {
                            Method method = clz.getDeclaredMethod("afpcDataOff");
                            method.invoke(mSemMdnieManager);
                        }
                    } catch(Exception e) {
                        Log.e(MobileDoctorManualBurnInCalTest.class.getSimpleName(), e.toString());
                    }

                    break;
                }
            }

            bSendSignal = paths[0];
            asyncdialog.setProgress(100);
            asyncdialog.dismiss();
            return "FINISHED";
        }

        @Override
        protected void onPostExecute(String unused) {
            // FIRSTERASENEED is checked by reading the memory back. On failure it shows a dialog
            // and returns early, so DisplayOnOff never runs. NO_READ_FUNCTION cannot be checked
            // and is treated as passed, and VECTORTYPE_MCA_OLD goes straight to DisplayOnOff with
            // no changes.
            switch (BurninDevice.getVectorType()) {
                case VECTORTYPE_MCA_FIRSTERASENEED: {
                    if (IsVectorErased()) {
                        Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), Build.MODEL + " mca erase success");
                        mainActivity.mPatchView.setKeepOnScreen(false);
                        Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "mHandlerPocEraseTask:MSG_LCD_OFF CALL");
                    } else {
                        Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), Build.MODEL + " mca erase fail");
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity.mContext);
                        alertDialog.setTitle(mainActivity.getString(R.string.IDS_BURNIN_MSG_ERROR));
                        alertDialog.setMessage(mainActivity.getString(R.string.IDS_BURNIN_MEMORYERROR));
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton(mainActivity.getString(R.string.IDS_BURNIN_CLOSE), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog records FINISH_ERROR_MEMORY, switches to a
                                // solid patch, and shows the comment text and the close button,
                                // leaving the button disabled.
                                mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                    public void run() {
                                        mainActivity.showingRGBW = 0;
                                        mainActivity.mPatchView.PatchType = PatchView10bit.PATCHTYPE_SOLID_8;
                                        mainActivity.mPatchView.invalidate();
                                        mainActivity.mFinishCode = FinishCode.FINISH_ERROR_MEMORY;
                                        mainActivity.mTextViewComment.setVisibility(View.VISIBLE);
                                        mainActivity.mButtonClose.bringToFront();
                                        mainActivity.mButtonClose.setVisibility(View.VISIBLE);
                                        mainActivity.mButtonClose.setEnabled(false);}
                                    }
                                );
                            }
                        });
                        alertDialog.show();
                        return;
                    }
                    break;
                }
                case VECTORTYPE_MCA_FIRSTERASENEED_NO_READ_FUNCTION: {
                    Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), Build.MODEL + " mca erase passed (not checked, cause READ function's not implemented)");
                    mainActivity.mPatchView.setKeepOnScreen(false);
                    Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "mHandlerPocEraseTask:MSG_LCD_OFF CALL");
                    break;
                }
                case VECTORTYPE_MAFPC: {
                    mainActivity.mPatchView.setKeepOnScreen(false);
                    Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "mHandlerPocEraseTask:MSG_LCD_OFF CALL");
                    break;
                }
            }
            new DisplayOnOff(mainActivity).displayOnOff(new DisplayOnOff.Option(bSendSignal, false));
        }
    }

    /**
     * Copies a file with the same size cap as POCApplyTask but without erase, checksum or screen
     * cycle. Every dialog call goes through runOnUiThread.
     */
    public static class CopyFileTask extends AsyncTask<String, Void, Void> {
        String sendSignal = "FALSE";
        String resetScreen = "FALSE";
        ProgressDialog asyncdialog = null;
        private final MobileDoctorManualBurnInCalTest mainActivity;

        public CopyFileTask(MobileDoctorManualBurnInCalTest activity) {
            mainActivity = activity;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the task is built off the UI thread, this creation is only posted and may
                    // not have run by onPreExecute. The null checks below then simply skip the
                    // dialog.
                    asyncdialog = new CustomProgressDialog(mainActivity);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (asyncdialog != null) {
                        asyncdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        asyncdialog.setCancelable(false);
                        asyncdialog.setMessage(mainActivity.getString(R.string.IDS_BURNIN_MSG_COPYING));
                        asyncdialog.show();
                    }
                }
            });
            super.onPreExecute();
        } // end onPreExecute

        protected Void doInBackground(String... paths) {
            sendSignal = paths[2];
            resetScreen = paths[3];

            File sourceFile = new File(paths[0]);
            File desFile = new File(paths[1]);

            InputStream is = null;
            OutputStream os = null;
            try {
                long maximumSize = sourceFile.length();
                if(maximumSize == 0) {
                    maximumSize = BurninDevice.getPOCVectorSize();
                }
                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "vector size : " + maximumSize);

                is = new FileInputStream(sourceFile);
                os = new FileOutputStream(desFile);

                long nReadSize = 0;
                int readNum;
                byte[] buf = new byte[4096];

                while (-1 != (readNum = is.read(buf))) {
                    nReadSize += readNum;
                    Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "file copy : " + readNum + " / " + nReadSize);
                    if(nReadSize <= maximumSize) {
                        os.write(buf, 0, readNum);

                        // The anonymous Runnable can capture only effectively final locals, so the
                        // current total and cap are copied for each posted progress update.
                        final long finalNReadSize = nReadSize;
                        final long finalMaximumSize = maximumSize;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (asyncdialog != null) {
                                    asyncdialog.setProgress((int)(((float)finalNReadSize /(float)finalMaximumSize)*100f));
                                }
                            }
                        });
                    } else {
                        // write only up to the vector size and stop
                        os.write(buf, 0, (int)(maximumSize - ((nReadSize/4096)-1)*4096));

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (asyncdialog != null) {
                                    asyncdialog.setProgress(100);
                                }
                            }
                        });
                        break;
                    }
                }
                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(), "file copy finished: " + nReadSize);
            } catch (IOException e) {
                Log.i(MobileDoctorManualBurnInCalTest.class.getSimpleName(),"FileCopyException : " + e.toString());
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.showToast(e.toString());
                    }
                });
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        is.close();
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (asyncdialog != null) {
                        asyncdialog.dismiss();
                    }
                }
            });
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the first 32 bytes of the MCA device and counts it as erased only when every byte is
     * 0xFF. A short read gives null and so false. If the open fails, readFromPath returns an
     * all-zero buffer, which also fails the 0xFF test.
     */
    public static boolean IsVectorErased() {
        byte[] readBuffer = readFromPath(MCADeviceFile, 32);

        if (readBuffer == null)
            return false;

        if (readBuffer.length != 32)
            return false;

        for (int i = 0; i< readBuffer.length; i++) {
            if (readBuffer[i] != (byte)0xFF)
                return false;
        }

        return true;
    }

    /**
     * Returns the first line, trimmed. It returns null for a null path, "Unknown" in any case, a
     * file that can't be opened or read, or an empty file. All exceptions are swallowed.
     */
    public static String readFromPath(String filePath) {
        String rvStr = null;
        if(filePath != null && !"Unknown".equalsIgnoreCase(filePath)) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(filePath));
                rvStr = br.readLine();
                if(rvStr != null) {
                    rvStr = rvStr.trim();
                }
            } catch(Exception e) {
                if(br != null) {
                    try {
                        br.close();
                        br = null;
                    } catch (IOException e1) {
                    }
                }
            } finally {
                if(br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return rvStr;
    }

    /**
     * Returns null when the single read yields fewer than vectorSize bytes, including -1 at end of
     * file. On an IOException it returns the zero-filled buffer of full length, so a non-null
     * result does not prove the read worked.
     */
    public static byte[] readFromPath(String filePath, int vectorSize) {
        byte[] readBuffer = new byte[vectorSize];

        FileInputStream inputStream = null;
        try {
            File file = new File(filePath);
            inputStream = new FileInputStream(file);

            // Memory detect only reads the first 32 bytes,
            if(inputStream.read(readBuffer, 0, vectorSize) < vectorSize)
                readBuffer = null;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return readBuffer;
    }

    /**
     * True when either marker file exists. MCADoneCheckFile is created by POCApplyTask's finish
     * step after a successful checksum.
     */
    public static boolean isAlreadyCompensated() {
        if(new File(MCADoneCheckFile).exists() || new File(ContinuousMCACheckFile).exists())
            return true;
        else
            return false;
    }

    /**
     * Implemented in native code through JNI. The library providing it must be loaded before the
     * call, or an UnsatisfiedLinkError is thrown.
     */
    public static native int getBurnInIndex(float[] jnd);
}
