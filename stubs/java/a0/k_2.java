// Stand-in for androidx.window's sidecar extension wrapper.
package a0;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class k_2 {
    private final Context context;
    private Object sidecar;

    public k_2(Context context) {
        this.context = context;
    }

    /**
     * Whether a sidecar is there: its interface class exists and the provider hands out an
     * implementation for this context.
     */
    public boolean e() {
        try {
            Class.forName("androidx.window.sidecar.SidecarInterface");
            sidecar = Class.forName("androidx.window.sidecar.SidecarProvider").getMethod("getSidecarImpl", Context.class).invoke(null, context);
            return sidecar != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The sidecar's raw display features for the activity's window; empty when there is no sidecar
     * or no window yet.
     */
    public List a(Activity activity) {
        try {
            IBinder token = activity.getWindow() == null ? null : activity.getWindow().getAttributes().token;
            if (sidecar == null || token == null) {
                return Collections.emptyList();
            }
            Class<?> type = Class.forName("androidx.window.sidecar.SidecarInterface");
            Object info = type.getMethod("getWindowLayoutInfo", IBinder.class).invoke(sidecar, token);
            Object features = info == null ? null : info.getClass().getField("displayFeatures").get(info);
            return features instanceof List ? new ArrayList((List) features) : Collections.emptyList();
        } catch (Throwable e) {
            return Collections.emptyList();
        }
    }
}
