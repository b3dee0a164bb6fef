// Stand-in for the vendor firmware's NFC adapter: wraps the platform android.nfc.NfcAdapter and hands each call to it.
package com.samsung.android.nfc.adapter;

import android.content.Context;
import android.nfc.NfcAdapter;

public class SamsungNfcAdapter {
    private final NfcAdapter mAdapter;

    private SamsungNfcAdapter(NfcAdapter adapter) {
        mAdapter = adapter;
    }

    public static SamsungNfcAdapter getDefaultAdapter(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter == null ? null : new SamsungNfcAdapter(adapter);
    }

    public boolean enable() {
        return mAdapter.enable();
    }

    public boolean disable() {
        return mAdapter.disable();
    }

    public int getAdapterState() {
        return mAdapter.getAdapterState();
    }

    public void enableReaderOption(boolean enable) {
        mAdapter.enableReaderOption(enable);
    }
}
