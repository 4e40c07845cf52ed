/*
 * Returns a new GuidImpl on each call and keeps no state.
 */
package com.sap.smp.client.supportability.e2e.guid;

/**
 * Makes GUIDs.
 */
public class GuidGenerator {
	public IGuid generate128bitRandomGuid() {
		return new GuidImpl();
	}
}
