// Stand-in for Flutter's sensitive-content channel, which the view's controller registers on: it
// answers the Dart side's get and set of the view's content sensitivity through the controller.
package app.subscription;

import call.ParamReader;
import calls.PendingResult;
import messaging.Messenger;
import messaging.MethodCallHandler;
import ui.ContentSensitivityController;

public final class SubscriptionChannel implements MethodCallHandler {
    public ContentSensitivityController controller;

    public SubscriptionChannel(Messenger messenger) {
        messenger.setHandler("flutter/sensitivecontent", this);
    }

    /** The level is View's CONTENT_SENSITIVITY_* value, which the Dart side's enum index matches. */
    @Override
    public void handleMethodCall(ParamReader call, PendingResult result) {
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
