package com.sap.smp.client.supportability;

/**
 * How much an E2E trace captures.
 */
public enum E2ETraceLevel {
	HIGH, MEDIUM, LOW, NONE
}
