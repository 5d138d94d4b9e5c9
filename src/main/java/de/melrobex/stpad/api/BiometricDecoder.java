/*
 * Turns a serialized biometric record into a BiometricData. The input may be raw bytes or Base64
 * text, and it is read little-endian: a fixed header first, then one 16-byte record per point.
 * When bit 9 of the sensor-width field is set, the point section is first inflated with
 * java.util.zip. Only format 10 is accepted, and malformed input is reported as SigPadApiException
 * with INVALIDPAR.
 */
package de.melrobex.STPad.api;

import static de.melrobex.STPad.api.exceptions.Error.INVALIDPAR;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;

public final class BiometricDecoder {

  /**
   * Input that Commons Codec accepts as Base64 is decoded first; anything else is parsed as it is.
   */
  public final BiometricData decode(byte[] raw) throws SigPadApiException {
    // check for base64 encoding
    if (Base64.isArrayByteBase64(raw)) {
      raw = Base64.decodeBase64(raw);
    }

    final LittleEndianReader reader = new LittleEndianReader(raw);
    final int format;
    // Header layout: a format int, one further int, then ten values read in the order of the
    // setters below.
    switch (format = reader.readInt()) {
      case 10:
        break;
      default:
        throw new SigPadApiException(INVALIDPAR, String.format("The version %d of the biometric data is not supported", format));
    }
    // This value is read only to advance the reader past it and is discarded.
    reader.readInt();
    final BiometricData data = new BiometricData();
    data.setFormat(format);
    data.setResolution(reader.readShort());
    data.setSensorWidth(reader.readShort());
    data.setSensorHeight(reader.readShort());
    data.setDisplayWidth(reader.readShort());
    data.setDisplayHeight(reader.readShortAsInt());
    data.setPointTotal(reader.readShortAsInt());
    data.setIntervalMs(reader.readShort());
    data.setStrokeCount(reader.readShort());
    data.setImageCount(reader.readShort());
    data.setFlags(reader.readShort());
    this.decodePoints(reader, data);
    return data;
  }

  private void decodePoints(final LittleEndianReader reader, final BiometricData data) throws SigPadApiException {
    try {
      // The compression flag lives in bit 9 (value 512) of the sensor-width field, e.g. a sensor
      // width of 0x0300 marks the points as compressed.
      final boolean compressed = (data.getSensorWidth() & 1 << 9) != 0;
      final LittleEndianReader uncompressedReader;
      if (compressed) {
        // Each point is four ints, so 16 bytes, and there are strokeCount + imageCount points; for
        // example 50 strokes and 0 images expect 800 bytes.
        final int expected = (data.getStrokeCount() + data.getImageCount()) << 4;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(reader.getRemaining());
        final byte[] ubuffer = new byte[1024];
        final Inflater inflater = new Inflater();
        try {
          inflater.setInput(reader.getArray(), reader.getPosition(), reader.getRemaining());
          // Each inflate call is capped at the bytes still missing, so the output never grows past
          // expected; the loop ends when the stream finishes or that size is reached.
          while (!inflater.finished() && baos.size() < expected) {
            final int count = inflater.inflate(ubuffer, 0, Math.min(ubuffer.length, expected - baos.size()));
            // No output while the inflater wants more input or a dictionary means the stream is
            // truncated. The loop stops there, and the short result is then rejected by the length
            // check in readSigData.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
              break;
            }
            baos.write(ubuffer, 0, count);
          }
        } finally {
          // end() releases the inflater's native resources whether inflation succeeded or threw.
          inflater.end();
        }
        uncompressedReader = new LittleEndianReader(baos.toByteArray());
      } else {
        uncompressedReader = reader;
      }
      // decode only lets format 10 through, so this switch reads points; format 11 would throw,
      // and other formats would leave points null.
      switch (data.getFormat()) {
        case 10:
          BiometricDecoder.readSigData(uncompressedReader, data);
          break;
        case 11:
          throw new UnsupportedOperationException();
        default:
          break;
      }
    } catch (final DataFormatException ex) {
      throw new SigPadApiException(INVALIDPAR, "unable to decode biometric points", ex);
    }
  }

  private static void readSigData(final LittleEndianReader reader, final BiometricData result) throws SigPadApiException {
    // The point count comes from strokeCount + imageCount, not from pointTotal.
    final int strokes = result.getStrokeCount() + result.getImageCount();
    // The whole point section is checked for length before reading, so a short buffer fails with
    // INVALIDPAR instead of failing partway through the loop.
    if (reader.getRemaining() < (strokes << 4)) {
      throw new SigPadApiException(INVALIDPAR, "invalid SingData; remaining data length:" + reader.getRemaining() + "; expected:" + (strokes << 4));
    }
    final SigData[] sigData = new SigData[strokes];
    for (int i = 0; i < strokes; i++) {
      int x, y, pressure, timestamp;
      x = reader.readInt();
      y = reader.readInt();
      pressure = reader.readInt();
      timestamp = reader.readInt();
      sigData[i] = new SigData(x, y, pressure, timestamp);
    }
    result.setPoints(sigData);
  }
}
