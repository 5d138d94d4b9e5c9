package de.melrobex.STPad.api;

import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.PadModel;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

public class SigPadApi extends SignDataConverter {

	private static String cachedKeyStoreType;
	
	private final PadController padDriver;
	private Timer timer2 = null;
	private long lastEventTime = 0;
	
	
	final class PadEventHandler implements PadEventListener {

		private SigPadApi owner;
	
		private PadEventHandler() {
			owner = SigPadApi.this;
		}
		
		@Override
		public final void onReset() {
			owner.fireResetEvent();
		}

		/**
		 * Forwards a button event to the hotspot with the event's id, if there is one.
		 * @param event Corresponding event for the action
		 */
		@Override
		public final void onButton(ButtonEvent event) {

			// Hotspot errors are caught here and not passed on to the caller of the listener.
			try {
				Hotspot spot = owner.getHotspotRegistry().getHotspot(event.id);
				if (spot != null) {
					owner.handleHotspot(spot, event.status);
				}
			} catch (SigPadApiException e) {
				new StringBuilder("error processing event ").append(event);
			}
		}

		/**
		 * Updates the buffer position when the scroll position has changed.
		 * @param event Corresponding event for the action
		 */
		@Override
		public final void onCapture(ScrollEvent event) {
			Point position = owner.getScrollPosition();
			// The old position is read before the buffer moves, so listeners get both the new and
			// the previous coordinates. Nothing fires when the position is unchanged.
			if (event.x != position.x || event.y != position.y) {
				owner.getConnection().setBufferPosition(event.x, event.y);
				owner.getEventDispatcher().fireScrollPositionChanged(event.x, event.y, position.x, position.y);
			}
		}

		@Override
		public final void onClose() {
			owner.fireSignatureEvents();
		}
 	}

