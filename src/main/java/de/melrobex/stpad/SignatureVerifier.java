package de.melrobex.STPad;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Verifies an RSA signature over a message hash given to the verifier beforehand.
 */
public interface SignatureVerifier {

	/**
	 * @param param the RSA public key parameters
	 */
	void init(CipherParameters param);

	/**
	 * @param signature the signature to check
	 * @return true if the signature matches the hash
	 */
	boolean verify(byte[] signature);
}
