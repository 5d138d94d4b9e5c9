package de.melrobex.STPad.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.Formatter;

/**
 * Utility class for security operations.
 */
public final class SecurityUtil {
    /**
     * Only static methods; never instantiated.
     */
    private SecurityUtil() {
        // not called
    }

    /**
     * Get the ID of a certificate.
     *
     * @param cert The certificate to get the id of.
     * @return ID string of format {@code <issuer name,>SNR=<serial number in hex>}
     */
    public static String getId(X509Certificate cert) {
        // The issuer comes in RFC 2253 form; an empty name leaves out both the name and the comma.
        final String principalName = cert.getIssuerX500Principal().getName();
        // toByteArray gives the minimal two's-complement form, so a serial with its high bit set
        // gains a leading zero byte: 0x80 prints as "0080".
        final byte[] serialNumberBytes = cert.getSerialNumber().toByteArray();

        StringBuilder sb = new StringBuilder();
        if (!SigPadUtils.isStringEmpty(principalName)) {
            sb.append(principalName);
            sb.append(",");
        }
        sb.append("SNR=");

        // The Formatter writes straight into sb; StringBuilder is not Closeable, so closing the
        // Formatter leaves sb usable.
        Formatter formatter = new Formatter(sb);
        try {
            for (byte b : serialNumberBytes) {
                // A Byte is formatted by %X as unsigned, so -1 prints as "FF", not a sign-extended
                // value.
                formatter.format("%02X", b);
            }
        } finally {
            formatter.close();
        }

        return sb.toString();
    }

    /**
     * Get the limited ID of a certificate. The issuer name is shortened to fit the limit.
     *
     * @param cert The certificate to get the id of.
     * @param limit the number of characters
     * @return ID string of format {@code <issuer name,>SNR=<serial number in hex>}
     */
    public static String getId(X509Certificate cert, int limit) {
        // Builds the comma and serial part first, then puts as much of the issuer in front as the
        // limit leaves.
        final String principalName = cert.getIssuerX500Principal().getName();
        final byte[] serialNumberBytes = cert.getSerialNumber().toByteArray();

        StringBuilder sb = new StringBuilder();

        Formatter formatter = new Formatter(sb);
        if (!SigPadUtils.isStringEmpty(principalName)) {
            sb.append(",");
        }
        sb.append("SNR=");
        try {
            for (byte b : serialNumberBytes) {
                formatter.format("%02X", b);
            }
        } finally {
            formatter.close();
        }

        // Example: with limit 40 and ",SNR=0A1B" (9 chars), 31 issuer chars are kept. If the limit
        // equals the suffix length, the result starts with ",". A smaller limit gives a negative
        // count and insert throws.
        int availableLength = limit - sb.length();
        int requiredCharNumber = Math.min(availableLength, principalName.length());
        sb.insert(0, principalName, 0, requiredCharNumber);

        return sb.toString();
    }

    /**
     * Checks if the specified key uses the RSA algorithm.
     *
     * @param key a key
     * @return true if the given key is a RSA key, false otherwise
     */
    public static boolean isRSAKey(Key key) {
        // The match is exact and case-sensitive against the algorithm name.
        return "RSA".equals(key.getAlgorithm());
    }

    /**
     * Returns the first certificate which was found in the KeyStore.
     *
     * @param keyStore the keyStore
     * @return the x509-certificate
     * @throws KeyStoreException if the keyStore has not been initialized
     */
    @Deprecated
    public static X509Certificate getFirstCertificate(KeyStore keyStore) throws KeyStoreException {
        // Aliases without a certificate are skipped. The result is null when none has one, and the
        // cast throws if the first one found is not X.509.
        Enumeration<String> aliases = keyStore.aliases();
        Certificate cert = null;
        while (cert == null && aliases.hasMoreElements()) {
            cert = keyStore.getCertificate(aliases.nextElement());
        }

        return (X509Certificate)cert;
    }

    /**
     * Returns a certificate from the {@code KeyStore} by its alias.
     *
     * @param keyStore KeyStore the certificate should be in
     * @param alias the alias of the certificate. If {@code null} get the first certificate.
     * @return the certificate
     * @throws KeyStoreException if the store has not been initialized
     */
    @Deprecated
    public static X509Certificate getCertificate(KeyStore keyStore, String alias) throws KeyStoreException {
        // A null alias means the first certificate found; an unknown alias yields null.
        if (alias == null) {
            return getFirstCertificate(keyStore);
        }

        return (X509Certificate)keyStore.getCertificate(alias);
    }

