// Stand-in for androidx.window's sidecar compatibility helper that reads the sidecar's version.
package a0;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import version.Version;

public final class h_2 {
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-(.+))?");

    private h_2() {
    }

    /**
     * The sidecar's API version, or null when there is no sidecar or its version does not parse.
     */
    public static Version b() {
        try {
            Object text = Class.forName("androidx.window.sidecar.SidecarProvider").getMethod("getApiVersion").invoke(null);
            Matcher m = text instanceof String ? VERSION.matcher(((String) text).trim()) : null;
            if (m == null || !m.matches()) {
                return null;
            }
            String preRelease = m.group(4) != null ? m.group(4) : "";
            return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), preRelease);
        } catch (Throwable e) {
            return null;
        }
    }
}
