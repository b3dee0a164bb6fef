// Stand-in for the vendor's platform version probe: a stock platform has no vendor API level, so it reads 0.
package com.samsung.gdproxy;

public class SEPVerManager {
    public static int getSEPApiVer() {
        return 0;
    }
}
