/*
 * Covers signature handling that needs no device. It tests v10 encoding and decoding with
 * SignDataEncoder and BiometricDecoder, refusal of bad input, rescaling, rendering to images, the
 * XML container, coordinate mapping, writing RSA keys, PSS verification, and loading keys and
 * certificates. Several tests round-trip POINTS through the shared encoder. V10 comes from another
 * encoder and must decode to the same points. The ink helper counts drawn pixels and is also used
 * by the API tests.
 */
package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.*;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.api.util.KeyLoader;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.HashType;
import de.melrobex.STPad.enums.RSAScheme;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signature data without a pad: v10 encoding, rescaling, rendering, the XML container, keys. */
class SignatureDataTest {

    /** v10 signature data of five points in two strokes, model 111, sensor 2000 x 2000. */
    static final String V10 = "CgAAAAEAAABvAAAC0AfQB4AlcBcCAAIAAwAABHicS2FgYDgBxDqMDGCQB8RngXgCkM8EpCuA+BJEioEFiL8AxSNAEkCcAqR+////v0CQkeE/MwNDGpDPzIAKAEkrDBA=";

    /**
     * Times rise from 0 to 102. The last point has a negative x and a y above 65535, yet every
     * point must decode unchanged.
     */
    static final SigData[] POINTS = {
        new SigData(100, 200, 300, 0), new SigData(110, 205, 400, 2), new SigData(120, 210, 0, 4),
        new SigData(500, 600, 512, 100), new SigData(-5, 70000, 1023, 102) };

    final SignDataEncoder encoder = new SignDataEncoder(111, 2000, 1500, 9600, 6000, 500, 1024);

    @Test
    void encodesAndDecodesV10SignatureData() throws Exception {
        // The output must decode both as raw bytes and as Base64. The decoded interval of 2 ms
        // matches 1000 / 500, and the flags match the encoder's 1024.
        byte[] raw = encoder.encodeEncrypted(POINTS, 0, 1, null);
        BiometricData data = new BiometricDecoder().decode(raw);
        assertArrayEquals(POINTS, data.getPoints());
        assertEquals(11, data.getResolution());
        assertEquals(2, data.getIntervalMs());
        assertEquals(1024, data.getFlags());
        assertArrayEquals(POINTS, new BiometricDecoder().decode(Base64.getEncoder().encode(raw)).getPoints());
        // the header built in memory matches the one written
        BiometricData built = encoder.buildSignData(POINTS);
        assertEquals(data.getSensorHeight(), built.getSensorHeight());
        assertEquals(data.getDisplayWidth(), built.getDisplayWidth());
        assertEquals(data.getPointTotal(), built.getPointTotal());
        // a blob written by another encoder of the format decodes the same
        assertArrayEquals(POINTS, new BiometricDecoder().decode(Base64.getDecoder().decode(V10)).getPoints());
    }

    @Test
    void refusesOtherVersionsAndTruncatedData() {
        byte[] raw = Base64.getDecoder().decode(V10);
        // Setting the first byte to 9 and cutting the data to 40 bytes both fail with error id -3.
        raw[0] = 9;
        SigPadApiException e = assertThrows(SigPadApiException.class, () -> new BiometricDecoder().decode(raw));
        assertEquals(-3, e.getErrorId());
        byte[] cut = Arrays.copyOf(Base64.getDecoder().decode(V10), 40);
        e = assertThrows(SigPadApiException.class, () -> new BiometricDecoder().decode(cut));
        assertEquals(-3, e.getErrorId());
    }

    @Test
    void rescalesSignatureDataAndKeepsTheModel() throws Exception {
        byte[] raw = encoder.encodeEncrypted(POINTS, 0, 1, null);
        // Rescaling to 4800 halves x from 100 to 50 and sets the point total to 3000. The rate of
        // 250 doubles the interval to 4 ms, and the resolution of 11 is kept. A target of 9601,
        // one above the encoder's 9600, is refused.
        BiometricData scaled = new BiometricDecoder().decode(SigPadUtils.scaleSignData(raw, 4800, 3000, 512, 250, false));
        assertEquals(11, scaled.getResolution());
        assertEquals(4800, scaled.getDisplayHeight());
        assertEquals(3000, scaled.getPointTotal());
        assertEquals(4, scaled.getIntervalMs());
        assertEquals(50, scaled.getPoints()[0].positionX);
        assertThrows(SigPadApiException.class, () -> SigPadUtils.scaleSignData(raw, 9601, 3000, 512, 250, false));
    }

