/*
 * Converts a BufferedImage into the byte layouts the pad accepts, each wrapped with a format code,
 * a pixel size, a colour count and an optional RGB565 palette. encodeMono packs non-white pixels
 * into row-aligned bit planes with a fixed white/black palette. encodeAuto reduces every pixel to
 * RGB565, counts distinct colours into a palette, then picks a run-length encoding: packed 1-bit
 * data for exactly two colours, palette indices through encodeIndexedRle for up to 256, or raw
 * 16-bit colours through encodeDirectRle beyond that. Each encoder fills a growing
 * ByteArrayOutputStream and returns a new holder whose fields are final.
 */
package de.melrobex.STPad;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import de.melrobex.STPad.driver.PadDataEncoder;

/**
 * Image encoding helper class.
 * 
 */
final class EncodedImage {
    /**
     * Format code set by the encoder: 0 for mono bit planes, 3 for packed two-colour RLE, 4 for
     * indexed RLE and 2 for direct RGB565 RLE.
     */
    private final int format;
    /**
     * 1 or 2 as set by the encoder; 2 is used only for direct RGB565 output, where every colour
     * takes two bytes.
     */
    private final int pixelSize;
    private final byte[] data;
    /**
     * Palette entry count, and below it the RGB565 palette; the palette is null for indexed RLE,
     * whose entries are written at the start of data instead, and for direct RLE.
     */
    private final int colorCount;
    private final short[] palette;

    private EncodedImage(int format, int pixelSize, byte[] data, int colorCount, short[] palette) {
        this.format = format;
        this.pixelSize = pixelSize;
        this.data = data;
        this.colorCount = colorCount;
        this.palette = palette;
    }

    private EncodedImage(int format, int pixelSize, byte[] data) {
        this(2, 2, data, 0, null);
    }

    final int getFormat() {
        return format;
    }

    final int getPixelSize() {
        return pixelSize;
    }

    final int getDataLength() {
        return data.length;
    }

    /**
     * Returns the internal array itself, so a caller's changes to it show up in this object.
     */
    final byte[] getData() {
        return data;
    }

    final int getColorCount() {
        return colorCount;
    }

    final short[] getPalette() {
        return palette;
    }

