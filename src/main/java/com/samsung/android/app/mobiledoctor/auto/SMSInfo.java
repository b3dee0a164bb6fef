/*
 * Static helpers read SMS and MMS rows from the platform telephony content providers and turn
 * received messages into SMSInfoModel objects. The count methods return the row count of the whole
 * sms or mms table, or -1 when the query gives no cursor or throws. getReceivedSMS reads inbox
 * rows directly. getReceivedMMS reads inbox headers, then for each message queries its parts for a
 * text body through readStreamFromUri and its address through getAddressViaID. Both list methods
 * return messages newest first and skip any row whose reading throws.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility Class
 * <p/>
 * 1. Returns sms received data(with time limit):SMSInfoModel list
 * 2. Returns mms received data(with time limit):SMSInfoModel list
 * 3. Return sms records count
 * 4. Return mms records count
 */
class SMSInfo {

    private static String TAG = "MobileDoctor_Auto_Communication_Smishing";
    /**
     * Stored in SMSInfoModel's type field to tell the two sources apart.
     */
    public static final int TYPE_SMS = 0;
    public static final int TYPE_MMS = 1;

    /**
     * The unfiltered URIs are used only for counting; the inbox URIs limit the list methods to
     * received messages.
     */
    public static final Uri CONTENT_SMS_URI = Uri.parse("content://sms");
    public static final Uri CONTENT_MMS_URI = Uri.parse("content://mms");
    public static final Uri CONTENT_SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    public static final Uri CONTENT_MMS_INBOX_URI = Uri.parse("content://mms/inbox");
    /**
     * Part rows are selected by their mid column, and a part's content stream is opened at this
     * URI plus /partId.
     */
    public static final Uri CONTENT_MMS_PART_URI = Uri.parse("content://mms/part");

