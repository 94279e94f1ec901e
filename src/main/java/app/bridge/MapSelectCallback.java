package app.bridge;

import java.util.Map;

import app.connection.VpnHelper;
import callbacks.ValueCallback;
import calls.PendingResult;
import collect.EventPayload;
import ru.fenmenex.vpn.MainActivity;
import util.ObjectPair;
import util.Result;

/**
 * Completes a pending map-selection call when the activity's picker returns a choice or null.
 */
public final class MapSelectCallback implements ValueCallback {
    public final MainActivity activity;
    public final PendingResult result;

    public MapSelectCallback(MainActivity mainActivity, PendingResult result) {
        this.activity = mainActivity;
        this.result = result;
    }

    @Override // callbacks.ValueCallback
    public final Object invoke(Object obj) {
        Map map;
        String str = (String) obj;
        MainActivity mainActivity = this.activity;
        // activity.settings is cleared before answering, whether or not a choice was made.
        mainActivity.settings = null;
        if (str != null) {
            VpnHelper.saveSelection(mainActivity, str);
        }
        // A null choice still answers success, with null, and leaves the saved selection
        // untouched.
        if (str != null) {
            map = EventPayload.singletonMapOf(new ObjectPair("selection", str));
        } else {
            map = null;
        }
        this.result.success(map);
        return Result.INSTANCE;
    }
}
