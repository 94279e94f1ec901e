package app.bridge;

import android.widget.TextView;

import java.util.List;
import java.util.Map;

import callbacks.ValueCallback;
import checks.NullChecks;
import messaging.EventStreamHandler;
import ru.fenmenex.vpn.MainActivity;
import util.Result;

/**
 * Variant 0 forwards an event map to an EventStreamHandler; 1 schedules InitTask on the activity's
 * executor; any other refreshes the server picker. Every branch returns Result.INSTANCE.
 */
public final class LambdaCallback implements ValueCallback {
    public final int variant;
    public final Object target;

    public LambdaCallback(int i, Object obj) {
        this.variant = i;
        this.target = obj;
    }

    @Override // callbacks.ValueCallback
    public final Object invoke(Object obj) {
        int i = this.variant;
        Result result = Result.INSTANCE;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                Map map = (Map) obj;
                NullChecks.checkNotNullParameter(map, "event");
                ((EventStreamHandler) obj2).emit(map);
                return result;
            case 1:
                ValueCallback done = (ValueCallback) obj;
                int i2 = MainActivity.flags;
                MainActivity mainActivity = (MainActivity) obj2;
                NullChecks.checkNotNullParameter(done, "done");
                // The init work runs on the executor, not the calling thread; done goes to
                // InitTask.
                mainActivity.executor.execute(new InitTask(mainActivity, done));
                return result;
            default:
                List list = (List) obj;
                NullChecks.checkNotNullParameter(list, "next");
                ServerPickerDialog serverPickerDialog = (ServerPickerDialog) obj2;
                serverPickerDialog.servers = list;
                // The current search text is reapplied, so the new list respects any filter
                // already typed.
                serverPickerDialog.filterServers(serverPickerDialog.searchField.getText().toString());
                // Restores the refresh button to enabled and full opacity, then announces the
                // update to screen readers.
                TextView textView = serverPickerDialog.refreshButton;
                textView.setEnabled(true);
                textView.setAlpha(1.0f);
                textView.setContentDescription("Проверить задержку серверов");
                textView.announceForAccessibility("Задержка обновлена");
                return result;
        }
    }
}
