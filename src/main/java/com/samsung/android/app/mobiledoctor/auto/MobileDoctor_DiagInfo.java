/*
 * Reads the screen's real pixel height and width and the physical diagonal size in inches, derives
 * a pixels-per-inch density, and sends all four to the host in one DIAG_INFO message before
 * reporting PASS. The static screen-size helpers fill a shared DisplayMetrics, which
 * getDisplayInch then reads for the dpi values. If the window manager or display is unavailable,
 * zeros are sent.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "ZL0", DiagType = DiagType.AUTO, Local = true, Repair = false)
public class MobileDoctor_DiagInfo extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_DiagInfo";

    @Override
    public void Initialize(Context context, Handler uiHandler) {
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG,"StartDiagnosis");
        if(isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }

        // These zero defaults are what the host receives when no display can be read.
        int pixelHeight = 0;
        int pixelWidth = 0;
        int density = 0;
        double size = 0;
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                // Both helpers call getRealMetrics on the same metrics object. getDisplayInch
                // reads its xdpi and ydpi, so it must run after them.
                pixelHeight = MobileDoctor_DiagInfo.getScreenHeight(display, metrics);
                pixelWidth = MobileDoctor_DiagInfo.getScreenWidth(display, metrics);
                size = getDisplayInch(metrics, pixelHeight, pixelWidth);
                double PPI = getPPI(pixelHeight, pixelWidth);
                // Diagonal pixels divided by diagonal inches. Example: 1080x2340 with xdpi and
                // ydpi of 411 gives about 2577.2 pixels over 6.27 inches, so 411. A zero over zero
                // would give NaN, which the int cast turns into 0.
                density = (int) (PPI / size);
            }
        }

        // The inch value is sent as a string with two decimals, such as "6.27". Locale.US fixes
        // the decimal point.
        sendDiagMessage(new GDNotiBundle("DIAG_INFO").putInt("DISPLAY_HEIGHT_PIXEL", pixelHeight)
                .putInt("DISPLAY_WIDTH_PIXEL", pixelWidth)
                .putInt("DISPLAY_DENSITY_PPI", density)
                .putString("DISPLAY_DENSITY_INCH", String.format(Locale.US, "%.2f", size)));

        setGdResult(Defines.ResultType.PASS);
    }

    protected void SendResult(String strDetail) {
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("ZL","Test1", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int errorCode) {
        setGdResult(resultType);
    }

    /**
     * Returns the full display width from getRealMetrics, which does not subtract system
     * decorations. Null metrics or display give 0.
     */
    public static int getScreenWidth(Display display, DisplayMetrics metrics) {
        int screenWidth = 0;
        if (metrics == null) return 0;
        if (display != null) {
            display.getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }
        return screenWidth;
    }

    public static int getScreenHeight(Display display, DisplayMetrics metrics) {
        int screenHeight = 0;
        if (metrics == null) return 0;
        if (display != null) {
            display.getRealMetrics(metrics);
            screenHeight = metrics.heightPixels;
        }
        return screenHeight;
    }

    /**
     * Despite its name, returns the diagonal length in pixels, for example 1080 and 2340 give
     * about 2577.2. The caller divides by inches to get density. A non-positive side gives 0.
     */
    public double getPPI(int height, int width) {
        if (height > 0 && width > 0) {
            double x = (double) (width * width);
            double y = (double) (height * height);
            return Math.sqrt(x + y);
        } else {
            return 0.0D;
        }
    }

    /**
     * Converts each side to inches with its own axis dpi, then applies Pythagoras. Non-positive
     * sides or null metrics give 0.
     */
    public double getDisplayInch(DisplayMetrics metrics, int height, int width) {
        if (height > 0 && width > 0 && metrics != null) {
            double displayInch;
            float x = width / metrics.xdpi;
            float y = height / metrics.ydpi;
            displayInch = Math.sqrt(x * x + y * y);

            return displayInch;
        } else {
            return 0.0D;
        }
    }
}
