package com.sap.xscript.data;

/**
 * An enumeration type (V4): its members in declaration order and whether it is a flags type.
 */
public class EnumType extends DataType {
	private final String localName;
	private final boolean flags;
	private final EnumValueList members = new EnumValueList();

	public EnumType(String qualifiedName, String localName, boolean flags) {
		super(ENUM_VALUE, qualifiedName);
		this.localName = localName;
		this.flags = flags;
	}

	public String getLocalName() {
		return localName;
	}

	public String getQualifiedName() {
		return getName();
	}

	public boolean isFlags() {
		return flags;
	}

	public EnumValueList getMemberList() {
		return members;
	}

	/** The member of that name; a flags value may name several members, joined by commas. */
	public EnumValue getMember(String name) {
		for (int i = 0; i < members.length(); i++) {
			if (members.get(i).getName().equals(name)) {
				return members.get(i);
			}
		}
		if (flags && name.indexOf(',') > 0) {
			long value = 0;
			for (String part : name.split(",")) {
				value |= getMember(part.trim()).getValue();
			}
			return new EnumValue(this, name, value);
		}
		throw new com.sap.xscript.core.UndefinedException("Enum " + getName() + " has no member " + name);
	}
}
