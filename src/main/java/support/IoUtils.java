package support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.provider.Settings;

import java.io.Closeable;
import java.util.UUID;

import util.FailureResult;

/** Small I/O helpers shared by the bridge: the device id, SVG path data and closing streams. */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * The device id sent to the subscription panel: ANDROID_ID, or, where the system gives none,
     * a random id kept in the app's preferences so it stays the same across launches.
     */
    public static String hardwareId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences("fenmenex_device", Context.MODE_PRIVATE);
        String stored = prefs.getString("hwid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("hwid", stored).apply();
        }
        return stored;
    }

    /**
     * Parses SVG path data with the commands M, L, H, V, C, Q and Z, absolute and relative.
     * Anything else throws IllegalArgumentException.
     */
    public static Path parsePath(String data) {
        Path path = new Path();
        String[] tokens = data.replaceAll("([MmLlHhVvCcQqZz])", " $1 ").replaceAll("(?<=[0-9.])-", " -").trim().split("[\\s,]+");
        float x = 0, y = 0, startX = 0, startY = 0;
        char command = 0;
        int i = 0;
        while (i < tokens.length) {
            String token = tokens[i];
            if (!token.isEmpty() && Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                if (command == 'Z' || command == 'z') {
                    path.close();
                    x = startX;
                    y = startY;
                }
                continue;
            }
            boolean relative = Character.isLowerCase(command);
            float dx = relative ? x : 0, dy = relative ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = dx + Float.parseFloat(tokens[i++]);
                    y = dy + Float.parseFloat(tokens[i++]);
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    // Further pairs after a move are lines.
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    x = dx + Float.parseFloat(tokens[i++]);
                    y = dy + Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = dx + Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = dy + Float.parseFloat(tokens[i++]);
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = dx + Float.parseFloat(tokens[i++]), y1 = dy + Float.parseFloat(tokens[i++]);
                    float x2 = dx + Float.parseFloat(tokens[i++]), y2 = dy + Float.parseFloat(tokens[i++]);
                    x = dx + Float.parseFloat(tokens[i++]);
                    y = dy + Float.parseFloat(tokens[i++]);
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    break;
                }
                case 'Q': {
                    float x1 = dx + Float.parseFloat(tokens[i++]), y1 = dy + Float.parseFloat(tokens[i++]);
                    x = dx + Float.parseFloat(tokens[i++]);
                    y = dy + Float.parseFloat(tokens[i++]);
                    path.quadTo(x1, y1, x, y);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported path data: " + data);
            }
        }
        return path;
    }

    /** Closes the stream; a failure while closing is added to the cause instead of replacing it. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    public static Object createFailure(Throwable exception) {
        return new FailureResult(exception);
    }
}
