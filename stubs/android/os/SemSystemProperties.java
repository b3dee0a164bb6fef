// Stand-in for the vendor firmware's android.os.SemSystemProperties: hands every call to android.os.SystemProperties.
package android.os;

public class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static void set(String key, String val) {
        SystemProperties.set(key, val);
    }
}
