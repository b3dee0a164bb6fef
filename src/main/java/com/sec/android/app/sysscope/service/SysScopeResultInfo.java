/*
 * Holds the outcome of one scan: a timestamp plus a list of ResultCode values. The list can be
 * collapsed to a single OK/NOK verdict, turned into a comma-separated code string and back,
 * rendered as text, or passed across processes as a Parcel. writeToParcel and readFromParcel must
 * agree on field order: time in milliseconds, then count, then value and description for each
 * code. An instance built from a Parcel gets its date and list only through readFromParcel.
 */
package com.sec.android.app.sysscope.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SysScopeResultInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = -4933786939071730150L;

    /**
     * Set to the current time by the no-argument constructor; setDate replaces it.
     */
    Date mTime;

    private ArrayList<ResultCode> mResultCodes;

    public static final Parcelable.Creator<SysScopeResultInfo> CREATOR = new Parcelable.Creator<SysScopeResultInfo>() {
        public SysScopeResultInfo createFromParcel(Parcel in) {
            return new SysScopeResultInfo(in);
        }

        public SysScopeResultInfo[] newArray(int size) {
            return new SysScopeResultInfo[size];
        }
    };

    public SysScopeResultInfo() {
        mTime = new Date();
        mResultCodes = new ArrayList<ResultCode>();
    }

    public SysScopeResultInfo(Parcel in) {
        readFromParcel(in);
    }

    public void addResultCode(ResultCode r) {
        mResultCodes.add(r);
    }

    /**
     * Linear scan using ResultCode.equals; returns false when the list is null or empty.
     */
    public boolean hasResultCode(ResultCode input) {
        boolean b = false;
        if (mResultCodes != null) {
            for (ResultCode r : mResultCodes) {
                if (r.equals(input)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    /**
     * Any code not equal to ResultCode.OK makes the verdict NOK; an empty or null list counts as
     * OK. For example, a list holding OK and one other code gives NOK.
     */
    public int getResult() {
        int result = OK;
        if (mResultCodes != null) {
            for (ResultCode r : mResultCodes) {
                if (!r.equals(ResultCode.OK)) {
                    result = NOK;
                    break;
                }
            }
        }

        return result;
    }

    public List<ResultCode> getResultCodes() {
        return mResultCodes;
    }

    public void setDate(long time) {
        mTime = new Date(time);
    }

    public Date getDate() {
        return mTime;
    }

    /**
     * An empty list yields the value of ResultCode.OK alone, so parseResultCodeString rebuilds a
     * one-element list rather than an empty one; a null list yields null.
     */
    public String getResultCodeString() {
        StringBuilder b = new StringBuilder();
        if (mResultCodes != null) {
            if (mResultCodes.size() == 0) {
                b.append(ResultCode.OK.value());
            }
            for (ResultCode r : mResultCodes) {
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(r.value());
            }
            return b.toString();
        } else {
            return null;
        }
    }

    /**
     * Replaces the whole list, so two comma-separated tokens give two codes via
     * ResultCode.fromInt. Any token that is not an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void parseResultCodeString(String codes) {
        mResultCodes = new ArrayList<ResultCode>();
        String[] resultCodes = codes.split("[,]");
        for (int j = 0; j < resultCodes.length; j++) {
            addResultCode(ResultCode.fromInt(Integer.valueOf(resultCodes[j])));
        }
    }

    @Override
    public String toString() {
        // Writes one line with the date, then one line per code: its name, plus ": description"
        // when that is non-empty. Returns an empty string when no date is set.
        StringBuilder b = new StringBuilder();
        if (mTime != null) {
            b.append(mTime.toString());
            b.append("\n");
            for (ResultCode r : mResultCodes) {
                b.append(r.name());
                String desc = r.getDescription();
                if ((desc != null) && (!desc.equals(""))) {
                    b.append(": ");
                    b.append(desc);
                }
                b.append("\n");
            }
            return b.toString();
        } else {
            return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the Parcel layout that readFromParcel expects, so the two methods
        // must change together.
        out.writeLong(mTime.getTime());
        out.writeInt(mResultCodes.size());
        for (ResultCode r : mResultCodes) {
            out.writeInt(r.value());
            out.writeString(r.getDescription());
        }
    }

    public void readFromParcel(Parcel in) {
        setDate(in.readLong());
        int count = in.readInt();
        // A fresh list per read keeps earlier contents from surviving a second read.
        mResultCodes = new ArrayList<ResultCode>();
        for (int i = 0; i < count; i++) {
            ResultCode r = ResultCode.fromInt(in.readInt());
            r.setDescription(in.readString());
            mResultCodes.add(r);
        }
    }

    /**
     * Verdict values returned by getResult; SCANNING is not returned by any method here.
     */
    public static final int OK = 1;
    public static final int NOK = 2;

    public static final int SCANNING = 3;

}
