package de.melrobex.STPad.api;

import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.DeviceInfo;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.RsaStoreException;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.api.util.KeyLoader;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.enums.HashType;
import de.melrobex.STPad.enums.RSAScheme;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Timer;

/**
 * Provides a high-level access to the STPad. It offers most of the functionality
 * of the driver in a more object-oriented way
 */
public class SigPadApi extends SignDataConverter {

    private static String cachedKeyStoreType;
    private final DeviceInfo device;
    private final PadDriver padDriver;
    private final MemoryState[] memoryStates;
    private Timer timer = null;
    private int state = ConnectionState.IDLE;
    /**
     * 0 until a signing key is uploaded through this instance.
     */
    private int cachedBlockSize = 0;
    private X509Certificate certificate = null;
    private SigPadApiException lastError = null;
    /**
     * True only during an interruptible signWithPad call.
     */
    private boolean closing = false;

    /**
     * Forwards the events of the pad to this api.
     */
    final class PadEventHandler implements PadEventListener {
        private SigPadApi api;

        private PadEventHandler() {
            api = SigPadApi.this;
        }

        @Override
        public final void onStatusChanged() {
            api.handleStatusChange();
        }

        @Override
        public final void onButtonEvent(ButtonEvent event) {
            try {
                PadButton button;
                // Events for button ids not in the registry are ignored.
                if ((button = api.buttonRegistry.getButton(event.buttonId)) != null) {
                    api.handleButtonEvent(button, event.action);
                }
                return;
            } catch (SigPadApiException e) {
                new StringBuilder("error processing event ").append(event);
                return;
            }
        }

        @Override
        public final void onScrollEvent(ScrollEvent event) {
            Point scrollPosition = api.getScrollPosition();
            // Forwarded only when the position really changed. The driver is updated first, then
            // listeners get the new and the old coordinates.
            if (event.x != scrollPosition.x || event.y != scrollPosition.y) {
                api.getDriver().setScrollPosition(event.x, event.y);
                api.scrollListeners.fireScrollPositionChanged(event.x, event.y, scrollPosition.x, scrollPosition.y);
            }
        }

        @Override
        public final void onUpdate() {
            api.update();
        }
    }

    /**
     * Cancels an interruptible signing operation that is in progress.
     */
    public synchronized void cancelSigning() throws SigPadApiException {
        // Only takes effect while signWithPad runs an interruptible signing; otherwise this call
        // is a no-op.
        if (closing) {
            int padEncryptRc = padDriver.encryptPadData(25, 0, null, 0, null, 0, null, null);
            if (padEncryptRc != 0) {
                throw new SigPadApiException(padEncryptRc, "padEncrypt");
            }
        }
    }

    /**
     * Calls {@linkplain #setSigningCert(InputStream, String keyStoreType, String, String, String, String)}
     * with a keyStoreType of null, so "PKCS12" or "JKS" is used depending on the presence of the certAlias variable.
     *
     * @param inStream      input stream providing the keystore
     * @param storePassw    password of the keystore
     * @param entryPassw    password of the certificate to load.
     * @param certAlias     name of the certificate to load. If no alias is passed, the first
     *                      entry holding a private key and a certificate will be loaded.
     * @param padPassw      password to be set for the signing certificate and private key inside
     *                      the pad.
     */
    @Deprecated
    public synchronized void setSigningCert(InputStream inStream, String storePassw, String entryPassw, String certAlias,  String padPassw) throws SigPadApiException {
        // A null keystore type selects PKCS12 or JKS depending on whether an alias is given.
        setSigningCert(inStream, null, storePassw, entryPassw, certAlias, padPassw);
    }

    /**
     * Get the signing csr from STPad for certificate request
     *
     * @return certification request as byte[]
     */
    public synchronized byte[] getSigningCsr() throws SigPadApiException {
        return readPadData(true);
    }