    public static int getSMSCount(Context context) {
        // -1 separates a null or failed query from an empty table, which gives 0.
        int count = -1;

        try {
            Cursor cursor = context.getContentResolver().query(CONTENT_SMS_URI, new String[]{
                    "date"}, null, null, "date DESC");

            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    public static int getMMSCount(Context context) {
        int count = -1;

        try {
            Cursor cursor = context.getContentResolver().query(CONTENT_MMS_URI, new String[]{
                    "date"}, null, null, "date DESC");

            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Returns sms received data among the assigned period.
     * already sort by recent ones
     *
     * @param context
     * @param fromDate
     * @param toDate
     * @return SMSInfoModel Array list
     */
    public static List<SMSInfoModel> getReceivedSMS(Context context, long fromDate, long toDate) {
        StringBuilder selArg = new StringBuilder();
        List<SMSInfoModel> smsList = new ArrayList<SMSInfoModel>();

        // Both bounds are exclusive: with fromDate 1000 and toDate 2000, a row dated exactly 1000
        // or 2000 is left out.
        selArg.append("date" + ">" + fromDate + " AND date" + "<" + toDate);

        try {
            Cursor cursor = context.getContentResolver().query(CONTENT_SMS_INBOX_URI, new String[]{"_id",
                    "address", "read", "date", "body"}, selArg.toString(), null, "date DESC");

            // moveToFirst is false for an empty result, so a period with no messages takes the
            // else branch and returns an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SMSInfoModel smsInfo = new SMSInfoModel();

                    // A row that throws while being read is skipped, and the loop continues with
                    // the next one.
                    try {
                        smsInfo.set_type(TYPE_SMS);
                        // Indices follow the projection order: 0 _id, 1 address, 2 read, 3 date, 4
                        // body.
                        smsInfo.set_id(String.valueOf(cursor.getLong(0)));
                        smsInfo.set_address(cursor.getString(1));
                        smsInfo.set_readState(cursor.getInt(2));
                        smsInfo.set_time(cursor.getLong(3));
                        smsInfo.set_msg(cursor.getString(4));

                        smsList.add(smsInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            } else {
                Log.e(TAG, "cursor is null or count 0");
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(TAG, "return List count=" + smsList.size());
        return smsList;
    }

    public static List<SMSInfoModel> getReceivedMMS(Context context, long fromDate, long toDate) {
        Log.d(TAG, "getReceivedMMS()");

        StringBuilder strQuery = new StringBuilder();
        List<SMSInfoModel> mmsList = new ArrayList<SMSInfoModel>();

        // Applies the same exclusive date window as getReceivedSMS, here to the MMS inbox.
        strQuery.append("date" + ">" + fromDate + " AND date" + "<" + toDate);
        try {
            Cursor cursor = context.getContentResolver().query(CONTENT_MMS_INBOX_URI, new String[]{"_id", "date", "read"},
                    strQuery.toString(), null, "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SMSInfoModel mmsInfo = new SMSInfoModel();
                    try {
                        mmsInfo.set_type(TYPE_MMS);
                        mmsInfo.set_id(String.valueOf(cursor.getLong(0)));
                        // This projection is _id, date, read, so date is index 1 and read is index
                        // 2, unlike the SMS query.
                        mmsInfo.set_time(cursor.getLong(1));
                        mmsInfo.set_readState(cursor.getInt(2));
                        // Selects the parts that belong to this message by its id.
                        String selectionPart = "mid=" + mmsInfo.get_id();

                        Cursor cur = context.getContentResolver().query(CONTENT_MMS_PART_URI, new String[]{
                                "_id", "ct", "_data", "text"}, selectionPart, null, null);
                        if (cur != null && cur.moveToFirst()) {
                            do {
                                String partId = cur.getString(0);

                                // Only text/plain parts are considered. A non-null _data means the
                                // text is held in stored content and is streamed; otherwise it is
                                // taken from the text column.
                                if ("text/plain".equals(cur.getString(1))) {
                                    String body = "";

                                    if (cur.getString(2) != null) {
                                        body = readStreamFromUri(context, partId);
                                    } else {
                                        body = cur.getString(3);
                                    }

                                    // The first text part with a non-null body wins and the loop
                                    // stops. readStreamFromUri returns an empty string rather than
                                    // null when reading fails, so a streamed part always ends the
                                    // search. A message with no usable text part keeps a null
                                    // message.
                                    if (body != null) {
                                        mmsInfo.set_msg(body);
                                        break;
                                    }
                                }

                            } while (cur.moveToNext());
                        }
                        if (cur != null) {
                            cur.close();
                        }

                        String strMMSAddress = "";
                        // Resolved after the parts; an empty string comes back when the message
                        // has no address rows.
                        strMMSAddress = getAddressViaID(context, mmsInfo.get_id());
                        Log.e(TAG, "address = " + strMMSAddress);
                        mmsInfo.set_address(strMMSAddress);

                        mmsList.add(mmsInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            } else {
                Log.e(TAG, "cursor is null or count 0");
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mmsList;
    }

    private static String getAddressViaID(Context context, String msgID) {
        String strAddr = "";
        Uri.Builder builder;

        String[] columns = {"address", "contact_id", "charset", "type"};
        builder = Uri.parse("content://mms").buildUpon();
        builder.appendPath(String.valueOf(msgID)).appendPath("addr");
        Cursor cursor = context.getContentResolver().query(builder.build(),
                columns,
                null,
                null, null);
        // only the first address row is used
        if (cursor.moveToFirst()) {
            strAddr = cursor.getString(cursor.getColumnIndex("address"));
        }
        cursor.close();

        return strAddr;
    }

    /**
     * Reads the part stream as UTF-8, line by line. readLine drops line terminators and none are
     * re-added, so a stored a, newline, b comes back as ab. Returns an empty string when the
     * stream cannot be opened or reading throws, and closes the underlying stream in finally.
     */
    private static String readStreamFromUri(Context context, String name) {
        InputStream inputStream = null;
        StringBuilder builder = new StringBuilder();
        Uri uri = Uri.parse(CONTENT_MMS_PART_URI + "/" + name);

        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String buffer = "";

                while ((buffer = reader.readLine()) != null) {
                    builder.append(buffer);
                }

                reader.close();
                inputStreamReader.close();
            } else {
                Log.e(TAG, uri.toString() + " inputStream cant open");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {

            }
        }

        return builder.toString();
    }


}
