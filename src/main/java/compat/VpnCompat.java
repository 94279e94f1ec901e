package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/** Builder and foreground calls that exist only on newer API levels. */
public final class VpnCompat {
    private VpnCompat() {
    }

    /** API 29: the tunnel is not metered, so apps keep their normal network policy. */
    public static void configureApi29(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    /** API 34: a foreground service must name its type, the one the manifest declares. */
    public static void startForegroundApi34(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
