package account;

import f1.a_2;

import ru.fenmenex.vpn.vpn.VpnTileService;

import app.connection.VpnStateHolder;

import util.h_2;

public final class CleanupTask implements a_2 {
    public final int kind;
    public final Object target;

   public CleanupTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

    @Override
    public final Object a() {
        // Kind 0 detaches an account listener, kind 1 a VPN state listener, and any other kind
        // refreshes the tile, so target must be a VpnTileService there.
        switch (this.kind) {
            case 0:
                AccountManager.listeners.remove(this.target);
                return h_2.a;
            case 1:
                VpnStateHolder.listeners.remove(this.target);
                return h_2.a;
            default:
                VpnTileService service = (VpnTileService)this.target;
                int flag = VpnTileService.tileFlag;
                service.refreshTile();
                return h_2.a;
        }
    }
}
