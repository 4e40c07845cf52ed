package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Detects the charset of a response whose Content-Type names none; null when it cannot tell.
 */
public interface ITextBasedResponseDetector {
	Charset performDetection(IReceiveEvent event) throws IOException;
}
