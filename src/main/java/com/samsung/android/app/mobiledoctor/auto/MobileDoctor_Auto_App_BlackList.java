/*
 * Checks installed non-system apps against blacklist entries and reports the matches once the host
 * signals that blacklist parsing is complete. Initialize must run first, because it creates the
 * package manager, both lists and the NOT_FINISHED state. startDiagnosis registers the host
 * listener and, unless the diag code is excepted, scans installed apps into
 * mInstalledBlackAppList. sendLocalResult then derives mResultType from that list, and the
 * listener later passes it to setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MobileDoctor_Auto_App_BlackList extends MobileDoctorBase {
  private static String TAG = MobileDoctor_Auto_App_BlackList.class
      .getSimpleName();

  /**
   * Blacklist entries used as the match source; only packageName, the version range and the issue
   * fields are read from them.
   */
  private ArrayList<AppInfo> mBlackAppList;
  /**
   * Installed apps that matched the blacklist, or under the Korea target every non-system app the
   * scan reaches. The list is rebuilt by each scan and read for the count, the result text and the
   * local result.
   */
  private ArrayList<AppInfo> mInstalledBlackAppList;
  private PackageManager mPackageManager;
  /**
   * Result computed by sendLocalResult and reported only when the host completion message arrives;
   * it starts as NOT_FINISHED.
   */
  private ResultType mResultType;

  /**
   * One blacklist entry or one matched installed app. A matched copy takes its issue data from the
   * blacklist entry but its appName and currentVer from the device.
   */
  public class AppInfo {
    public String issueCode;
    public String appName;
    public String packageName;
    public String currentVer;
    public String appVerFrom;
    public String appVerTo;
    public String resolvedAppVer;
    public String latestAppVer;
    public String country;
    public String solution;
    public String symptomDesc;
    public String description;
    public String appIcon;

    /**
     * Short form used in the result text, for example name/symptom/package/code.
     */
    public String toStringForGspn() {

      return (appName + "/" + symptomDesc + "/" + packageName + "/" + issueCode);
    }

    /**
     * Long form for the local result string: all twelve fields except appIcon, joined by !@!, with
     * currentVer last.
     */
    public String toStringForPc() {
      return (issueCode + "!@!" + appName + "!@!" + packageName + "!@!"
          + appVerFrom + "!@!" + appVerTo + "!@!" + resolvedAppVer + "!@!"
          + latestAppVer + "!@!" + country + "!@!" + solution + "!@!"
          + symptomDesc + "!@!" + description + "!@!" + currentVer);
    }

    @Override
    public String toString() {
      return (issueCode + "," + appName + "," + packageName + "," + appVerFrom
          + "," + appVerTo + "," + resolvedAppVer + "," + latestAppVer + ","
          + country + "," + solution + "," + symptomDesc + "," + description
          + "," + currentVer);
    }
  }

  /**
   * Writes the result only on the parsing-complete message, using whatever mResultType the last
   * sendLocalResult stored; other messages and null are ignored.
   */
  private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

    @Override
    public void onHostMessageReceived(GDHostMessage msg) {
      if (msg == null) {
        return;
      }

      if (msg.getWhat().contentEquals("APP_BLACK_LIST_PARSING_COMPLETE")) {
        Log.i(TAG, "APP_BLACK_LIST_PARSING_COMPLETE received");
        setGdResult(mResultType);
      }
    }
  };

  @Override
  public void Initialize(Context context, Handler aHandler) {
    mContext = context;

    mPackageManager = mContext.getPackageManager();
    mInstalledBlackAppList = new ArrayList<AppInfo>();
    mBlackAppList = new ArrayList<AppInfo>();
    mResultType = ResultType.NOT_FINISHED;

  }

  @Override
  public void startDiagnosis(GDBundle arg) {
    Log.i(TAG, "startDiagnosis");
    if (isExceptedTest(getDiagCode())) {
      Log.i(TAG, "Excepted list so, N/A()");
      sendLocalResult("na");
      setHostNotificationListener(mHostNotificationListener);

    } else {
      // Registered on both paths; on the excepted path NA is recorded in mResultType before
      // registering.
      setHostNotificationListener(mHostNotificationListener);
      // The scan ends by calling sendLocalResult, which sets mResultType to PASS or CHECK from the
      // list the scan built.
      getInstalledAppInfoList();
    }
  }

  private void getInstalledAppInfoList() {
    List<ApplicationInfo> packages;
    packages = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    ApplicationInfo ai = null;
    // Cleared so that a repeated run does not keep matches from an earlier scan.
    mInstalledBlackAppList.clear();

    for (ApplicationInfo item : packages) {
      if (Utils.checkExcluedDataCachePackage(item.packageName)) {
        continue;
      }
      // An exception while handling one package is printed and the loop moves on, so only that
      // package is dropped.
      try {
        String[] packageNames = mPackageManager.getPackagesForUid(item.uid);

        // Only apps that Utils.isTypeSystem does not class as system, judged by uid and its
        // package names, go on.
        if (Utils.isTypeSystem(item.uid, packageNames) == false) {
          try {
            ai = mPackageManager.getApplicationInfo(item.packageName, 0);
          } catch (NameNotFoundException e) {
            ai = null;
          }
          final String appName = String.valueOf(ai != null ? mPackageManager
              .getApplicationLabel(ai) : "(unknown)");
          final String packageName = ai.packageName;
          PackageInfo packageinfo = mPackageManager.getPackageInfo(
              ai.packageName, 0);
          String version = packageinfo.versionName;

          // The version name may be null; when it is present it is trimmed before comparison.
          if (version != null) {
            version = version.trim();
          }

          // Under the Korea target, which defaults to false, each app reaching this point is
          // listed with only its icon, name, package and version.
          if (GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            // Skip check blacklist app info (for Korea)
            Log.i(TAG, "[KOR] installed black app added [blackAppInfo] : "
                + appName);
            AppInfo blackAppInfo = new AppInfo();
            blackAppInfo.appIcon = Utils.getIconStringByapp(mPackageManager, packageName);
            blackAppInfo.appName = appName;
            blackAppInfo.packageName = packageName;
            blackAppInfo.currentVer = version;
            mInstalledBlackAppList.add(blackAppInfo);
            continue;
          }

          // Add black app list
          for (AppInfo blackApp : mBlackAppList) {
            if (blackApp.packageName.equalsIgnoreCase(packageName)) {
              Log.i(TAG, "blacklist app matched! : " + packageName + " "
                  + blackApp.packageName);

              // check app from/to version - if app version is matched, add to
              // list
              if (blackApp.appVerFrom.equalsIgnoreCase("all")
                  || (blackApp.appVerFrom.compareToIgnoreCase(version) <= 0 && blackApp.appVerTo
                      .compareToIgnoreCase(version) >= 0)) {
                // Reached when appVerFrom is all or the version lies within from..to inclusive,
                // compared as text ignoring case rather than numerically. From 1.0 to 1.5, version
                // 1.2 matches. From 1.5 to 1.9, version 1.10 fails because it sorts before 1.5 as
                // text.
                AppInfo blackAppInfo = new AppInfo();
                blackAppInfo.appIcon = Utils.getIconStringByapp(mPackageManager, packageName);
                blackAppInfo.issueCode = blackApp.issueCode;
                blackAppInfo.appName = appName;
                blackAppInfo.packageName = packageName;
                blackAppInfo.appVerFrom = blackApp.appVerFrom;
                blackAppInfo.appVerTo = blackApp.appVerTo;
                blackAppInfo.resolvedAppVer = blackApp.resolvedAppVer;
                blackAppInfo.latestAppVer = blackApp.latestAppVer;
                blackAppInfo.country = blackApp.country;
                blackAppInfo.solution = blackApp.solution;
                blackAppInfo.symptomDesc = blackApp.symptomDesc;
                blackAppInfo.description = blackApp.description;
                blackAppInfo.currentVer = version;
                Log.i(TAG, "found blacklist app blackApp : "
                    + blackApp.toString());
                mInstalledBlackAppList.add(blackAppInfo);
              } else {
                Log.i(TAG, "found blacklist app else blackApp : "
                    + blackApp.toString());
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    sendLocalResult("");
  }

  private void setGdResult(ResultType result) {
    GdResultTxt resultTxt = new GdResultTxt("AC", "BlackListApp",
        Utils.getResultString(result));

    // The count covers the whole list even though the text below is capped.
    resultTxt.addValue("BlackListApp_Cnt", mInstalledBlackAppList.size());

    StringBuilder appListString = new StringBuilder();
    int appCount = 0;

    for (AppInfo info : mInstalledBlackAppList) {
      appListString.append(info.toStringForGspn());
      appListString.append("|");

      // Stops after 50 entries, each followed by a bar: with 60 matches the count reads 60 but
      // only 50 entries are written.
      if (++appCount >= 50) {
        break;
      }
    }

    resultTxt.addValue("BlackListApp", appListString.toString());

    setResult(
        result,
        new GdResultTxtBuilder(mContext, Utils.getResultString(result),
            getDiagCode(), "", resultTxt));
  }

  @Override
  public void handleGdException(GDBundle gdBundle) {
    setGdResult(ResultType.NA);
  }

  /**
   * Builds a string such as AppblackList||check||entry&&entry&& and records the matching
   * ResultType; the string itself is only logged here.
   */
  private void sendLocalResult(String checkType) {

    StringBuilder resultString = new StringBuilder();
    resultString.append("AppblackList");
    resultString.append("||");

    if (checkType == "na") {
      mResultType = ResultType.NA;
      resultString.append("na");
    } else {
      // Any listed app, including every app listed under the Korea target, makes the result CHECK;
      // an empty list gives PASS.
      if (mInstalledBlackAppList.size() > 0) {
        mResultType = ResultType.CHECK;
        resultString.append("check");
        resultString.append("||");

        ArrayList<String> appList = new ArrayList<String>();
        StringBuilder appStringBuilder = new StringBuilder();

        for (AppInfo info : mInstalledBlackAppList) {
          appStringBuilder.append(info.toStringForPc());
          appStringBuilder.append("&&");
        }

        resultString.append(appStringBuilder.toString());
      } else {
        mResultType = ResultType.PASS;
        resultString.append("pass");
      }
    }
    Log.i(TAG, "app black list - send result : " + resultString.toString());
  }

  /**
   * Returns the first blacklist entry whose package matches ignoring case and whose version range
   * covers the given version, using the same text comparison as the scan, or null when none
   * matches.
   */
  private AppInfo getAppInfoIfBlackApp(String packageName, String version) {
    for (AppInfo blackApp : mBlackAppList) {
      if (blackApp.packageName.equalsIgnoreCase(packageName)) {
        Log.i(TAG, "blacklist app matched! : " + packageName + " "
            + blackApp.packageName);

        // check app from/to version - if app version is matched, return it
        if (blackApp.appVerFrom.equalsIgnoreCase("all")
            || (blackApp.appVerFrom.compareToIgnoreCase(version) <= 0 && blackApp.appVerTo
                .compareToIgnoreCase(version) >= 0)) {
          Log.i(TAG, "found blacklist app blackApp : " + blackApp.toString());
          return blackApp;
        } else {
          Log.i(TAG, "found blacklist app else blackApp : " + blackApp.toString());
        }
      }
    }

    return null;
  }

  @Override
  protected void setGdResult(ResultType arg0, GDBundle arg1, int arg2) {
    setGdResult(arg0);
  }
}
