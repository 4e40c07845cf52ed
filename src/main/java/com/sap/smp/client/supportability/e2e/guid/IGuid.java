package com.sap.smp.client.supportability.e2e.guid;

/**
 * A 128-bit GUID.
 */
public interface IGuid {
	/** The 16 bytes, most significant first. */
	byte[] getBytes();

	/** The 8-4-4-4-12 form. */
	String getHex();

	/** 32 hex digits without dashes. */
	String toHexBinary();
}
