// Stand-in for the Flutter embedding: an activity-result listener.
package messaging;

import android.content.Intent;

public interface ResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
