package com.sap.smp.client.httpc.events;

import com.sap.smp.client.httpc.IContext;
import com.sap.smp.client.httpc.observers.IObserver;

import java.util.Collection;

/**
 * The base event interface.
 *
 */
public interface IBaseEvent {

	/**
	 * Gets manager context.
	 *
	 * @return manager context
	 */
	IContext getManagerContext();

	/**
	 * Gets conversation context.
	 *
	 * @return conversation context
	 */
	IContext getConversationContext();

	/**
	 * Returns true, if the conversation was cancelled externally
	 *
	 * @return true, if the conversation was cancelled externally
	 */
	boolean isCancelledExternally();

	/**
	 * Gets observers that are of given type or type's subtype.
	 *
	 * @param <T>
	 *            template of the interface type
	 * @param observerClass
	 *            class of the observer type that should be found
	 * @return collection of observers that implement certain observer interface
	 */
	<T extends IObserver> Collection<T> getObserversByType(Class<T> observerClass);
}
