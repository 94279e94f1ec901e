/*
 * A no-argument callback whose kind picks its action. Kind 0 removes target from AccountManager's
 * listeners, and kind 1 removes it from VpnStateHolder's listeners. Any other kind refreshes
 * target as a tile service. Each case returns Unit.
 */
package account;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.fenmenex.vpn.vpn.VpnTileService;

import app.connection.VpnStateHolder;


public final class CleanupTask implements Function0 {
    public final int kind;
    public final Object target;

   public CleanupTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                AccountManager.listeners.remove(this.target);
                return Unit.INSTANCE;
            case 1:
                VpnStateHolder.listeners.remove(this.target);
                return Unit.INSTANCE;
            default:
                // Every kind other than 0 or 1 lands here, so target must be a VpnTileService or
                // the cast throws ClassCastException.
                VpnTileService service = (VpnTileService)this.target;
                service.refreshTile();
                return Unit.INSTANCE;
        }
    }
}
