/*
 * Gathers how many contacts, SMS and MMS messages, images and videos the device holds, plus the
 * total image and video sizes, and reports them to the host in one TEST_RESULT message.
 * startDiagnosis(GDBundle) first decides whether the device is in user repair (maintenance) mode,
 * because every query then uses a maintenance content provider instead of the regular one. Outside
 * Korea the counting runs at once. For Korea it waits for the host's RESULT_CHECK_VALUE reply,
 * which decides whether a heating description is shown. The count getters write into shared fields
 * that startDiagnosis(boolean) reads afterwards, so they must run first.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "ZL2", DiagType = DiagType.AUTO, Local = true)
public class MobileDoctor_ContentsCount extends MobileDoctorBase {
    /**
     * Size fields start at "0" and count fields at "-1", meaning "not read". A getter that fails
     * or finds no rows leaves them at these defaults.
     */
    private String mImages_Size = "0";
    private boolean mIsMaintenanceMode;
    private String mVideo_Size = "0";

    private final String NOT_SUPPORTED_COUNT = "-1";
    private final String TAG = getClass().getSimpleName();
    /**
     * Numeric copy of the image count, kept only for the 10000-image threshold check in
     * startDiagnosis(boolean).
     */
    private long nImagesCount = 0L;
    private String mImages_Count = NOT_SUPPORTED_COUNT;
    private String mVideo_Count = NOT_SUPPORTED_COUNT;
    private String mSMS_Count = NOT_SUPPORTED_COUNT;
    private String mMMS_Count = NOT_SUPPORTED_COUNT;

    /**
     * Registered only on the Korea path. The host answers CHECK_HEATING_VALUE with
     * RESULT_CHECK_VALUE, and the heat flag passed on is true only when the heat symptom, Smart
     * Switch use and photo-assist support all hold.
     */
    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            if (message != null) {
                Log.i(TAG, "onHostMessageReceived");

                if (message.getWhat().contentEquals("RESULT_CHECK_VALUE")) {
                    boolean isHeatSymptom = message.getBoolean("IS_HEAT_SYMPTOM", false);
                    boolean isSmartSwitchUsed = message.getBoolean("SMART_SWITCH_USED", false);
                    // checkPhotoAssist reads mIsMaintenanceMode, which startDiagnosis(GDBundle)
                    // sets before this listener is registered.
                    boolean isSupportPhotoAssist = checkPhotoAssist();
                    Log.i(TAG, "isHeatSymptom : " + isHeatSymptom +
                            ", SmartSwitchUsed : " + isSmartSwitchUsed +
                            ", Support PhotoAssist : " + isSupportPhotoAssist);

                    startDiagnosis(isHeatSymptom && isSmartSwitchUsed && isSupportPhotoAssist);
                }
            }
        }
    };

    @Override
    public void Initialize(Context context, Handler uiHandler) {
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"StartDiagnosis");
        // An excluded diag code ends with NA and no provider is queried.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // Must be set before either branch below, since every count query and checkPhotoAssist
        // pick their provider by this flag.
        mIsMaintenanceMode = Utils.isDeviceUserRepairMode(mContext);
        Log.i(TAG, "Maintenance Mode : " + mIsMaintenanceMode);

        // On the Korea path the result is set later from the listener. On the other path the heat
        // flag is always false, so the result can only be PASS.
        if (GdGlobal.IS_TARGET_KOREA) {
            setHostNotificationListener(mHostNotificationListener);
            sendDiagMessage(new GDNotiBundle("CHECK_HEATING_VALUE"));
        } else {
            startDiagnosis(false);
        }
    }

    private void startDiagnosis(boolean isHeatSymptom) {
        // In maintenance mode a single call fills both SMS and MMS, and a single media call fills
        // both image and video fields, so the second call of each pair is skipped.
        getMessagesCount(mContext, true);
        if (!mIsMaintenanceMode) {
            getMessagesCount(mContext, false);
        }

        getTotalMediaFilesCount(mContext, true);
        if (!mIsMaintenanceMode) {
            getTotalMediaFilesCount(mContext, false);
        }

        // Example: heat flag true with 12000 images gives true and a CHECK result. With 9999
        // images, or with the flag false, it gives false and PASS.
        boolean needToDisplayHeatingDesc = isHeatSymptom && 10000 <= nImagesCount;
        Log.i(TAG, "needToDisplayHeatingDesc : " + needToDisplayHeatingDesc);

        // The contacts count is queried here while the message is built; every other value comes
        // from the fields filled above.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CONTACT_CNT", getContactsCount(mContext))
                .putString("SMS_CNT", mSMS_Count).putString("MMS_CNT", mMMS_Count)
                .putString("IMAGE_CNT", mImages_Count).putString("VIDEO_CNT", mVideo_Count)
                .putString("IMAGE_T_SIZE", mImages_Size).putString("VIDEO_T_SIZE", mVideo_Size)
                .putBoolean("NEED_DISPLAY_HEATING_DESC", needToDisplayHeatingDesc));

        setGdResult(needToDisplayHeatingDesc ? Defines.ResultType.CHECK : Defines.ResultType.PASS);
    }

    /**
     * Returns true only when the photo retouching package exists and its meta-data has
     * support_generative_edit set to true. A missing package throws, which is caught and gives
     * false.
     */
    private boolean checkPhotoAssist() {
        boolean bSupportPhotoAssist;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            ApplicationInfo applicationInfo;
            if (mIsMaintenanceMode) {
                applicationInfo = Utils.getApplicationInfoMaintenance(packageManager, "com.sec.android.mimage.photoretouching", PackageManager.GET_META_DATA);
            } else {
                applicationInfo = packageManager.getApplicationInfo("com.sec.android.mimage.photoretouching", PackageManager.GET_META_DATA);
            }
            bSupportPhotoAssist = (applicationInfo != null && applicationInfo.metaData != null
                    && applicationInfo.metaData.getBoolean("support_generative_edit", false));
        } catch (Exception e) {
            Log.e(TAG, "checkPhotoAssist() - exception : " + e.getMessage());
            bSupportPhotoAssist = false;
        }
        return bSupportPhotoAssist;
    }

    /**
     * Returns the count as a string, or "-1" when the query fails or yields nothing. The
     * maintenance provider returns a ready count column, while the regular path counts the contact
     * rows returned.
     */
    private String getContactsCount(Context context) {
        String returnMessage = NOT_SUPPORTED_COUNT;
        Cursor cursor = null;
        try {
            if (mIsMaintenanceMode) {
                Uri uri = Uri.parse("content://0@contacts.maintenance/contacts/count");
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    returnMessage = cursor.getString(cursor.getColumnIndexOrThrow("contacts_count"));
                    Log.i(TAG, "getContactsCount() - [Maintenance mode] Contacts Count : " + returnMessage);
                }
            } else {
                // Only one column is requested because only the row count is used.
                cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"display_name"}, null, null, null);
                if (cursor != null) {
                    int count = cursor.getCount();
                    Log.i(TAG, "getContactsCount() - Contacts Count : " + count);
                    returnMessage = String.valueOf(count);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getContactsCount() - Exception : " + e.getMessage());
        } finally {
            // The cursor is closed on both success and exception paths.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return returnMessage;
    }

    /**
     * Stores its result in mSMS_Count or mMMS_Count instead of returning it. In maintenance mode,
     * the provider's maintenance_count call returns both counts at once and isSmsCount is ignored.
     */
    private void getMessagesCount(Context context, boolean isSmsCount) {
        Cursor cursor = null;
        try {
            if (mIsMaintenanceMode) {
                Bundle result = context.getContentResolver().call(Telephony.MmsSms.CONTENT_URI, "maintenance_count", null, null);
                if (result != null) {
                    // Bundle.getInt returns 0 for a missing key, so an absent count is reported as
                    // "0", not "-1".
                    mSMS_Count = String.valueOf(result.getInt("sms_count"));
                    mMMS_Count = String.valueOf(result.getInt("mms_count"));

                    Log.i(TAG, "getMessagesCount() - [Maintenance mode] SMS Count : " + mSMS_Count + ", MMS Count : " + mMMS_Count);
                } else {
                    Log.e(TAG, "getMessagesCount() - [Maintenance mode] result is null.");
                }
            } else {
                // The flag picks which provider is counted, and the result goes only to the
                // matching field.
                Uri uri = Uri.parse(isSmsCount ? "content://sms" : "content://mms");
                cursor = context.getContentResolver().query(uri, new String[]{"date"}, null, null, null);
                if (cursor != null) {
                    int count = cursor.getCount();

                    if (isSmsCount) {
                        Log.i(TAG, "getMessagesCount() - SMS Count : " + count);
                        mSMS_Count = String.valueOf(count);
                    } else {
                        Log.i(TAG, "getMessagesCount() - MMS Count : " + count);
                        mMMS_Count = String.valueOf(count);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMessagesCount() - Exception : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Fills the count and size fields for images or for videos. In maintenance mode, one query
     * returns totals for both types, so all five fields are set whatever the flag is.
     */
    private void getTotalMediaFilesCount(Context context, boolean getImagesCount) {
        Cursor cursor = null;
        // This URI is used only on the regular path.
        Uri uri = getImagesCount ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try {
            if (mIsMaintenanceMode) {
                Uri parse = Uri.parse("content://0@myfilesSupportMaintenanceMode/mediaUsage");
                String[] projection = {"image_count", "image_size", "video_count", "video_size"};
                cursor = context.getContentResolver().query(parse, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int imageCountIndex = cursor.getColumnIndexOrThrow("image_count");
                    int imageSizeIndex = cursor.getColumnIndexOrThrow("image_size");
                    int videoCountIndex = cursor.getColumnIndexOrThrow("video_count");
                    int videoSizeIndex = cursor.getColumnIndexOrThrow("video_size");

                    nImagesCount = cursor.getLong(imageCountIndex);
                    mImages_Count = String.valueOf(nImagesCount);
                    mImages_Size = GetSize(cursor.getLong(imageSizeIndex));
                    mVideo_Count = String.valueOf(cursor.getLong(videoCountIndex));
                    mVideo_Size = GetSize(cursor.getLong(videoSizeIndex));

                    Log.i(TAG, "getTotalMediaFilesCount() - [Maintenance mode] images Count : " + mImages_Count + " / images size : " + mImages_Size);
                    Log.i(TAG, "getTotalMediaFilesCount() - [Maintenance mode] video Count : " + mVideo_Count + " / video size : " + mVideo_Size);
                }
            } else {
                // The _data column is requested but only _size is read.
                cursor = context.getContentResolver().query(uri, new String[]{"_data", "_size"}, null, null, null);
                // An empty media table skips the loop, leaving the count at "-1" and the size at
                // "0".
                if (cursor != null && cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndexOrThrow("_size");
                    long totalSize = 0;
                    // The loop starts from the row moveToFirst already selected, so every row's
                    // _size is added exactly once.
                    do {
                        totalSize += cursor.getLong(dataIndex);
                    } while (cursor.moveToNext());
                    int count = cursor.getCount();

                    if (getImagesCount) {
                        nImagesCount = (long) count;
                        mImages_Count = String.valueOf(nImagesCount);
                        mImages_Size = GetSize(totalSize);
                        Log.i(TAG, "getTotalMediaFilesCount() - images Count : " + mImages_Count + " / images size : " + mImages_Size);
                    } else {
                        mVideo_Count = String.valueOf(count);
                        mVideo_Size = GetSize(totalSize);
                        Log.i(TAG, "getTotalMediaFilesCount() - video Count : " + mVideo_Count + " / video size : " + mVideo_Size);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getTotalMediaFilesCount() - Exception : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Uses decimal units with two decimals, for example 1500000000 gives "1.50 GB", 2500 gives
     * "2.50 KB" and 999 gives "999 Bytes". Zero or negative input gives "0". The fixed locale
     * keeps the number format independent of the device locale.
     */
    private String GetSize(long bytes) {
        if (bytes >= 1000000000) {
            return String.format(Locale.KOREA, "%.2f", bytes / 1000000000.0) + " GB";
        } else if (bytes >= 1000000) {
            return String.format(Locale.KOREA, "%.2f", bytes / 1000000.0) + " MB";
        } else if (bytes >= 1000) {
            return String.format(Locale.KOREA, "%.2f", bytes / 1000.0) + " KB";
        } else if (bytes > 0) {
            return bytes + " Bytes";
        } else {
            return "0";
        }
    }

    /**
     * Any exception during the run reports NA.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The framework's three-argument form ignores the bundle and error code and delegates to the
     * single-argument form.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int errorCode) {
        setGdResult(resultType);
    }

    /**
     * Wraps the result string in a result text under the "ZL" code and hands it to setResult with
     * this unit's diag code.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("ZL", "Test1", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }
}
