/*
 * Runnable that performs one service action picked by an integer code, so it can be posted to a
 * thread or handler. Codes 0 and 1 disconnect, 2 restarts and any other code connects.
 */
package app.connection;

import android.util.Log;

import ru.fenmenex.vpn.core.Core;
import ru.fenmenex.vpn.vpn.FenmenexVpnService;

public final class VpnServiceTask implements Runnable {
  public final int action;
  public final FenmenexVpnService service;

  public VpnServiceTask(FenmenexVpnService service, int action) {
    this.action = action;
    this.service = service;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        {
          service.disconnect(null);
          return;
        }
      case 1:
        {
          service.disconnect(null);
          return;
        }
      case 2:
        {
          // Restart order: drop the network callback, stop the core if it was running, then
          // connect again. A failed stop is only logged, and connected is still cleared before
          // connect runs.
          FenmenexVpnService svc = this.service;
          svc.unregisterCallback();
          if (svc.connected) {
            try {
              Core.stopCore();
            } catch (Throwable t) {
              Log.e("SampleVpn", "core stop failed", t);
            }
            svc.connected = false;
          }
          svc.connect();
          return;
        }
      default:
        {
          service.connect();
          return;
        }
    }
  }
}