    /**
     * Read X509 certificate from a keystore file.
     * Requires the keystore password.
     * In case the keystore has more than one keypair, select the entry using its alias.
     * Files whose name ends with "jks" are read as JKS, all others as PKCS12.
     *
     * @param file keystore file to read
     * @param password keystore password
     * @param alias alias of the keystore entry (may be {@code null} to take the first one)
     * @return X.509 certificate
     * @throws IOException If an i/o error occurs
     * @throws GeneralSecurityException if the keystore or the certificate can not be loaded
     */
    @Deprecated
    public static X509Certificate getCertificate(File file, char[] password, String alias) throws IOException, GeneralSecurityException {
        String suffix = file.getName();
        // The suffix test is case-sensitive and has no dot, so "a.JKS" is read as PKCS12, while
        // any name ending in "jks" is read as JKS.
        String storetype = suffix.endsWith("jks") ? "jks" : "PKCS12";
        KeyStore keyStore = KeyStore.getInstance(storetype);
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            keyStore.load(input, password);
            return getCertificate(keyStore, alias);
        } finally {
            // The stream is closed even when load or lookup throws.
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Reads an X509 Certificate from a file.
     *
     * @param file a certificate file
     * @return a X509Certificate instance
     * @throws IOException if an I/O error occurs
     * @throws CertificateException if an CertificateException occurs
     */
    @Deprecated
    public static X509Certificate getCertificate(File file) throws IOException, CertificateException {
        CertificateFactory certificateFactory = null;
        InputStream input = null;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");

            input = new FileInputStream(file);
            return (X509Certificate) certificateFactory.generateCertificate(input);
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Reads an X509 Certificate from a byte array.
     *
     * @param bytes a certificate
     * @return a X509Certificate instance
     * @throws CertificateException if an CertificateException occurs
     */
    @Deprecated
    public static X509Certificate getCertificate(byte[] bytes) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        return (X509Certificate) certificateFactory.generateCertificate(input);
    }

    /**
     * Create hash for the given input data.
     *
     * @param data input data
     * @param algorithm hash algorithm to use (see {@link java.security.MessageDigest}).
     * @return the hash bytes
     * @throws IOException If there is an error while reading the data
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    public static byte[] digest(InputStream data, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // The buffer size only sets the chunk size; the digest does not depend on it.
        byte[] buffer = new byte[8192];
        int length;
        // Reads until end of stream but does not close it; the caller owns the stream.
        while ((length = data.read(buffer)) > 0) {
            md.update(buffer, 0, length);
        }
        return md.digest();
    }

    /**
     * Create hash for the given input data.
     *
     * @param input input data
     * @param algorithm hash algorithm to use (see {@link java.security.MessageDigest}).
     * @return the hash bytes
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    public static byte[] digest(byte[] input, String algorithm) throws NoSuchAlgorithmException {
            // The whole array is hashed; an empty array gives the digest of no input.
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(input);
            return md.digest();
    }

    /**
     * Get the hash algorithm used by the given hash data
     * @param hash hash bytes
     * @return algorithm: 1 for 20 bytes, 2 for 32 bytes, 3 for 64 bytes
     * @throws IllegalArgumentException for any other hash length
     */
    public static int getHashAlgorithm(byte[] hash) {
        // 20, 32 and 64 are the output sizes of SHA-1, SHA-256 and SHA-512. Only the length is
        // checked, so a 48-byte SHA-384 hash throws.
        switch (hash.length) {
            case 20:
                return 1;
            case 32:
                return 2;
            case 64:
                return 3;
            default:
                throw new IllegalArgumentException("unsupported hash algorithm for hash length "
                        + hash.length);
        }
    }

    /**
     * Returns the public key from a given RSA private key.
     *
     * @param key RSA private key
     * @return public key
     * @throws NoSuchAlgorithmException if RSA is not available
     * @throws InvalidKeySpecException if the public key can not be created
     */
    public static RSAPublicKey getPublicRSAKey(RSAPrivateCrtKey key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A CRT private key carries the public exponent, so the public key is rebuilt from the
        // modulus and that exponent without a certificate.
        BigInteger modulus = key.getModulus();
        BigInteger publicExponent = key.getPublicExponent();
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey)keyFactory.generatePublic(publicKeySpec);
    }
}
