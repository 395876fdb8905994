/*
 * Assigns the given FlipboardManager to the activity's flipboardManager field, which is the
 * member-injection step for ComposeBridgeActivity.
 */
package com.flipboard.composeBridge;

import flipboard.service.FlipboardManager;

public final class ComposeBridgeActivityBinder {
    public static void setSessionService(ComposeBridgeActivity injectee, FlipboardManager flipboardManager) {
        injectee.flipboardManager = flipboardManager;
    }
}
