/*
 * Supplies the target URL and a JSON-object string that GdWebRequester parses and posts.
 */
package com.samsung.android.app.mobiledoctor.utils;

public interface GdWebRequestParameters {
    String getURL();

    String getPostData();
}
