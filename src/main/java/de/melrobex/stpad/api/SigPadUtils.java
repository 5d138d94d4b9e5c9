package de.melrobex.STPad.api;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public final class SigPadUtils {

  enum OsType {
    UNKNOWN, LINUX, WINDOWS, MAC
  }

  private final static Logger logger = Logger.getLogger(SigPadUtils.class.getName());

  private final static OsType osType = detectOs();

  private SigPadUtils() {
  }

  private static OsType detectOs() {
    OsType result = OsType.UNKNOWN;
    try {
      String osName = System.getProperty("os.name");
      if (osName != null) {
        osName = osName.toLowerCase(Locale.ENGLISH);
        if (osName.startsWith("linux")) {
          result = OsType.LINUX;
        } else if (osName.startsWith("windows")) {
          result = OsType.WINDOWS;
        } else if (osName.startsWith("mac")) {
          result = OsType.MAC;
        }
        // any other system name stays UNKNOWN
      }
    } catch (SecurityException ex) {
      // os.name is not readable - stays UNKNOWN
    }
    return result;
  }

  public static byte[] toHash(BufferedImage image) {
    int hashValue = Arrays.hashCode(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
    byte[] result = new byte[4];
    result[0] = (byte) (hashValue >> 24);
    result[1] = (byte) (hashValue >>> 16);
    result[2] = (byte) (hashValue >>> 8);
    result[3] = (byte) hashValue;
    return result;
  }

  public static byte[] reverseArray(byte[] array) {
    if (array == null) {
      return null;
    }

    byte[] reversedArray = new byte[array.length];
    for (int i = 0; i < reversedArray.length; i++) {
      reversedArray[i] = array[reversedArray.length - i - 1];
    }

    return reversedArray;
  }

  public static void swapArray(byte[] array) {
    if (array != null) {
      for (int i = 0; i < array.length / 2; i++) { //NOSONAR
        byte temp = array[i];
        array[i] = array[array.length - i - 1]; //NOSONAR
        array[array.length - i - 1] = temp; //NOSONAR
      }
    }
  }

  public static BufferedImage shrink(BufferedImage bufferedImage, Color transparentColor,
      int minWidth, int verticalPadding) {

    int left = bufferedImage.getWidth();
    int right = 0;
    int upper = bufferedImage.getHeight();
    int lower = 0;
    for (int i = 0; i < bufferedImage.getWidth(); i++) {
      for (int j = 0; j < bufferedImage.getHeight(); j++) {
        if (bufferedImage.getRGB(i, j) != transparentColor.getRGB()) {
          if (i > right) {
            right = i;
          }
          if (i < left) {
            left = i;
          }
          if (j > lower) {
            lower = j;
          }
          if (j < upper) {
            upper = j;
          }
        }
      }
    }

    right++;
    lower++;
    int newWidth = right - left;
    if (newWidth < minWidth) {
      newWidth = minWidth;
    }
    int newHeight = lower - upper + verticalPadding;

    if ((newWidth > 1) && (newHeight > 1)) {
      BufferedImage bufferedImageNew = new BufferedImage(newWidth, newHeight,
          bufferedImage.getType());

      Graphics2D graphics = bufferedImageNew.createGraphics();
      graphics.setBackground(transparentColor);
      graphics.clearRect(0, 0, bufferedImageNew.getWidth(),
          bufferedImageNew.getHeight());
      graphics.drawImage(bufferedImage, 0, verticalPadding, right - left, newHeight, left, upper,
          right, lower, null);
      graphics.dispose();

      return bufferedImageNew;
    }
    return bufferedImage;
  }

  public static int[] getIncrementalArray(int i, int start) {
    int[] array = new int[i];
    for (int j = 0, k = start; j < i; j++, k++) {
      array[j] = k;
    }
    return array;
  }

  public static byte[] getFileContent(File path) throws IOException {
    FileInputStream input = new FileInputStream(path);
    try {
      return getStreamContent(input);
    } finally {
      input.close();
    }
  }

  public static void setFileContent(File path, byte[] content) throws IOException {
    OutputStream output = new FileOutputStream(path);
    try {
      output.write(content);
    } finally {
      output.close();
    }
  }

  public static byte[] getStreamContent(InputStream input) throws IOException {
    if (input == null) {
      return null;
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      copyStream(input, buffer);
    } finally {
      buffer.close();
    }

    return buffer.toByteArray();
  }

  public static void copyStream(InputStream in, OutputStream out) throws IOException {
    int bufferSize = 4 * 4096;
    byte[] data = new byte[bufferSize];
    for (int len; (len = in.read(data)) != -1;) {
      out.write(data, 0, len);
    }
  }

  public static byte[] getURLContent(URL url) throws IOException {
    if (url == null) {
      return null;
    }

    InputStream input = url.openStream();
    try {
      return getStreamContent(input);
    } finally {
      input.close();
    }
  }

  public static float getScale(float actualValue, float originValue, float desiredValue,
      float maxValue) {
    float scale = desiredValue / actualValue;
    if ((originValue * scale) > maxValue) {
      scale = maxValue / originValue;
    }
    return scale;
  }

  /**
   * @param currentPreasure
   * @param minPenWidth
   * @param maxPenWidth
   * @deprecated - use {@link #getPenWidth(int,int,float,float)}
   */
  @Deprecated
  public static float getPenWidth(int currentPreasure, float minPenWidth, float maxPenWidth) {
    float scale = (maxPenWidth - minPenWidth) / 1024;
    return (scale * currentPreasure) + minPenWidth;
  }

  public static float getPenWidth(int currentVelocity, int maxVelocity, float minPenWidth,
      float maxPenWidth) {
    float scale = (maxPenWidth - minPenWidth) / maxVelocity;
    return (scale * currentVelocity) + minPenWidth;
  }

  public static Color getPenColor(int currentVelocity, int maxVelocity, Color defaultColor) {
    int midVelo = Math.round(maxVelocity / 2f);
    Color color = defaultColor;
    if (currentVelocity != midVelo) {
      int step = Math.max(1, Math.round(maxVelocity / 5f));
      if (currentVelocity > midVelo) {
        for (int i = currentVelocity; i > midVelo; i = i - step) {
          color = color.darker();
        }
      } else {
        for (int i = currentVelocity; i < midVelo; i = i + step) {
          color = color.brighter();
        }
      }
    }
    return color;
  }

  public static void showImageDialog(BufferedImage image, String title) {
    ImageIcon ii = new ImageIcon();
    ii.setImage(image);
    JOptionPane.showMessageDialog(null, ii, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void invertImage(BufferedImage image, int x, int y, int w, int h) {
    int toX = x + w;
    int toY = y + h;
    for (int i = x; i < toX; i++) {
      for (int j = y; j < toY; j++) {
        int rgb = image.getRGB(i, j);
        int rgbc = rgb & 0x00FFFFFF;

        if (!(rgbc == 0x808080 || rgbc == 0x7F7F7F)) {
          image.setRGB(i, j, (rgb & 0xFF000000) | (0x00FFFFFF - rgbc));
        }
      }
    }
  }

  public static int invertColor(int argb) {
    return 0xFF000000 | (0x00FFFFFF - (argb & 0x00FFFFFF));
  }

  public static BufferedImage cloneImage(BufferedImage image) {
    if (image == null) {
      return null;
    }
    ColorModel cm = image.getColorModel();
    boolean isPremultiplied = cm.isAlphaPremultiplied();
    WritableRaster raster = image.copyData(image.getRaster().createCompatibleWritableRaster());
    return new BufferedImage(cm, raster, isPremultiplied, null);
  }

  public static void replaceColor(BufferedImage image, Color oldColor, Color newColor) {
    if (image != null) {
      int oldc = oldColor.getRGB();
      int newc = newColor.getRGB();
      for (int i = 0; i < image.getWidth(); i++) {
        for (int j = 0; j < image.getHeight(); j++) {
          if (image.getRGB(i, j) == oldc) {
            image.setRGB(i, j, newc);
          }
        }
      }
    }
  }

  public static BufferedImage scaleImage(BufferedImage image, float scaleWidth,
      float scaleHeight) {
    if ((scaleWidth == 1f) && (scaleHeight == 1f)) {
      return image;
    } else {
      return resizeImage(image, Math.round(image.getWidth() * scaleWidth),
          Math.round(image.getHeight() * scaleHeight));
    }
  }

  public static BufferedImage resizeImage(BufferedImage image, int width, int height) {
    if ((width <= 0) || (height <= 0)) {
      return image;
    }
    BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = resizedImage.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    graphics.drawImage(image, 0, 0, width, height, 0, 0, image.getWidth(), image.getHeight(), null);
    graphics.dispose();
    return resizedImage;
  }

  public static BufferedImage scaledImageDetail(BufferedImage origin, int x, int y, int width,
      int height, float scaleWidth, float scaleHeight) {

    int toX = x + width;
    int toY = y + height;
    width = Math.round(width * scaleWidth);
    height = Math.round(height * scaleHeight);

    BufferedImage scaledImage = new BufferedImage(width, height, origin.getType());

    Graphics2D graphics = scaledImage.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    graphics
        .setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

    graphics.drawImage(origin, 0, 0, width, height, x, y, toX, toY, null);
    graphics.dispose();

    return scaledImage;
  }

  public static BufferedImage clippedImage(BufferedImage image, int x, int y, int width,
      int height) {
    BufferedImage clippedImage = new BufferedImage(width, height, image.getType());

    Graphics2D graphics = clippedImage.createGraphics();
    graphics.drawImage(image, -x, -y, null);
    graphics.dispose();

    return clippedImage;
  }

  public static BufferedImage getImage(int width, int height, Color bgColor, int imageType) {
    BufferedImage image = new BufferedImage(width, height, imageType);
    Graphics2D graphics = image.createGraphics();
    graphics.setBackground(bgColor);
    graphics.clearRect(0, 0, width, height);
    graphics.dispose();
    return image;
  }

  public static int getImageType(Color... colors) {
    for (Color color : colors) {
      if (!(Color.WHITE.equals(color) || Color.BLACK.equals(color))) {
        return BufferedImage.TYPE_3BYTE_BGR;
      }
    }
    return BufferedImage.TYPE_BYTE_BINARY;
  }

  public static BufferedImage getImage(int width, int height, Color bgColor) {
    return getImage(width, height, bgColor, getImageType(bgColor));
  }

  public static BufferedImage getDisabledImage(BufferedImage origin) {
    int width = origin.getWidth();
    int height = origin.getHeight();

    BufferedImage bufferedImage = new BufferedImage(width, height, origin.getType());

    Graphics2D graphics = bufferedImage.createGraphics();

    graphics.setColor(Color.BLACK);
    graphics.fillRect(0, 0, width, height);
    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
    graphics.drawImage(origin, 0, 0, null);
    graphics.dispose();

    return bufferedImage;
  }

  public static boolean isIPv4Address(String ipAddr) {
    if ((ipAddr == null) || ipAddr.isEmpty()) {
      return false;
    }
    String[] parts = ipAddr.split("\\.", -1);
    try {
      switch (parts.length) {
        case 1:
          long l = Long.parseLong(parts[0]);
          if ((l < 0) || (l > 0xFFFFFFFFL)) {
            return false;
          }
          return true;
        case 2:
          int i = Integer.parseInt(parts[0]);
          if ((i < 0) || (i > 0xFF)) {
            return false;
          }
          l = Integer.parseInt(parts[1]);
          if ((l < 0) || (l > 0xFFFFFFL)) {
            return false;
          }
          return true;
        case 3:
          for (int j = 0; j < 2; j++) { //NOSONAR
            i = Integer.parseInt(parts[j]); //NOSONAR
            if ((i < 0) || (i > 0xFF)) {
              return false;
            }
          }
          l = Integer.parseInt(parts[2]);
          if ((l < 0) || (l > 0xFFFFL)) {
            return false;
          }
          return true;
        case 4:
          for (int j = 0; j < 4; j++) { //NOSONAR
            int k = Integer.parseInt(parts[j]);
            if ((k < 0) || (k > 0xFF)) {
              return false;
            }
          }
          return true;
        default:
          return false;
      }
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  public static boolean isArrayEmpty(float[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static boolean isArrayEmpty(double[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static boolean isArrayEmpty(int[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static boolean isArrayEmpty(long[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static boolean isArrayEmpty(char[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static boolean isArrayEmpty(Object[] array) {
    return ((array == null) || (array.length == 0));
  }

  public static boolean isArrayNotEmpty(Object[] array) {
    return ((array != null) && (array.length != 0));
  }

  public static int getArrayLength(long[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static int getArrayLength(int[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static int getArrayLength(short[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static int getArrayLength(byte[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static int getArrayLength(boolean[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static int getArrayLength(double[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static int getArrayLength(float[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static int getArrayLength(Object[] array) {
    return (array == null) ? 0 : array.length;
  }

  public static void clearArray(char[] array) {
    if (array != null) {
      Arrays.fill(array, '\u0000');
    }
  }

  public static void clearArray(byte[] array) {
    if (array != null) {
      Arrays.fill(array, (byte) 0);
    }
  }

  public static boolean containsArray(byte[] array, byte value) {
    if (array != null) {
      for (byte tmpvalue : array) {
        if (tmpvalue == value) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean containsArray(int[] array, int value) {
    if (array != null) {
      for (int tmpvalue : array) {
        if (tmpvalue == value) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean containsArray(long[] array, long value) {
    if (array != null) {
      for (long tmpvalue : array) {
        if (tmpvalue == value) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isOSWindows() {
    return (osType == OsType.WINDOWS);
  }

  public static boolean isOSLinux() {
    return (osType == OsType.LINUX);
  }

  public static boolean isOSMac() {
    return (osType == OsType.MAC);
  }

  public static boolean isStringEmpty(String str) {
    return ((str == null) || str.isEmpty());
  }

  public static char[] getStringChars(String str) {
    return (str == null) ? null : str.toCharArray();
  }

  public static String padStringRight(String str, char fillCharacter, int maxSize) {
    if (str == null) {
      return null;
    }

    int len = maxSize - str.length();
    if (len > 0) {
      char[] chars = new char[len];
      for (int i = 0; i < len; i++) {
        chars[i] = fillCharacter;
      }
      str = str.concat(new String(chars));
    }
    return str;
  }

  public static String padStringLeft(String str, char fillCharacter, int maxSize) {
    if (str == null) {
      return null;
    }

    int len = maxSize - str.length();
    if (len > 0) {
      char[] chars = new char[len];
      for (int i = 0; i < len; i++) {
        chars[i] = fillCharacter;
      }
      str = new String(chars).concat(str);
    }
    return str;
  }

  public static int toUnsignedInt(short value) {
    return value & 0xFFFF;
  }

  public static int toUnsignedInt(char value) {
    return value & 0xFFFF;
  }

  public static String toHex(byte[] array) {
    return (array == null) ? null : toHex(array, array.length);
  }

  public static String toHex(byte[] array, int length) {
    return toHex(array, length, ' ');
  }

  public static String toHex(byte[] array, int length, char separator) {
    if (array == null) {
      return null;
    } else if (length == 0) {
      return "";
    }
    Formatter formatter = new Formatter();
    try {
      formatter.format("%02X", array[0]);
      String format = separator + "%02X";
      for (int i = 1; i < length; i++) {
        formatter.format(format, array[i]);
      }
      return formatter.out().toString();
    } finally {
      formatter.close();
    }
  }

  public static String toHex(char[] array) {
    if (array == null) {
      return null;
    } else if (array.length == 0) {
      return "";
    }
    Formatter formatter = new Formatter();
    try {
      formatter.format("%04X", toUnsignedInt(array[0]));
      for (int i = 1; i < array.length; i++) {
        formatter.format(" %04X", toUnsignedInt(array[i]));
      }
      return formatter.out().toString();
    } finally {
      formatter.close();
    }
  }

  public static void readBytes(InputStream input, int offset, int length, byte[] buffer)
      throws IOException {
    int currentPost = offset;
    int remaining = length;
    while (remaining > 0) {
      int readBytes = input.read(buffer, currentPost, remaining);
      if (readBytes < 0) {
        throw new EOFException();
      }
      remaining -= readBytes;
      currentPost += readBytes;
    }
  }

  public static void close(Closeable... closeable) {
    for (Closeable cl : closeable) {
      try {
        if (cl != null) {
          cl.close();
        }
      } catch (IOException ex) {
        // ignored
      }
    }
  }

  public static void close(Socket socket) {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException ex) {
      // ignored
    }
  }

  public static boolean isOdd(int number) {
    return ((number % 2) != 0);
  }

  public static boolean isEven(int number) {
    return ((number % 2) == 0);
  }

  public static boolean isEqual(Object o1, Object o2) {
    if (o1 == null) {
      if (o2 == null) {
        return true;
      } else {
        return false;
      }
    }
    return o1.equals(o2);
  }

  /**
   * returns a font that will fit to the given max width and height.
   *
   * @param text the text to process
   * @param graphics the graphics context
   * @param minSize the smallest font size
   * @param width the maximum width
   * @param height the maximum height
   * @return the font
   */
  public static Font getFitFont(String text, Graphics2D graphics, int minSize, int width,
      int height) {
    Font font = graphics.getFont();
    Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(text, graphics);

    while ((font.getSize() > minSize)
        && ((bounds.getWidth() > width) || (bounds.getHeight() > height))) {
      font = new Font(font.getFontName(), font.getStyle(), font.getSize() - 1);
      bounds = graphics.getFontMetrics(font).getStringBounds(text, graphics);
    }
    return font;
  }

  public static byte[] compress(byte[] value) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(out);

    try {
      deflater.write(value);
    } finally {
      deflater.close();
    }

    return out.toByteArray();
  }

  public static byte[] uncompress(byte[] value) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InflaterOutputStream inflator = new InflaterOutputStream(out);

    try {
      inflator.write(value);
    } finally {
      inflator.close();
    }

    return out.toByteArray();
  }

  public static void enableUnlimitedCryptoPolicy() {
    try {
      if (!"unlimited".equals(Security.getProperty("crypto.policy"))) {
        Security.setProperty("crypto.policy", "unlimited");
      }
    } catch (SecurityException ex) {
      // policy cannot be changed - ignored
    }
  }

  public static byte[] toByteArray(Collection<Byte> original) {
    byte[] result = new byte[original.size()];
    int index = 0;
    for (byte item : original) {
      result[index++] = item;
    }
    return result;
  }

  /**
   * scale a signature.
   *
   * @param signData signature that should be scaled.
   * @param sensorPixelX x sensor pixel
   * @param sensorPixelY y sensor pixel
   * @param pressureLevels pressure levels
   * @param sampleRate sample rate
   * @param sequentialTime time for sequential signature evaluation
   * @throws SigPadApiException parse error
   */
  public static byte[] scaleSignData(byte[] signData, int sensorPixelX, int sensorPixelY,
      int pressureLevels, int sampleRate, boolean sequentialTime) throws SigPadApiException {
    final BiometricDecoder dataReader = new BiometricDecoder();
    BiometricData signatureData = dataReader.decode(signData);

    if (sensorPixelX <= 0 || sensorPixelX > signatureData.getDisplayHeight()) {
      String msg = String.format("invalid sensorPixelX: %d; value in [1, %d] expected",
          sensorPixelX, signatureData.getDisplayHeight());
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, msg);
    } else if (sensorPixelY <= 0 || sensorPixelY > signatureData.getPointTotal()) {
      String msg = String.format("invalid sensorPixelY: %d; value in [1, %d] expected",
          sensorPixelY, signatureData.getPointTotal());
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, msg);
    } else if (pressureLevels <= 1 || pressureLevels - 1 > signatureData.getFlags()) {
      String msg = String.format("invalid pressureLevels: %d; value in [2, %d] expected",
          pressureLevels, signatureData.getFlags() + 1);
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, msg);
    } else if (sampleRate <= 0 || sampleRate > signatureData.getSampleRate()) {
      String msg = String.format("invalid sampleRate: %d; value in [1, %d] expected", sampleRate,
          (int) signatureData.getSampleRate());
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INVALIDPAR, msg);
    }

    float widthFactor = (float) sensorPixelX / signatureData.getDisplayHeight();
    float heightFactor = (float) sensorPixelY / signatureData.getPointTotal();
    double maxFactor = (signatureData.getFlags() == 0) ? 1
        : ((double) (pressureLevels - 1) / signatureData.getFlags());

    double sampleInterval = 1000.0 / sampleRate;
    List<SigData> signPoints = new ArrayList<SigData>();
    int lastTime = -1;
    boolean penUp = true;
    for (SigData point : signatureData.getPoints()) {
      if (point.pressure == 0) {
        penUp = true;
      }

      int timestamp = (int) Math
          .round(Math.floor((point.timestamp / sampleInterval) + 0.5) * sampleInterval);
      if ((timestamp != lastTime) && (timestamp >= point.timestamp)) {
        lastTime = timestamp;

        SigData signPoint = new SigData();
        signPoint.positionX = Math.round(point.positionX * widthFactor);
        signPoint.positionY = Math.round(point.positionY * heightFactor);
        if (penUp) {
          signPoint.pressure = 0;
          penUp = false;
        } else {
          signPoint.pressure = (int) Math.ceil(point.pressure * maxFactor);
        }
        if (!sequentialTime) {
          signPoint.timestamp = timestamp;
        } else if (!signPoints.isEmpty()) {
          signPoint.timestamp = signPoints.get(signPoints.size() - 1).timestamp + 1;
        }
        signPoints.add(signPoint);
      }
    }

    try {
      int newWidth = Math.round(signatureData.getSensorHeight() * widthFactor);
      int newHeight = Math.round(signatureData.getDisplayWidth() * heightFactor);
      SigData[] signPointsArray = signPoints.toArray(new SigData[signPoints.size()]);
      return new SignDataEncoder(signatureData.getResolution() + 100, newWidth, newHeight, sensorPixelX,
          sensorPixelY, sampleRate, pressureLevels).encodeEncrypted(signPointsArray, 0, 1, null);
    } catch (InvalidKeyException ex) {
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL,
          "unable to encode scaled SignData", ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL,
          "unable to encode scaled SignData", ex);
    } catch (NoSuchPaddingException ex) {
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL,
          "unable to encode scaled SignData", ex);
    } catch (IllegalBlockSizeException ex) {
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL,
          "unable to encode scaled SignData", ex);
    } catch (BadPaddingException ex) {
      throw new SigPadApiException(de.melrobex.STPad.api.exceptions.Error.INTERNAL,
          "unable to encode scaled SignData", ex);
    }
  }

}