	/**
	 * Parses embedded biometric data, decrypting it with a private key from the given key store.
	 * @param data Binary biometric data
	 * @param keyStoreInputStream Stream of the key store, closed after the key store was read
	 * @param keyStoreType Type of the key store; if null, JKS is used when an alias is given, else PKCS12
	 * @param keyStorePassword Password for the key store
	 * @param privateKeyPassword Password for the private key; if null, the key store password is used
	 * @param privateKeyAlias Alias of the private key; if null, the first key that can be read is used
	 * @return Converted biometric data
	 * @throws SigPadApiException Decoding failed or data corrupt
	 */
	@Deprecated
	private static XmlBiometricData parseEmbeddedBiometric(byte[] data, InputStream keyStoreInputStream, String keyStoreType, char[] keyStorePassword, char[] privateKeyPassword, String privateKeyAlias) throws SigPadApiException {
		// header
		LittleEndianReader leReader = parseHeader(data);
		// The header fields are read in a fixed order, so every read moves the position for the
		// ones after it.
		short resolution = leReader.readShort();
		short readcode = leReader.readShort();
		short sampleInterval = leReader.readShort();
		short scaleFactor = leReader.readShort();
		int height = leReader.readShortAsInt();
		int width = leReader.readShortAsInt();
		short aktiveZone = leReader.readShort();
		leReader.setPosition(leReader.getPosition() + 4); // skip 4 bytes
		short pressureLevel = leReader.readShort();

		// get biometric data
		byte[] enc_data = decodePayload(data, leReader, readcode);

		int version, datalen, alignment, bioDataLen;
		byte[] key, aes_key, biodata;
              
		// encrypted data header
		leReader = new LittleEndianReader(enc_data);
		version = leReader.readShort();
		int key_len;
		if(version == 2)
		{
			key_len = leReader.readShort();
			datalen = (int)leReader.readIntAsLong();
			
			// The stored length must equal what is left after the header and key. For example, 500
			// bytes in total, position 8 and key length 256 give 236.
			int calclen = enc_data.length - leReader.getPosition() - key_len;
			if(datalen != calclen)
				throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");
		}
		else if(version == 0 || version >= 0x80)
		{
			// In this layout the first short is itself the key length, and 0 means no key follows.
			// The data length is only 16 bits.
			key_len = version;
			datalen = leReader.readShortAsInt();
			int calclen = enc_data.length - leReader.getPosition() - key_len;
			// A remainder over 65535 cannot fit the 16-bit length field, so the computed size is
			// used instead of the stored one.
			if(calclen > 65535)
			{
				datalen = calclen;
			}
			else if(datalen != calclen)
				throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");
		}
		else
		{
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		}
		// Needs at least the 4-byte version and the 128-byte parameter block.
		if(key_len < 0 || datalen < 4 + 128)
			throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");

		aes_key = null;
		if(key_len > 0)
		{
			// private key
			PrivateKey privateKey = null;
			KeyStore keystore;
			try
			{
				String storeType = keyStoreType;
				if(keyStoreType == null)
					storeType = privateKeyAlias != null ? "JKS" : "PKCS12";
				keystore = KeyStore.getInstance(storeType);
				keystore.load(keyStoreInputStream, keyStorePassword);
				if(privateKeyAlias == null)
				{
					Enumeration<String> aliases = keystore.aliases();
					while(aliases.hasMoreElements())
					{
						String keyAlias = aliases.nextElement();
						try
						{
							if(privateKeyPassword == null)
								privateKey = (PrivateKey)keystore.getKey(keyAlias, keyStorePassword);
							else
								privateKey = (PrivateKey)keystore.getKey(keyAlias, privateKeyPassword);
							if(privateKey != null) break;
						}
						catch(Exception e)
						{
							if(aliases.hasMoreElements() == false)
								throw e;
						}
					}
				}
				else
				{
					if(privateKeyPassword == null)
						privateKey = (PrivateKey)keystore.getKey(privateKeyAlias, keyStorePassword);
					else
						privateKey = (PrivateKey)keystore.getKey(privateKeyAlias, privateKeyPassword);
				}
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INVALIDPAR, "Error while reading keystore: " + ex.getMessage(), ex);
			}
			finally
			{
				// The stream is closed whether or not reading succeeded.
				SigPadUtils.close(keyStoreInputStream);
			}
			if(privateKey == null)
			{
				throw new SigPadApiException(Error.INVALIDPAR, "Could not find private key with given alias");
			}

			
			
			key = new byte[key_len];
			// The key is stored in reverse byte order. Filling from the last index restores it, so
			// stored bytes A B C become C B A.
			for(int i = key_len - 1; i >= 0; i--) {
				key[i] = leReader.readByte();
			}
			// decrypt AES key
			try
			{
				aes_key = encrypt(key, privateKey);
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data: " + ex.getMessage(), ex);
			}
			if(aes_key.length != 256/8) throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data.");
			// Reverses the 32-byte result in place, the same byte-order reversal as for the key
			// above.
			for(int i = 0; i < aes_key.length / 2; i++){
				byte tmp = aes_key[i];
				aes_key[i] = aes_key[aes_key.length - i - 1];
				aes_key[aes_key.length - i - 1] = tmp;
			}
		}

		// biometric data header
		biodata = Arrays.copyOfRange(enc_data, leReader.getPosition(), leReader.getPosition() + datalen);
		
		leReader = new LittleEndianReader(biodata);
		// The biometric section must start with a 4-byte version of 132.
		version = (int)leReader.readIntAsLong();
		if(version != 132)
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		
		bioDataLen = datalen - 4;
		key = Arrays.copyOfRange(biodata, leReader.getPosition(), leReader.getPosition() + 128);
		// For example, datalen 400 gives bioDataLen 396 and alignment 268: the bytes after the
		// version and the parameter block.
		alignment = bioDataLen - key.length;

		
		// decrypt the 128 byte parameter block
		SecretKeySpec k = null;
		// With no encrypted key (key_len 0), the parameter block is read without decryption.
		if(aes_key != null)
		{
			try
			{
				k = new SecretKeySpec(aes_key, "AES/CBC/NoPadding");
				key = encrypt(key, k);
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data: " + ex.getMessage(), ex);
			}
		}

