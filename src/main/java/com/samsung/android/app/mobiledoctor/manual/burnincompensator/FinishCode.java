/*
 * Integer codes reporting how a session ended: groups 0–2, 10–15 and 20 cover errors, refusal and
 * early close, 99 is a normal finish, and 100 means no test ran.
 */
package com.samsung.android.app.mobiledoctor.manual.burnincompensator;

public class FinishCode {
    public static final int FINISH_ERROR_OOCR = 0;
    public static final int FINISH_ERROR_QUICKMEASURE_CANCEL = 1
            ;
    public static final int FINISH_DISAGREE = 2;

    public static final int FINISH_ERROR_NEEDUPDATE = 10;
    public static final int FINISH_ERROR_RESOLUTION = 11;
    public static final int FINISH_ERROR_LOWBATTERY = 12;
    public static final int FINISH_CLOSE = 13;
    public static final int FINISH_ERROR_MEMORY = 14;

    public static final int FINISH_ERROR_WRITE = 15;

    public static final int FINISH_ERROR_UNSUPPORT = 20;
    public static final int FINISH_NORMAL = 99;
    public static final int FINISH_NO_TEST = 100;


}
