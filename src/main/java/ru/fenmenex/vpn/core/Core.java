/*
 * Wraps a native library that is loaded the first time the class is used. Static calls start and
 * stop a proxy core on a VPN file descriptor, inspect configs, select proxies, set DNS, and read
 * state, traffic, delays, exit info and logs. Most native calls return JSON text, which the
 * wrappers parse into JSONObject. initCore records the application context once and gives the
 * native side an absolute home directory, so it is meant to run before the other calls.
 */
package ru.fenmenex.vpn.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class Core {
    /**
     * Set only by initCore; once it is non-null, later initCore calls return at once. It is
     * volatile so a write on one thread is seen by callers on other threads.
     */
    public static volatile Context appContext;

    static {
        System.loadLibrary("fenmenex");
    }

    private static final native void nativeClearLogs();

    private static final native String nativeExitInfo(int limit);

    private static final native void nativeInit(String homeDir);

    private static final native String nativeInspect(byte[] config);

    private static final native String nativeLogs();

    private static final native String nativeSelect(String group, String proxy);

    private static final native void nativeSetDns(String servers);

    private static final native String nativeStart(byte[] config, int fd);

    private static final native String nativeState();

    private static final native void nativeStop();

    private static final native String nativeTestDelays(int timeout);

    private static final native String nativeTraffic();

    public static void clearLogs() {
        nativeClearLogs();
    }

    public static JSONObject getExitInfo() {
        try {
            // The limit argument is 8000. Any failure, including a JSON parse error, is rethrown
            // as is, without wrapping.
            return new JSONObject(nativeExitInfo(8000));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void initCore(Context context) {
        if (appContext != null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        File filesDir = context.getFilesDir();
        // Resolve "mihomo" against the files directory unless the path already has a root.
        File file = new File("mihomo");
        String path = file.getPath();
        char separator = File.separatorChar;
        int prefixLength = 0;
        int rooted = 1;
        // Results of StringsKt.indexOf are used as positions in path. 0 leads to the leading-separator rules,
        // a positive position preceded by ':' gives a prefix up to and including that separator,
        // and -1 leads to the colon check. For "mihomo" no case matches, so prefixLength stays 0.
        int firstSeparator = StringsKt.indexOf(path, separator, 0, false);
        if (firstSeparator == 0) {
            if (path.length() > 1 && path.charAt(1) == separator) {
                int secondSeparator = StringsKt.indexOf(path, separator, 2, false);
                if (secondSeparator >= 0) {
                    int thirdSeparator = StringsKt.indexOf(path, separator, secondSeparator + 1, false);
                    prefixLength = thirdSeparator >= 0 ? thirdSeparator + 1 : path.length();
                } else {
                    prefixLength = 1;
                }
            } else {
                prefixLength = 1;
            }
        } else if (firstSeparator > 0 && path.charAt(firstSeparator - 1) == ':') {
            prefixLength = firstSeparator + 1;
        } else if (firstSeparator == -1 && StringsKt.endsWith(path, ':', false)) {
            prefixLength = path.length();
        }
        if (prefixLength <= 0) {
            rooted = 0;
        }
        if (rooted == 0) {
            String string = filesDir.toString();
            // Neither branch of this check adds a separator unless the directory string is
            // non-empty and StringsKt.endsWith is false for it; otherwise the two parts are joined directly.
            // For "mihomo" this gives the files directory, a separator, then mihomo.
            if (string.length() != 0 && !StringsKt.endsWith(string, separator, false)) {
                file = new File(string + separator + ((Object) file));
            } else {
                file = new File(string + ((Object) file));
            }
        }
        String absolutePath = file.getAbsolutePath();
        nativeInit(absolutePath);
    }

    public static JSONObject inspectConfig(byte[] bArr) throws JSONException {
        return new JSONObject(nativeInspect(bArr));
    }

    public static String getLogs() {
        return nativeLogs();
    }

    public static String selectProxy(String str, String str2) {
        return nativeSelect(str, str2);
    }

    public static void setDnsServers(ArrayList arrayList) {
        // The list and "," are passed to String.join, and its string result goes to the native DNS
        // setter; an empty list is never sent from applyDnsServers.
        nativeSetDns(String.join(",", arrayList));
    }

    public static String startCore(byte[] bArr, int i) {
        // The int is a tunnel file descriptor. The VPN service treats a non-null return as an
        // error text and null as success.
        return nativeStart(bArr, i);
    }

    public static JSONObject getState() throws JSONException {
        return new JSONObject(nativeState());
    }

    public static void stopCore() {
        nativeStop();
    }

    public static JSONObject testDelays() throws JSONException {
        // 6000 is passed as the timeout; the JSON result is parsed as returned.
        return new JSONObject(nativeTestDelays(6000));
    }

    public static JSONObject getTraffic() throws JSONException {
        return new JSONObject(nativeTraffic());
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
