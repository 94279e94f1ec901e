/*
 * Ties a Flutter SensitiveContentChannel to one view in an activity. The constructor registers
 * itself as the channel's controller, and each read or write then finds the view by ID. On older
 * Android, reading returns not-sensitive, while setting throws IllegalStateException, so support
 * must be checked first.
 */
package ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import app.channel.ChannelActivity;
import io.flutter.embedding.engine.systemchannels.SensitiveContentChannel;

/**
 * Reads and updates the content sensitivity of the Flutter view (API 35 and later).
 */
public final class ContentSensitivityController {

  /**
   * Not final, and both methods dereference it, so it must hold a live activity whenever they run.
   */
  public Activity activity;
  public final int viewId;
  public final SensitiveContentChannel channel;

  public ContentSensitivityController(
      int viewId,
      ChannelActivity activity,
      SensitiveContentChannel channel
  ) {
    this.activity = activity;
    this.viewId = viewId;
    this.channel = channel;

    // Registered last, after every field is assigned.
    channel.controller = this;
  }

  public final int getContentSensitivity() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      Activity activity = this.activity;
      int flutterViewId = this.viewId;

      // The view is looked up on every call, so a recreated view with the same ID is found again.
      // A missing view throws IllegalArgumentException.
      View flutterView = activity.findViewById(flutterViewId);
      if (flutterView == null) {
        throw new IllegalArgumentException("FlutterView with ID " + flutterViewId + "not found");
      }
      int currentSensitivity = flutterView.getContentSensitivity();
      return currentSensitivity;
    }
    return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
  }

  public final void
  setContentSensitivity(int sensitivity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      throw new IllegalStateException(
          "isSupported() should be called before attempting to set content sensitivity"
              + " as it is not supported on this device.");
    }
    Activity activity = this.activity;
    int flutterViewId = this.viewId;

    View flutterView = activity.findViewById(flutterViewId);
    if (flutterView == null) {
      throw new IllegalArgumentException("FlutterView with ID " + flutterViewId + "not found");
    }
    int currentSensitivity = flutterView.getContentSensitivity();
    // An equal value returns early, so no redraw is triggered when nothing changes.
    if (currentSensitivity == sensitivity) {
      return;
    }
    flutterView.setContentSensitivity(sensitivity);
    // The invalidate call requests a redraw so the new setting takes effect on screen.
    flutterView.invalidate();
  }
}
