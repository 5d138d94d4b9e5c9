package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Die Klasse {@link SignDataEncoder} übernimmt die Aufgabe des Encodings der Bio-Daten in das SigData Format.
 * 
 * Hierzu zählen:
 * <ol>
 * <li>das Generieren des Headers</li>
 * <li>die Entpackung der Bio-Daten in {@link List Listen} von Byte[]</li>
 * <li>das Encoding und Kompression bzw. Verschlüsselung sowie Zusammenfügen der Daten<br/>
 * <code>Algorithmus:</code>
 * <ul>
 * <li>Der Header bleibt unkomprimiert und unverschlüsselt</li>
 * <li>Die Nutzdaten werden mit {@link DeflaterOutputStream} komprimiert</li>
 * <li>Optional werden die komprimierten Nutzdaten anschließend verschlüsselt (in der
 * {@link SignDataEncoder#encodeEncrypted(SigData[], int, int, String)})</li>
 * <li>Header und Nutzdaten werden zu einem Byte-Array zusammengefügt</li>
 * </ul></li>
 * </ol>
 */
public final class SignDataEncoder {

  private final SigPadApi api;
  private final int       deviceType;
  private final int       resolutionX;
  private final int       resolutionY;
  private final int       width;
  private final int       height;
  private final int       gapThresholdMs;
  private final int       pressureLevels;

  /**
   * Erzeugt einen neuen Encoder für das übergebene SigPadAPI
   */
  public SignDataEncoder(final SigPadApi api) throws SigPadApiException {
    float scaleW = 1, scaleH = 1;

    final AbstractSigPadDevice device = api.getDeviceHandle();
    final PadInfo driver = device.getDriver();

    final float canvasRatio = driver.getScreenAspectRatio();
    final float padRatio = driver.getAreaAspectRatio();

    if (canvasRatio > padRatio) {
      scaleW = canvasRatio / padRatio;
    } else if (padRatio > canvasRatio) {
      scaleH = padRatio / canvasRatio;
    }

    this.api = api;

    final int modelType = device.getModelType();
    switch (modelType) {
      case 100:
        this.deviceType = 20;
        break;
      default:
        this.deviceType = modelType + 100;
    }
    this.gapThresholdMs = java.lang.Math.round(1000f / api.getSampleRate());
    int scaledWidth = driver.getAreaWidth();
    int scaledHeight = driver.getAreaHeight();
    scaledWidth = scaleW == 1 ? scaledWidth : java.lang.Math.round(scaledWidth * scaleW);
    scaledHeight = scaleH == 1 ? scaledHeight : java.lang.Math.round(scaledHeight * scaleH);
    this.width = scaledWidth;
    this.height = scaledHeight;

    final float widthMM = driver.getPhysicalWidth();
    final float heightMM = driver.getPhysicalHeight();
    final float widthInch = widthMM / 25400f;
    final float heightInch = heightMM / 25400f;
    this.resolutionX = java.lang.Math.round(width / widthInch);
    this.resolutionY = java.lang.Math.round(height / heightInch);

    this.pressureLevels = device.getPressureLevels();
  }

  /**
   * Erzeugt einen neuen Encoder für die übergebenen Parameter
   */
  public SignDataEncoder(final int deviceType,
                         final int resolutionX,
                         final int resolutionY,
                         final int deviceWidth,
                         final int deviceHeight,
                         final int sampleRate,
                         final int pressureLevels) {
    this.api = null;
    this.deviceType = deviceType;
    this.resolutionX = resolutionX;
    this.resolutionY = resolutionY;
    this.width = deviceWidth;
    this.height = deviceHeight;
    this.gapThresholdMs = java.lang.Math.round(1000f / sampleRate);
    this.pressureLevels = pressureLevels;
  }

  final BiometricData buildSignData(final SigData[] sigDatas) {
    // Anzahl der Striche ermitteln
    int strokeCount = 0;
    int lastTimestamp = 0;
    for (final SigData s : sigDatas) {
      if (strokeCount == 0 || (s.timestamp - lastTimestamp) > this.gapThresholdMs) {
        strokeCount++;
      }
      lastTimestamp = s.timestamp;
    }
    final int imageCount = sigDatas.length - strokeCount;

    final BiometricData sd = new BiometricData();
    sd.setPoints(sigDatas);
    sd.setResolution(this.deviceType);
    sd.setSensorWidth(512);
    sd.setImageCount(imageCount);
    sd.setFormat(10);
    sd.setIntervalMs(this.gapThresholdMs);
    sd.setSensorHeight(this.resolutionX);
    sd.setDisplayWidth(this.resolutionY);
    sd.setDisplayHeight(this.width);
    sd.setPointTotal(this.height);
    sd.setStrokeCount(strokeCount);
    sd.setFlags(this.pressureLevels);

    return sd;
  }

  final byte[] encodeEncrypted(final SigData[] sigDatas,
                               final int index,
                               final int algorithm,
                               final String key) throws SigPadApiException,
                                                InvalidKeyException,
                                                NoSuchAlgorithmException,
                                                NoSuchPaddingException,
                                                IllegalBlockSizeException,
                                                BadPaddingException {
    int compressVersion = 0;
    String aesType = null;
    switch (algorithm) {
      case 1:
        compressVersion = 10;
        break;
      case 4:
        compressVersion = 10;
        aesType = "RSA";
        break;
      case 8:
        compressVersion = 10;
        aesType = "Blowfish";
        break;
      case 16:
        // Format 11 enthält bereits AES-verschlüsselte Daten
        compressVersion = 11;
        break;
    }

    byte[] encodedBeforeEncryption = this.encodeCompressed(sigDatas, index, compressVersion);
    if (aesType == null) {
      return encodedBeforeEncryption;
    }

    byte[] encodedAfterEncryption;
    final byte[] encrypt = new byte[encodedBeforeEncryption.length - 28];
    for (int i = 0; i < encrypt.length; i++) {
      encrypt[i] = encodedBeforeEncryption[i + 28];
    }

    final Cipher cipher = Cipher.getInstance(aesType);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), aesType));
    final byte[] encodedBase64WithoutBuild = cipher.doFinal(encrypt);
    encodedAfterEncryption = encodedBase64WithoutBuild;

    final byte[] completeArray = new byte[encodedAfterEncryption.length + 28];

    // unverschlüsselten Header (28 Bytes) übernehmen
    for (int i = 0; i < 28; i++) {
      completeArray[i] = encodedBeforeEncryption[i];
    }
    // verschlüsselte Nutzdaten anhängen
    for (int i = 0; i < encodedAfterEncryption.length; i++) {
      completeArray[i + 28] = encodedAfterEncryption[i];
    }

    // Header-Feld ab Offset 10 mit 0x208 überschreiben
    final byte[] intByte = intToBytes2(0x208);
    for (int i = 0; i < intByte.length; i++) {
      completeArray[i + 10] = intByte[i];
    }

    return completeArray;
  }

  private byte[] encodeCompressed(final SigData[] sigDatas,
                                  final int window,
                                  final int version) throws SigPadApiException {
    // seperate points in strokes corresponding to timestamp
    final List<List<SigData>> strokes = new ArrayList<>(0);
    int lastTimestamp = 0;
    // durch die Datenpunkte gehen
    for (final SigData s : sigDatas) {
      // Wenn keine Striche oder Zeitabstand zu groß
      final List<SigData> stroke;
      if (strokes.isEmpty() || (s.timestamp - lastTimestamp) > this.gapThresholdMs) {
        // neu anlegen
        stroke = new ArrayList<SigData>();
        strokes.add(stroke);

      } else {
        // ansonsten zum letzten Strich hinzufügen
        stroke = strokes.get(strokes.size() - 1);
      }
      stroke.add(s);
      lastTimestamp = s.timestamp;
    }

    final List<byte[]> header = new ArrayList<byte[]>();
    // Add magic number (Algorithmus-Typ)
    header.add(intToBytes4(version));
    // Add Format
    header.add(intToBytes4(1));
    // Add Resolution (Device-Typ)
    header.add(intToBytes2(this.deviceType));
    // Add Sensor Dimension
    switch (version) {
      case 10:
        header.add(intToBytes2(512));
        break;
      case 11:
        header.add(intToBytes2(528));
        break;
      default:
        throw new SigPadApiException(Error.INTERNAL, "Internal error: unsupported SignData version.");
    }
    // Add resolution X
    header.add(intToBytes2(this.resolutionX));
    // Add resolution y
    header.add(intToBytes2(this.resolutionY));
    // Add device width in pixel
    header.add(intToBytes2(this.width));
    // Add device height in pixel
    header.add(intToBytes2(this.height));
    // Add threshold (ms) / Intervall
    header.add(intToBytes2(this.gapThresholdMs));
    // Add stroke count
    header.add(intToBytes2(strokes.size()));
    // Add clearCount
    header.add(intToBytes2(sigDatas.length - strokes.size()));
    // Add pressureLevels Pl
    header.add(intToBytes2(this.pressureLevels));

    final List<byte[]> encodedContent;
    switch (version) {
      case 10:
        encodedContent = this.encodePoints(strokes);
        break;
      case 11:
        if (this.api == null) {
          throw new SigPadApiException(Error.INTERNAL, "No SigPadApi has been passed!");
        }

        final AesBioData aesSigData = this.api.takeKeyBlock(window);

        // Add AES signData format and length
        encodedContent = new ArrayList<byte[]>();
        // Add length of RSA encrypted AES key
        encodedContent.add(intToBytes2(aesSigData.getRsaEncAesKey().length));
        // Add length of AES encrypted SigData
        encodedContent.add(intToBytes2(aesSigData.getAesEncSigData().length));
        // Add actual RSA encrypted AES key
        encodedContent.add(aesSigData.getRsaEncAesKey());
        // Add actual AES encrypted SigData
        encodedContent.add(aesSigData.getAesEncSigData());
        break;
      default:
        throw new SigPadApiException(Error.INTERNAL, "Internal error: unsupported SignData version.");
    }

    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    final DeflaterOutputStream dos = new DeflaterOutputStream(bos);
    final ByteArrayOutputStream result = new ByteArrayOutputStream();

    try {
      for (final byte[] e : encodedContent) {
        dos.write(e, 0, e.length);
      }
      dos.close();

      for (final byte[] h : header) {
        result.write(h, 0, h.length);
      }

      final byte[] zip = bos.toByteArray();
      result.write(zip, 0, zip.length);
      result.close();
    } catch (final IOException e) {
      throw new SigPadApiException(Error.INTERNAL, "Interner Fehler aufgetreten: " + e.getMessage(), e);
    }

    final byte[] encodedBeforeEncryption = result.toByteArray();

    return encodedBeforeEncryption;
  }

  // Punkte und Strich-Indizes als Byte-Arrays serialisieren
  private static List<byte[]> encodePoints(final List<List<SigData>> strokes) {
    final List<byte[]> encodedContent = new ArrayList<byte[]>();
    int totalAmounts = 0;
    // Punkte hinzufügen
    for (final List<SigData> stroke : strokes) {
      for (final SigData point : stroke) {
        // Add x
        encodedContent.add(intToBytes4(point.positionX));
        // Add y
        encodedContent.add(intToBytes4(point.positionY));
        // Add pressure
        encodedContent.add(intToBytes4(point.pressure));
        // Add timestamp
        encodedContent.add(intToBytes4(point.timestamp));
      }
    }

    // lastStrokePoint-Indices berechnen (wird immer mit hinzugefügt)
    for (final List<SigData> stroke : strokes) {
      if (stroke == strokes.get(strokes.size() - 1)) {
        totalAmounts = 0;
      } else {
        totalAmounts += stroke.size();
      }
      // Add accumulated point count
      encodedContent.add(intToBytes4(totalAmounts));
      // Add Flag
      final byte[] intFlag = intToBytes4(0);
      encodedContent.add(intFlag);
    }
    return encodedContent;
  }

  // Hilfsfunktion für int to byte conversion - 2 Bytes
  private static byte[] intToBytes2(final int i) {
    return intToBytes(i, 2);
  }

  // Hilfsfunktion für int to byte conversion - 4 Bytes
  private static byte[] intToBytes4(final int i) {
    return intToBytes(i, 4);
  }

  // Hilfsfunktion für int to byte conversion (Little Endian) - allgemeine Variante
  private static byte[] intToBytes(final int i, final int stringSize) {
    final byte[] res = new byte[stringSize];
    final int hexLength = stringSize * 2;
    final StringBuilder input = new StringBuilder(Integer.toHexString(i));

    while (input.length() < hexLength) {
      input.insert(0, '0');
    }

    for (int unInteger = 0; unInteger < stringSize; unInteger++) {
      final int offset = unInteger << 1;
      final String hex = input.substring(offset, offset + 2);
      res[(res.length - 1) - unInteger] = (byte) Integer.parseInt(hex, 16);
    }
    return res;
  }
}
