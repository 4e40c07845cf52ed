/*
 * Holds a GUID as 16 bytes in text order and converts between raw bytes and the 36-character
 * dashed hex text. fromBinary and toBinary clone the array, so a GUID never shares its bytes with
 * a caller.
 */
package com.sap.xscript.core;

/**
 * A 16-byte globally unique identifier, in the byte order of its text form
 * (xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx).
 */
public final class GUID {
	private final byte[] bytes;

	private GUID(byte[] bytes) {
		this.bytes = bytes;
	}

	public static GUID fromBinary(byte[] binary) {
		if (binary == null || binary.length != 16) {
			throw new DataFormatException("GUID needs 16 bytes");
		}
		return new GUID(binary.clone());
	}

	public static GUID parse(String text) {
		String hex = text.replace("-", "");
		// The text must have 36 characters, exactly four of them dashes, so that 32 hex digits
		// remain.
		if (hex.length() != 32 || text.length() != 36) {
			throw new DataFormatException("Invalid GUID: " + text);
		}
		byte[] b = new byte[16];
		try {
			for (int i = 0; i < 16; i++) {
				// Each byte comes from two hex digits in order, e.g. "a0" gives (byte) 160, which
				// is -96.
				b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			throw new DataFormatException("Invalid GUID: " + text, e);
		}
		return new GUID(b);
	}

	public byte[] toBinary() {
		return bytes.clone();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(36);
		for (int i = 0; i < 16; i++) {
			// Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 grouping. The & 0xff prints a
			// negative byte as two hex digits, e.g. -96 as "a0".
			if (i == 4 || i == 6 || i == 8 || i == 10) {
				s.append('-');
			}
			s.append(String.format("%02x", bytes[i] & 0xff));
		}
		return s.toString();
	}
}
