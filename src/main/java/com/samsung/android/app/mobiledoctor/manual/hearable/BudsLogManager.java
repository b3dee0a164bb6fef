/*
 * Turns raw text logs from the left and right earbuds into per-side lists of link-loss, media mute
 * and call mute records, all held by one shared instance. A caller passes a map from side to log
 * text into the public parse. That method clears every list, scans each side's text line by line,
 * then sets the done flag. Results are then read through the per-side getters. Each line is routed
 * by substring to record parsers that take a date from inside the braces and key/value tokens
 * after the first comma. An exception while parsing one line drops only that line's record.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class BudsLogManager {

    private static final String TAG = "GDBUDS_BudsLogManager";

    /**
     * Created lazily by instance(), so every caller reads and refills the same lists.
     */
    private static BudsLogManager mInstance;

    /**
     * Selects which of each pair of lists is used; getName supplies the prefix for log messages.
     */
    public enum DeviceType {
        LEFT("LEFT"),
        RIGHT("RIGHT");

        String name;
        DeviceType(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * The getters hand out these same list objects, so a later parse clears and refills them in
     * place under any caller still holding one.
     */
    private ArrayList<BtDisconnectionInfo> leftBtDisconnectionList = new ArrayList<>();
    private ArrayList<BtDisconnectionInfo> rightBtDisconnectionList = new ArrayList<>();

    private ArrayList<SoundMuteInfo> leftSoundMuteList = new ArrayList<>();
    private ArrayList<SoundMuteInfo> rightSoundMuteList = new ArrayList<>();

    private ArrayList<SoundMuteMediaInfo> leftMediaSoundMuteList = new ArrayList<>();
    private ArrayList<SoundMuteMediaInfo> rightMediaSoundMuteList = new ArrayList<>();

    private ArrayList<SoundMuteCallInfo> leftCallSoundMuteList = new ArrayList<>();
    private ArrayList<SoundMuteCallInfo> rightCallSoundMuteList = new ArrayList<>();

    /**
     * Assigned only in the public parse, after any non-null map, even one that yields no records;
     * it is never set back to false.
     */
    private boolean isAllParsed = false;

    /**
     * Synchronized so concurrent first calls cannot build two instances with separate lists.
     */
    public static synchronized BudsLogManager instance() {
        if (mInstance == null) {
            mInstance = new BudsLogManager();
        }

        return mInstance;
    }

    public boolean isDone() {
        Log.e(TAG, "isDone : " + isAllParsed);
        return isAllParsed;
    }

    /**
     * Any argument that is not LEFT, including null, selects the right-side list; the other
     * getters follow the same rule.
     */
    public ArrayList<BtDisconnectionInfo> getBtDisconnectionResult(DeviceType deviceType) {
        return deviceType == DeviceType.LEFT ? leftBtDisconnectionList : rightBtDisconnectionList;
    }

    public ArrayList<SoundMuteInfo> getSoundMuteResult(DeviceType deviceType) {
        return deviceType == DeviceType.LEFT ? leftSoundMuteList : rightSoundMuteList;
    }

    public ArrayList<SoundMuteMediaInfo> getMediaSoundMuteResult(DeviceType deviceType) {
        return deviceType == DeviceType.LEFT ? leftMediaSoundMuteList : rightMediaSoundMuteList;
    }

    public ArrayList<SoundMuteCallInfo> getCallSoundMuteResult(DeviceType deviceType) {
        return deviceType == DeviceType.LEFT ? leftCallSoundMuteList : rightCallSoundMuteList;
    }

    /**
     * Returns false only for null data; read errors are printed and still return true.
     */
    private boolean parse(String data, DeviceType deviceType) {
        if (data == null) {
            Log.e(TAG, "parse : data is null.");
            return false;
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(bais));
            String line;
            while ((line = br.readLine()) != null) {
                // These are independent checks, not else-if, so a line containing both "Sco" and
                // "LinkLoss" produces a record in both lists.
                if (line.contains("A2dpSink")) {
                    Log.i(TAG, deviceType.getName() + " : " + line);
                    parseMediaSoundMute(line, deviceType);
                }

                if (line.contains("Sco")) {
                    Log.e(TAG, deviceType.getName() + " : " + line);
                    parseCallSoundMute(line, deviceType);
                }

                if (line.contains("LinkLoss")) {
                    Log.i(TAG, deviceType.getName() + " : " + line);
                    parseBtDisconnection(line, deviceType);
                }
            }

            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private void parseBtDisconnection(String log, DeviceType deviceType) {
        try {
            BtDisconnectionInfo info = new BtDisconnectionInfo();

            // For a line ending in "{12:00:01, LinkLoss btAddr=AA LSR_RSSI=-70}", timeLog is
            // everything inside the braces and date becomes "12:00:01"; a missing brace or comma
            // makes substring throw and the line is dropped.
            String timeLog = log.substring(log.indexOf("{") + 1, log.indexOf("}"));
            info.date = timeLog.substring(0, timeLog.indexOf(",")).trim();

            // The start is the first comma in the whole line, not in timeLog, so a comma before
            // the opening brace would shift this segment.
            String infoLog = log.substring(log.indexOf(",") + 1, log.indexOf("}")).trim();
            // Tokens are split on single spaces; a token with no "=" has indexOf -1, so
            // substring(0) keeps the whole token as the value.
            String[] infoData = infoLog.split(" ");
            for (String str : infoData) {
                if (str.contains("btAddr")) {
                    info.btAddress = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("Bud_role")) {
                    info.role = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("link_role")) {
                    info.linkRole = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("LSR_RSSI")) {
                    Log.e(TAG, "LSR_RSSI : "+ str.substring(str.indexOf("=") + 1));
                    info.rssi = str.substring(str.indexOf("=") + 1);
                }
            }

            // The record is added only after every token is read, so a failure earlier leaves no
            // partial entry.
            if (deviceType == DeviceType.LEFT) {
                leftBtDisconnectionList.add(info);
            } else {
                rightBtDisconnectionList.add(info);
            }

            info.printLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseMediaSoundMute(String log, DeviceType deviceType) {
        try {
            SoundMuteMediaInfo info = new SoundMuteMediaInfo();

            String timeLog = log.substring(log.indexOf("{") + 1, log.indexOf("}"));
            info.date = timeLog.substring(0, timeLog.indexOf(",")).trim();

            String infoLog = log.substring(log.indexOf(",") + 1, log.indexOf("}")).trim();
            String[] infoData = infoLog.split(" ");
            for (String str : infoData) {
                // The else-if chain takes the first key that matches, and the short alternatives
                // widen each test: any token containing "Addr" is stored as the address before
                // later keys are tried. For "hec_cnt=4", hecCnt becomes "4"; a repeated key
                // overwrites the earlier value.
                if (str.contains("btAddr") || str.contains("Addr")) {
                    info.btAddress = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("hec_cnt") || str.contains("hec")) {
                    info.hecCnt = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("crc_cnt") || str.contains("crc")) {
                    info.crcCnt = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("last_rssi") || str.contains("L_rssi")) {
                    info.lastRssi = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("pre_rssi") || str.contains("P_rssi")) {
                    info.preRssi = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("Delay")) {
                    info.delay = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("L=")) {
                    info.leftBudsStatus = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("R=")) {
                    info.rightBudsStatus = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("ret=")) {
                    info.retransmission = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("RX_p=")) {
                    info.rxPoll = str.substring(str.indexOf("=") + 1);
                }
            }

            if (deviceType == DeviceType.LEFT) {
                leftMediaSoundMuteList.add(info);
            } else {
                rightMediaSoundMuteList.add(info);
            }

            Log.i(TAG, info.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseCallSoundMute(String log, DeviceType deviceType) {
        try {
            Log.e(TAG, "parseCallSoundMute : " + log);
            SoundMuteCallInfo info = new SoundMuteCallInfo();

            // The closing brace may be missing from call log lines
            String timeLog;
            // Without a closing brace, timeLog runs to the end of the line, and the date is still
            // whatever precedes its first comma.
            if (log.contains("}")) {
                timeLog = log.substring(log.indexOf("{") + 1, log.indexOf("}"));
            } else {
                timeLog = log.substring(log.indexOf("{") + 1);
            }
            Log.e(TAG, "parseCallSoundMute log : " + timeLog);
            info.date = timeLog.substring(0, timeLog.indexOf(",")).trim();
            Log.e(TAG, "parseCallSoundMute date : " + info.date);

            String infoLog;
            if (log.contains("}")) {
                infoLog = log.substring(log.indexOf(",") + 1, log.indexOf("}")).trim();
            } else {
                infoLog = log.substring(log.indexOf(",") + 1).trim();
            }

            String[] infoData = infoLog.split(" ");
            for (String str : infoData) {
                Log.e(TAG, "parseCallSoundMute str : " + str);

                // "lowestRssi" and "avgRssi" are checked first, so a token holding either never
                // reaches the "total" or "lost" tests.
                if (str.contains("lowestRssi")) {
                    info.lowestRssi = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("avgRssi")) {
                    info.avgRssi = str.substring(str.indexOf("=") + 1);
                } else if (str.contains("total")) {
                    info.total = str.substring(str.indexOf(":") + 1);
                } else if (str.contains("lost")) {
                    info.lost = str.substring(str.indexOf(":") + 1);
                }
            }

            if (deviceType == DeviceType.LEFT) {
                leftCallSoundMuteList.add(info);
            } else {
                rightCallSoundMuteList.add(info);
            }

            Log.i(TAG, info.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null map, or when a parse has already finished and isForce is false;
     * otherwise it rebuilds every list and returns true.
     */
    public boolean parse(Map<DeviceType, String> logData, boolean isForce) {
        if (logData == null) {
            Log.e(TAG, "parse : data is null.");
            return false;
        }

        if (!isForce && isAllParsed == true) {
            Log.e(TAG, "parse : already parsed so skip!");
            return false;
        }

        // Clearing first keeps records from an earlier run from piling up when isForce triggers a
        // re-parse.
        leftBtDisconnectionList.clear();
        rightBtDisconnectionList.clear();
        leftSoundMuteList.clear();
        rightSoundMuteList.clear();
        leftMediaSoundMuteList.clear();
        rightMediaSoundMuteList.clear();
        leftCallSoundMuteList.clear();
        rightCallSoundMuteList.clear();

        // A side that is absent from the map or mapped to null leaves its lists empty after the
        // clear.
        if (logData.containsKey(DeviceType.LEFT)) {
            String value = logData.get(DeviceType.LEFT);
            if (value != null) {
                parse(value, DeviceType.LEFT);
            }
        }

        if (logData.containsKey(DeviceType.RIGHT)) {
            String value = logData.get(DeviceType.RIGHT);
            if (value != null) {
                parse(value, DeviceType.RIGHT);
            }
        }

        // Set regardless of how many records were found, so isDone reports that parsing ran, not
        // that any data was seen.
        isAllParsed = true;
        return true;
    }
}
