/*
 * Checks GPS by switching the location mode to sensors-only, polling the GPS provider for a fix,
 * then restoring the earlier mode. startDiagnosis does this on a new thread that prepares a
 * Looper, because requesting location updates with a listener and no explicit looper uses the
 * calling thread's Looper. UpdateGPSResult polls up to ten times at 500 ms, turning each cached
 * fix into degree strings via updateWithNewLocation. A non-empty latString gives PASS; otherwise
 * the result is FAIL, or NA when the code is excepted or no LocationManager exists. mCurrentMode
 * carries the original mode from the start of the run to the restore at its end.
 */
package com.samsung.android.app.mobiledoctor.auto;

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
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "BA0", Repair = false)
public class MobileDoctor_Auto_Gps extends MobileDoctorBase {
  /**
   * These are values of the platform's location_mode secure setting: 0 is off, 1 is GPS sensors
   * only, and 2 is network battery saving.
   */
  private static final int LOCATION_MODE_OFF = 0;
  private static final int LOCATION_MODE_SENSORS_ONLY = 1;
  private static final int LOCATION_MODE_BATTERY_SAVING = 2;
  private static String TAG = "MobileDoctor_Auto_Gps";

  public static final int EXPLAIN_GPS = 14;
  public static final int EXPLAIN_GPS_WITH_NETWORK = 15;

  /**
   * This broadcast is sent before each mode write, with the old and new modes under the two keys
   * below.
   */
  private static final String MODE_CHANGING_ACTION = "com.android.settings.location.MODE_CHANGING";
  private static final String LOCATION_MODE = "location_mode";
  private static final String CURRENT_MODE_KEY = "CURRENT_MODE";
  private static final String NEW_MODE_KEY = "NEW_MODE";

  /**
   * The manager is static, so it is shared by all instances and fetched only while still null.
   */
  public static LocationManager mLocationManager;
  public Location myLocation;
  public String latString;
  public String lonString;
  /**
   * The last fix in decimal degrees, narrowed to float.
   */
  float lat;
  float lon;

  /**
   * The mode read at the start of a run and written back when UpdateGPSResult finishes.
   */
  private int mCurrentMode;
  /**
   * Every lookup and update request uses the GPS provider only.
   */
  private String mLocationSource = LocationManager.GPS_PROVIDER;

