/*
 * Receives the server picker's outcome and answers a pending channel call with it. A non-null
 * selection is saved and returned as a single-entry map under selection, while null answers null
 * without saving anything.
 */
package app.bridge;

import java.util.Map;

import app.connection.VpnHelper;
import calls.PendingResult;
import collect.EventPayload;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ru.fenmenex.vpn.MainActivity;
import util.ObjectPair;

public final class MapSelectCallback implements Function1 {
    public final MainActivity activity;
    public final PendingResult result;

    public MapSelectCallback(MainActivity mainActivity, PendingResult result) {
        this.activity = mainActivity;
        this.result = result;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Map map;
        String str = (String) obj;
        MainActivity mainActivity = this.activity;
        // activity.picker is cleared before answering, whether or not a choice was made.
        mainActivity.picker = null;
        if (str != null) {
            VpnHelper.saveSelection(mainActivity, str);
        }
        if (str != null) {
            map = EventPayload.singletonMapOf(new ObjectPair("selection", str));
        } else {
            map = null;
        }
        // Answered once per invoke, after any selection has been saved.
        this.result.success(map);
        return Unit.INSTANCE;
    }
}
