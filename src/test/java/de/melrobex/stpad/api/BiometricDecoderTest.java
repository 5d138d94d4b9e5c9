package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class BiometricDecoderTest {

    /** v10 signature data of five points in two strokes, model 111, sensor 2000 x 2000. */
    static final String V10 = "CgAAAAEAAABvAAAC0AfQB4AlcBcCAAIAAwAABHicS2FgYDgBxDqMDGCQB8RngXgCkM8EpCuA+BJEioEFiL8AxSNAEkCcAqR+////v0CQkeE/MwNDGpDPzIAKAEkrDBA=";

    static final SigData[] POINTS = {
        new SigData(100, 200, 300, 0), new SigData(110, 205, 400, 2), new SigData(120, 210, 0, 4),
        new SigData(500, 600, 512, 100), new SigData(-5, 70000, 1023, 102) };

    @Test
    void decodesRawAndBase64SignatureData() throws Exception {
        byte[] raw = Base64.getDecoder().decode(V10);
        BiometricData data = new BiometricDecoder().decode(raw);
        assertArrayEquals(POINTS, data.getPoints());
        assertEquals(11, data.getResolution());
        assertEquals(2, data.getIntervalMs());
        assertEquals(1024, data.getFlags());
        assertArrayEquals(POINTS, new BiometricDecoder().decode(V10.getBytes()).getPoints());
    }

    @Test
    void refusesOtherVersionsAndTruncatedData() {
        byte[] raw = Base64.getDecoder().decode(V10);
        raw[0] = 9;
        SigPadApiException e = assertThrows(SigPadApiException.class, () -> new BiometricDecoder().decode(raw));
        assertEquals(-3, e.getErrorId());
        byte[] cut = java.util.Arrays.copyOf(Base64.getDecoder().decode(V10), 40);
        e = assertThrows(SigPadApiException.class, () -> new BiometricDecoder().decode(cut));
        assertEquals(-3, e.getErrorId());
    }
}
