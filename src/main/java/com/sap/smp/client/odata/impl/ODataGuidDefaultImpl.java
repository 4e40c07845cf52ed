/*
 * Wraps a UUID and converts it to and from two forms: a 16-byte array and the 36-character
 * hyphenated string. Instances come only from the two static factories, and equality and hash code
 * follow the wrapped UUID.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataGuid;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A GUID held as a UUID; the binary form is its 16 bytes, most significant first.
 */
public class ODataGuidDefaultImpl implements ODataGuid {

	private static final long serialVersionUID = 1L;
	private final UUID uuid;

	private ODataGuidDefaultImpl(UUID uuid) {
		this.uuid = uuid;
	}

	public static ODataGuid initWithBinary(byte[] binary) {
		ByteBuffer buffer = ByteBuffer.wrap(binary);
		// Reads two big-endian longs, so the array needs at least 16 bytes or getLong throws
		// BufferUnderflowException; any bytes past the 16th are ignored.
		return new ODataGuidDefaultImpl(new UUID(buffer.getLong(), buffer.getLong()));
	}

	/**
	 * Takes the form 8-4-4-4-12 hexadecimal digits.
	 */
	public static ODataGuid initWithString36(String string36) {
		// Throws IllegalArgumentException for text that UUID.fromString cannot parse.
		return new ODataGuidDefaultImpl(UUID.fromString(string36));
	}

	@Override
	public byte[] guidAsBinary() {
		// Writes the same big-endian layout that initWithBinary reads, so a byte array round-trips
		// unchanged.
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	@Override
	public String guidAsString36() {
		return uuid.toString();
	}

	@Override
	public String toString() {
		return guidAsString36();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only against this implementation; another ODataGuid with the same value is not
		// equal.
		return obj instanceof ODataGuidDefaultImpl && uuid.equals(((ODataGuidDefaultImpl) obj).uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}
}
