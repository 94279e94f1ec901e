// Stand-in for the system's quick-settings panel under Robolectric: a tile's
// startActivityAndCollapse(PendingIntent), which the panel carries out, sends the pending intent.
// Everything else stays with Robolectric's tile service shadow.
package stubs.host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQsPanel extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