    /**
     * Counts pixels that are neither fully transparent (alpha 0 in the top byte) nor pure white.
     * For TYPE_INT_RGB images getRGB always reports alpha 255, so every non-white pixel counts
     * there.
     */
    static int ink(BufferedImage image) {
        int ink = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                if ((rgb >>> 24) != 0 && (rgb & 0xffffff) != 0xffffff) {
                    ink++;
                }
            }
        }
        return ink;
    }

    @Test
    void rendersStoredSignatureData() throws Exception {
        byte[] raw = encoder.encodeEncrypted(POINTS, 0, 1, null);
        // A SignatureGraphics built without an API renders data set on it directly; a 400 x 200
        // image must receive more than 100 ink pixels.
        SignatureGraphics graphics = new SignatureGraphics();
        graphics.setSignatureData(raw);
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        graphics.drawSignature(image.getGraphics(), 400, 200);
        assertTrue(ink(image) > 100);
        // The static save methods accept both raw bytes and a Base64 string.
        assertTrue(ink(SigPadApi.saveSignatureAsStream(raw, 10, 2, false, BufferedImage.TYPE_INT_ARGB)) > 0);
        assertTrue(ink(SigPadApi.saveSignatureAsStream(V10, 10f, 0, true, BufferedImage.TYPE_INT_ARGB)) > 0);
    }

    @Test
    void writesAndReadsTheXmlContainer() throws Exception {
        String bio = Base64.getEncoder().encodeToString(encoder.encodeEncrypted(POINTS, 0, 1, null));
        // The Base64 XML container must give back pad id 4711 and the same points. Parsing its
        // toString must yield the same biometric data.
        String xml = SignDataConverter.convertSignatureData("00FF", "SHA-256", 3, HashType.HASH1, RSAScheme.PSS,
                new byte[] { 1, 2 }, bio, "4711", "Delta", "1.7");
        XmlBiometricData data = XmlBiometricData.getInstance(Base64.getDecoder().decode(xml));
        assertEquals("4711", data.getPadid());
        assertArrayEquals(POINTS, new BiometricDecoder().decode(data.getBiometric().getBytes()).getPoints());
        assertEquals(data.getBiometric(), XmlBiometricData.getInstance(data.toString()).getBiometric());
    }

    @Test
    void mapsRotatedPadPointsIntoTheDisplay() throws Exception {
        // Rotation 180 on a 1000 x 1000 area mirrors both axes: 100,200 becomes 1000 - 100 = 900
        // and 1000 - 200 = 800.
        CoordinateMapper mapper = new CoordinateMapper(180, 1000, 1000, 100, 100, 100, 100, 0, 0, 0, 1000, 1024);
        SigData point = new SigData(100, 200, 500, 0);
        assertTrue(mapper.mapPoint(point, 200, null));
        assertEquals(900, point.positionX);
        assertEquals(800, point.positionY);
    }

    @Test
    void writesRsaKeysAndVerifiesPssSignaturesAgain() throws Exception {
        java.security.KeyPair pair = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        java.security.interfaces.RSAPrivateCrtKey key = (java.security.interfaces.RSAPrivateCrtKey) pair.getPrivate();
        // a CRT component with fewer bytes than half the modulus is padded
        java.security.interfaces.RSAPrivateCrtKey shortKey = (java.security.interfaces.RSAPrivateCrtKey) java.security.KeyFactory.getInstance("RSA")
                .generatePrivate(new java.security.spec.RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(),
                        key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
                        key.getPrimeExponentQ(), java.math.BigInteger.ONE));
        java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
        // The coefficient replaced by 1 fills a single byte, against length / 2 = 128 for a
        // 2048-bit key, so writing it exercises the padding.
        int length = key.getModulus().bitLength() / 8;
        assertEquals(length, de.melrobex.STPad.driver.PadDataEncoder.writeRsaKey(shortKey, record));
        // For a 2048-bit key, length is 256 and the record holds 20 + 256 + 640 + 256 = 1172
        // bytes.
        assertEquals(20 + length + 5 * length / 2 + length, record.size());
        // a verifier built with the document hash accepts the same signature twice
        java.security.Signature signer = java.security.Signature.getInstance("RSASSA-PSS");
        // PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1, which match the
        // verifier's salt length of 32 and trailer byte 0xBC.
        signer.setParameter(new java.security.spec.PSSParameterSpec("SHA-256", "MGF1",
                java.security.spec.MGF1ParameterSpec.SHA256, 32, 1));
        signer.initSign(key);
        signer.update("document".getBytes());
        byte[] signature = signer.sign();
        // The verifier is built with the SHA-256 hash of the document instead of being fed the
        // document's bytes.
        de.melrobex.STPad.PssVerifier verifier = new de.melrobex.STPad.PssVerifier(
                new org.bouncycastle.crypto.engines.RSABlindedEngine(), new org.bouncycastle.crypto.digests.SHA256Digest(),
                new org.bouncycastle.crypto.digests.SHA256Digest(), 32, (byte) 0xBC,
                MessageDigest.getInstance("SHA-256").digest("document".getBytes()));
        verifier.init(new org.bouncycastle.crypto.params.RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
        assertTrue(verifier.verify(signature));
        assertTrue(verifier.verify(signature));
    }

    @Test
    void loadsKeysAndCertificates(@TempDir File dir) throws Exception {
        // A fresh key store made by keytool, whose first private key must be RSA.
        File store = KeyTool.keyStore(dir, "signer");
        KeyLoader loader = KeyLoader.getInstance(store, "PKCS12", KeyTool.PASSWORD);
        PrivateKey key = loader.getFirstPrivateKey(KeyTool.PASSWORD);
        assertTrue(SecurityUtil.isRSAKey(key));
        X509Certificate cert = loader.getFirstX509Certificate();
        assertEquals(cert, KeyLoader.getX509Certificate(cert.getEncoded()));
        File pem = new File(dir, "cert.pem");
        // The same certificate written as PEM text must load equal to the one decoded from DER.
        Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes());
        assertEquals(cert, KeyLoader.getX509Certificate(pem));
        // The expected id is the CN plus the serial number as upper-case hex of its
        // two's-complement bytes, so a leading 00 byte appears when the top bit is set.
        StringBuilder serial = new StringBuilder();
        for (byte b : cert.getSerialNumber().toByteArray()) {
            serial.append(String.format("%02X", b));
        }
        assertEquals("CN=signer,SNR=" + serial, SecurityUtil.getId(cert));
        // Digesting from a stream must give the same SHA-256 value as MessageDigest applied to the
        // bytes directly.
        byte[] text = "document".getBytes();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(text),
                SecurityUtil.digest(new ByteArrayInputStream(text), "SHA-256"));
    }
}
