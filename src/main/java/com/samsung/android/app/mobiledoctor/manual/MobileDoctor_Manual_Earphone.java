/*
 * Runs the manual wired-earphone test: models matched as USB-earphone or jackless are closed at
 * once as not supported, and the rest show a prompt to plug in an earphone. onResume picks one of
 * two detection paths. JDM devices and models containing "A315" listen for the system HEADSET_PLUG
 * broadcast. All others poll a sysfs earjack state file every 100 ms and broadcast
 * EARJACK_CONNECTED or EARJACK_DISCONNECTED to their own receiver. A connection seen on either
 * path passes the test automatically; the pass, fail and skip buttons end it by hand. Each ending
 * sends a "Earphone||result&&country" string and records a result, and onPause stops polling and
 * unregisters the receivers.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Registers the class as a MANUAL diagnostic unit with code AP0 and Repair set to false.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "AP0", DiagOrder = 30349, Repair = false)
public class MobileDoctor_Manual_Earphone extends MobileDoctorBaseActivity
{
    private static final String TAG = "GdEarphone";
    /**
     * Last character code read from the state file, compared only in the branch of checkMounting
     * taken when mRadioChecked is false; there a toast shows only when the reading changes.
     */
    private int value = 48;
    /**
     * onCreate sets this to true before polling starts, so checkMounting broadcasts the jack state
     * instead of showing toasts.
     */
    private boolean mRadioChecked = false;
    boolean isMenu = false;
    /**
     * Last broadcast caught by EARJACKReceiver, with an "isConnected" extra added; populateList
     * and the pass button read it.
     */
    private Intent intent;
    private IntentFilter filter;
    private Handler mHandler;
    /**
     * Holds the sysfs path read before API 26; it is created in onResume's non-JDM branch, which
     * runs before the first poll 100 ms later.
     */
    private Properties prop;
    private ImageView image;
    private MusicIntentReceiver myReceiver;
    /**
     * Set to "" in onCreate and appended after "&&" in every result string, e.g. a fail gives
     * "Earphone||fail&&".
     */
    private String mResultCountry;
    private String mTotalResult;

    /**
     * Returns the same model check that onCreate uses to end the test with NS.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager manager, GDBundle bundle)
    {
        return isUsbEarphoneModel();
    }

    /**
     * Matches Build.MODEL against a list of substrings. The jack probe runs only if none match,
     * because || short-circuits. Example: a model containing "F707" returns true without touching
     * sysfs. A non-JDM model with no readable jack state file also returns true.
     */
    private static boolean isUsbEarphoneModel()
    {
        return (Build.MODEL.contains("A606")) || (Build.MODEL.contains("A805")) || (Build.MODEL.contains("F90")) || (Build.MODEL.contains("T230NZ")) || (Build.MODEL.contains("T583")) || (Build.MODEL.contains("W20")) || (Build.MODEL.contains("G887")) || (Build.MODEL.contains("T725")) || (Build.MODEL.contains("T727")) || (Build.MODEL.contains("T86")) || (Build.MODEL.contains("SC-01M")) || (Build.MODEL.contains("SCV45")) || (Build.MODEL.contains("SCV44")) || (Build.MODEL.contains("A908")) || (Build.MODEL.contains("N97")) || (Build.MODEL.contains("T720")) || (Build.MODEL.contains("F700")) || (Build.MODEL.contains("F707")) || (Build.MODEL.contains("SCG04")) || (Build.MODEL.contains("T97")) || (Build.MODEL.contains("N98")) || (Build.MODEL.contains("T87")) || (Build.MODEL.contains("SCG03")) || (Build.MODEL.contains("SCV47")) || (Build.MODEL.contains("G98")) || (Build.MODEL.contains("SC-51A")) || (Build.MODEL.contains("SCG01")) || (Build.MODEL.contains("SC-52A")) || (Build.MODEL.contains("SCG02")) || (Build.MODEL.contains("SC-53A")) || (Build.MODEL.contains("SCG06")) || (Build.MODEL.contains("F91")) || (Build.MODEL.contains("W2021")) || (Build.MODEL.contains("G78")) || (Build.MODEL.contains("G99")) || (Build.MODEL.contains("A826")) || (Build.MODEL.contains("T736")) || (Build.MODEL.contains("T735")) || (Build.MODEL.contains("SC-51B")) || (Build.MODEL.contains("SCG09")) || (Build.MODEL.contains("SC-52B")) || (Build.MODEL.contains("SCG10")) || (Build.MODEL.contains("SCG05")) || (Build.MODEL.contains("G770")) || (Build.MODEL.contains("M55")) || (Build.MODEL.contains("M16")) || (Build.MODEL.contains("E16")) || (Build.MODEL.contains("C55")) || (Build.MODEL.contains("E55")) || (Build.MODEL.contains("A16"))
                || ((!DeviceInfoManager.mIsJDMSupport) && (!has35EarJack()));
    }

    /**
     * Picks the state file by SDK level, and treats one successful open and read as proof that a
     * 3.5 mm jack exists. Any IOException returns false, including a FileNotFoundException from
     * the constructor, which leaves reader null. The finally block closes the reader on both
     * paths.
     */
    private static boolean has35EarJack()
    {
        FileReader reader = null;

        try
        {
            if (Build.VERSION.SDK_INT < 26)
            {
                reader = new FileReader("/sys/class/switch/h2w/state");
            }
            else
            {
                reader = new FileReader("/sys/class/audio/earjack/state");
            }

            // The character read is not inspected; only whether the open and read succeed matters.
            reader.read();
            Log.i("GdEarphone", "Exist 35EarJack");
        }
        catch (IOException err)
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException err2)
            {
            }

            Log.i("GdEarphone", "not exist 35EarJack");
            return false;
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException err)
            {
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If handleOnCreate returns true, the base class has taken over and no layout or state is
        // set up here.
        if (handleOnCreate())
        {
            return;
        }

        this.mResultCountry = "";

        // Excepted or USB-earphone devices finish with NS before any layout is set, so no prompt
        // is shown.
        if ((isExceptedTest(getDiagCode())) || (isUsbEarphoneModel()))
        {
            finish();

            setGdResult(Defines.ResultType.NS);

            return;
        }
        setContentView(R.layout.connect_earjack);

        this.mRadioChecked = true;

        setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_RECOGNIZE), getResources().getString(R.string.IDS_SOUND_SUB_EARPHONE_RECOGNIZE_GUIDE));

        // With FAIL_SKIP, the popup offers the fail and skip outcomes that mOnClick handles.
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
    }

    /**
     * Sets the same flag that onCreate already sets to true.
     */
    private View.OnClickListener onRadioCheck = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            MobileDoctor_Manual_Earphone.this.mRadioChecked = true;
        }
    };

    /**
     * All three buttons build "Earphone||<result>&&<country>", finish, send that string, then set
     * the matching result type; skip maps to USKIP. Any other view id goes to the base class.
     */
    @Override
    public void mOnClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_pass:
                // getBooleanExtra defaults to true, so a stored broadcast without the extra counts
                // as connected. Only a disconnected broadcast blocks the pass and shows the toast.
                if (this.intent.getBooleanExtra("isConnected", true))
                {
                    this.mTotalResult = "pass";

                    String mAppendRulstCode = "Earphone||" + this.mTotalResult + "&&" + this.mResultCountry;
                    finish();

                    sendDiagResult(mAppendRulstCode);

                    setGdResult(Defines.ResultType.PASS);

                    Log.i("GdEarphone", "[total count] pass");
                }
                else
                {
                    Toast.makeText(this, "Please insert an Earjack!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_fail:
            {
                this.mTotalResult = "fail";

                String mAppendRulstCode = "Earphone||" + this.mTotalResult + "&&" + this.mResultCountry;
                finish();

                sendDiagResult(mAppendRulstCode);

                setGdResult(Defines.ResultType.FAIL);

                Log.i("GdEarphone", "[total count] fail");
                break;
            }
            case R.id.btn_skip:
            {
                this.mTotalResult = "skip";

                String mAppendRulstCode = "Earphone||" + this.mTotalResult + "&&" + this.mResultCountry;
                finish();

                sendDiagResult(mAppendRulstCode);

                setGdResult(Defines.ResultType.USKIP);

                Log.i("GdEarphone", "[total count] Skip");
                break;
            }
            default:
                super.mOnClick(view);
        }
    }

    protected void onResume()
    {
        super.onResume();

        if (handleOnResume())
        {
            return;
        }

        // The two paths need different unregistering; onPause repeats this exact condition.
        if ((DeviceInfoManager.mIsJDMSupport) || (Build.MODEL.contains("A315")))
        {
            IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            this.myReceiver = new MusicIntentReceiver();
            if (Build.VERSION.SDK_INT >= 26)
            {
                registerReceiver(this.myReceiver, filter, 2);
            }
            else
            {
                registerReceiver(this.myReceiver, filter);
            }
        }
        else
        {
            // On API 26 and above checkMounting ignores prop and reads the earjack file directly.
            this.prop = new Properties();
            this.prop.setProperty("PATH_EAR_DETECT", "/sys/class/switch/h2w/state");
            this.filter = new IntentFilter();

            this.filter.addAction("android.intent.action.EARJACK_CONNECTED");
            this.filter.addAction("android.intent.action.EARJACK_DISCONNECTED");

            if (Build.VERSION.SDK_INT >= 26)
            {
                registerReceiver(this.EARJACKReceiver, this.filter, 2);
            }
            else
            {
                registerReceiver(this.EARJACKReceiver, this.filter);
            }

            // A new Handler is made on each resume, and onPause removes its pending callbacks.
            this.mHandler = new Handler();
            this.mHandler.postDelayed(this.mRunnable, 100L);
        }
    }

    /**
     * Stores the broadcast and adds "isConnected" based on its action, then calls populateList.
     * Since polling broadcasts every 100 ms, the first poll that sees a connected state passes and
     * finishes the test.
     */
    private BroadcastReceiver EARJACKReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            MobileDoctor_Manual_Earphone.this.intent = intent;
            if (MobileDoctor_Manual_Earphone.this.intent.getAction().equals("android.intent.action.EARJACK_CONNECTED"))
            {
                MobileDoctor_Manual_Earphone.this.intent.putExtra("isConnected", true);
            }
            else if (MobileDoctor_Manual_Earphone.this.intent.getAction().equals("android.intent.action.EARJACK_DISCONNECTED"))
            {
                MobileDoctor_Manual_Earphone.this.intent.putExtra("isConnected", false);
            }
            populateList();
        }
    };

    /**
     * Reschedules itself every 100 ms as long as mHandler is non-null; only removeCallbacks in
     * onPause stops the loop.
     */
    private Runnable mRunnable = new Runnable()
    {
        public void run()
        {
            MobileDoctor_Manual_Earphone.this.checkMounting();
            if (mHandler != null)
            {
                mHandler.postDelayed(mRunnable, 100L);
            }
        }
    };

    /**
     * Reads the first character of the state file. A '1' or '2' broadcasts CONNECTED. Any other
     * value broadcasts DISCONNECTED, including -1 from an empty file. An IOException is only
     * logged and nothing is broadcast, so polling goes on quietly.
     */
    private void checkMounting()
    {
        FileReader reader = null;
        try
        {
            if (Build.VERSION.SDK_INT < 26)
            {
                reader = new FileReader(this.prop.getProperty("PATH_EAR_DETECT"));
            }
            else
            {
                reader = new FileReader("/sys/class/audio/earjack/state");
            }
            int value = reader.read();
            if (this.mRadioChecked)
            {
                // state '1' or '2' means a headset is inserted
                if ((value == 49) || (value == 50))
                {
                    Intent intent = new Intent("android.intent.action.EARJACK_CONNECTED");
                    sendBroadcast(intent);
                }
                else
                {
                    Intent intent = new Intent("android.intent.action.EARJACK_DISCONNECTED");
                    sendBroadcast(intent);
                }
            }
            else if (this.value != value)
            {
                // Updates the stored reading so the toast shows once per change, not on every 100
                // ms poll.
                this.value = value;
                Toast.makeText(this, R.string.connect_check_massage, Toast.LENGTH_SHORT).show();
            }
        }
        catch (IOException err)
        {
            Log.i("GdEarphone", "File open error");
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ee)
            {
                Log.i("GdEarphone", "File open error");
            }
        }
    }

    protected void onPause()
    {
        // Polling stops first so that no self-broadcast arrives after EARJACKReceiver is
        // unregistered.
        if (this.mHandler != null)
        {
            this.mHandler.removeCallbacks(this.mRunnable);
        }

        if (this.EARJACKReceiver != null)
        {
            // Wrapped in try because on JDM and A315 devices this receiver was never registered,
            // and unregisterReceiver throws IllegalArgumentException for an unregistered receiver.
            try
            {
                unregisterReceiver(this.EARJACKReceiver);
            }
            catch (Exception localException)
            {
            }
        }

        // myReceiver is unregistered on the same JDM and A315 devices that register it.
        if ((DeviceInfoManager.mIsJDMSupport) || (Build.MODEL.contains("A315")))
        {
            if (this.myReceiver != null)
            {
                unregisterReceiver(this.myReceiver);
            }
        }

        super.onPause();
    }

    /**
     * Does the same as the pass button but without the connection check; populateList and a
     * HEADSET_PLUG state of 1 call it.
     */
    private void doPass()
    {
        this.mTotalResult = "pass";

        String mAppendRulstCode = "Earphone||" + this.mTotalResult + "&&" + this.mResultCountry;
        finish();

        sendDiagResult(mAppendRulstCode);

        setGdResult(Defines.ResultType.PASS);

        Log.i("GdEarphone", "[total count] pass");
    }

    /**
     * Only a connected (or extra-less) broadcast passes; a disconnected one does nothing, and the
     * test waits for the next poll.
     */
    protected void populateList()
    {
        if (this.intent.getBooleanExtra("isConnected", true))
        {
            doPass();

            return;
        }
    }

    private class MusicIntentReceiver
            extends BroadcastReceiver
    {
        private MusicIntentReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG"))
            {
                // A missing state extra gives -1, which falls to the default case and is only
                // logged.
                int state = intent.getIntExtra("state", -1);
                switch (state)
                {
                    case 0:
                        Log.i("GdEarphone", "Headset is unplugged");

                        break;
                    case 1:
                        Log.i("GdEarphone", "Headset is plugged");

                        // A plug-in passes the test straight away; an unplug is only logged, so
                        // the test keeps waiting.
                        MobileDoctor_Manual_Earphone.this.doPass();
                        break;
                    default:
                        Log.i("GdEarphone", "Unknown earphone state = " + state);
                }
            }
        }
    }

    /**
     * Wraps the result in a GdResultTxt with category "AP", item "Earphone" and the result's
     * string from Utils, then hands it with the diag code to the base setResult.
     */
    private void setGdResult(Defines.ResultType result)
    {
        String itemName = Utils.getResultString(result);
        GdResultTxt gdResultTxt = new GdResultTxt("AP", "Earphone", itemName);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(),
                "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle args)
    {
        // Any exception the base class reports is recorded as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle args, int timeout)
    {
        // Ignores args and timeout, so this three-argument form records the same result as the
        // one-argument form.
        setGdResult(result);
    }

}