		leReader = new LittleEndianReader(key);
		// The decrypted block must carry version 2 and a count of 1.
		version = leReader.readShortAsInt();
		if(version != 2)
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		long t = leReader.readLong();
		int ct = leReader.readShortAsInt();
		if(ct != 1)
			throw new SigPadApiException(Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
		int captureWidth = leReader.readShortAsInt();
		int captureHeight = leReader.readShortAsInt();
		int calibrateWidth = leReader.readShortAsInt();
		int calibrateHeight = leReader.readShortAsInt();
		short gainX = leReader.readShort();
		short gainY = leReader.readShort();
		int displayWidth = leReader.readShortAsInt();
		int displayHeight = leReader.readShortAsInt();
		int orientation = leReader.readShortAsInt();
		long aspectRatio = leReader.readIntAsLong();
		int threshold = leReader.readShortAsInt();
		int pressureRange = leReader.readShortAsInt();
		int pressureLevels = leReader.readShortAsInt();
		int baseX = leReader.readShortAsInt();
		int baseY = leReader.readShortAsInt();
		int exMoveX = leReader.readShortAsInt();
		int exMoveY = leReader.readShortAsInt();
		int repositionType = leReader.readShortAsInt();
		int bioHashAlgorithm = leReader.readShortAsInt();
		int docHashAlgorithm = leReader.readShortAsInt();
		int docHashLength = leReader.readShortAsInt();
		// The hash must fit in what remains of the 128-byte block.
		if(docHashLength > key.length - leReader.getPosition())
			throw new SigPadApiException(Error.INVALIDPAR, "The biometric data is corrupt");
		byte[] docHash = new byte[docHashLength];
		// The document hash is stored reversed, like the key.
		for (int i = docHashLength - 1; i >= 0; i--) {
			docHash[i] = leReader.readByte();
		}
		
		
		// crypted data
		biodata = Arrays.copyOfRange(biodata, biodata.length - alignment, biodata.length);
		leReader = new LittleEndianReader(biodata);
		long signkeyid = leReader.readIntAsLong();
		long keygeneratortype = leReader.readIntAsLong();
		long capabilities = leReader.readIntAsLong();
		long firmwaremajor = leReader.readIntAsLong();
		long firmwareminor = leReader.readIntAsLong();
		
		int padType = BiometricData.mapResolution(resolution);
		// Delta models always use compressed event data. Gamma models use it only while bit 0x800
		// of capabilities is clear.
		boolean eventDataCompression = PadModel.isDeltaModel(padType) || (PadModel.isGammaModel(padType) && ((capabilities & 0x0000000000000800L) == 0));
		
		ArrayList<Integer> dataHeaders = new ArrayList<Integer>();
		int headdata;
		byte[] chaff =  null;
		ByteArrayOutputStream cryptedSignatureData = new ByteArrayOutputStream();
		
        // Reads 4-byte chunk headers until fewer than 4 bytes remain. Headers 1 to 4 are followed
        // by 16, 32, 48 or 48 bytes, which are collected for decryption. Any other header carries
        // no bytes but is still recorded.
        while(leReader.getPosition() < alignment - 4) {
        	headdata = leReader.readInt();
        	dataHeaders.add(headdata);
            switch(headdata) {
            case 1:
            	chaff = new byte[16];
                break;
            case 2:
            	chaff = new byte[32];
            	break;
            case 3:
            case 4:
            	chaff = new byte[48];
            	break;
            default:
            	chaff = null;
            	break;
            }
            if(chaff != null) {
            	if(chaff.length > 0) {
                    // Stops reading when the chunk would run past the end of the data.
                    if (leReader.getPosition() > alignment - chaff.length) break;
                    leReader.readBytes(chaff, 0, chaff.length);

            		cryptedSignatureData.write(chaff, 0, chaff.length);
            	}
        	}
        }
        
        XmlBiometricData xmlResponse = new XmlBiometricData();
        
		byte[] signData;
        // With no collected chunks, no biometric is set, but the remaining fields are still
        // filled.
        if(cryptedSignatureData.size() > 0) {
	        byte[] cryptedSignData = cryptedSignatureData.toByteArray();
	
	        try
			{
			  cryptedSignData = encrypt(cryptedSignData, k);
			}
			catch(Exception ex)
			{
				throw new SigPadApiException(Error.INTERNAL, "Error while decrypting biometric data: " + ex.getMessage(), ex);
			}
	
	    	if(cryptedSignData == null || (cryptedSignData.length <= 0))
	    		throw new SigPadApiException(Error.INTERNAL, "Could not decrypt the data!");
	    		
	        
	        try {
	        	CoordinateMapper mapper = new CoordinateMapper(orientation,
						captureWidth, captureHeight,
						calibrateWidth, calibrateHeight,
						displayWidth, displayHeight,
						gainX, gainY,
						aspectRatio,
						threshold,
						pressureRange,
						pressureLevels);
	             
	        	ByteBuffer buffer = ByteBuffer.wrap(cryptedSignData);
	        	byte[] pointBytes = new byte[12];
		        ArrayList<SigData> plainSignatureData = new ArrayList<SigData>();
		        
		        int lastTimeStamp = 0;

		        // Width and height are the distances from the base point to the exMove point.
		        Rectangle rect = new Rectangle(baseX, baseY, exMoveX - baseX, exMoveY - baseY);
		        SigData d = null;
		        for(Integer type : dataHeaders) {
		        	for (int i = 0; i < type; i++) {
			        	buffer.get(pointBytes);
			        	d = new SigData(); 
			        	// A rejected point has still used its 12 bytes, so the buffer stays
			        	// aligned.
			        	if(!mapper.decodePoint(pointBytes, d, repositionType, rect, eventDataCompression)) continue;
		        		// While no offset has been set, a point whose timestamp is below the
		        		// previous point's makes that previous timestamp the offset for it and all
		        		// later points. For example, previous 900 and new 15 gives 915. Only the
		        		// first such drop is handled, because the offset is then non-zero.
		        		if(lastTimeStamp == 0) {
				        	if(plainSignatureData.size() > 0) {
				        		if(plainSignatureData.get(plainSignatureData.size() - 1).timestamp > d.timestamp) {
				        			lastTimeStamp = plainSignatureData.get(plainSignatureData.size() - 1).timestamp;
					        	} 
				        	}
				        }
		        		d.timestamp += lastTimeStamp;
			        	plainSignatureData.add(d);
		        	}
		        	
		            switch(type) {
		            case 0:
		            	break;
		            case 1:
		            	buffer.position(buffer.position() + 4);
		                break;
		            case 2:
		            	buffer.position(buffer.position() + 8);
		            	break;
		            case 3:
		            	buffer.position(buffer.position() + 12);
		            	break;
		            }
		        }
		        // At least one point must survive decoding.
		        if(plainSignatureData.size() == 0) throw new SigPadApiException(Error.INVALIDPAR, "This data doesn't include any signature data!");
	
	        	SigData[] signatureData = new SigData[plainSignatureData.size()];
	        	plainSignatureData.toArray(signatureData);
	        	
		    	// Integer division. An active zone of 0 throws ArithmeticException, which is
		    	// wrapped below.
		    	SignDataEncoder encoder = new SignDataEncoder(resolution, sampleInterval, scaleFactor, height, width, 1000 / aktiveZone, pressureLevel);
	    		signData = encoder.encodeEncrypted(signatureData, 0, 1, null);
				xmlResponse.setBiometric(Base64.encodeBase64String(signData));
			} catch (Exception e)
			{
				throw new SigPadApiException(Error.INTERNAL, "Could not convert biometric data: " + e.getMessage(), e);
			}
        }

        if(docHash.length > 0) xmlResponse.setDocHash(DatatypeConverter.printHexBinary(docHash));
        switch(docHashAlgorithm) {
        case 1:
        	xmlResponse.setDocAlgorithm("SHA-1");
        	break;
        case 2:
        	xmlResponse.setDocAlgorithm("SHA-256");
        	break;
        case 3:
        	xmlResponse.setDocAlgorithm("SHA-512");
        	break;
        }
        switch(bioHashAlgorithm) {
        case 1:
        	xmlResponse.setBioAlgorithm("SHA-1");
        	break;
        case 2:
        	xmlResponse.setBioAlgorithm("SHA-256");
        	break;
        case 3:
        	xmlResponse.setBioAlgorithm("SHA-512");
        	break;
        }
        // t counts seconds, and Date expects milliseconds.
        xmlResponse.setTimestamp(new Date(t * 1000));
        xmlResponse.setPadid(String.valueOf(signkeyid));
        switch((int)keygeneratortype) {
        case 0:
        	xmlResponse.setKeyGen("Internal");
        	break;
        case 1:
        	xmlResponse.setKeyGen("External");
        	break;
        case 2:
        	xmlResponse.setKeyGen("Factory");
        	break;
        }
        xmlResponse.setPadVersion(String.valueOf(firmwaremajor) + "." + String.valueOf(firmwareminor));
        if(xmlResponse.getBioAlgorithm() != null) {
        	try {
        		MessageDigest md = MessageDigest.getInstance(xmlResponse.getBioAlgorithm());
        		md.update(biodata);
          		xmlResponse.setBioHash(DatatypeConverter.printHexBinary(md.digest()));
			} catch (NoSuchAlgorithmException e) {
				throw new SigPadApiException(Error.INTERNAL, "Error while calculating biometric hash: " + e.getMessage(), e);
			}
        }
        
		return xmlResponse;
	}
	

