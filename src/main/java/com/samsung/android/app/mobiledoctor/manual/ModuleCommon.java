package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Common module helper. Camera indices: 1 to 4 are the rear cameras, 11 to 13 the front ones.
 */
public class ModuleCommon extends ModuleObject {
    private static final String TAG = "ModuleCommon";
    private static ModuleCommon mInstance = null;

    private ModuleCommon(Context context) {
        super(context, "ModuleCommon");
    }

    /**
     * Only the first context is kept, as in ModulePower.
     */
    public static ModuleCommon instance(Context context) {
        if (mInstance == null) {
            mInstance = new ModuleCommon(context);
        }
        return mInstance;
    }

    /**
     * Reads the module id node of the camera, e.g. index 1 gives rear/rear_moduleid, 12 gives
     * front/front2_moduleid. Returns "" when the node is missing.
     */
    public static String getCameraModuleID(Context context, int cameraIndex) {
        String side = cameraIndex > 10 ? "front" : "rear";
        int number = cameraIndex > 10 ? cameraIndex - 10 : cameraIndex;
        String path = "/sys/class/camera/" + side + "/" + side + (number > 1 ? number : "") + "_moduleid";
        String moduleId = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            moduleId = reader.readLine();
            moduleId = moduleId != null ? moduleId.trim() : "";
        } catch (Exception e) {
            Log.e(TAG, "getCameraModuleID failed " + path);
        }
        Log.i(TAG, "getCameraModuleID " + path + " : " + moduleId);
        return moduleId;
    }
}
