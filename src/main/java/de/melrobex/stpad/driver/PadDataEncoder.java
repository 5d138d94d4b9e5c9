/*
 * Converts values to and from the little-endian byte layouts sent to a signature pad: integers,
 * RGB565 colours, UTF-16LE names, hex passwords, RSA key records and date ranges. The static
 * methods keep no state of their own. writeRsaKey and encodeValidityRange write through a
 * DataOutputStream and turn IOException into SigPadApiException, and encodePassword and
 * writeRsaKey clear their temporary arrays in finally blocks. An instance separately holds two
 * tables of PadDisplayRegion objects sized from the device, plus a selected slot, an active slot
 * and an enabled flag that callers read and set.
 */
package de.melrobex.STPad.driver;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.PadDisplayRegion;
import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.SigPadService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class PadDataEncoder {

    /**
     * Packs 8-bit channels into 16 bits: the top 5 bits of red go to bits 11-15, the top 6 bits of
     * green to bits 5-10, and the top 5 bits of blue to bits 0-4. For example, red 255, green 128
     * and blue 64 give 0xF800 | 0x0400 | 0x0008 = 0xFC08.
     */
    public static int toRgb565(Color color) {
        int r = ((color.getRed() & 0xff) << 8) & 0xf800;
        int g = ((color.getGreen() & 0xff) << 3) & 0x07e0;
        int b = (((color.getBlue() & 0xff) >> 3)) & 0x001f;
        return r | g | b;
    }

    // the offset argument is not used; the value is always written at index 0
    public static byte[] encodeShort(byte[] data, int offset, short value) {
        // When data is null a new 2-byte array is returned; otherwise the caller's array is
        // changed in place and returned.
        return writeLong(data, 0, value, 2);
    }

    public static byte[] encodeInt(byte[] data, int offset, int value) {
        // Writes the low 4 bytes at offset, so a non-null data needs room for offset + 4 bytes or
        // an ArrayIndexOutOfBoundsException follows; null data gives a new 4-byte array.
        return writeLong(data, offset, value, 4);
    }

    // writes the value as 4 bytes at index 0 and reads them back as an unsigned value; the offset
    // argument is not used
    public static long readLong(byte[] data, int offset, int value) {
        // The result is unsigned because readLittleEndian masks each byte into a long, so -1 comes
        // back as 4294967295. A non-null data has its first 4 bytes overwritten.
        return readLittleEndian(encodeInt(data, 0, value), 0, 4);
    }

    /**
     * Byte i takes bits 8*i to 8*i+7 of value, so the least significant byte comes first; for
     * example, 0x1234 with size 2 gives {0x34, 0x12}. Bytes outside offset..offset+size-1 are left
     * as they were.
     */
    private static byte[] writeLong(byte[] data, int offset, long value, int size) {
        byte[] result = data != null ? data : new byte[size];
        for (int i = 0; i < size; i++) {
            result[offset + i] = (byte) (value >> (i << 3));
        }
        return result;
    }

    public static int readInt(byte[] data, int offset) {
        // The cast back to int restores the sign, so the bytes FF FF FF FF read as -1.
        return (int) readLittleEndian(data, offset, 4);
    }

    public static int readIntOfSize(byte[] data, int offset, int length) {
        // A length below 4 always yields a non-negative value; a length above 4 loses the high
        // bytes in the cast.
        return (int) readLittleEndian(data, offset, length);
    }

    public static long readLongOfSize(byte[] data, int offset, int length) {
        return readLittleEndian(data, offset, length);
    }

    private static long readLittleEndian(byte[] data, int offset, int size) {
        long result = 0;
        for (int i = 0; i < size; i++) {
            // Masking to 0..255 before shifting keeps sign extension from spilling into higher
            // bytes; for example, {0x34, 0x12} with size 2 sums to 0x12 << 8 + 0x34 = 0x1234.
            long parsed = data[offset + i] & 0xff;
            result += parsed << (i << 3);
        }
        return result;
    }

    public static String decodeString(byte[] data) {
        try {
            int i = 0;
            // Checks only the even indexes 0 to 32, the low byte of each UTF-16LE character, so
            // any character whose low byte is zero also ends the string. Without a zero the loop
            // stops at 34, decoding 17 characters, and data then needs at least 33 bytes. For
            // example, 'A',0,'B',0,0,0 stops at i = 4 and gives "AB".
            for (; i < 33; i += 2) {
                if (data[i] == 0) {
                    break;
                }
            }
            return new String(data, 0, i, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            // UTF-16LE is one of the charsets every Java platform must support, so this branch is
            // not expected to run.
            return null;
        }
    }

    public static byte[] encodePassword(char[] password) throws SigPadApiException {
        byte[] result = null;
        // Turns up to 32 hex digits into 16 bytes, padding shorter input: an odd count gets '0'
        // inserted before its last digit, then six '0's follow, then 'F's up to 32 digits. For
        // example, "12345" becomes "123405" + "000000" + 20 'F's, giving 12 34 05 00 00 00 and ten
        // FF bytes. When isArrayEmpty reports the input empty, null is returned.
        if (!SigPadUtils.isArrayEmpty(password)) {
            if (password.length > 32) {
                throw new SigPadApiException(Error.INVALIDPAR, "devicePassword is too long");
            }
            char[] defaultPassword = null;
            if (password.length == 32) {
                // The input is always copied, so the finally block below clears only the copy and
                // never the caller's array.
                defaultPassword = password.clone();
            } else {
                int filledSize = password.length;
                defaultPassword = Arrays.copyOf(password, 32);
                if (SigPadUtils.isOdd(password.length)) {
                    defaultPassword[filledSize] = defaultPassword[filledSize - 1];
                    defaultPassword[filledSize - 1] = '0';
                    filledSize++;
                }
                // Math.min keeps the zero fill inside 32 characters for inputs of 27 to 31 digits;
                // filledSize can then exceed 32, which the next check skips.
                Arrays.fill(defaultPassword, filledSize, Math.min(32, filledSize + 6), '0');
                filledSize += 6;
                if (filledSize < 32) {
                    Arrays.fill(defaultPassword, filledSize, 32, 'F');
                }
            }
            try {
                int length = defaultPassword.length;
                result = new byte[length / 2];
                // Pairs are read high nibble first, so "A5" gives 0xA5; any non-hex character in
                // the input throws IllegalArgumentException, which is rewrapped below as
                // INVALIDPAR.
                for (int i = 0; i < length; i += 2) {
                    int msb = hexDigitValue(defaultPassword[i]);
                    int lsb = hexDigitValue(defaultPassword[i + 1]);
                    if ((msb == -1) || (lsb == -1)) {
                        throw new IllegalArgumentException("contains illegal hex character");
                    }
                    result[i / 2] = (byte) ((msb << 4) + lsb);
                }
            } catch (IllegalArgumentException iae) {
                throw new SigPadApiException(Error.INVALIDPAR, "devicePassword is invalid", iae);
            } finally {
                // Runs on success and failure alike, so the padded copy is cleared either way; the
                // returned byte array is not cleared.
                SigPadUtils.clearArray(defaultPassword);
            }
        }
        return result;
    }

    private static int hexDigitValue(char c) {
        // Returns 0 to 15 for a hex digit in upper or lower case and -1 for anything else, which
        // encodePassword turns into an error.
        int result = -1;
        if (('0' <= c) && (c <= '9')) {
            result = c - '0';
        } else if (('A' <= c) && (c <= 'F')) {
            result = c - 'A' + 10;
        } else if (('a' <= c) && (c <= 'f')) {
            result = c - 'a' + 10;
        }
        return result;
    }

    // writes 12 zero bytes, the key size in bits, the public exponent, the byte-swapped modulus and
    // then either the byte-swapped private CRT parts or zero padding of the same length
    public static int writeRsaKey(RSAKey key, OutputStream out) throws SigPadApiException {
        byte[] modulus = key.getModulus().toByteArray();
        // toByteArray adds a leading zero sign byte when the modulus has its top bit set; that
        // byte is not counted, so a 257-byte array for a 2048-bit modulus gives length 256 and key
        // size 2048.
        int length = modulus[0] == 0
                ? modulus.length - 1
                : modulus.length;
        int finalKeySize = length * 8;
        DataOutputStream data = new DataOutputStream(out);
        try {
            data.writeBytes(new String(new byte[12]));
            writeIntLe(finalKeySize, data);
            // Any other RSAKey type leaves the exponent at 0; intValue keeps only the low 32 bits,
            // which holds common exponents such as 65537.
            int publicExponent = 0;
            if (key instanceof RSAPublicKey) {
                publicExponent = ((RSAPublicKey) key).getPublicExponent().intValue();
            } else if (key instanceof RSAPrivateCrtKey) {
                publicExponent = ((RSAPrivateCrtKey) key).getPublicExponent().intValue();
            }
            writeIntLe(publicExponent, data);
            SigPadUtils.swapArray(modulus);
            data.write(modulus, 0, length);
            // Each CRT part is written as exactly length / 2 bytes and the private exponent as
            // length bytes, so the record size depends only on the modulus length. Shorter values
            // are padded with zero high bytes; the sign byte of toByteArray is dropped.
            if (key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) key;
                byte[] next = privateKey.getPrimeP().toByteArray();
                SigPadUtils.swapArray(next);
                data.write(Arrays.copyOf(next, length / 2));
                SigPadUtils.clearArray(next);
                next = privateKey.getPrimeQ().toByteArray();
                SigPadUtils.swapArray(next);
                data.write(Arrays.copyOf(next, length / 2));
                SigPadUtils.clearArray(next);
                next = privateKey.getPrimeExponentP().toByteArray();
                SigPadUtils.swapArray(next);
                data.write(Arrays.copyOf(next, length / 2));
                SigPadUtils.clearArray(next);
                next = privateKey.getPrimeExponentQ().toByteArray();
                SigPadUtils.swapArray(next);
                data.write(Arrays.copyOf(next, length / 2));
                SigPadUtils.clearArray(next);
                next = privateKey.getCrtCoefficient().toByteArray();
                SigPadUtils.swapArray(next);
                data.write(Arrays.copyOf(next, length / 2));
                SigPadUtils.clearArray(next);
                next = privateKey.getPrivateExponent().toByteArray();
                SigPadUtils.swapArray(next);
                data.write(Arrays.copyOf(next, length));
                SigPadUtils.clearArray(next);
            } else {
                // Writes as many zero bytes as the private branch writes: five parts of length / 2
                // plus length. For a 256-byte modulus that is 640 + 256 = 896 bytes.
                data.writeBytes(new String(new byte[5 * length / 2 + length]));
            }
            data.flush();
        } catch (IOException ioe) {
            throw new SigPadApiException(Error.INTERNAL, ioe.getMessage(), ioe);
        } finally {
            SigPadUtils.close(data);
            SigPadUtils.clearArray(modulus);
        }
        // The returned value is the modulus length in bytes, not the number of bytes written.
        return length;
    }

    /**
     * Least significant byte first; for example, 2048 (0x800) is written as 00 08 00 00.
     */
    private static void writeIntLe(int value, OutputStream out) throws IOException {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
        out.write((value >>> 16) & 0xff);
        out.write(value >>> 24);
    }

    public static byte[] encodeValidityRange(Date expiration) throws SigPadApiException {
        // Builds 24 ASCII bytes: the current date and then the expiration date, each in the
        // 12-character form written by writeDate. A null expiration returns null without checking
        // anything else.
        if (expiration == null) {
            return null;
        }
        Calendar limit = Calendar.getInstance();
        // Calendar months count from 0, so 11 is the last month; set keeps the current time of
        // day, so the limit is that day at the current clock time.
        limit.set(2049, 11, 31);
        if (expiration.after(limit.getTime())) {
            throw new SigPadApiException(Error.INVALIDPAR, "expiration is invalid!");
        }
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(arrayOut);
        try {
            Calendar now = Calendar.getInstance();
            writeDate(now, out);
            now.setTime(expiration);
            writeDate(now, out);
        } catch (IOException e) {
            throw new SigPadApiException(Error.INTERNAL, "unable to create validity range data", e);
        } finally {
            SigPadUtils.close(out);
        }
        return arrayOut.toByteArray();
    }

    private static void writeDate(Calendar now, DataOutputStream out) throws IOException {
        // The year modulo 100, the month plus one and the day are each written as two ASCII
        // digits, followed by six '0' characters. For example, year 2031, month index 2 and day 5
        // give the characters 310305000000.
        int year = now.get(Calendar.YEAR) % 100;
        out.write((year / 10) + '0');
        out.write((year % 10) + '0');
        int month = now.get(Calendar.MONTH) + 1;
        out.write((month / 10) + '0');
        out.write((month % 10) + '0');
        int day = now.get(Calendar.DATE);
        out.write((day / 10) + '0');
        out.write((day % 10) + '0');
        out.writeBytes("000000");
    }

    public static String describeBytes(byte[] data) {
        // Produces "(hex)(n bytes)" using SigPadUtils; null gives "(null)" instead.
        if (data == null) {
            return "(null)";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('(').append(SigPadUtils.toHex(data)).append(")");
        builder.append('(').append(SigPadUtils.getArrayLength(data)).append(" bytes)");
        return builder.toString();
    }

    public static int backlightCode(BacklightMode lightMode) {
        // Maps each BacklightMode to the number sent to the pad; 0xfffffffe is -2 as a signed int.
        // A null mode throws NullPointerException at the switch, and a constant without a case
        // throws IllegalArgumentException.
        switch (lightMode) {
            case OFF:
                return 0;
            case ON:
                return 0xfffffffe;
            case MEDIUM:
                return 122;
            case MAXIMUM:
                return 255;
        }
        throw new IllegalArgumentException();
    }

    public static int serviceCode(SigPadService service) {
        // Only the two listed services have codes; any other constant throws
        // IllegalArgumentException, and null throws NullPointerException.
        switch (service) {
            case SERVICE_MENU:
                return 13;
            case DISPLAY_CALIBRATION:
                return 4;
        }
        throw new IllegalArgumentException();
    }

    /**
     * slots has one region per display memory and altSlots one per index count; the constructor
     * fills both and the array references are final.
     */
    private final PadDisplayRegion[] slots;
    private final PadDisplayRegion[] altSlots;
    /**
     * Both start at slots[0]; the setters accept any region, including null or one taken from
     * altSlots.
     */
    private PadDisplayRegion activeSlot;
    private PadDisplayRegion selectedSlot;
    private boolean enabled;

    /**
     * Both slot tables are filled completely, each region holding its own index. getDisplayMemoryCount
     * must be at least 1, because slot 0 becomes both the selected and the active slot.
     */
    public PadDataEncoder(AbstractSigPadDevice device) {
        int slotCount = device.getDisplayMemoryCount();
        int altSlotCount = device.getIndexCount();
        this.slots = new PadDisplayRegion[slotCount];
        this.altSlots = new PadDisplayRegion[altSlotCount];
        for (int i = 0; i < slotCount; i++) {
            slots[i] = new PadDisplayRegion(i);
        }
        for (int i = 0; i < altSlotCount; i++) {
            altSlots[i] = new PadDisplayRegion(i);
        }
        this.selectedSlot = slots[0];
        this.activeSlot = slots[0];
    }

    public PadDisplayRegion getSlot(int index) {
        // Valid indexes run from 0 to getDisplayMemoryCount() - 1; any other index throws
        // ArrayIndexOutOfBoundsException.
        return this.slots[index];
    }

    public PadDisplayRegion getActiveSlot() {
        return activeSlot;
    }

    public void setActiveSlot(PadDisplayRegion activeSlot) {
        this.activeSlot = activeSlot;
    }

    public PadDisplayRegion getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(PadDisplayRegion padSlotRegion) {
        this.selectedSlot = padSlotRegion;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
