package de.melrobex.STPad;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadInfo;

/**
 * Builds the key data of an AES session key and wraps it into a key message
 * {@link Packet}.
 */
final class SessionKeyBuilder {

	private static final int[] MASK_WORDS = new int[] {
			0, 0, 0, 0, 0,
			0, 0, 0 };
	private static final int[] SEED_WORDS = new int[] {
			0, 0, 0, 0, 0, 0,
			0, 0 };

	private final PadInfo driver;
	private byte[] keyData;
	private byte seedLength;
	private byte seedOffset;
	private byte keyLength;
	private byte keyOffset;

	/**
	 * Creates a new {@link SessionKeyBuilder} for the specified {@link PadInfo}.
	 * 
	 * @param driver set of driver information required to create the packets.
	 */
	SessionKeyBuilder(final PadInfo driver) {
		this.driver = driver;
	}

	final void generateKeyData() {
		final byte[] value = new byte[32];

		// set value of key block
		for (int i = 0, n = SEED_WORDS.length; i < n; i++) {
			PadDataEncoder.encodeInt(value, i << 2, SEED_WORDS[i]);
		}

		byte seedLen, seedOff, keyLen, keyOff;
		final Random rand = new SecureRandom();

		// calculate seed/key length/offset; the random key part is at least 16 bytes long, so
		// the key never rests on fewer than 128 random bits
		if (rand.nextBoolean()) {
			seedLen = (byte) (1 + rand.nextInt(4));
			seedOff = (byte) (16 + rand.nextInt(32
					- seedLen - 15));
			keyLen = (byte) (16 + rand.nextInt(seedOff - 15));
			keyOff = (byte) (rand.nextInt(seedOff - keyLen + 1));
		} else {
			keyLen = (byte) (16 + rand.nextInt(32 - 16));
			keyOff = (byte) (1 + rand.nextInt(32 - keyLen));
			seedLen = keyOff > 4 ? (byte) (1 + rand
					.nextInt(4)) : (byte) (1 + rand.nextInt(keyOff));
			seedOff = (byte) rand.nextInt(keyOff - seedLen + 1);
		}

		// seed the key block if the pad supports it
		if ((driver.getCapabilities() & Constants.SIGPAD_DEVOPT_SIGNVARKEY) != 0) {
			// fill the key part of the block with random bytes
			for (int i = 0; i < keyLen; i++) {
				value[keyOff + i] = (byte) rand.nextInt(256);
			}

			// copy the driver's serial number into the seed part
			byte[] serial = PadDataEncoder.encodeInt(null, 0, (int) driver.getSerialNumber());
			System.arraycopy(serial, 0, value, seedOff, seedLen);

		}

		seedLength = seedLen;
		seedOffset = seedOff;
		keyLength = keyLen;
		keyOffset = keyOff;
		keyData = value;
	}

	final Packet createMessage() {
		// key data must have been generated before
		if (keyData == null) {
			throw new IllegalStateException(
					"unable to create message. key data not generated yet");
		}

		Packet pack;

		// create session key packet carrying the masked key bytes
		if ((driver.getCapabilities() & Constants.SIGPAD_DEVOPT_SIGNVARKEY) != 0) {
			pack = new Packet(5 + keyLength);

			pack.putByte(0, (byte) -115);
			pack.putByte(1, keyOffset);
			pack.putByte(2, keyLength);
			pack.putByte(3, seedOffset);
			pack.putByte(4, seedLength);

			final byte[] maskBlock = new byte[32];
			// set mask block
			for (int i = 0; i < 8; i++) {
				PadDataEncoder.encodeInt(maskBlock, i << 2, MASK_WORDS[i]);
			}

			// XOR each byte of the key part with the mask block
			for (byte i = 0; i < keyLength; i++) {
				pack.putByte(i + 5, (byte) (keyData[keyOffset + i] ^ maskBlock[i]));
			}
		} else {
			// create empty session key packet
			pack = new Packet(5);
			pack.putByte(0, (byte) -115);
			pack.putInt(1, 0);
		}

		return pack;
	}

	final SecretKeySpec getKeySpec() {
		// key data must have been generated before
		if (keyData == null) {
			throw new IllegalStateException(
					"unable to create key. key data not generated yet");
		}
		return new SecretKeySpec(keyData, "AES");
	}

}
