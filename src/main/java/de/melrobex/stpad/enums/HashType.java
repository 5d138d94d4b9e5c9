package de.melrobex.STPad.enums;

/**
 * enum type of the signature hash.
 */
public enum HashType {

	/** Retrieve the hash value of captured signature data. */
	COMBINATION,

	/** Retrieve the first hash value of captured signature data. */
	HASH1,

	/** Retrieve the second (alternative) hash value of captured signature data. */
	HASH2

};
