/*
 * Checks network-based positioning. On a worker thread with its own Looper, it switches the
 * location mode to battery saving if needed, polls the network provider's last known location for
 * about five seconds, and reports PASS with the position in degrees, minutes and seconds, or FAIL
 * when no fix appears. It then restores the mode it found. updateWithNewLocation is the only
 * writer of latString and lonString, fed by both the polling and locationListener, and
 * UpdateGPSResult reads them to decide the result. mLocationManager is static, so every instance
 * shares it and Initialize creates it only once.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "BA1", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Gps_Network extends MobileDoctorBase {

    public Location myLocation;
    public static LocationManager mLocationManager;
    public static final int EXPLAIN_GPS = 14;
    public static final int EXPLAIN_GPS_WITH_NETWORK = 15;
    /**
     * Mode read when the run starts. It is restored at the end and sent as the CURRENT_MODE extra
     * on every mode change.
     */
    private int mCurrentMode;
    float lat;
    public String latString;
    float lon;
    public String lonString;
    private static String TAG = MobileDoctor_Auto_Gps_Network.class.getSimpleName();
    /**
     * Name of extra on ACTION_MODE_CHANGING intent specifying old mode.
     */
    private static final String CURRENT_MODE_KEY = "CURRENT_MODE";

    /**
     * Name of extra on ACTION_MODE_CHANGING intent specifying the new mode.
     */
    private static final String NEW_MODE_KEY = "NEW_MODE";

    private static final String LOCATION_MODE =
            Settings.Secure.LOCATION_MODE;
    private static final String MODE_CHANGING_ACTION =
            "com.android.settings.location.MODE_CHANGING";

    /**
     * These values match the platform's Settings.Secure location modes off, sensors only and
     * battery saving.
     */
    private static final int LOCATION_MODE_OFF = 0;
    private static final int LOCATION_MODE_SENSORS_ONLY = 1;
    private static final int LOCATION_MODE_BATTERY_SAVING = 2;

    private String mLocationSource = LocationManager.NETWORK_PROVIDER;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // Looper.prepare is needed because requestLocationUpdates without a looper argument
        // requires the calling thread to have one.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mCurrentMode = Settings.Secure.getInt(mContext.getContentResolver(), LOCATION_MODE,
                        LOCATION_MODE_OFF);

                // Battery-saving mode (2) is the one that enables the network provider this check
                // uses.
                if (mCurrentMode != LOCATION_MODE_BATTERY_SAVING) {
                    setLocationMode(LOCATION_MODE_BATTERY_SAVING);
                }

                if (mLocationManager != null) {
                    Location location = mLocationManager.getLastKnownLocation(mLocationSource);
                    updateWithNewLocation(location);
                    mLocationManager.requestLocationUpdates(mLocationSource, 1000, 5,
                            locationListener);
                }
                // Blocks this thread for up to about five seconds while it polls, then records the
                // result.
                UpdateGPSResult();
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(locationListener);
                }
                // The looper is quit before loop() runs, so loop() returns at once and the thread
                // ends.
                Looper.myLooper().quit();
                // Returns at once, since the looper was quit once the result had been reported.
                Looper.loop();
            }
        });
        thread.start();
    }

    /**
     * Polls up to 10 times with 500 ms sleeps. Each round re-reads the last known location and
     * registers the listener again. Because this thread sleeps instead of running its Looper,
     * listener callbacks are not delivered during the poll, so the result rests on
     * getLastKnownLocation.
     */
    public void UpdateGPSResult() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        // An excepted test or a null manager gives NA, and the location mode is still restored
        // below.
        if (mLocationManager != null && isExceptedTest(getDiagCode()) == false) {
            Location location = mLocationManager.getLastKnownLocation(mLocationSource);
            updateWithNewLocation(location);
            mLocationManager.requestLocationUpdates(mLocationSource, 1000, 5, locationListener);
            int i = 0;
            while (
                    (latString.equals("") || latString.equals(null))
                            && i < 10) {// Run
                // 5sec
                try {
                    Thread.sleep(500);

                    // If sleep is interrupted, the counter is not incremented, so that round does
                    // not count toward the 10.
                    i++;
                    location = mLocationManager.getLastKnownLocation(mLocationSource);
                    updateWithNewLocation(location);
                    mLocationManager.requestLocationUpdates(mLocationSource, 1000, 5,
                            locationListener);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // An empty latitude string means no fix was found, and the result carries "null" in
            // place of the coordinates.
            if (latString.equals("") || latString.equals(null)) {
                SendResult("GpsNetwork||fail&&null&&null");
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
            } else {
                SendResult("GpsNetwork||pass&&" + latString + "&&" + lonString);
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
            }
        } else {
            SendResult("GpsNetwork||na&&null&&null");
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
        }

        // Runs on every path; when the mode was already battery saving, it writes the same value
        // back.
        setLocationMode(mCurrentMode);
    }

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            updateWithNewLocation(location);
        }

        public void onProviderDisabled(String provider) {
            // Clears both strings, so a disabled provider reads as no fix.
            updateWithNewLocation(null);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };

    /**
     * Truncates each coordinate into degrees, minutes and seconds. For example, 37.5 gives "
     * 37o30'  0\"". Truncation goes toward zero, so -37.5 gives "-37o-30'  0\"". A null location
     * clears both strings.
     */
    private void updateWithNewLocation(Location location) {
        if (location != null) {
            lat = (float) location.getLatitude();
            lon = (float) location.getLongitude();
            latString = String.format("%3d", (int) (lat)) + "o" + String.format("%2d", (int) ((lat - (int) (lat)) * 60))
                    + "' " + String.format("%2d", (int) ((((lat - (int) (lat)) * 60) - (int) ((lat - (int) (lat)) * 60)) * 60)) + "\"";
            lonString = String.format("%3d", (int) (lon)) + "o" + String.format("%2d", (int) ((lon - (int) (lon)) * 60))
                    + "' " + String.format("%2d", (int) ((((lon - (int) (lon)) * 60) - (int) ((lon - (int) (lon)) * 60)) * 60)) + "\"";
        } else {
            latString = "";
            lonString = "";
        }
    }

    /**
     * Sends the mode-change broadcast only to receivers holding WRITE_SECURE_SETTINGS, with the
     * old and new modes, then writes the new mode into the secure setting. When restoring, both
     * extras carry the same value.
     */
    public void setLocationMode(int mode) {
        final Intent intent = new Intent(
                MODE_CHANGING_ACTION);
        intent.putExtra(CURRENT_MODE_KEY, mCurrentMode);
        intent.putExtra(NEW_MODE_KEY, mode);
        mContext.sendBroadcast(intent,
                Manifest.permission.WRITE_SECURE_SETTINGS);
        Settings.Secure.putInt(mContext.getContentResolver(), LOCATION_MODE,
                mode);
    }

    private void setGdResult(Defines.ResultType tResult) {
        GdResultTxt resultText = new GdResultTxt("AG", "GPS_Network",
                Utils.getResultString(tResult));
        setResult(tResult, new GdResultTxtBuilder(mContext,
                Utils.getResultString(tResult), getDiagCode(), "", resultText));
    }

    /**
     * Has no body here, so the result strings passed to it are dropped unless a subclass overrides
     * it.
     */
    protected void SendResult(String str) {
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType tResult, GDBundle gdBundle,
                               int status) {
        setGdResult(tResult);
    }

}
