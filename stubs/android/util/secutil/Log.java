/*
 * Stand-in for the device's android.util.secutil.Log, which no registry serves: only the
 * members this app calls, each handed on to android.util.Log.
 */
package android.util.secutil;

public final class Log {

    private Log() {
    }

    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int secE(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int secI(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int secV(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }

    public static int secW(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
