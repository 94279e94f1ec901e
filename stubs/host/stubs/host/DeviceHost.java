// Stand-in for the Android system's own part around the app under Robolectric: it runs the
// main looper, starts the services the app asks for and waits for the Dart side's replies.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.IInterface;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import messaging.Reply;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowServiceManager;

public final class DeviceHost {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<String, Integer> lastStart = new HashMap<>();
    private static int startId;

    private DeviceHost() {
    }

    /** Runs what is due on the main looper and starts the services the app asked for. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
                lastStart.put(name, ++startId);
                controller.withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : Map.copyOf(running).entrySet()) {
            // stopSelf(id) stops a service only when id is its latest start's; stopSelf() leaves 0.
            ShadowService shadow = shadowOf(entry.getValue().get());
            int id = shadow.getStopSelfId();
            if (shadow.isStoppedBySelf() && (id == 0 || id == lastStart.get(entry.getKey()))) {
                running.remove(entry.getKey()).destroy();
            }
        }
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Idles until the condition holds or the time runs out; answers whether it holds. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static Reply await(Reply reply) {
        await(() -> reply.done, 30000);
        return reply;
    }

    /** Forgets the services of an earlier run (each test starts with a new application). */
    public static void reset() {
        running.clear();
        // The system's package service, which VpnService.Builder asks whether an app exists.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, (IInterface) ActivityThread.getPackageManager());
    }

    /** The user installs an app with a launcher activity. */
    public static void installApp(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".MainActivity";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }
}
