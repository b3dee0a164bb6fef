package com.samsung.android.app.mobiledoctor.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.PointF;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;

/**
 * The device's feature table, read from res/xml/support.xml: each <item id="..."> holds a
 * feature flag, a spec value or the kernel node path of that id. A missing id reads as null
 * (GetIntById -1, GetFloatById 0, GetBooleanById false), which the units take as "not supported".
 */
public class Support {
    private static final String TAG = "Support";
    private static Support mInstance = null;
    private final HashMap<String, String> mTable = new HashMap<>();
    private boolean mCompletedParsing = false;

    public static synchronized Support instance() {
        if (mInstance == null)
            mInstance = new Support();
        return mInstance;
    }

    public void ParseXML(Context context) {
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.support)) {
            String id = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName()))
                    id = parser.getAttributeValue(null, "id");
                else if (event == XmlPullParser.TEXT && id != null)
                    mTable.put(id, parser.getText().trim());
                else if (event == XmlPullParser.END_TAG)
                    id = null;
            }
            mCompletedParsing = true;
        } catch (Exception e) {
            Log.e(TAG, "ParseXML failed : " + e.getMessage());
        }
        Log.i(TAG, "ParseXML " + mTable.size() + " items");
    }

    public boolean wasCompletedParsing() {
        return mCompletedParsing;
    }

    public String GetStringById(String id) {
        return mTable.get(id);
    }

    public int GetIntById(String id) {
        try {
            return Integer.parseInt(mTable.get(id));
        } catch (Exception e) {
            return -1;
        }
    }

    public float GetFloatById(String id) {
        try {
            return Float.parseFloat(mTable.get(id));
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean GetBooleanById(String id) {
        return Boolean.parseBoolean(mTable.get(id));
    }

    /**
     * The value "x,y", e.g. "12.5,30" gives PointF(12.5, 30); null when the id is missing.
     */
    public PointF GetViewPointFById(String id) {
        String value = mTable.get(id);
        if (value == null)
            return null;
        String[] xy = value.split(",");
        return new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
    }

    /**
     * Writes value to the kernel node stored under id. A missing id writes nothing.
     */
    public void WriteKernelById(String id, String value) {
        String path = mTable.get(id);
        if (path == null) {
            Log.i(TAG, "WriteKernelById no node for " + id);
            return;
        }
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(value);
        } catch (Exception e) {
            Log.e(TAG, "WriteKernelById failed " + path);
        }
    }

    /**
     * The whole text of the kernel node stored under id, lines joined without separator; "" when
     * the id or the node is missing.
     */
    public String readAllLine(String id) {
        String path = mTable.get(id);
        StringBuilder sb = new StringBuilder();
        if (path == null)
            return "";
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line.trim());
        } catch (Exception e) {
            Log.e(TAG, "readAllLine failed " + path);
        }
        return sb.toString();
    }
}
