package de.melrobex.STPad.api;

import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.DriverType;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.api.util.KeyLoader;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.HashType;
import de.melrobex.STPad.enums.RSAScheme;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.zip.InflaterInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

public class SigPadApi extends SignDataConverter
{
    private static String cachedKeyStoreType;
    private final PadController padDriver;

    // Forwards pad button, scroll and reset/close events to the API instance.
    final class PadEventHandler implements PadEventListener {
        private SigPadApi api;

        @Override
        public final void onReset()
        {
            SigPadApi.handleReset(this.api);
        }

        @Override
        public final void onButton(ButtonEvent event)
        {
            try {
                Hotspot hotspot;
                if ((hotspot = SigPadApi.getHotspotRegistry(api).getHotspot(event.id)) != null) {
                    api.setHotspotStatus(hotspot, event.status);
                }
            }
            catch (SigPadApiException e) {
                new StringBuilder("error processing event ").append(event);
            }
        }

        @Override
        public final void onCapture(ScrollEvent scroll)
        {
            Point scrollPosition = api.getScrollPosition();
            if (scroll.x != scrollPosition.x || scroll.y != scrollPosition.y) {
                api.getConnection().setBufferPosition(scroll.x, scroll.y);
                SigPadApi.getEventDispatcher(api).fireScrollPositionChanged(scroll.x, scroll.y, scrollPosition.x, scrollPosition.y);
            }
        }

        @Override
        public final void onClose()
        {
            api.fireSignatureEvents();
        }

        private PadEventHandler() { api = SigPadApi.this; }
    }
    
    private Timer timer2 = null;
    private long lastEventTime = 0;

    private static byte[] decodePayload(byte[] content, LittleEndianReader reader, short flags)
            throws SigPadApiException {
        if ((flags & 16) == 0) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the biometric data is not supported");
        }