    /**
     * Reads the signing certificate or the certificate signing request from the pad.
     *
     * @param csr true to read the certificate signing request, false to read the certificate
     * @return the data read from the pad
     */
    private byte[] readPadData(boolean csr) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        // Function 18 returns the certificate signing request, 5 the certificate.
        int function = csr ? 18 : 5;
        // Two-call read: a size of 0 asks only for the length, then a buffer of that length is
        // filled. A length of 0 means the pad has nothing to return and is reported as error -28.
        int length = padDriver.encryptPadData(function, 0, null, 0, null, 0, null, Integer.valueOf(0));
        if (length == 0) {
            throw new SigPadApiException(-28, null);
        }
        byte[] data = new byte[length];
        padDriver.encryptPadData(function, 0, null, 0, null, 0, data, Integer.valueOf(data.length));
        return data;
    }

    /**
     * Get the signing certificate that is currently uploaded into the STPad
     *
     * @return certificate
     */
    public synchronized X509Certificate getSigningCert() throws SigPadApiException {
        byte[] data = null;
        try {
            // The certificate is read from the pad once and cached; uploads through setSigningCert
            // overwrite this cache.
            if (certificate == null) {
                data = readPadData(false);
                certificate = KeyLoader.getX509Certificate(data);
            }
        } catch (CertificateException e) {
            try {
                byte[] uncompressed = SigPadUtils.uncompress(data);
                // The compressed copy is cleared before being replaced; the uncompressed one is
                // cleared in finally.
                SigPadUtils.clearArray(data);
                data = uncompressed;
                certificate = KeyLoader.getX509Certificate(data);
            } catch (IOException e2) {
                throw new SigPadApiException(Error.CERTIFICATE, "Could not read certificate: " + e.getMessage(), e);
            } catch (CertificateException e2) {
                throw new SigPadApiException(Error.CERTIFICATE, "Could not read certificate: " + e.getMessage(), e);
            }
        } finally {
            SigPadUtils.clearArray(data);
        }
        return certificate;
    }


    /**
     * Encrypt the certificate and private key data for signing and upload to the pad.
     *
     * @param privateKey  private key (CRT format)
     * @param certificate certificate data in binary form
     * @param padPassw    password for the private key to be uploaded
     * @throws SigPadApiException
     */
    public synchronized void setSigningCert(RSAPrivateCrtKey privateKey, X509Certificate certificate, char[] padPassw) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        if (privateKey == null || certificate == null) {
            throw new SigPadApiException(Error.CERTIFICATE, "privateKey and " + "certificate must not be null");
        }

        byte[] intermediate = null;
        try {
            // Rejects a certificate not signed by the key being uploaded, before anything is sent
            // to the pad.
            certificate.verify(SecurityUtil.getPublicRSAKey(privateKey));
            intermediate = certificate.getEncoded();
            //encrypt and upload
            this.cachedBlockSize = uploadSigningKey(privateKey, intermediate, padPassw);
            this.certificate = certificate;
        } catch (GeneralSecurityException e) {
            throw new SigPadApiException(Error.CERTIFICATE, e.getMessage(), e);
        } finally {
            SigPadUtils.clearArray(intermediate);
        }
    }

    /**
     * Loads private key and certificate from the given {@link KeyStore} and uploads them
     * to the pad.
     * <p>
     * If the keystoreType is null, "PKCS12" will be used if no alias is passed, else "JKS".
     *
     * @param inStream      input stream providing the keystore
     * @param keystoreType  type of the keystore
     * @param storePassw    password of the keystore
     * @param entryPassw    password of the certificate to load.
     * @param certAlias     name of the certificate to load. If no alias is passed, the first
     *                      entry holding a private key and a certificate will be loaded.
     * @param padPassw      password to be set for the signing certificate and private key inside
     *                      the pad.
     */
    @Deprecated
    public synchronized void setSigningCert(InputStream inStream, String keystoreType, String storePassw, String entryPassw, String certAlias,  String padPassw) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        char[] storePs = SigPadUtils.getStringChars(storePassw);
        char[] entryPs = SigPadUtils.getStringChars(entryPassw);
        X509Certificate cert = null;
        RSAPrivateCrtKey privateKey = null;
        byte[] certChain = null;

        try {
            //convert values
            if (keystoreType == null) {
                // With no explicit type, PKCS12 is assumed when no alias is given, otherwise JKS.
                keystoreType = (certAlias == null) ? "PKCS12" : "JKS";
            }

            KeyStore ks = KeyStore.getInstance(keystoreType);
            ks.load(inStream, storePs);
            inStream.close();

            if (certAlias == null) {
                Enumeration aliases = ks.aliases();
                String currentAlias;
                while (aliases.hasMoreElements()) {
                    currentAlias = (String) aliases.nextElement();
                    try {
                        // Without an entry password the keystore password is used for the key
                        // entry too.
                        if (entryPs == null) {
                            // A non-RSA key fails this cast; the exception is handled like any
                            // other per-alias error.
                            privateKey = (RSAPrivateCrtKey) ks.getKey(currentAlias, storePs);
                        } else {
                            privateKey = (RSAPrivateCrtKey) ks.getKey(currentAlias, entryPs);
                        }
                        cert = (X509Certificate) ks.getCertificate(currentAlias);
                        // The first alias that has both an RSA private key and a certificate wins.
                        if (privateKey != null && cert != null) {
                            break;
                        }
                    } catch (Exception e) {
                        if (!aliases.hasMoreElements()) {
                            throw e;
                        }
                    }
                }
            } else {
                if (entryPs == null) {
                    privateKey = (RSAPrivateCrtKey) ks.getKey(certAlias, storePs);
                } else {
                    privateKey = (RSAPrivateCrtKey) ks.getKey(certAlias, entryPs);
                }
                cert = (X509Certificate) ks.getCertificate(certAlias);
            }

            if (cert != null) {
                certChain = cert.getEncoded();
            }
        } catch (Exception e) {
            throw new SigPadApiException(Error.CERTIFICATE, e.getMessage(), e);
        } finally {
            // Passwords are cleared whether loading succeeded or not.
            SigPadUtils.clearArray(storePs);
            SigPadUtils.clearArray(entryPs);
        }

        // Also reached when the keystore is empty or no alias had both parts.
        if (privateKey == null || cert == null) {
            throw new SigPadApiException(Error.CERTIFICATE, "Could not find certificate with given alias");
        }

        char[] padPw = SigPadUtils.getStringChars(padPassw);
        try {
            //upload
            this.cachedBlockSize = uploadSigningKey(privateKey, certChain, padPw);
            this.certificate = cert;
        } finally {
            SigPadUtils.clearArray(padPw);
            SigPadUtils.clearArray(certChain);
        }
    }

    /**
     * Set the signing certificate that is used by the pad to sign the signature hash.
     * The certificate is read from the given file.
     *
     * @param cert  path of the certificate file to store in the pad
     * @param padPw password to set in the STPad for the signing key.
     *              Needed again to use the key for signing.
     */
    @Deprecated
    public synchronized void setSigningCert(String cert, String padPw) throws SigPadApiException {
        // The password copy is cleared on every exit, including read errors.
        char[] padPwChars = SigPadUtils.getStringChars(padPw);

        try {
            X509Certificate x509Cert = KeyLoader.getX509Certificate(new File(cert));
            setSigningCert(x509Cert, padPwChars);
        } catch (IOException e) {
            throw new SigPadApiException(Error.FILE, e.getMessage(), e);
        } catch (CertificateException e) {
            throw new SigPadApiException(Error.CERTIFICATE, "Could not read certificate: " + e.getMessage(), e);
        } finally {
            SigPadUtils.clearArray(padPwChars);
        }
    }

    /**
     * Calls {@linkplain #setSigningCert(String, String)} with a password of null.
     * This may only be used if no password has to be set for the signing key.
     *
     * @param cert
     * @throws SigPadApiException
     */
    @Deprecated
    public synchronized void setSigningCert(String cert) throws SigPadApiException {
        setSigningCert(cert, null);
    }

    /**
     * Set the signing certificate that is used by the pad to sign the signature hash.
     *
     * @param cert
     * @param padPassw
     * @throws SigPadApiException
     */
    @Deprecated
    public synchronized void setSigningCert(X509Certificate cert, String padPassw) throws SigPadApiException {
        char[] padPw = SigPadUtils.getStringChars(padPassw);

        try {
            setSigningCert(cert, padPw);
        } finally {
            SigPadUtils.clearArray(padPw);
        }
    }

    /**
     * Calls {@linkplain #setSigningCert(X509Certificate, char[])} with a password of null.
     *
     * @param cert
     * @throws SigPadApiException
     */
    @Deprecated
    public synchronized void setSigningCert(X509Certificate cert) throws SigPadApiException {
        // Cast selects the char[] overload; a null pad password is encoded and sent as is.
        setSigningCert(cert, (char[]) null);
    }

    /**
     * Set the signing certificate that is used by the pad to sign the signature hashes.
     * The public key of the certificate has to match the key that is stored in the pad.<br>
     * <br>
     * The passed password is set to encrypt the signing key in the pad. You can use the same
     * password to accomplish hash signatures.
     *
     * @param cert     certificate to store in the pad
     * @param padPassw password to set in the STPad for the signing key.
     *                 Needed again to use the key for signing.
     */
    public void setSigningCert(X509Certificate cert, char[] padPassw) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isRSAEnabled()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        // The certificate must belong to the key already in the pad; only the certificate is
        // uploaded here, no private key.
        if (!matchesPadKey((RSAPublicKey) cert.getPublicKey())) {
            throw new SigPadApiException(Error.PUBLICKEY, "The public key of the certificate that was passed " +
                    "doesn't match the key that is stored in the pad.");
        }

        byte[] encodedCert = null;

        try {
            encodedCert = cert.getEncoded();
            byte[] encodedPw = null;
            byte[] certData = null;
            try {
                encodedPw = PadDataEncoder.encodePassword(padPassw);
                certData = encodedCert.clone();
                // The certificate is sent uncompressed first. On RsaStoreException it is sent once
                // more, compressed, with a freshly encoded password.
                padDriver.encryptPadData(21, 0, null, 0, encodedPw, 0, certData, Integer.valueOf(certData.length));
            } catch (RsaStoreException e) {
                // retry with the certificate compressed
                try {
                    SigPadUtils.clearArray(certData);
                    // Compressed from the untouched encoded form, because certData was cleared
                    // just before.
                    certData = SigPadUtils.compress(encodedCert);
                    encodedPw = PadDataEncoder.encodePassword(padPassw);
                    padDriver.encryptPadData(21, 0, null, 0, encodedPw, 0, certData, Integer.valueOf(certData.length));
                } catch (IOException e2) {
                    throw new SigPadApiException(Error.INTERNAL, "error compressing the certificate", e2);
                }
            } finally {
                SigPadUtils.clearArray(encodedPw);
                SigPadUtils.clearArray(certData);
            }
        } catch (CertificateEncodingException e) {
            throw new SigPadApiException(Error.CERTIFICATE, e.getMessage(), e);
        } finally {
            SigPadUtils.clearArray(encodedCert);
        }
    }

    /**
     * check if the key in the pad matches the key in key
     */
    private boolean matchesPadKey(RSAPublicKey key) throws SigPadApiException {
        byte[] modulus = null;
        byte[] reversedModulus = null;
        byte[] encryptedModulus = null;
        byte[] exponent = null;
        byte[] reversedExponent = null;
        byte[] sampleData = null;
        try {
            BigInteger bigModulus = key.getModulus();
            // Key length in bytes from the modulus bit length, e.g. a 2048-bit modulus gives 256;
            // any other length than the pad's encryption block size counts as no match, before the
            // pad is queried.
            int modulusLength = bigModulus.bitLength() / 8;
            if (modulusLength != getEncryptionBlockSize()) {
                return false;
            }

            modulus = bigModulus.toByteArray();
            reversedModulus = new byte[modulusLength];
            // toByteArray is big-endian and may carry a leading sign byte (a 2048-bit modulus with
            // its top bit set yields 257 bytes); copying from the end takes only the low
            // modulusLength bytes and reverses them, so index 0 holds the least significant byte.
            for (int i = 0; i < modulusLength; i++) {
                reversedModulus[i] = modulus[modulus.length - 1 - i];
            }

            BigInteger bigExponent = key.getPublicExponent();
            exponent = bigExponent.toByteArray();
            // Exponent is reversed the same way, e.g. 65537 gives {0x01, 0x00, 0x01} either way
            // round.
            reversedExponent = SigPadUtils.reverseArray(exponent);

            sampleData = new byte[4];
            encryptedModulus = new byte[modulusLength];

            int padEncryptRc = padDriver.encryptPadData(4, 0,
                    sampleData, sampleData.length,
                    encryptedModulus, encryptedModulus.length, null, null);
            if (padEncryptRc != 0) {
                throw new SigPadApiException(padEncryptRc, "padEncrypt");
            }

            // Only min(exponent length, 4) bytes are compared, so extra bytes the pad writes to
            // sampleData are not checked.
            for (int i = 0; i < reversedExponent.length && i < sampleData.length; i++) {
                if (reversedExponent[i] != sampleData[i]) {
                    return false;
                }
            }

            // The pad returns its modulus in the same reversed byte order, so a plain array
            // comparison suffices.
            return Arrays.equals(encryptedModulus, reversedModulus);
        } finally {
            SigPadUtils.clearArray(modulus);
            SigPadUtils.clearArray(reversedModulus);
            SigPadUtils.clearArray(encryptedModulus);
            SigPadUtils.clearArray(exponent);
            SigPadUtils.clearArray(reversedExponent);
            SigPadUtils.clearArray(sampleData);
        }
    }

    /**
     * Encrypt the certificate and private key data for signing and upload to the pad.
     *
     * @param privateKey  private key (CRT format)
     * @param certificate certificate data in binary form
     * @param padPassw    password for the private key to be uploaded
     * @return the value returned when writing the private key
     * @throws SigPadApiException
     */
    private int uploadSigningKey(RSAPrivateCrtKey privateKey, byte[] certificate, char[] padPassw) throws SigPadApiException {
        ByteArrayOutputStream bais = null;
        byte[] privateKeyData = null;
        byte[] encryptedPw = null;
        byte[] encryptedCert = null;
        try {
            //encrypt and upload
            bais = new ByteArrayOutputStream();
            // Encodes the private key into the stream and returns the pad block size, which the
            // caller caches.
            int blockSize = PadDataEncoder.writeRsaKey(privateKey, bais);
            privateKeyData = bais.toByteArray();
            encryptedPw = PadDataEncoder.encodePassword(padPassw);
            encryptedCert = certificate.clone();

            padDriver.encryptPadData(15, 0, privateKeyData, 0, encryptedPw, 0,
                    encryptedCert, Integer.valueOf(encryptedCert.length));

            return blockSize;
        } catch (RsaStoreException e) {
            // retry with the certificate compressed
            try {
                SigPadUtils.clearArray(encryptedCert);
                encryptedCert = SigPadUtils.compress(certificate);
                bais = new ByteArrayOutputStream();
                int blockSize = PadDataEncoder.writeRsaKey(privateKey, bais);
                privateKeyData = bais.toByteArray();
                encryptedPw = PadDataEncoder.encodePassword(padPassw);

                padDriver.encryptPadData(15, 0, privateKeyData, 0, encryptedPw, 0,
                        encryptedCert, Integer.valueOf(encryptedCert.length));

                return blockSize;
            } catch (IOException e2) {
                throw new SigPadApiException(Error.INTERNAL, "error compressing the certificate", e2);
            }
        } finally {
            SigPadUtils.clearArray(encryptedPw);
            SigPadUtils.clearArray(privateKeyData);
            SigPadUtils.clearArray(encryptedCert);
        }
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme.
     *
     * @param type  Type of the hash
     * @param scheme Pad RSA Signature Scheme
     * @return The created signature hash
     */
    public synchronized byte[] signHash(HashType type, RSAScheme scheme) throws SigPadApiException {
        return signWithPad(null, type, scheme, 0, false, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme and Calendar Seconds Offset
     *
     * @param type  Type of the hash
     * @param scheme Pad RSA Signature Scheme
     * @param calenderSeconds  Calendar Seconds Offset
     * @return The created signature hash
     */
    public synchronized byte[] signHash(HashType type, RSAScheme scheme, int calenderSeconds) throws SigPadApiException {
        return signWithPad(null, type, scheme, calenderSeconds, false, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme
     *
     * @param type  Type of the hash
     * @param scheme Pad RSA Signature Scheme
     * @param interruptRegField if true the signing may be cancelled with cancelSigning,
     *                          if the connected device supports it
     * @return The created signature hash
     */
    public synchronized byte[] signHash(HashType type, RSAScheme scheme, boolean interruptRegField) throws SigPadApiException {
        return signWithPad(null, type, scheme, 0, interruptRegField, false);
    }

    public synchronized byte[] signHash(HashType type, RSAScheme scheme, int calenderSeconds, boolean interruptRegField) throws SigPadApiException {
        return signWithPad(null, type, scheme, calenderSeconds, interruptRegField, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and scheme
     *
     * @param hash Hash to be signed
     * @param scheme Pad RSA Signature Scheme
     * @return The created signature hash
     */
    public synchronized byte[] signHash(byte[] hash, RSAScheme scheme) throws SigPadApiException {
        // No type is needed because the hash itself is signed.
        return signWithPad(hash, null, scheme, 0, false, false);
    }

    public synchronized byte[] signHash(byte[] hash, RSAScheme scheme, boolean interruptRegField) throws SigPadApiException {
        return signWithPad(hash, HashType.HASH1, scheme, 0, interruptRegField, false);
    }

    /**
     * Create signature hash for document referenced by hash with the signing certificate
     * stored in the STPad (see setSigningCert) and the PKCS1 scheme
     *
     * @param hash Hash to be signed
     * @return CMS signature of the signed hash
     */
    public byte[] signHash(byte[] hash) throws SigPadApiException {
        return signHash(hash, false);
    }

    public byte[] signHash(byte[] hash, boolean interruptRegField) throws SigPadApiException {
        // Always PKCS1 and always wrapped as CMS using the certificate stored in the pad.
        return signWithPad(hash, null, RSAScheme.PKCS1, 0, interruptRegField, true);
    }

    /**
     * Create a signature hash (or signature over the passed hash with the given schema)
     * for the passed type
     */
    private byte[] signWithPad(byte[] hash, HashType type, RSAScheme scheme, int calenderSeconds, boolean interruptRegField, boolean createCMS) throws SigPadApiException {
        if (SigPadUtils.isOSLinux()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported in Linux!");
        }

        if (!isNativeDriver()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
        }

        if (!device.isHashSigningAvailable()) {
            throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");
        }

        // Hash signing is refused while a session is started or active.
        if (state == ConnectionState.SESSION_STARTED || state == ConnectionState.SESSION_ACTIVE) {
            // not possible while a session is active
            throw new SigPadApiException(Error.SESSIONSTARTED, null);
        }

        int sub;
        // A null scheme throws NullPointerException from the switch rather than INVALIDPAR.
        switch (scheme) {
            case PKCS1:
                sub = 2;
                break;
            case PSS:
                sub = 1;
                break;
            case NoOID:
                sub = 3;
                break;
            default:
                throw new SigPadApiException(Error.INVALIDPAR, "scheme is invalid!");
        }

        int mainFunction;
        byte[] hashBuffer = null;

        if (hash != null) {
            mainFunction = 11;
            // The pad takes the hash in reversed byte order; the result is reversed back for
            // non-CMS output.
            hashBuffer = SigPadUtils.reverseArray(hash);
        } else {
            // Type is only read when no hash is passed, so signHash(byte[], RSAScheme, boolean)
            // passing HASH1 has the same effect as null. A null type here throws
            // NullPointerException from the switch.
            switch (type) {
                case COMBINATION:
                    // A stored error from earlier processing is rethrown for COMBINATION and
                    // HASH2, but not for HASH1.
                    if (lastError != null) {
                        throw lastError;
                    }
                    mainFunction = 8;
                    break;
                case HASH2:
                    if (lastError != null) {
                        throw lastError;
                    }
                    mainFunction = 9;
                    break;
                case HASH1:
                    mainFunction = 10;
                    break;
                default:
                    throw new SigPadApiException(Error.INVALIDPAR, "type is invalid!");
            }
        }

        byte[] signedHash = null;
        byte[] certChain = null;

        try {
            // Output buffer is one encryption block, e.g. 256 bytes for a 2048-bit key.
            byte[] hashData = new byte[getEncryptionBlockSize()];

            if (interruptRegField && device.isSignInterruptible()) {
                // Adds 0xFF00 to the scheme code, e.g. PKCS1 2 becomes 65282; applied only when
                // the caller asks for it and the device reports interruptible signing.
                sub += 65280;
                // While this is true, cancelSigning forwards a cancel to the pad; otherwise it
                // does nothing. The finally block always resets it.
                closing = true;
            }

            if (hashBuffer == null) {
                padDriver.encryptPadData(mainFunction, sub, null, calenderSeconds, hashData, hashData.length, null, null);
            } else {
                padDriver.encryptPadData(mainFunction, sub, hashBuffer, hashBuffer.length, hashData, hashData.length, null, null);
            }

            if (createCMS) {
                // Only reached via signHash(byte[], boolean), so hash is non-null here and the
                // algorithm is derived from it.
                int hashAlgorithm = SecurityUtil.getHashAlgorithm(hash);
                certChain = getSigningCert().getEncoded();
                // First call with a size of 0 returns the needed length; the second call fills a
                // buffer of exactly that size.
                int bufferLength = padDriver.encryptPadData(24, hashAlgorithm,
                        certChain, certChain.length, hashData, hashData.length, null, Integer.valueOf(0));
                byte[] useBuffer = new byte[bufferLength];
                padDriver.encryptPadData(24, hashAlgorithm,
                        certChain, certChain.length, hashData, hashData.length, useBuffer, Integer.valueOf(useBuffer.length));

                signedHash = useBuffer;
            } else {
                signedHash = SigPadUtils.reverseArray(hashData);
            }
        } catch (CertificateEncodingException e) {
            throw new SigPadApiException(Error.CERTIFICATE, "Signing certificate could not be encoded.", e);
        } finally {
            closing = false;

            SigPadUtils.clearArray(certChain);
        }

        return signedHash;
    }

    /**
     * Set the encryption key that the pad will use to encrypt
     * each button state message and each signed document.
     *
     * @param enc       encryption certificate to store in the pad.
     * @param certAlias Alias name of the encryption certificate
     * @param padPassw  password to set in the STPad for the new encryption
     *                  key. Needed again to en/decrypt data with the key.
     */
    @Deprecated
    public synchronized void setEncryptionCert(String enc, String certAlias, String padPassw) throws SigPadApiException {
        setEncryptionCert(enc, null, certAlias, padPassw, null);
    }
}
