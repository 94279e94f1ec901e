// Stand-in for the Flutter embedding: a plugin that is told about the host activity.
package activity;

import host.ActivityBinding;

public interface ActivityPlugin {
    void onAttachedToActivity(ActivityBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityBinding binding);

    void onDetachedFromActivity();
}
