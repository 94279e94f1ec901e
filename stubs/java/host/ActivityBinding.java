// Stand-in for the Flutter embedding: the host activity and its activity-result listeners.
package host;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import messaging.ResultListener;

public final class ActivityBinding {
    public final Activity activity;
    public final Set<ResultListener> resultListeners = new CopyOnWriteArraySet<>();

    public ActivityBinding(Activity activity) {
        this.activity = activity;
    }
}