  @Override
  public void Initialize(Context context, Handler handler) {
    mContext = context;

    if (mLocationManager == null) {
      mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

  }

  @Override
  public void startDiagnosis(GDBundle data) {
    Log.i(TAG, "startDiagnosis");
    new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();

        // An unset setting reads as off, so the mode restored afterwards is then off.
        mCurrentMode = Settings.Secure.getInt(mContext.getContentResolver(), LOCATION_MODE, LOCATION_MODE_OFF);
        // A device already in sensors-only mode gets no broadcast or write here.
        if (mCurrentMode != LOCATION_MODE_SENSORS_ONLY) {
          setLocationMode(LOCATION_MODE_SENSORS_ONLY);
        }

        if (mLocationManager != null) {
          Location lastLocation = mLocationManager.getLastKnownLocation(mLocationSource);
          updateWithNewLocation(lastLocation);
          // Asks for updates at least 1000 ms and 5 m apart, delivered to locationListener through
          // this thread's Looper.
          mLocationManager.requestLocationUpdates(mLocationSource, 1000, 5, locationListener);
        }

        // This call blocks the thread for the whole poll; the listener is removed only after it
        // returns.
        UpdateGPSResult();
        if (mLocationManager != null) {
          mLocationManager.removeUpdates(locationListener);
        }
        Looper.myLooper().quit();

        // Returns at once, as this thread's Looper has been quit above.
        Looper.loop();
      }
    }).start();
  }

  public void UpdateGPSResult() {
    String sResult;
    int AvailableCount = 0;

    if (mLocationManager == null) {
      mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    // An excepted diag code skips polling and reports NA, but the mode is still restored at the
    // end.
    if (mLocationManager != null && !isExceptedTest(getDiagCode())) {
      Location lastLocation = mLocationManager.getLastKnownLocation(mLocationSource);
      updateWithNewLocation(lastLocation);
      mLocationManager.requestLocationUpdates(mLocationSource, 1000, 5, locationListener);

      while (true) {
        // Stops once a fix has produced a non-empty latString or after ten 500 ms waits, about
        // five seconds.
        if ((!latString.equals("") && !latString.equals(null)) || AvailableCount >= 10) {
          break;
        }
        try {
          Thread.sleep(500);
          AvailableCount++;

          // Each pass rereads the cached fix and repeats the update request with the same
          // listener.
          lastLocation = mLocationManager.getLastKnownLocation(mLocationSource);
          updateWithNewLocation(lastLocation);
          mLocationManager.requestLocationUpdates(mLocationSource, 1000, 5, locationListener);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

      }
      if (!latString.equals("") && !latString.equals(null)) {
        // Produces, for example, Gps||pass&&<lat>&&<lon>; the FAIL and NA forms put null in both
        // coordinate fields.
        sResult = "Gps" + "||" + "pass" + "&&" + latString + "&&" + lonString;
        SendResult(sResult);
        setGdResult(ResultType.PASS);
        Log.i(TAG, "[total count] pass");
      } else {
        sResult = "Gps" + "||" + "fail" + "&&" + "null" + "&&" + "null";
        SendResult(sResult);
        setGdResult(ResultType.FAIL);
        Log.i(TAG, "[total count] fail");
      }
    } else {
      sResult = "Gps" + "||" + "na" + "&&" + "null" + "&&" + "null";
      SendResult(sResult);
      setGdResult(ResultType.NA);
      Log.i(TAG, "[total count] na");
    }
    // This runs on every path, including NA, and puts back the mode read in startDiagnosis.
    setLocationMode(mCurrentMode);
  }

  /**
   * The body is empty, so the formatted result strings go no further unless a subclass overrides
   * it.
   */
  protected void SendResult(String rResult) {
  }

  private final LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      updateWithNewLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
      // Clearing the strings when GPS is turned off makes the poll treat this as no fix.
      updateWithNewLocation(null);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int whatsup, Bundle b) {
    }
  };

  private void updateWithNewLocation(Location location) {
    if (location != null) {
      lat = (float) location.getLatitude();
      lon = (float) location.getLongitude();

      // Degrees, minutes and seconds
      int mLat = (int)lat;
      // The casts truncate toward zero. For example, 37.5 gives 37 degrees, 30 minutes and 0
      // seconds, formatted as " 37o30'  0\"", while -37.5 gives -37 and -30. Float rounding can
      // drop a second.
      int mLatm = (int)((lat - mLat) * 60);
      int mLats = (int)((((lat - mLat) * 60) - mLatm) * 60 );
      latString = String.format("%3d",mLat) + "o" + String.format("%2d",mLatm) + "\' " + String.format("%2d",mLats) + "\"";

      int mLon = (int)lon;
      int mLonm = (int)((lon - mLon) * 60);
      int mLons = (int)((((lon - mLon) * 60) - mLonm) * 60 );
      lonString = String.format("%3d",mLon) + "o" + String.format("%2d",mLonm) + "\' " + String.format("%2d",mLons) + "\"";

    } else {
      // No location gives empty strings, which the poll loop reads as no fix yet.
      latString = "";
      lonString = "";
    }
  }

  public void setLocationMode(int mode) {
    // The broadcast carries the mode currently stored and the requested one, and reaches only
    // receivers holding WRITE_SECURE_SETTINGS; the secure setting is written after it.
    Intent intent = new Intent(MODE_CHANGING_ACTION);
    intent.putExtra(CURRENT_MODE_KEY, Settings.Secure.getInt(mContext.getContentResolver(), LOCATION_MODE, LOCATION_MODE_OFF));
    intent.putExtra(NEW_MODE_KEY, mode);
    mContext.sendBroadcast(intent, android.Manifest.permission.WRITE_SECURE_SETTINGS);
    Settings.Secure.putInt(mContext.getContentResolver(), LOCATION_MODE, mode);
  }

  private void setGdResult(ResultType result) {
    GdResultTxt gdResultTxt;
    GdResultTxtBuilder resultTxtBuilder;

    // The result text uses category AG and item GPS.
    gdResultTxt = new GdResultTxt("AG", "GPS", Utils.getResultString(result));
    resultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt);

    setResult(result, resultTxtBuilder);
  }

  @Override
  protected void setGdResult(ResultType result, GDBundle data, int value) {
    setGdResult(result);
  }

  @Override
  public void handleGdException(GDBundle data) {
    setGdResult(ResultType.NA);
  }
}
