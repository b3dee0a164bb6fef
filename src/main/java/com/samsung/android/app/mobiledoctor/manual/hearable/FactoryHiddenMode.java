package com.samsung.android.app.mobiledoctor.manual.hearable;

/**
 * Factory hidden mode of the buds. toString() is the hex text of the mode byte, as the
 * FACTORY_HIDDEN_CMD_MODE reply carries it and as RequestMsgInfo and HearableManager compare it.
 */
public enum FactoryHiddenMode {
    OFF("00"),
    ONE("01"),
    TWO("02"),
    THREE("03"),
    FOUR("04"),
    FIVE("05"),
    Unknown("FF");

    private final String mode;

    FactoryHiddenMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode;
    }
}