        if ((flags & 512) == 0) {
            return Arrays.copyOfRange(content, reader.getPosition(), content.length);
        }
        ByteArrayInputStream inputstream = new ByteArrayInputStream(content, reader.getPosition(), content.length - reader.getPosition());
        InflaterInputStream inflaterInputStream = new InflaterInputStream(inputstream);
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inflaterInputStream.read(buffer)) > 0) {
                outstr.write(buffer, 0, len);
            }
            return outstr.toByteArray();
        }
        catch (IOException e) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decompressing: ").append(e.getMessage()).toString(), e);
        }
        finally {
            SigPadUtils.close(outstr, inflaterInputStream);
        }
    }

    private static LittleEndianReader parseHeader(byte[] content) throws SigPadApiException {
        if (content.length < 28) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is invalid or corrupted!");
        }
        LittleEndianReader reader = new LittleEndianReader(content);
        int magic = reader.readInt();
        reader.readInt();
        if (magic != 11) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the biometric data is not supported");
        }
        return reader;
    }

    public static boolean verifySignatureData(XmlBiometricData biometricData, byte[] documentHash)
            throws SigPadApiException {
        try {
            byte[] p12Data = Base64.decodeBase64(biometricData.getPadSigningCert());
            X509Certificate cert = KeyLoader.getX509Certificate(p12Data);
            return verifySignatureData(biometricData, (RSAPublicKey)cert.getPublicKey(), documentHash);
        }
        catch (Exception e) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Invalid certificate in XML", e);
        }
    }

    public static boolean verifySignatureData(XmlBiometricData biometricData, RSAPublicKey key, byte[] documentHash)
            throws SigPadApiException {
        HashType hashType = HashType.valueOf(biometricData.getHashType().toUpperCase());
        String hashAlgorithm = null;
        switch (hashType) {
        case HASH1:
            hashAlgorithm = biometricData.getDocAlgorithm();
            break;
        case HASH2:
            hashAlgorithm = biometricData.getBioAlgorithm();
            break;
        case COMBINATION:
            if ((biometricData.getDocAlgorithm() != null) && (biometricData.getBioAlgorithm() != null) &&
                    (!biometricData.getDocAlgorithm().equals(biometricData.getBioAlgorithm())))
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Invalid hash algorithms in XML");
            hashAlgorithm = biometricData.getDocAlgorithm();
        }
        if (hashAlgorithm == null) {
            if (documentHash == null)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Missing hash algorithms in XML");
            switch (documentHash.length)
            {
            case 20:
                hashAlgorithm = "SHA-1";
                break;
            case 32:
                hashAlgorithm = "SHA-256";
                break;
            case 64:
                hashAlgorithm = "SHA-512";
                break;
            default:
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Missing hash algorithms in XML");
            }

        }

        byte[] signature = Base64.decodeBase64(biometricData.getRSASignature());
        byte[] biometric = Base64.decodeBase64(biometricData.getBiometric());
        RSAScheme scheme = RSAScheme.valueOf(biometricData.getRSAScheme());
        return verifySignatureData(biometric, signature, key, documentHash, hashAlgorithm, hashType, scheme);
    }

    public static boolean verifySignatureData(String biometricBase64, byte[] rsaSignature, RSAPublicKey key, byte[] docHash, String biometricAlgorithm, HashType hashType, RSAScheme scheme)
            throws SigPadApiException {
        return verifySignatureData(Base64.decodeBase64(biometricBase64), rsaSignature, key, docHash, biometricAlgorithm, hashType, scheme);
    }

	public static boolean verifySignatureData(byte[] biometric, byte[] rsaSignature, RSAPublicKey key, byte[] documentHash, String biometricAlgorithm, HashType hashType, RSAScheme scheme)
            throws SigPadApiException {
        LittleEndianReader reader = parseHeader(biometric);

        reader.readShort();
        short flags = reader.readShort();

        reader.setPosition(reader.getPosition() + 16);

        byte[] content = decodePayload(biometric, reader, flags);
        reader = new LittleEndianReader(content);
        int encryptedKeyLength;
        int biometricLength;
        short magic = reader.readShort();
        if (magic == 2) {
            encryptedKeyLength = reader.readShort();
            biometricLength = (int)reader.readIntAsLong();
            int tmpSize = content.length - reader.getPosition() - encryptedKeyLength;
            if (biometricLength != tmpSize)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
        }
        else
        {
            if ((magic != 0) && (magic < 128))
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
            }
            encryptedKeyLength = magic;
            biometricLength = reader.readShortAsInt();
            int tmpSize = content.length - reader.getPosition() - encryptedKeyLength;
            if (tmpSize <= 65535) {
                if (biometricLength != tmpSize)
                    throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
            }
            else
                biometricLength = tmpSize;
        }
        if (encryptedKeyLength > 0) {
            reader.setPosition(reader.getPosition() + encryptedKeyLength);
        }

        byte[] enveloped = Arrays.copyOfRange(content, reader.getPosition(), biometricLength + reader.getPosition());
        reader = new LittleEndianReader(enveloped);
        long magic2 = reader.readIntAsLong();
        if (magic2 != 132L)
        {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }

        byte[] biometricData = Arrays.copyOfRange(enveloped, 132, enveloped.length);
        byte[] biometricHash = null;
        if (hashType != HashType.HASH1)
            try {
                MessageDigest digest = MessageDigest.getInstance(biometricAlgorithm);
                digest.update(biometricData);
                biometricHash = digest.digest();
            }
            catch (NoSuchAlgorithmException e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while calculating biometric hash: ").append(e.getMessage()).toString(), e);
            }
        byte[] hashValue = null;
        switch (hashType) {
        case HASH1:
            hashValue = documentHash;
            break;
        case HASH2:
            hashValue = biometricHash;
            break;
        case COMBINATION:
            hashValue = new byte[documentHash.length + biometricHash.length];
            System.arraycopy(biometricHash, 0, hashValue, 0, biometricHash.length);
            System.arraycopy(documentHash, 0, hashValue, biometricHash.length, documentHash.length);
        }

        return verifySignature(rsaSignature, key, hashValue, biometricAlgorithm, scheme);
    }

    public static boolean verifySignatureData(XmlBiometricData biometricData, RSAPublicKey key)
            throws SigPadApiException {
        String biometricAlgorithm = null;
        byte[] hashValue = null;
        
        switch (HashType.valueOf(biometricData.getHashType().toUpperCase()))
        {
        case HASH1:
            hashValue = DatatypeConverter.parseHexBinary(biometricData.getDocHash());
            biometricAlgorithm = biometricData.getDocAlgorithm();
            break;
        case HASH2:
            hashValue = DatatypeConverter.parseHexBinary(biometricData.getBioHash());
            biometricAlgorithm = biometricData.getBioAlgorithm();
            break;
        case COMBINATION:
        {
            byte[] docHash = DatatypeConverter.parseHexBinary(biometricData.getDocHash());
            byte[] bioHash = DatatypeConverter.parseHexBinary(biometricData.getBioHash());

            hashValue = new byte[docHash.length + bioHash.length];
            System.arraycopy(bioHash, 0, hashValue, 0, bioHash.length);
            System.arraycopy(docHash, 0, hashValue, bioHash.length, docHash.length);
            biometricAlgorithm = biometricData.getDocAlgorithm();

            if (!Objects.equals(biometricData.getDocAlgorithm(), biometricData.getBioAlgorithm()))
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "invalid hash algorithm entry in XML");
            }

            break;
        }
        }

        RSAScheme scheme = RSAScheme.valueOf(biometricData.getRSAScheme());

        byte[] signature = Base64.decodeBase64(biometricData.getRSASignature());
        return verifySignature(signature, key, hashValue, biometricAlgorithm, scheme);
    }

    public static XmlBiometricData decryptSignatureData(byte[] content, Key key)
            throws SigPadApiException
    {
        LittleEndianReader reader = parseHeader(content);
        short model = reader.readShort();
        short flags = reader.readShort();
        short resX = reader.readShort();
        short resY = reader.readShort();
        int width = reader.readShortAsInt();
        int height = reader.readShortAsInt();
        short frequency = reader.readShort();

        reader.setPosition(reader.getPosition() + 4);
        short levels = reader.readShort();

        byte[] contentBuffer = decodePayload(content, reader, flags);
        reader = new LittleEndianReader(contentBuffer);

        short magic = reader.readShort();
        int encryptedKeyLength;
        int biometricLength;
        if (magic == 2) {
            encryptedKeyLength = reader.readShort();
            biometricLength = (int)reader.readIntAsLong();
            int tmpSize = contentBuffer.length - reader.getPosition() - encryptedKeyLength;
            if (biometricLength != tmpSize)
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
        }
        else
        {
            if ((magic != 0) && (magic < 128))
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
            }
            encryptedKeyLength = magic;
            biometricLength = reader.readShortAsInt();
            int tmpSize = contentBuffer.length - reader.getPosition() - encryptedKeyLength;
            if (tmpSize <= 65535) {
                if (biometricLength != tmpSize)
                    throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The biometric data is corrupt");
            }
            else
                biometricLength = tmpSize;
        }
        byte[] key2 = null;
        if (encryptedKeyLength > 0) {
            if (key == null) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "Key must not be null");
            }
            byte[] encryptedKey = new byte[encryptedKeyLength];
            for (int i = encryptedKeyLength - 1; i >= 0; i--)
                encryptedKey[i] = reader.readByte();
            try
            {
                key2 = encrypt(encryptedKey, key);
            }
            catch (Exception e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decrypting biometric data: ").append(e.getMessage()).toString(), e);
            }

            if (key2.length != 32) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, "Error while decrypting biometric data.");
            }

            // the decrypted key is stored in reverse byte order
            for (int i = 0; i < key2.length / 2; i++) {
                byte tmp = key2[i];
                int j = key2.length - i - 1;
                key2[i] = key2[j];
                key2[j] = tmp;
            }
        }

        byte[] enveloped = Arrays.copyOfRange(contentBuffer, reader.getPosition(), biometricLength + reader.getPosition());
        reader = new LittleEndianReader(enveloped);
        long magic2 = reader.readIntAsLong();
        if (magic2 != 132L)
        {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }
        byte[] key1 = Arrays.copyOfRange(enveloped, reader.getPosition(), 128 + reader.getPosition());

        int geStart = biometricLength - 4 - key1.length;

        SecretKeySpec keySpec = null;
        if (key2 != null) {
            try {
                keySpec = new SecretKeySpec(key2, "AES/CBC/NoPadding");
                key1 = encrypt(key1, keySpec);
            }
            catch (Exception e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decrypting biometric data: ").append(e.getMessage()).toString(), e);
            }
        }
        reader = new LittleEndianReader(key1);
        int tmp2 = reader.readShortAsInt();
        if (tmp2 != 2) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }
        long totalTimeFromStart = reader.readLong();
        tmp2 = reader.readShortAsInt();
        if (tmp2 != 1) {
            throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "The version of the embedded biometric data is not supported");
        }

        int vpixels = reader.readShortAsInt();
        int hpixels = reader.readShortAsInt();
        int d_y = reader.readShortAsInt();
        int d_x = reader.readShortAsInt();
        short touchThreshold = reader.readShort();
        short pressureRange = reader.readShort();
        int rawWidth = reader.readShortAsInt();
        int rawHeight = reader.readShortAsInt();
        int rotation = reader.readShortAsInt();
        long matrixAspectRatio = reader.readIntAsLong();
        int v_x = reader.readShortAsInt();
        int v_y = reader.readShortAsInt();
        int pressureLevels = reader.readShortAsInt();

        int crop_left = reader.readShortAsInt();
        int crop_top = reader.readShortAsInt();
        int crop_right = reader.readShortAsInt();
        int crop_bottom = reader.readShortAsInt();

        int radialMode = reader.readShortAsInt();
        int bioAlgId = reader.readShortAsInt();
        int docAlgId = reader.readShortAsInt();

        int docHashLength = reader.readShortAsInt();
        byte[] docHash = new byte[docHashLength];
        for (int i = docHashLength - 1; i >= 0; i--) {
            docHash[i] = reader.readByte();
        }
        byte[] biometricTail = Arrays.copyOfRange(enveloped, enveloped.length - geStart, enveloped.length);

        reader = new LittleEndianReader(biometricTail);
        long devId = reader.readIntAsLong();
        long keyGeneration = reader.readIntAsLong();
        long flags2 = reader.readIntAsLong();
        long firmwareVersionMajor = reader.readIntAsLong();

        long firmwareVersionMinor = reader.readIntAsLong();

        int modelType = BiometricData.mapResolution(model);
        boolean deltaCoding = DriverType.isDeltaModel(modelType) || DriverType.isGammaModel(modelType) && ((flags2 & 2048L) == 0L);

        ArrayList<Integer> points = new ArrayList<>();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        while (reader.getPosition() < geStart - 4) {
            int type = reader.readInt();
            points.add(Integer.valueOf(type));
            byte[] ge;
            switch (type) {
            case 1:
                ge = new byte[16];
                break;
            case 2:
                ge = new byte[32];
                break;
            case 3:
            case 4:
                ge = new byte[48];
                break;
            default:
                ge = null;
            }

            if ((ge != null) && (ge.length > 0)) {
                if (reader.getPosition() > geStart - ge.length) break;
                reader.readBytes(ge, 0, ge.length);
                stream.write(ge, 0, ge.length);
            }

        }

        XmlBiometricData result = new XmlBiometricData();
        if (stream.size() > 0) {
            byte[] decrypted;
            try {
                decrypted = encrypt(stream.toByteArray(), keySpec);
            }
            catch (Exception e)
            {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while decrypting biometric data: ").append(e.getMessage()).toString(), e);
            }
            if ((decrypted == null) || (decrypted.length <= 0)) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, "Could not decrypt the data!");
            }
            try
            {
                CoordinateMapper coordMapper = new CoordinateMapper(rotation, vpixels, hpixels, d_y, d_x, rawWidth, rawHeight, touchThreshold, pressureRange, matrixAspectRatio, v_x, v_y, pressureLevels);

                ByteBuffer buffer = ByteBuffer.wrap(decrypted);
                byte[] gaEntryBytes = new byte[12];

                ArrayList data = new ArrayList();

                int lastPointModulo = 0;
                Rectangle rect = new Rectangle(crop_left, crop_top, crop_right - crop_left, crop_bottom - crop_top);

                for (Integer tmp3 : points) {
                    int type = tmp3.intValue();
                    for (int i = 0; i < type; i++) {
                        buffer.get(gaEntryBytes);

                        SigData entry = new SigData();
                        if (coordMapper.decodePoint(gaEntryBytes, entry, radialMode, rect, deltaCoding))
                        {
                            // the time stamp wrapped around: continue from the last time seen
                            if ((lastPointModulo == 0) && (data.size() > 0) && (((SigData)data.get(data.size() - 1)).time > entry.time)) {
                                lastPointModulo = ((SigData)data.get(data.size() - 1)).time;
                            }
                            entry.time += lastPointModulo;
                            data.add(entry);
                        }

                    }

                    switch (type) {
                    case 1:
                        buffer.position(buffer.position() + 4);
                        break;
                    case 2:
                        buffer.position(buffer.position() + 8);
                        break;
                    case 3:
                        buffer.position(buffer.position() + 12);
                    }

                }

                if (data.size() == 0) {
                    throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, "This data doesn't include any signature data!");
                }

                SigData[] dataArray = new SigData[data.size()];
                data.toArray(dataArray);

                SignDataEncoder converter = new SignDataEncoder(model, resX, resY, width, height, 1000 / frequency, levels);

                result.setBiometric(Base64.encodeBase64String(converter.encodeEncrypted(dataArray, 0, 1, null)));
            }
            catch (Exception e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Could not convert biometric data: ").append(e.getMessage()).toString(), e);
            }
        }

        if (docHash.length > 0) {
            result.setDocHash(DatatypeConverter.printHexBinary(docHash));
        }

        switch (docAlgId)
        {
        case 1:
            result.setDocAlgorithm("SHA-1");
            break;
        case 2:
            result.setDocAlgorithm("SHA-256");
            break;
        case 3:
            result.setDocAlgorithm("SHA-512");
        }

        switch (bioAlgId)
        {
        case 1:
            result.setBioAlgorithm("SHA-1");
            break;
        case 2:
            result.setBioAlgorithm("SHA-256");
            break;
        case 3:
            result.setBioAlgorithm("SHA-512");
        }

        result.setTimestamp(new Date(1000L * totalTimeFromStart));

        result.setPadid(String.valueOf(devId));

        switch ((int)keyGeneration) {
        case 0:
            result.setKeyGen("Internal");
            break;
        case 1:
            result.setKeyGen("External");
            break;
        case 2:
            result.setKeyGen("Factory");
        }

        result.setPadVersion(String.valueOf(firmwareVersionMajor) + "." + String.valueOf(firmwareVersionMinor));

        if (result.getBioAlgorithm() != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance(result.getBioAlgorithm());
                digest.update(biometricTail);
                byte[] bioHash = digest.digest();
                result.setBioHash(DatatypeConverter.printHexBinary(bioHash));
            }
            catch (NoSuchAlgorithmException e) {
                throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL, new StringBuilder("Error while calculating biometric hash: ").append(e.getMessage()).toString(), e);
            }
        }

        return result;
    }
}