    /**
	 * Decrypts signature data using the specified key.
	 * 
	 * @param encXmlResponse encrypted signature data
	 * @param key key for decryption
	 * @return unencrypted signature data
	 * @throws SigPadApiException Decrypting failed
	 */
	public static XmlBiometricData decryptSignatureData(XmlBiometricData encXmlResponse, Key key) throws SigPadApiException {
		// The fields below are copied from the encrypted response onto the decrypted result.
		XmlBiometricData xmlResponse = decryptSignatureData(encXmlResponse.getBiometric(), key);
		
		xmlResponse.setContentLength(encXmlResponse.getContentLength());	
		xmlResponse.setPadmodel(encXmlResponse.getPadmodel());
		xmlResponse.setMacaddress(encXmlResponse.getMacaddress());
		xmlResponse.setMachine(encXmlResponse.getMachine());
		xmlResponse.setHashType(encXmlResponse.getHashType());
		xmlResponse.setRSAScheme(encXmlResponse.getRSAScheme());
		xmlResponse.setRSASignature(encXmlResponse.getRSASignature());
		xmlResponse.setPadSigningCert(encXmlResponse.getPadSigningCert());
		
		return xmlResponse;
	}
	
	/**
	 * Decrypts base64 encoded signature data using the specified key.
	 * 
	 * @param encSigData encrypted signature data in base64
	 * @param key key for decryption
	 * @return unencrypted signature data
	 * @throws SigPadApiException Decrypting failed
	 */
	public static XmlBiometricData decryptSignatureData(String encSigData, Key key) throws SigPadApiException {
		return decryptSignatureData(Base64.decodeBase64(encSigData), key);
	}

	
}
