package com.sap.smp.client.supportability;

/**
 * Where log entries go: the log files, the console (logcat), or nowhere.
 */
public enum ClientLogDestination {
	NONE, FILESYSTEM, CONSOLE
}
