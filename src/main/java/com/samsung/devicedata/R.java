package com.samsung.devicedata;

public final class R {

    public static final class string {
        public static final int app_name = 2131755636;

        private string() {
        }
    }

    private R() {
    }
}
