package com.samsung.android.app.mobiledoctor.manual.hearable;

import java.io.ByteArrayOutputStream;

/**
 * Collects request payload values in the little-endian order that the buds read them in.
 */
public class BufferBuilder {
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

    public void putInt(int value) {
        for (int i = 0; i < 4; i++) {
            mBuffer.write(value >> (8 * i));
        }
    }

    public byte[] array() {
        return mBuffer.toByteArray();
    }
}
