/*
 * Wraps an Android Bundle under a token name and converts it to and from JSON of the form {token:
 * {key: value}}. toJsonString writes every entry, turning List values into JSON arrays, and parse
 * rebuilds a bundle from such text, keeping only strings, integers, booleans and non-empty string
 * or integer arrays. Nested bundles, bundle lists and int or double arrays are stored as JSON
 * strings inside the Bundle, and their getters parse that string back. A reader must pass the
 * token name the writer used, or parse returns null.
 */
package com.samsung.android.app.mobiledoctor.core;

import android.os.Bundle;

import com.samsung.android.app.mobiledoctor.utils.GdSecureLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDBundle {
    /**
     * Created in the constructor and never replaced, so it is non-null for every constructed
     * instance.
     */
    private Bundle mBundle;
    /**
     * Outer JSON key; toJsonString nests all entries under it.
     */
    private String mTokenName;
    /**
     * When true, toJsonString passes the produced JSON to GdSecureLog.
     */
    private boolean mIsLogging;
    private static final String TAG = "GDBundle";
    
    // parse
    public static GDBundle parse(String tokenName, String json) {
        return parse(tokenName, json, false);
    }
    
    /**
     * Returns null when the text is not valid JSON or lacks the token key, because getJSONObject
     * throws and the exception is caught.
     */
    public static GDBundle parse(String tokenName, String json, boolean isLogging) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject jsonData = jsonObj.getJSONObject(tokenName);
            if (jsonData != null) {
                GDBundle bundle = new GDBundle(tokenName, isLogging);
                Iterator<String> it = jsonData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object obj = jsonData.get(key);
                    // Only these value types are copied; numbers read as Double or Long, nested
                    // objects and JSON null are skipped, so getDouble on a parsed bundle returns
                    // its default.
                    if (obj instanceof String) {
                        bundle.mBundle.putString(key, (String) obj);
                    } else if (obj instanceof Integer) {
                        bundle.mBundle.putInt(key, (Integer) obj);
                    } else if (obj instanceof Boolean) {
                        bundle.mBundle.putBoolean(key, (Boolean) obj);
                    } else if (obj instanceof JSONArray) {
                        try {
                            // The first element decides the list type and an empty array is
                            // skipped; if a later element cannot be read as an int, the exception
                            // is swallowed and the key is left out.
                            if (((JSONArray) obj).length() > 0) {
                                if (((JSONArray) obj).get(0) instanceof String) {
                                    ArrayList<String> list = new ArrayList<String>();
                                    for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                                        list.add(((JSONArray) obj).getString(i));
                                    }
                                    bundle.mBundle.putStringArrayList(key, list);
                                } else if (((JSONArray) obj).get(0) instanceof Integer) {
                                    ArrayList<Integer> list = new ArrayList<Integer>();
                                    for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                                        list.add(((JSONArray) obj).getInt(i));
                                    }
                                    bundle.mBundle.putIntegerArrayList(key, list);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return bundle;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns defValue when the key is missing or holds a non-string; a stored value equal to
     * defValue gives the same result.
     */
    public String getString(String key, String defValue) {
        if ( (mBundle == null) || (key == null) )
            return defValue;
        try {
            String value = mBundle.getString(key, defValue);
            if ( (value != null) && (!value.equals(defValue)) )
                return value;
        } catch (Exception e) {}
        return defValue;
    }
    
    public boolean getBoolean(String key, boolean defValue) {
        if ( (mBundle == null) || (key == null) )
            return defValue;
        // Bundle returns defValue when the key is missing or holds another type.
        return mBundle.getBoolean(key, defValue);
    }
    
    public int getInt(String key, int defValue) {
        if ( (mBundle == null) || (key == null) )
            return defValue;
        return mBundle.getInt(key, defValue);
    }
    
    public double getDouble(String key, double defValue) {
        if ( (mBundle == null) || (key == null) )
            return defValue;
        return mBundle.getDouble(key, defValue);
    }
    
    public GDBundle(String tokenName) {
        this(tokenName, false);
    }
    
    public GDBundle(String tokenName, boolean isLogging) {
        // A null token becomes "default", so the JSON always has an outer key.
        if (tokenName == null)
            tokenName = "default";
        mTokenName = tokenName;
        mBundle = new Bundle();
        mIsLogging = isLogging;
    }
    
    public GDBundle putString(String key, String value) {
        if ( (mBundle != null) && (key != null) ) {
            mBundle.putString(key, value);
        }
        return this;
    }
    
    public GDBundle putInt(String key, int value) {
        if ( (mBundle != null) && (key != null) ) {
            mBundle.putInt(key, value);
        }
        return this;
    }
    
    public GDBundle putDouble(String key, double value) {
        if ( (mBundle != null) && (key != null) ) {
            mBundle.putDouble(key, value);
        }
        return this;
    }
    
    public GDBundle putBoolean(String key, boolean value) {
        if ( (mBundle != null) && (key != null) ) {
            mBundle.putBoolean(key, value);
        }
        return this;
    }
    
    /**
     * Stores the nested bundle as its JSON text; if value is null or serialization fails, the key
     * is not written.
     */
    public GDBundle putBundle(String key, GDBundle value) {
        if ( (mBundle != null) && (key != null) ) {
            String str = null;
            try {
                str = value.toJsonString();
            } catch (Exception e) {}
            if (str != null)
                mBundle.putString(key, str);
        }
        return this;
    }
    
    /**
     * tokenName must match the stored bundle's token: putBundle("k", new GDBundle("inner")) is
     * read back with getBundle("k", "inner").
     */
    public GDBundle getBundle(String key, String tokenName) {
        if ( (mBundle == null) || (key == null) )
            return null;
        try {
            String json = mBundle.getString(key, null);
            if (json != null) {
                GDBundle returnBundle = new GDBundle(tokenName);
                return GDBundle.parse(tokenName, json);
            }
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * Each element is stored as its JSON string inside one JSON array string; an element that
     * fails to serialize becomes "", which getBundleList turns into a null entry.
     */
    public GDBundle putBundleList(String key, List<GDBundle> value) {
        JSONArray array = new JSONArray();
        for (GDBundle bundle : value) {
            String json = "";
            try {
                json = bundle.toJsonString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            array.put(json);
        }
        mBundle.putString(key, array.toString());
        return this;
    }
    
    public List<GDBundle> getBundleList(String key, String tokenName) {
        if ( (mBundle == null) || (key == null) )
            return null;
        try {
            String json = mBundle.getString(key, null);
            if (json != null) {
                JSONArray array = new JSONArray(json);
                List<GDBundle> returnList = new ArrayList<GDBundle>();
                for (int i = 0; i < array.length(); i = i + 1) {
                    // Each element is parsed with the same tokenName, so elements written under
                    // another token come back as null.
                    GDBundle bundle = GDBundle.parse(tokenName, (String) array.get(i));
                    returnList.add(bundle);
                }
                return returnList;
            }
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * Numbers are stored as strings, so {1, 2} becomes the string ["1","2"]; getIntArray reads
     * them back through JSONArray.getInt, which converts numeric strings.
     */
    public GDBundle putIntArray(String key, int[] value) {
        JSONArray array = new JSONArray();
        for (int i : value) {
            String div = "";
            try {
                div = String.valueOf(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            array.put(div);
        }
        mBundle.putString(key, array.toString());
        return this;
    }
    
    public int[] getIntArray(String key, String tokenName) {
        if ( (mBundle == null) || (key == null) )
            return null;
        try {
            String json = mBundle.getString(key, null);
            if (json != null) {
                JSONArray array = new JSONArray(json);
                int[] returnArray = new int[array.length()];
                for (int i = 0; i < array.length(); i = i + 1) {
                    // A non-numeric element throws, and the whole method returns null.
                    returnArray[i] = array.getInt(i);
                }
                return returnArray;
            }
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * Stored like putIntArray: each value as its decimal string inside a JSON array string.
     */
    public GDBundle putDoubleArray(String key, double[] value) {
        JSONArray array = new JSONArray();
        for (double i : value) {
            String div = "";
            try {
                div = String.valueOf(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            array.put(div);
        }
        mBundle.putString(key, array.toString());
        return this;
    }
    
    public GDBundle putDoubleArray(String key, List<Double> value) {
        JSONArray array = new JSONArray();
        for (double i : value) {
            String div = "";
            try {
                div = String.valueOf(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            array.put(div);
        }
        mBundle.putString(key, array.toString());
        return this;
    }
    
    public double[] getDoubleArray(String key, String tokenName) {
        if ( (mBundle == null) || (key == null) )
            return null;
        try {
            String json = mBundle.getString(key, null);
            if (json != null) {
                JSONArray array = new JSONArray(json);
                double[] returnArray = new double[array.length()];
                for (int i = 0; i < array.length(); i = i + 1) {
                    returnArray[i] = array.getDouble(i);
                }
                return returnArray;
            }
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * In this class only parse fills these, from a JSON array whose first element is a string; a
     * missing key gives null.
     */
    public ArrayList<String> getStringArrayList(String key) {
        return mBundle.getStringArrayList(key);
    }
    
    /**
     * Filled by parse from a JSON array whose first element is an integer.
     */
    public ArrayList<Integer> getIntegerArrayList(String key) {
        return mBundle.getIntegerArrayList(key);
    }
    
    public String toJsonString() throws Exception {
        /*
         * { "TOKEN": { "key1":"value1", "key2":"value2", ... } }
         */
        try {
            JSONObject jsonObj = new JSONObject();
            JSONObject jsonData = new JSONObject();
            try {
                if (mBundle != null) {
                    Set<String> keys = mBundle.keySet();
                    for (String key : keys) {
                        Object value = mBundle.get(key);
                        // Lists stored by parse become JSON arrays again, so they survive a
                        // toJsonString and parse round trip.
                        if (value instanceof List)
                            value = new JSONArray((List) value);
                        // org.json rejects NaN and infinite doubles here, which ends in the
                        // generic exception below.
                        jsonData.put(key, value);
                    }
                }
            } catch (JSONException e) {
                throw e;
            }
            jsonObj.put(mTokenName, jsonData);
            String returnString = jsonObj.toString();
            if (mIsLogging)
                GdSecureLog.log(TAG, returnString);
            return returnString;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a JSONException, is rethrown as one generic Exception, so
            // the original type is lost.
            throw new Exception("Fail to create Json GDBundle message");
        }
    }
}
