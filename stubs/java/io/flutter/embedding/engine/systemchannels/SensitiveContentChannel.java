// Stand-in for Flutter's sensitive-content channel, which the view's controller registers on: it
// answers the Dart side's get and set of the view's content sensitivity through the controller.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.MethodCall;
import calls.PendingResult;
import messaging.Messenger;
import messaging.MethodCallHandler;
import ui.ContentSensitivityController;

public final class SensitiveContentChannel implements MethodCallHandler {
    public ContentSensitivityController controller;

    public SensitiveContentChannel(Messenger messenger) {
        messenger.setHandler("flutter/sensitivecontent", this);
    }

    /** The level is View's CONTENT_SENSITIVITY_* value, which the Dart side's enum index matches. */
    @Override
    public void handleMethodCall(MethodCall call, PendingResult result) {
        try {
            switch ((String) call.method) {
                case "SensitiveContent.getContentSensitivity" -> result.success(controller.getContentSensitivity());
                case "SensitiveContent.setContentSensitivity" -> {
                    controller.setContentSensitivity((Integer) call.arguments);
                    result.success(null);
                }
                default -> result.notImplemented();
            }
        } catch (IllegalStateException e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
