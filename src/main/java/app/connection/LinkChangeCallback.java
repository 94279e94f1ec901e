/*
 * Network callback that hands every link-properties change, including new DNS server lists, to
 * FenmenexVpnService.applyDnsServers.
 */
package app.connection;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import kotlin.jvm.internal.Intrinsics;
import ru.fenmenex.vpn.vpn.FenmenexVpnService;

public final class LinkChangeCallback extends ConnectivityManager.NetworkCallback {

  @Override
  public final void onLinkPropertiesChanged(Network network, LinkProperties lp) {
    Intrinsics.checkNotNullParameter(network, "network");
    Intrinsics.checkNotNullParameter(lp, "lp");
    FenmenexVpnService.applyDnsServers(lp);
  }
}
