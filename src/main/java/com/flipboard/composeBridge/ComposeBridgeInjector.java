/*
 * Injection entry point that supplies a ComposeBridgeActivity's dependencies from its component.
 */
package com.flipboard.composeBridge;

public interface ComposeBridgeInjector {
    void inject(ComposeBridgeActivity composeBridgeActivity);
}
