/*
 * Builds a Base64 string that describes one captured signature. Each convertSignatureData overload
 * routes into buildSignatureData. That method fills an XmlBiometricData with either a document
 * hash, when a key is given, or the pad's RSA signature, hash type and optional certificate. It
 * adds biometric data, content length, pad identity, a timestamp, and the host name and MAC of the
 * first site-local address. The XML text is then Base64 encoded as is or, when a key is present,
 * encrypted chunk by chunk through encrypt before encoding. Certificate, network and encryption
 * failures are rethrown as SigPadApiException with an INTERNAL or SYSTEMINFO code.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.HashType;
import de.melrobex.STPad.enums.RSAScheme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

/**
 * SignDataConverter is the base class for internal data handling
 */
public abstract class SignDataConverter {

    /**
     * The key path stores the document hash and its algorithm, leaves every pad-signature field
     * empty, and returns encrypted output.
     */
    protected static String convertSignatureData(
            Key key,
            String hashDocument,
            String HashDocumentAlgorithm,
            int dataLength,
            String biometricData,
            String PadSerial,
            String Model,
            String version) throws SigPadApiException {
        return buildSignatureData(key, hashDocument, HashDocumentAlgorithm,
                dataLength, null, null, null, null, biometricData, PadSerial,
                Model, version);
    }

    /**
     * No key and no certificate, so the pad signature fields are written and the XML is returned
     * Base64 encoded without encryption.
     */
    protected static String convertSignatureData(
            String hashDocument,
            String HashDocumentAlgorithm,
            int contentLength,
            HashType hashType,
            RSAScheme padSigningAlgorithm,
            byte[] padSignature,
            String biometricData, String PadSerial, String Model,
            String version) throws SigPadApiException {
        return buildSignatureData(null, hashDocument, HashDocumentAlgorithm,
                contentLength, hashType, padSigningAlgorithm, padSignature,
                null, biometricData, PadSerial, Model, version);
    }

    /**
     * Same as the previous overload, but the certificate is also embedded, DER encoded and then
     * Base64 encoded.
     */
    protected static String convertSignatureData(
            String hashDocument,
            String HashDocumentAlgorithm,
            int contentLength,
            HashType hashType,
            RSAScheme padSigningAlgorithm,
            byte[] padSignature,
            X509Certificate padSigningCertificate,
            String biometricData, String PadSerial, String Model,
            String version) throws SigPadApiException {
        return buildSignatureData(null, hashDocument, HashDocumentAlgorithm,
                contentLength, hashType, padSigningAlgorithm, padSignature,
                padSigningCertificate, biometricData, PadSerial, Model,
                version);
    }

