// Stand-in for the vendor firmware's thermistor reader: a stock platform exposes no thermistor, so getThermistor gives null.
package com.samsung.android.os;

public class SemTemperatureManager {
    public static Thermistor getThermistor(int type) {
        return null;
    }

    public static class Thermistor {
        public int getTemperature() {
            return 0;
        }
    }
}
