/*
 * Adapts three unrelated one-argument callbacks to a single Function1 class. The variant and
 * target are fixed at construction, and each invoke casts the argument and the target to the types
 * its branch expects.
 */
package app.bridge;

import android.widget.TextView;

import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.EventChannel.EventSink;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import ru.fenmenex.vpn.MainActivity;

/**
 * Variant 0 forwards an event map to an EventSink; 1 schedules InitTask on the activity's
 * executor; any other refreshes the server picker. Every branch returns Unit.INSTANCE.
 */
public final class LambdaCallback implements Function1 {
    /**
     * A target that does not match the variant's expected type fails with ClassCastException when
     * invoke runs.
     */
    public final int variant;
    public final Object target;

    public LambdaCallback(int i, Object obj) {
        this.variant = i;
        this.target = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.variant;
        Unit result = Unit.INSTANCE;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                Map map = (Map) obj;
                Intrinsics.checkNotNullParameter(map, "event");
                ((EventSink) obj2).success(map);
                return result;
            case 1:
                Function1 done = (Function1) obj;
                MainActivity mainActivity = (MainActivity) obj2;
                Intrinsics.checkNotNullParameter(done, "done");
                // Initialisation runs on the activity's executor; done is handed to InitTask, not
                // called here.
                mainActivity.executor.execute(new InitTask(mainActivity, done));
                return result;
            default:
                List list = (List) obj;
                Intrinsics.checkNotNullParameter(list, "next");
                ServerPickerDialog serverPickerDialog = (ServerPickerDialog) obj2;
                // Replaces the list, then reapplies the current search text so the visible entries
                // come from the new data.
                serverPickerDialog.servers = list;
                serverPickerDialog.filterServers(serverPickerDialog.searchField.getText().toString());
                TextView textView = serverPickerDialog.refreshButton;
                // Re-enables the refresh button at full opacity, then updates its spoken
                // description and announces the refreshed latency to accessibility services.
                textView.setEnabled(true);
                textView.setAlpha(1.0f);
                textView.setContentDescription("Проверить задержку серверов");
                textView.announceForAccessibility("Задержка обновлена");
                return result;
        }
    }
}
