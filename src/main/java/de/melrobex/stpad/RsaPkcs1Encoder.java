package de.melrobex.STPad;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;

/**
 * RSA signature verification as described in PKCS# 1 v 1.5 over a precomputed hash.
 * <p>
 * Without a hash algorithm (scheme NoOID) the signature holds the bare hash, else the DER
 * encoded DigestInfo of the hash.
 */
public class RsaPkcs1Encoder implements SignatureVerifier {
	private final AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
	private final byte[] hash;
	private final String hashAlgorithm;

	/**
	 * @param hash the hash the signature must hold
	 * @param hashAlgorithm "SHA-1", "SHA-256" or "SHA-512"; null if the signature holds no OID
	 */
	public RsaPkcs1Encoder(byte[] hash, String hashAlgorithm) {
		this.hash = hash;
		this.hashAlgorithm = hashAlgorithm;
	}

	@Override
	public void init(CipherParameters param) {
		cipher.init(false, param);
	}

	@Override
	public boolean verify(byte[] signature) {
		try {
			byte[] expected = hash;
			if (hashAlgorithm != null) {
				AlgorithmIdentifier algorithm = new AlgorithmIdentifier(hashAlgorithm.equalsIgnoreCase("SHA-1")
						? X509ObjectIdentifiers.id_SHA1 : hashAlgorithm.equalsIgnoreCase("SHA-256")
						? NISTObjectIdentifiers.id_sha256 : NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE);
				expected = new DigestInfo(algorithm, hash).getEncoded("DER");
			}
			return Arrays.equals(expected, cipher.processBlock(signature, 0, signature.length));
		} catch (IOException | org.bouncycastle.crypto.InvalidCipherTextException | RuntimeException e) {
			return false;
		}
	}
}
