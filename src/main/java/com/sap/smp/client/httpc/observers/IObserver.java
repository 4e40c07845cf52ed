package com.sap.smp.client.httpc.observers;

/**
 * Marker of the observers added with {@code HttpConversationManager.addObserver}.
 */
public interface IObserver {
}
