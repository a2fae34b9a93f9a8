package com.privotec.publishingsdk.services;

/**
 * NE: consent not required; PA: personalized ads; NPA: non-personalized ads; UA: under age.
 */
public enum ConsentType {
	NE,
	PA,
	NPA,
	UA;

	/**
	 * The type by name, in any case; null for any other name.
	 */
	public static ConsentType fromString(String name) {
		// A null name matches nothing and gives null, since equalsIgnoreCase(null) is false.
		for (ConsentType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
