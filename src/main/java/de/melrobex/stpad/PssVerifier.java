package de.melrobex.STPad;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSABlindingParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * RSA-PSS as described in PKCS# 1 v 2.1.
 * <p>
 * Note: the trailer byte is always 0xBC.
 */
public class PssVerifier implements SignatureVerifier {
	private Digest digest;
	private Digest mgfDigest;
	private AsymmetricBlockCipher cipher;
	
	private int hashLength;
	private int mgfHashLength;
	
	private int saltLength;
	private byte trailer;
	private int modulusBits;

	private byte[] mPrime;
	private byte[] encodedMessage;

	private boolean hasSalt;
	private byte[] presetHash;

	PssVerifier() {

	}

	/**
	 * Creates a verifier.
	 * 
	 * @param asymmetricCipherForSignature base cipher used for the signature algorithm.
	 * @param digestForHash digest to use for the hash function.
	 * @param digestForMgf digest to use for mask generation
	 * @param length salt length
	 * @param trailer not used, the trailer is always 0xBC
	 * @param salt precomputed value placed where the message hash goes ( null to take the hash from the digest ).
	 */
	public PssVerifier(
			AsymmetricBlockCipher asymmetricCipherForSignature,
				Digest digestForHash, Digest digestForMgf, int length, byte trailer, byte[] salt) {

		this.cipher = asymmetricCipherForSignature;
		
		this.digest = digestForHash;
		this.mgfDigest = digestForMgf;
		
		hashLength = digestForHash.getDigestSize();
		mgfHashLength = digestForMgf.getDigestSize();

		saltLength = length;
		this.trailer = (byte)0xbc;

		
		if (salt == null) {
			mPrime = new byte[saltLength + 8 + hashLength];
			hasSalt = false;
		} else {
			mPrime = new byte[saltLength + 8 + salt.length];
			System.arraycopy(salt, 0, mPrime, mPrime.length - salt.length - saltLength, salt.length);
			hasSalt = true;
			presetHash = salt.clone();
		}
	}

	/**
	 * Init.
	 * 
	 * @param param initialization data
	 */
	@Override
	public void init(CipherParameters param) {
		CipherParameters cpParam = param;

		if (cpParam instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) cpParam;

			cpParam = rParam.getParameters();
		}

		cipher.init(false, cpParam);

		RSAKeyParameters kParam;
		if (cpParam instanceof RSABlindingParameters) {
			kParam = ((RSABlindingParameters) cpParam).getPublicKey();
		} else {
			kParam = (RSAKeyParameters) cpParam;
		}

		modulusBits = kParam.getModulus().bitLength() - 1;

		if (modulusBits < (8 * hashLength + 8 * saltLength + 9)){
			throw new IllegalArgumentException("key too small for specified hash and salt lengths");
		}
			

		encodedMessage = new byte[(modulusBits + 7) / 8];

		reset();
	}

	private static void wipe(byte[] data){
		for (int i = 0; i != data.length; i++){
			data[i] = 0;
		}
	}

	/**
	 * Resets the message digest.
	 */
	public void reset() {
		digest.reset();
	}

	/**
	 * Verifies the message.
	 * 
	 * @param signature the actual signature to be verified.
	 * 
	 * @return true if the signature verifies, false otherwise.
	 */
	@Override
	public boolean verify(byte[] signature) {
		if (!hasSalt) {
			digest.doFinal(mPrime, mPrime.length - hashLength - saltLength);
		} else {
			// the previous call wiped mPrime, so the precomputed hash is put back
			System.arraycopy(presetHash, 0, mPrime, mPrime.length - presetHash.length - saltLength, presetHash.length);
		}

		try {
			byte[] sig = cipher.processBlock(signature, 0, signature.length);
			System.arraycopy(sig, 0, encodedMessage, encodedMessage.length - sig.length, sig.length);
		} catch (Exception e) {
			return false;
		}

		if (encodedMessage[encodedMessage.length - 1] != trailer) {
			wipe(encodedMessage);
			return false;
		}

		int maskedDBLength = encodedMessage.length - hashLength - 1;
		int hOffset = encodedMessage.length - hashLength - 1;

		// generate the mask (MGF1) from the hash stored in the encoded message
		byte[] dataBlock = new byte[maskedDBLength];
		byte[] outBytes = new byte[mgfHashLength];
		byte[] cStr = new byte[4];
		int count = 0;

		mgfDigest.reset();

		for (; count < maskedDBLength / mgfHashLength; count++) {
			writeCounter(count, cStr);

			mgfDigest.update(encodedMessage, hOffset, hashLength);
			mgfDigest.update(cStr, 0, 4);

			mgfDigest.doFinal(outBytes, 0);

			System.arraycopy(outBytes, 0, dataBlock, count * mgfHashLength, mgfHashLength);
		}

		if (count * mgfHashLength < maskedDBLength) {
			writeCounter(count, cStr);

			mgfDigest.update(encodedMessage, hOffset, hashLength);
			mgfDigest.update(cStr, 0, 4);

			mgfDigest.doFinal(outBytes, 0);

			System.arraycopy(outBytes, 0, dataBlock, count * mgfHashLength, dataBlock.length
					- count * mgfHashLength);
		}

		for (int i = 0; i != dataBlock.length; i++) {
			encodedMessage[i] ^= dataBlock[i];
		}

		encodedMessage[0] &= 0xff >> (encodedMessage.length * 8 - modulusBits);

		for (int i = 0; i != encodedMessage.length - hashLength - saltLength - 2; i++) {
			if (encodedMessage[i] != 0) {
				wipe(encodedMessage);
				return false;
			}
		}

		if (encodedMessage[encodedMessage.length - hashLength - saltLength - 2] != 0x01) {
			wipe(encodedMessage);
			return false;
		}

		System.arraycopy(encodedMessage, encodedMessage.length - saltLength - hashLength - 1, mPrime, mPrime.length - saltLength,
				saltLength);

		digest.update(mPrime, 0, mPrime.length);

		digest.doFinal(mPrime, mPrime.length - hashLength);
		 
		int off = encodedMessage.length - hashLength - 1;

		for (int i = mPrime.length - hashLength; i != mPrime.length; i++) {
			if ((encodedMessage[off++] ^ mPrime[i]) != 0) {
				wipe(mPrime);
				wipe(encodedMessage);
				return false;
			}
		}

		wipe(mPrime);
		wipe(encodedMessage);

		return true;
	}

	private static void writeCounter(int counter, byte[] out) {
		out[0] = (byte)(counter >> 24);
		out[1] = (byte)(counter >>> 16);
		out[2] = (byte)(counter >>> 8);
		out[3] = (byte)counter;
	}
}
