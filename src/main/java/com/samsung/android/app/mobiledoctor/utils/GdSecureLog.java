/*
 * Writes log lines whose message text is encrypted: init makes a random 16-byte AES key, encrypts
 * that key with an embedded RSA public key, and keeps it Base64-encoded. log then encrypts each
 * chunk of a message with that key and a fresh IV, so each output line carries the encrypted key,
 * the IV and the ciphertext together. Both public methods lock on the class, so a log call never
 * sees init half done.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.util.Log;

import java.security.SecureRandom;

public class GdSecureLog {

    private static final int LOG_A_LINE_MAX_LENGTH = 2000;
    /**
     * 2000 × 15 = 30000 characters; longer messages are cut to this before splitting, so at most
     * 15 lines come from one call.
     */
    private static final int LOG_A_LINE_ALLOW_MAX_LENGTH = LOG_A_LINE_MAX_LENGTH * 15;
    private static byte[] mKey = null;
    private static byte[] mIv = null;
    private static String mEncKey = null;
    private static GdAESCBC mAes = null;
    private static GdRSA2 mRsa = null;

    private static byte[] genRandomBytes(int genBtyeCount) {
        if (genBtyeCount < 1) return null;

        try {
            byte[] res = new byte[genBtyeCount];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(res);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized void init() {
        Log.i("GDSecureLog", "init secure log");

        try {
            // 16-byte key, reused for every line until init runs again; each line gets a new IV.
            mKey = genRandomBytes(16);
            mIv = genRandomBytes(16);
            mAes = new GdAESCBC();
            mAes.setKey(mKey);
            mAes.setIV(mIv);

            byte[] serverPublicKey = GdRSA2.genBytesFromBase64("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn8p9B1ZFvW52L-S_9Mat9Kii-YMd7J3T0orScj_GznBc0NesCMUHSEx5TwaMryRG9E7XzchA2HQFWj3SWi6ubTPy9k43AB4D8iWfaNF-xJAGwU4Qfmc0XOrUShO_yCOYTe3Z5g_2YhCusg0qfSdSV0Mp8THVHOFawDvBVthZ_dF4VUTUTbMe2QQbm3-PUCgAkdIO9fXqwVheG1qFIKI7vvjfac3fH4kNokWt-RePf2fRx_lVk8JcBhKJ-DaKcsnELCi1AcbNlOduucKbgM41l7UdCkIO1hdvXhxwpWgBhi8D2uUFsCbys2rPWirx-EZL_hMcHDekyXfbswQyF08FOwIDAQAB");
            mRsa = new GdRSA2();
            mEncKey = GdRSA2.genBase64FromBytes(mRsa.encrypt(mKey, serverPublicKey));
        } catch (Exception e) {
            // Any failure clears all state, so the next log call sees null fields and runs init
            // again.
            mKey = null;
            mIv = null;
            mAes = null;
            mRsa = null;
            mEncKey = null;
            e.printStackTrace();
        }
    }

    public static synchronized void log(String tag, String msg) {
        try {
            // Lazy setup: the first call, or the first after a failed init, builds the key before
            // anything is logged.
            if (mAes == null || mIv == null || mEncKey == null) {
                init();
            }

            if (msg == null) return;
            if (tag == null) tag = "GalaxyDiagnostics";

            if (msg.length() > LOG_A_LINE_ALLOW_MAX_LENGTH) {
                msg = msg.substring(0, LOG_A_LINE_ALLOW_MAX_LENGTH);
            }

            int msgLength = msg.length();

            // Splits into 2000-character pieces; for 4500 characters the loop logs 0–2000,
            // 2000–4000 and 4000–4500, capping the last end at msgLength.
            if (msgLength > LOG_A_LINE_MAX_LENGTH) {
                int start = 0;
                int end = 0;
                String printMsg = null;
                while (start < msgLength) {
                    end += LOG_A_LINE_MAX_LENGTH;
                    printMsg = msg.substring(start, (end > msgLength ? msgLength : end));
                    // A new IV per piece means equal text does not give equal ciphertext, while
                    // the encrypted key in every line stays the same.
                    mIv = genRandomBytes(16);
                    mAes.setIV(mIv);
                    Log.i(tag, makeLogFormat(mEncKey,
                            GdRSA2.genBase64FromBytes(mIv),
                            GdAESCBC.genBase64FromBytes(mAes.encrypt(printMsg))));
                    start = end;
                }
            } else {
                mIv = genRandomBytes(16);
                mAes.setIV(mIv);
                Log.i(tag, makeLogFormat(mEncKey,
                        GdRSA2.genBase64FromBytes(mIv),
                        GdAESCBC.genBase64FromBytes(mAes.encrypt(msg))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String makeLogFormat(String encKey, String iv, String encData) {
        // Output is gdslog,1,<key>,<iv>,<data>; the key and IV come from GdRSA2's URL-safe Base64,
        // which contains no commas.
        return String.format("gdslog,%d,%s,%s,%s", 1, encKey, iv, encData);
    }

}
