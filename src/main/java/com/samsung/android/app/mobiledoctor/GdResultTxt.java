package com.samsung.android.app.mobiledoctor;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.utils.GdResultTxtException;

import org.json.JSONObject;

/**
 * One test's detail record: its group code (e.g. "AG"), item name (e.g. "USIM"), result string
 * and the values the unit adds, kept in the order they were added. Every value is stored as text;
 * a ResultType as its display string. GdResultTxtBuilder carries it into the uploaded result.
 */
public class GdResultTxt {
    private String mGroupCode;
    private String mItemName;
    private String mResult;
    private JSONObject mValues = new JSONObject();

    public GdResultTxt(String groupCode, String itemName, String result) {
        mGroupCode = groupCode;
        mItemName = itemName;
        mResult = result;
    }

    /**
     * A null key is a fault of the calling unit and throws GdResultTxtException.
     */
    public void addValue(String key, Object value) {
        if (key == null) {
            throw new GdResultTxtException("GdResultTxt " + mItemName + ": null key");
        }
        if (value instanceof Defines.ResultType) {
            value = ((Defines.ResultType) value).getString();
        }
        try {
            mValues.put(key, String.valueOf(value));
        } catch (Exception e) {
            throw new GdResultTxtException("GdResultTxt " + mItemName + ": " + e.getMessage());
        }
    }

    /**
     * {"GROUP":"AG","ITEM":"USIM","RESULT":"PASS","VALUES":{"key":"value",...}}
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("GROUP", mGroupCode);
            json.put("ITEM", mItemName);
            json.put("RESULT", mResult);
            json.put("VALUES", mValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
