/*
 * Runs one Function0 on a pool thread and hands its outcome to the main looper as a
 * ResultDelivery, so the channel result is answered on the platform thread. The variant fixes both
 * the plugin type to cast to and the delivery variant: 0 for AccountPlugin, 1 for SystemPlugin and
 * any other value for VpnPlugin. All three branches share the same shape. A return value is posted
 * as is, and any throwable, checked ones too, is wrapped by IoUtils.createFailure and posted
 * instead, so the result gets an answer either way.
 */
package app.bridge;

import java.util.concurrent.ConcurrentHashMap;

import calls.PendingResult;
import engine.EnginePlugin;
import kotlin.jvm.functions.Function0;
import support.IoUtils;

public final class TaskRunnable implements Runnable {
    /**
     * Must agree with the plugin's class, or the cast in run throws before the task runs and no
     * delivery is posted.
     */
    public final int variant;
    public final Function0 task;
    public final EnginePlugin plugin;
    public final PendingResult result;

    public TaskRunnable(
            Function0 stateListener, EnginePlugin plugin, PendingResult result, int i) {
        this.variant = i;
        this.task = stateListener;
        this.plugin = plugin;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                AccountPlugin accountPlugin = (AccountPlugin) this.plugin;
                PendingResult result = this.result;
                try {
                    Object call = this.task
                            .invoke();
                    // The result is posted rather than answered here, which keeps the reply on the
                    // main looper.
                    accountPlugin.mainHandler.post(
                            new ResultDelivery(
                                    call, result, 0));
                    return;
                } catch (Throwable th) {
                    // Catching Throwable also covers errors, so a task that fails still produces
                    // an answer.
                    accountPlugin.mainHandler.post(
                            new ResultDelivery(
                                    IoUtils.createFailure(th),
                                    result,
                                    0));
                    return;
                }
            case 1:
                SystemPlugin systemPlugin = (SystemPlugin) this.plugin;
                PendingResult result2 = this.result;
                try {
                    Object call2 = this.task
                            .invoke();
                    systemPlugin.mainHandler.post(
                            new ResultDelivery(
                                    call2, result2, 1));
                    return;
                } catch (Throwable th2) {
                    systemPlugin.mainHandler.post(
                            new ResultDelivery(
                                    IoUtils.createFailure(th2),
                                    result2,
                                    1));
                    return;
                }
            default:
                VpnPlugin vpnPlugin = (VpnPlugin) this.plugin;
                PendingResult result3 = this.result;
                ConcurrentHashMap concurrentHashMap = VpnPlugin.cache;
                try {
                    Object call3 = this.task
                            .invoke();
                    vpnPlugin.mainHandler.post(
                            new ResultDelivery(
                                    call3, result3, 2));
                    return;
                } catch (Throwable th3) {
                    vpnPlugin.mainHandler.post(
                            new ResultDelivery(
                                    IoUtils.createFailure(th3),
                                    result3,
                                    2));
                    return;
                }
        }
    }
}
