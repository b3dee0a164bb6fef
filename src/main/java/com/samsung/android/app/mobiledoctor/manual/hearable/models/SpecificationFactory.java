/*
 * Picks and caches the single specification object for the current model. setModelName records the
 * model, and the first getInstance call builds the matching subclass and keeps it in a static
 * field for later calls. The cache is not rebuilt when the name changes, so clear must run before
 * getInstance can return a different model.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable.models;

import android.util.Log;

public class SpecificationFactory {

    private final static String TAG = "GDBUDS_SpecificationFactory";
    /**
     * Stays null until a known model is set, and each getInstance call retries while it is null.
     */
    private static HearableSpecification mSpecification = null;
    private static ModelName mModelName;

    public static HearableSpecification getInstance() {
        if (mSpecification == null) {
            if (mModelName == ModelName.Buds) {
                Log.e(TAG, "BUDS");
                mSpecification = new SpecificationBuds();
            } else if (mModelName == ModelName.BudsPlus) {
                Log.e(TAG, "BUDS_PLUS");
                mSpecification = new SpecificationBudsPlus();
            } else if (mModelName == ModelName.BudsLive) {
                Log.e(TAG, "BUDS_LIVE");
                mSpecification = new SpecificationBudsLive();
            } else if (mModelName == ModelName.BudsPro) {
                Log.e(TAG, "BUDS_PRO");
                mSpecification = new SpecificationBudsPro();
            } else if (mModelName == ModelName.Buds2) {
                Log.e(TAG, "BUDS_2");
                mSpecification = new SpecificationBuds2();
            } else if (mModelName == ModelName.Buds2Pro) {
                Log.e(TAG, "BUDS_2_PRO");
                mSpecification = new SpecificationBuds2Pro();
            } else if (mModelName == ModelName.BudsFe) {
                Log.e(TAG, "BUDS_FE");
                mSpecification = new SpecificationBudsFe();
            } else if (mModelName == ModelName.Buds3) {
                Log.e(TAG, "BUDS_3");
                mSpecification = new SpecificationBuds3();
            } else if (mModelName == ModelName.Buds3Pro) {
                Log.e(TAG, "BUDS_3_PRO");
                mSpecification = new SpecificationBuds3Pro();
            } else if (mModelName == ModelName.BudsCore) {
                Log.e(TAG, "BUDS_CORE");
                mSpecification = new SpecificationBudsCore();
            } else {
                // For an unset or unmatched model, this logs and returns null, leaving the cache
                // empty.
                Log.e(TAG, "specification is empty!");
            }
        }
        return mSpecification;
    }

    public static void clear() {
        mSpecification = null;
    }

    /**
     * Only records the name; an already-built specification keeps being returned until clear runs.
     */
    public static void setModelName(ModelName modelName) {
        mModelName = modelName;
    }
}
