// Stand-in for Flutter's sensitive-content channel, which the view's controller registers on.
package app.subscription;

import ui.ContentSensitivityController;

public final class SubscriptionChannel {
    public ContentSensitivityController controller;
}