    /**
     * Packs each row into bytes, most significant bit first, setting a bit for every pixel whose
     * ARGB value differs from opaque white, so any other colour, even near-white or transparent,
     * counts as ink. bitOffset puts the first pixels of every row into a partly filled byte; each
     * row then continues on byte boundaries and its last byte is padded with zero bits.
     */
    static EncodedImage encodeMono(BufferedImage image, int bitOffset) {
        // Initial capacity only: (width-1)/8+1 bytes cover a row and one more allows for the
        // offset byte, e.g. width 10 gives 3 bytes per row; the stream grows if more is needed.
        int encodedBufferSize = ((image.getWidth() - 1) / 8 + 2) * image.getHeight();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(encodedBufferSize);
        // Only the remainder matters: an offset of 11 behaves like 3, and any multiple of 8 skips
        // the partial byte entirely.
        int bitsLeftInByte = bitOffset % 8;

        for (int y = 0; y != image.getHeight(); ++y) {
            int x = 0;
            int valueMask;
            // Example with bitsLeftInByte 3: the first byte takes 5 pixels into masks 16, 8, 4, 2,
            // 1 and its top three bits stay zero.
            if (bitsLeftInByte != 0) {
                valueMask = 0;
                int filledBits = 8 - bitsLeftInByte;
                int byteBitMask = 128 >> bitsLeftInByte;

                while (filledBits != 0 && x != image.getWidth()) {
                    if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                        valueMask |= byteBitMask;
                    }

                    --filledBits;
                    ++x;
                    byteBitMask = byteBitMask == 1 ? 128 : byteBitMask >> 1;
                }

                // Written even when the row is narrower than the free bits, so every row starts
                // with this byte.
                buffer.write((byte) valueMask);
            }

            // Remaining pixels go eight per byte; a short final group leaves the low bits zero,
            // e.g. 3 leftover pixels use masks 128, 64 and 32.
            while (x != image.getWidth()) {
                valueMask = 0;
                int bitsToFill = 8;

                for (int bitMask = 128; bitsToFill != 0 && x != image.getWidth(); ++x) {
                    if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                        valueMask |= bitMask;
                    }

                    --bitsToFill;
                    bitMask >>= 1;
                }

                buffer.write((byte) valueMask);
            }
        }

        // Index 0 (bit clear) maps to RGB565 white and index 1 (bit set) to black, matching the
        // bit rule above.
        short[] rgb565Palette = new short[2];
        rgb565Palette[0] = (short) 0xffff;
        rgb565Palette[1] = (short) 0;
        return new EncodedImage(0, 1, buffer.toByteArray(), 2, rgb565Palette);
    }

    /**
     * Counts distinct RGB565 colours while converting, then chooses the encoding: exactly two
     * colours give format 3 with a separate palette, zero, one or three to 256 colours go to
     * encodeIndexedRle, and more than 256 go to encodeDirectRle. enableRleOptimizations is passed
     * through and changes chunk lengths and header forms in each encoder.
     */
    static EncodedImage encodeAuto(BufferedImage image, boolean enableRleOptimizations) {
        int[] rgb565colorData = new int[image.getWidth() * image.getHeight()];
        byte[] paletteColorData = new byte[image.getWidth() * image.getHeight()];
        // Lookup from RGB565 value to palette index; its 65536 entries cover every 16-bit colour.
        short[] rgb565colorPalettePosition = new short[65536];
        java.util.Arrays.fill(rgb565colorPalettePosition, (short) -1);// initialize all colors with unused
        short[] rgb565colorPalette = new short[256];
        // Counts distinct colours but never passes 257, which marks that the palette overflowed.
        short palettedColorCount = 0;
        int pix = 0;

        // create indexed rgb565 color data for palletted images
        for (int y = 0; y < image.getHeight(); ++y) {
            for (int x = 0; x < image.getWidth(); ++x) {
                int rgb = image.getRGB(x, y);
                // Keeps the top 5 red, 6 green and 5 blue bits and drops alpha: for 0xFF8040 red
                // gives 0xF800, green 0x80<<3 = 0x0400, blue 0x40>>3 = 0x0008, so 0xFC08.
                rgb565colorData[pix] = (((rgb >> 16) & 0xFF) << 8) & 0xF800 | ((((rgb >> 8) & 0xFF) << 3) & 0x07E0) | (((rgb & 0xFF) >> 3) & 0x1F);
                // Once 257 is reached this block is skipped and paletteColorData stays partly
                // filled; it is then not used, because that case goes to the direct encoder with
                // rgb565colorData.
                if (palettedColorCount <= 256) {
                    if (rgb565colorPalettePosition[rgb565colorData[pix]] == (short) -1) {
                        // The 257th distinct colour gets no index but still raises the count to
                        // 257, which switches off further palette work.
                        if (palettedColorCount < 256) {
                            rgb565colorPalettePosition[rgb565colorData[pix]] = palettedColorCount;
                            rgb565colorPalette[palettedColorCount] = (short) rgb565colorData[pix];
                            paletteColorData[pix] = (byte) ((short) palettedColorCount);
                        }
                        ++palettedColorCount;
                    } else {
                        paletteColorData[pix] = (byte) rgb565colorPalettePosition[rgb565colorData[pix]];
                    }
                }
                ++pix;
            }
        }

        // encode palettebpp2
        if (palettedColorCount == 2) {
            // Index 0 is the first colour met in row-by-row scan order, index 1 the second.
            short[] palette = Arrays.copyOf(rgb565colorPalette, (int) palettedColorCount);
            boolean useAggressiveRle = enableRleOptimizations;
            short[] finalPalette = palette;
            byte[] rleInput = paletteColorData;
            // First pass packs one bit per pixel across the whole image, not per row, eight pixels
            // per byte with the most significant bit first; e.g. 20 pixels give 3 bytes and the
            // last 4 bits of the third byte stay zero.
            byte[] rleOutput = new byte[(rleInput.length + 7) / 8];
            int rleInputRest = rleInput.length;
            int rleInputIdx = 0;
            int rleOutputIdx = 0;
            while (rleInputRest != 0) {
                byte outByte = 0;
                int outBitMask = 128;
                int validBits = 8;
                while (validBits != 0 && rleInputRest != 0) {
                    if (rleInput[rleInputIdx] != 0) {
                        outByte |= outBitMask;
                    }
                    --rleInputRest;
                    rleInputIdx++;
                    --validBits;
                    outBitMask >>= 1;
                }
                rleOutput[rleOutputIdx] = outByte;
                ++rleOutputIdx;
            }
            ByteArrayOutputStream rleBuffer = new ByteArrayOutputStream(rleOutput.length);
            int rle2Rest = rleOutput.length;
            int rle2Idx = 0;
            // Second pass run-length codes the packed bytes. The top two header bits give the
            // kind: 10 for a one-byte equal run up to 63, 11 for a two-byte equal run up to 16383,
            // 00 for a one-byte literal up to 63 and 01 for a two-byte literal up to 16383; the
            // remaining bits hold the count.
            while (rle2Rest != 0) {
                byte lastColor = rleOutput[rle2Idx];
                // A lone last byte becomes a literal of length one; rle2Idx is not advanced
                // because the loop ends here.
                if (rle2Rest == 1) {
                    rleBuffer.write(1);
                    rleBuffer.write(lastColor);
                    --rle2Rest;
                    continue;
                }
                // Two equal bytes start a run, extended while the next byte still matches and
                // input remains; e.g. 5 copies of 0xAA become 0x85 0xAA without optimisations.
                if (rleOutput[rle2Idx] == rleOutput[rle2Idx + 1]) {
                    int rle2Value = lastColor;
                    int rle2NumEqual = 2;
                    rle2Idx += 2;
                    while (rle2NumEqual < rle2Rest && rleOutput[rle2Idx] == rle2Value) {
                        ++rle2Idx;
                        ++rle2NumEqual;
                    }
                    rle2Rest -= rle2NumEqual;
                    while (rle2NumEqual != 0) {
                        int rleCnt;
                        // With optimisations every run is cut into chunks of at most 3, each with
                        // a two-byte header, so 5 equal bytes b become 0xC0 3 b 0xC0 2 b.
                        if (useAggressiveRle) {
                            rleCnt = rle2NumEqual > 3 ? 3 : rle2NumEqual;
                            rleBuffer.write((byte) (0xC0 | ((byte) (rleCnt >> 8))));
                            rleBuffer.write((byte) rleCnt);
                        } else if (rle2NumEqual <= 63) {
                            rleCnt = rle2NumEqual;
                            rleBuffer.write((byte) (0x80 | (byte) (rleCnt)));
                        } else {
                            rleCnt = rle2NumEqual > 16383 ? 16383 : rle2NumEqual;
                            rleBuffer.write((byte) (0xC0 | ((byte) (rleCnt >> 8))));
                            rleBuffer.write((byte) rleCnt);
                        }
                        rleBuffer.write(lastColor);
                        rle2NumEqual -= rleCnt;
                    }
                } else {
                    // Literal group: it grows until the next three bytes are equal, so pairs stay
                    // inside it. The rle3NumDiffer >= rle2Rest - 2 test stops the triple check
                    // from reading past the end and takes the last two bytes in without
                    // comparison. Example: A B C C C gives a literal A B followed by a run of
                    // three C.
                    int rle3NumDiffer = 1;
                    rle2Idx++;
                    while (rle3NumDiffer < rle2Rest && (rle3NumDiffer >= rle2Rest - 2 || (rleOutput[rle2Idx] != rleOutput[rle2Idx + 1] || rleOutput[rle2Idx] != rleOutput[rle2Idx + 2]))) {
                        ++rle2Idx;
                        ++rle3NumDiffer;
                    }
                    rle2Rest -= rle3NumDiffer;
                    while (rle3NumDiffer != 0) {
                        int rleRemaining;
                        // With optimisations literals are also cut into chunks of at most 3, each
                        // using the two-byte header 0x40 with the count in the second byte.
                        if (useAggressiveRle) {
                            rleRemaining = rle3NumDiffer > 3 ? 3 : rle3NumDiffer;
                            rleBuffer.write((byte) (0x40 | ((byte) (rleRemaining >> 8))));
                            rleBuffer.write((byte) rleRemaining);
                        } else if (rle3NumDiffer <= 63) {
                            rleRemaining = rle3NumDiffer;
                            rleBuffer.write((byte) rleRemaining);
                        } else {
                            rleRemaining = rle3NumDiffer > 16383 ? 16383 : rle3NumDiffer;
                            rleBuffer.write((byte) (0x40 | ((byte) (rleRemaining >> 8))));
                            rleBuffer.write((byte) rleRemaining);
                        }
                        int differIndex = 0;
                        int n = rleRemaining;

                        // the bytes not yet written start rle3NumDiffer bytes before rle2Idx
                        while (differIndex < n) {
                            rleBuffer.write(rleOutput[rle2Idx - rle3NumDiffer + differIndex]);
                            ++differIndex;
                        }
                        rle3NumDiffer -= rleRemaining;
                    }
                }
            }
            // The palette is kept in its own field here rather than inside data, unlike the
            // indexed encoder.
            return new EncodedImage(3, 1, rleBuffer.toByteArray(), (int) 2, finalPalette);
        } else {
            // Covers 0, 1 and 3 to 256 colours; an empty image reaches encodeIndexedRle with no
            // palette entries and no indices.
            if (palettedColorCount <= 256) {
                short[] palette = Arrays.copyOf(rgb565colorPalette, (int) palettedColorCount);
                return encodeIndexedRle(paletteColorData, palette, enableRleOptimizations);
            } else {
                // encode rle565
                return EncodedImage.encodeDirectRle(rgb565colorData, enableRleOptimizations);
            }
        }

    }

    /**
     * Writes the palette first, two bytes per RGB565 entry via PadDataEncoder.encodeShort, then
     * run-length codes the one-byte palette indices with the same header scheme as the two-colour
     * pass. With optimisations runs and literals are cut into chunks of at most 32 and always take
     * the one-byte header; without, counts up to 63 use one byte and longer ones two, capped at
     * 16383 per chunk.
     */
    private static EncodedImage encodeIndexedRle(byte[] rleInput, short[] palette, boolean enableRleOptimizations) {
        byte[] twoByteBuffer = new byte[2];
        ByteArrayOutputStream rleBuffer = new ByteArrayOutputStream(rleInput.length);

        for (short paletteColor : palette) {
            PadDataEncoder.encodeShort(twoByteBuffer, 0, paletteColor);
            rleBuffer.write(twoByteBuffer, 0, 2);
        }

        int rleRest = rleInput.length;
        int rleIdx = 0;
        while (rleRest != 0) {
            byte rleValue = rleInput[rleIdx];
            // The final single index becomes a literal of one: header 1, then the index.
            if (rleRest == 1) {
                rleBuffer.write(1);
                rleBuffer.write(rleValue);
                --rleRest;
                continue;
            }
            if (rleInput[rleIdx] == rleInput[rleIdx + 1]) {
                rleIdx += 2;
                int rleNumEqual = 2;
                // Scanning stops at the first different index or the end of input; e.g. indices 7
                // 7 7 2 give a run of 3 written as 0x83 7.
                while (rleNumEqual < rleRest && rleInput[rleIdx] == rleValue) {
                    ++rleIdx;
                    ++rleNumEqual;
                }

                rleRest -= rleNumEqual;

                // A run longer than one chunk repeats header and value; without optimisations a
                // run of 20000 gives 16383 as 0xFF 0xFF, then 3617 as 0xCE 0x21, each followed by
                // the index.
                while (rleNumEqual != 0) {
                    int rleCnt0;
                    if (enableRleOptimizations) {
                        rleCnt0 = rleNumEqual > 32 ? 32 : rleNumEqual;
                        rleBuffer.write((byte) (128 | (byte) rleCnt0));
                    } else if (rleNumEqual <= 63) {
                        rleCnt0 = rleNumEqual;
                        rleBuffer.write((byte) (128 | (byte) rleCnt0));
                    } else {
                        rleCnt0 = rleNumEqual > 16383 ? 16383 : rleNumEqual;
                        rleBuffer.write((byte) (192 | (byte) (rleCnt0 >> 8)));
                        rleBuffer.write((byte) rleCnt0);
                    }

                    rleBuffer.write(rleValue);
                    rleNumEqual -= rleCnt0;
                }
                continue;
            }

            rleIdx++;
            int rle1 = 1;
            // Same literal rule as the two-colour pass: stop before three equal indices, and take
            // the last two indices in without the triple check.
            while (rle1 < rleRest && (rle1 >= rleRest - 2 || rleInput[rleIdx] != rleInput[rleIdx + 1] || rleInput[rleIdx] != rleInput[rleIdx + 2])) {
                ++rleIdx;
                ++rle1;
            }

            rleRest -= rle1;

            while (rle1 != 0) {
                int rleCnt1;
                if (enableRleOptimizations) {
                    rleCnt1 = rle1 > 32 ? 32 : rle1;
                    rleBuffer.write((byte) rleCnt1);
                } else if (rle1 <= 63) {
                    rleCnt1 = rle1;
                    rleBuffer.write((byte) rleCnt1);
                } else {
                    rleCnt1 = rle1 > 16383 ? 16383 : rle1;
                    rleBuffer.write((byte) (64 | (byte) (rleCnt1 >> 8)));
                    rleBuffer.write((byte) rleCnt1);
                }

                // the bytes not yet written start rle1 bytes before rleIdx
                for (int rleCnt2 = 0; rleCnt2 < rleCnt1; ++rleCnt2) {
                    rleBuffer.write(rleInput[rleIdx - rle1 + rleCnt2]);
                }

                rle1 -= rleCnt1;
            }
        }

        byte[] rleFile1 = rleBuffer.toByteArray();
        // Colour count comes from palette.length, and the palette field stays null because the
        // entries already lead the data.
        return new EncodedImage(4, 1, rleFile1, palette.length, null);
    }

    /**
     * Run-length codes RGB565 values directly, writing every header and every colour as a 16-bit
     * value through PadDataEncoder.encodeShort. A header with the top bit set (0x8000 | n) is a
     * run followed by one colour; otherwise n literal colours follow. Chunks are capped at 64 with
     * optimisations and at 32767, the 15 bits below the flag, without.
     */
    private static EncodedImage encodeDirectRle(int[] rleInput, boolean enableRleOptimizations) {
        byte[] twoByteBuffer = new byte[2];
        ByteArrayOutputStream rleBuffer = new ByteArrayOutputStream(rleInput.length);
        int rleRest = rleInput.length;
        int rleIdx = 0;

        while (rleRest != 0) {
            int rleValue = rleInput[rleIdx];
            // A lone last colour is written as header 1 followed by the colour.
            if (rleRest == 1) {
                PadDataEncoder.encodeShort(twoByteBuffer, 0, (short) 1);
                rleBuffer.write(twoByteBuffer, 0, 2);
                PadDataEncoder.encodeShort(twoByteBuffer, 0, (short) rleValue);
                rleBuffer.write(twoByteBuffer, 0, 2);
                --rleRest;
                continue;
            }
            if (rleInput[rleIdx] == rleInput[rleIdx + 1]) {
                rleIdx += 2;
                int rleNumEqual = 2;

                for (; rleNumEqual < rleRest && rleInput[rleIdx] == rleValue; ++rleIdx) {
                    ++rleNumEqual;
                }

                rleRest -= rleNumEqual;

                // E.g. 100 equal pixels with optimisations give two chunks, 0x8040 and 0x8024,
                // each followed by the colour.
                while (rleNumEqual != 0) {
                    int rleCnt;
                    if (enableRleOptimizations) {
                        rleCnt = rleNumEqual > 64 ? 64 : rleNumEqual;
                    } else {
                        rleCnt = rleNumEqual > 32767 ? 32767 : rleNumEqual;
                    }

                    PadDataEncoder.encodeShort(twoByteBuffer, 0, (short) (32768 | (short) rleCnt));
                    rleBuffer.write(twoByteBuffer, 0, 2);
                    PadDataEncoder.encodeShort(twoByteBuffer, 0, (short) rleValue);
                    rleBuffer.write(twoByteBuffer, 0, 2);
                    rleNumEqual -= rleCnt;
                }
                continue;
            }

            int rle = 1;

            // Literal rule matches the other encoders: stop before three equal values, taking the
            // last two in without comparison.
            for (++rleIdx; rle < rleRest && (rle >= rleRest - 2 || rleInput[rleIdx] != rleInput[rleIdx + 1] || rleInput[rleIdx] != rleInput[rleIdx + 2]); ++rleIdx) {
                ++rle;
            }

            rleRest -= rle;

            while (rle != 0) {
                int rleCnt;
                if (enableRleOptimizations) {
                    rleCnt = rle > 64 ? 64 : rle;
                } else {
                    rleCnt = rle > 32767 ? 32767 : rle;
                }

                PadDataEncoder.encodeShort(twoByteBuffer, 0, (short) rleCnt);
                rleBuffer.write(twoByteBuffer, 0, 2);

                // the values not yet written start rle values before rleIdx
                for (int rleCnt2 = 0; rleCnt2 < rleCnt; ++rleCnt2) {
                    PadDataEncoder.encodeShort(twoByteBuffer, 0, (short) rleInput[rleIdx - rle + rleCnt2]);
                    rleBuffer.write(twoByteBuffer, 0, 2);
                }

                rle -= rleCnt;
            }
        }

        byte[] rleFile = rleBuffer.toByteArray();
        // This constructor stores format 2, pixel size 2, colour count 0 and no palette.
        return new EncodedImage(2, 2, rleFile);
    }
}
