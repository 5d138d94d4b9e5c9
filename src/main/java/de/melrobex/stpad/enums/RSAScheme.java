package de.melrobex.STPad.enums;

/**
 * Specifies which padding scheme to use with the API methods.
 *
 */
public enum RSAScheme  {

	/**
	 * Use the hash value of the captured signature data without padding scheme.
	 */
	NoOID,

	/**
	 * PKCS#1 v1.5.
	 */
	PKCS1,

	/**
	 * PSS padding scheme.
	 */
	PSS;
}
