package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;

/**
 * Base of the Module* helpers: keeps the context they were made with and the class name used in
 * their wake lock tags and logs.
 */
class ModuleObject {
    protected final String CLASS_NAME;
    private final Context mContext;

    protected ModuleObject(Context context, String className) {
        mContext = context;
        CLASS_NAME = className;
    }

    protected Object getSystemService(String name) {
        return mContext.getSystemService(name);
    }
}
