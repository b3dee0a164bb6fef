/*
 * Plain holder for one SMS or MMS message as read by SMSInfo, with getters, setters and a JSON
 * view. toString serializes through toJSONObject, whose keys repeat the field names.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class SMSInfoModel {
    private static String TAG = "MobileDoctor_Auto_Communication_Smishing";
    /**
     * 0 sms
     * 1 mms
     */
    private int _type;
    private String _id;
    private String _address;
    // 0 not read, 1 read
    private int _readState;
    /**
     * Filled from the provider's date column by SMSInfo.
     */
    private long _time;
    private String _msg;

    public int get_type() {
        return _type;
    }

    public void set_type(int _type) {
        this._type = _type;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String get_address() {
        return _address;
    }

    public void set_address(String _address) {
        this._address = _address;
    }

    public int get_readState() {
        return _readState;
    }

    public void set_readState(int _readState) {
        this._readState = _readState;
    }

    public long get_time() {
        return _time;
    }

    public void set_time(long _time) {
        this._time = _time;
    }

    public String get_msg() {
        return _msg;
    }

    public void set_msg(String _msg) {
        this._msg = _msg;
    }

    /**
     * Leaves every field at its default, 0 or null, for SMSInfo to fill through the setters.
     */
    public SMSInfoModel(){

    }

    public SMSInfoModel(int type, String id, String address, int readState, long time, String msg) {
        _type = type;
        _id = id;
        _address = address;
        _readState = readState;
        _time = time;
        _msg = msg;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * A JSONException is logged, and the partly filled object is returned instead of thrown. With
     * org.json, putting a null value removes the key, so an MMS with no text part yields JSON
     * without _msg.
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();

        try {
            result.put("_type", _type);
            result.put("_id", _id);
            result.put("_address", _address);
            result.put("_readState", _readState);
            result.put("_time", _time);
            result.put("_msg", _msg);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        return result;
    }
}