    /**
     * The internal data handling (conversion) for the signature data.
     *
     * @param key if not null, the document hash is stored and the result is encrypted with this key
     * @param hashType if null, no pad signature data is stored
     * @param padSigningCertificate optional certificate of the pad signature
     * @return the Base64 encoded signature data
     * @throws SigPadApiException
     */
    private static String buildSignatureData(Key key, String hashDocument,
            String HashDocumentAlgorithm, int dataLength, HashType hashType,
            RSAScheme padSigningAlgorithm, byte[] padSignature,
            X509Certificate padSigningCertificate, String biometricData,
            String psadSerial, String model, String version) throws SigPadApiException {
        XmlBiometricData result = new XmlBiometricData();

        if (key == null) {
            // If any of the three is null, no hash type, scheme, signature or algorithm is
            // written; only the common fields follow.
            if (hashType != null && padSigningAlgorithm != null && padSignature != null) {
                result.setHashType(hashType.toString());
                result.setRSAScheme(padSigningAlgorithm.toString());
                result.setRSASignature(Base64.encodeBase64String(padSignature));
                if (padSigningCertificate != null) {
                    try {
                        result.setPadSigningCert(Base64.encodeBase64String(padSigningCertificate.getEncoded()));
                    } catch (CertificateEncodingException e) {
                        throw new SigPadApiException(Error.INTERNAL, "Interner Fehler bei Konvertierung des Signaturzertifikats (" + e.getMessage() + ")", e);
                    }
                }
                // HASH1 records the algorithm as the document algorithm, HASH2 records it as the
                // biometric algorithm, and COMBINATION records both; the hash value itself is not
                // stored on this path.
                switch (hashType) {
                    case HASH1:
                        result.setDocAlgorithm(HashDocumentAlgorithm);
                        break;
                    case HASH2:
                        result.setBioAlgorithm(HashDocumentAlgorithm);
                        break;
                    case COMBINATION:
                        result.setDocAlgorithm(HashDocumentAlgorithm);
                        result.setBioAlgorithm(HashDocumentAlgorithm);
                        break;
                }
            }
        } else {
            result.setDocHash(hashDocument);
            result.setDocAlgorithm(HashDocumentAlgorithm);
        }

        result.setBiometric(biometricData);
        result.setContentLength(dataLength);

        result.setPadid(psadSerial);
        result.setPadmodel(model);
        result.setPadVersion(version);
        // Stamped when this data is built, not when the pen strokes were captured.
        result.setTimestamp(new Date());

        try {
            Enumeration<NetworkInterface> networkInterfaces;
            if ((networkInterfaces = NetworkInterface.getNetworkInterfaces()) != null) {
                InetAddress inetAddress = null;
                // Both loops stop as soon as inetAddress stays non-null, which only happens for a
                // site-local (private range) address; if none exists, the machine and MAC fields
                // stay unset.
                while (networkInterfaces.hasMoreElements() && inetAddress == null) {
                    final NetworkInterface networkInterface = networkInterfaces.nextElement();
                    final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements() && inetAddress == null) {
                        inetAddress = addresses.nextElement();
                        if (inetAddress.isSiteLocalAddress()) {
                            result.setMachine(inetAddress.getHostName());
                            // The IP text is stored first as a fallback and is replaced when the
                            // interface exposes a hardware address; bytes {0x0A, 0x1B} print as
                            // "0A1B".
                            result.setMacaddress(inetAddress.getHostAddress());
                            NetworkInterface networkInterfaceMAC;
                            byte[] macAddress;
                            if ((networkInterfaceMAC = NetworkInterface.getByInetAddress(inetAddress)) != null
                                    && (macAddress = networkInterfaceMAC.getHardwareAddress()) != null) {
                                result.setMacaddress(DatatypeConverter.printHexBinary(macAddress));
                            }
                        } else {
                            // Resetting to null keeps both loops searching past loopback, public
                            // or link-local addresses.
                            inetAddress = null;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            throw new SigPadApiException(Error.SYSTEMINFO, "Es ist ein Fehler beim Ermitteln der MAC-Adresse aufgetreten", e);
        }

        if (key == null) {
            // The XML text is turned into bytes with the platform default charset before Base64
            // encoding.
            return Base64.encodeBase64String(result.toString().getBytes());
        } else {
            byte[] crypted;
            try {
                // Every exception from encrypt, including an unknown algorithm or a bad key, is
                // reported as INTERNAL with the cause attached.
                crypted = encrypt(result.toString().getBytes(), key);
            } catch (Exception e) {
                throw new SigPadApiException(Error.INTERNAL, "Interner Fehler bei der Verschlüsselung (" + e.getMessage() + ")", e);
            }
            return Base64.encodeBase64String(crypted);
        }
    }

    /**
     * Encrypts text in chunks of 80 to 117 bytes. Each chunk gets its own CipherOutputStream,
     * whose close finishes the cipher for that chunk, so the result is a concatenation of
     * separately finished pieces. Closing each stream also closes baos, which has no effect on a
     * ByteArrayOutputStream, so later chunks can still be written to it.
     */
    private static byte[] encrypt(byte[] text, Key key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IOException {
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ByteArrayInputStream bais = new ByteArrayInputStream(text);

        int len = 0;
        byte[] buffer = new byte[randomChunkSize(80, 117, len)];
        // Encrypt the data in chunks of random size
        while ((len = bais.read(buffer)) > 0) {
            CipherOutputStream cipherOutputStream = new CipherOutputStream(baos,
                    cipher);
            cipherOutputStream.write(buffer, 0, len);
            cipherOutputStream.flush();
            cipherOutputStream.close();
            // The next chunk size is seeded with the length just read, so each read can pick a
            // different size.
            buffer = new byte[randomChunkSize(80, 117, len)];
        }

        return baos.toByteArray();
    }

    /**
     * nextInt(maxSize - minSize + 1) returns 0 to 37 for 80 and 117, giving sizes from 80 to 117
     * inclusive. The seed is the current time in milliseconds multiplied by len.
     */
    private static int randomChunkSize(int minSize, int maxSize, int len) {
        Date d = new Date();

        Random r = new Random(d.getTime() * len);
        return minSize + r.nextInt(maxSize - minSize + 1);
    }
}
