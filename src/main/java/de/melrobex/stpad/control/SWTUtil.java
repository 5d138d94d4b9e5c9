/*
 * Static helpers for SWT code: running work on a display's UI thread, converting pixel data
 * between SWT ImageData and AWT BufferedImage, inverting, filling, cropping and scaling SWT
 * images, and lightening or darkening colors. Every method is independent and holds no state apart
 * from one shared direct palette. Each method that builds a new SWT Image or Color hands it to the
 * caller, who must dispose it.
 */
package de.melrobex.STPad.control;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public final class SWTUtil {
  /**
   * Direct palette whose three masks pick the red, green and blue bytes of a packed 24-bit pixel,
   * the same layout as the ints that BufferedImage.getRGB returns.
   */
  private static final PaletteData rgbPalette = new PaletteData(16711680, 65280, 255);

  private SWTUtil() {
  }

  /**
   * Runs the task at once when called on the display's own thread; otherwise it is queued and this
   * returns without waiting. If the widget is already disposed, the task is dropped and never
   * runs.
   */
  public static void execAsync(Widget widget, Runnable r) {
    if (!widget.isDisposed()) {
      if (widget.getDisplay().getThread().equals(Thread.currentThread())) {
        r.run();
      } else {
        widget.getDisplay().asyncExec(r);
      }
    }
  }

  /**
   * Same as execAsync, except that a call from another thread blocks until the UI thread has run
   * the task.
   */
  public static void execSync(Widget widget, Runnable r) {
    if (!widget.isDisposed()) {
      if (widget.getDisplay().getThread().equals(Thread.currentThread())) {
        r.run();
      } else {
        widget.getDisplay().syncExec(r);
      }
    }
  }

  public static void execSync(Display dis, Runnable r) {
    if (!dis.isDisposed()) {
      if (dis.getThread().equals(Thread.currentThread())) {
        r.run();
      } else {
        dis.syncExec(r);
      }
    }
  }

  public static void dispose(Resource obj) {
    if (obj != null) {
      obj.dispose();
    }
  }
  
  /**
   * Builds an ARGB BufferedImage pixel by pixel, looking up each pixel's color through the
   * palette. Alpha comes from the per-pixel alpha data when there is any, otherwise from the
   * transparency mask, where a mask value of 0 gives full transparency and any other value gives
   * 255.
   */
  public static java.awt.image.BufferedImage toAWTImage(ImageData data) {
    int width = data.width;
    int height = data.height;
    ImageData transparencyMask = null;
    // One-element buffer, because WritableRaster.setPixel takes an int array with one entry per
    // band, and the alpha raster has a single band.
    int[] maskAlpha = new int[1];
    if (data.alphaData == null) {
      transparencyMask = data.getTransparencyMask();
    }
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(data.width, data.height, 2);
    java.awt.image.WritableRaster alphaRaster = image.getAlphaRaster();
    
    for ( int y = 0; y < height; y++) {
      for ( int x = 0; x < width; x++) {
        RGB rgb = data.palette.getRGB(data.getPixel(x, y));
        image.setRGB(x, y, new java.awt.Color(rgb.red, rgb.green, rgb.blue).getRGB());
        if (alphaRaster != null) {
          int alpha;
          if (data.alphaData != null) {
            alpha = data.getAlpha(x, y);
            maskAlpha[0] = alpha;
            alphaRaster.setPixel(x, y, maskAlpha);
          }
          else if (transparencyMask != null) {
            alpha = transparencyMask.getPixel(x, y) == 0 ? 0 : 255;
            
            maskAlpha[0] = alpha;
            alphaRaster.setPixel(x, y, maskAlpha);
          }
        }
      }
    }
    
    return image;
  }
  
  /**
   * Copies the image one row at a time: packed RGB ints go into a 24-bit ImageData using the
   * shared palette, and the alpha band, when there is one, goes into the ImageData's alpha values.
   */
  public static ImageData toSWTImage(java.awt.image.BufferedImage image)
  {
    int width = image.getWidth();
    int height = image.getHeight();
    ImageData data = new ImageData(width, height, 24, rgbPalette);
    int[] rgb = new int[width * 3 + 3];
    
    java.awt.image.WritableRaster alphaRaster = image.getAlphaRaster();
    byte[] alpha = new byte[width];
    int[] rawAlpha = new int[width];
    
    for (int y = 0; y < height; y++)
    {
      image.getRGB(0, y, width, 1, rgb, 0, rgb.length);
      data.setPixels(0, y, width, rgb, 0);
      if (alphaRaster != null)
      {
        alphaRaster.getPixels(0, y, width, 1, rawAlpha);
        for (int x = 0; x < width; x++) {
          // Alpha samples run from 0 to 255, so the byte cast keeps their full bit pattern, even
          // though values above 127 read as negative bytes.
          alpha[x] = ((byte)rawAlpha[x]);
        }
        data.setAlphas(0, y, width, alpha, 0);
      }
    }
    return data;
  }
  
  /**
   * Works on a copy of the pixel data and returns a new Image on the same device, so the input
   * image is not changed.
   */
  public static Image invert(Image image, int x, int y, int width, int height) {
    ImageData data = image.getImageData();
    invert(data, x, y, width, height);
    return new Image(image.getDevice(), data);
  }
  
  public static void invert(ImageData data, int x, int y, int width, int height) {
    for (int r = x; r < width; r++) {
      for (int s = y; s < height; s++) {
        int pixel = data.getPixel(r, s);
        RGB rgb = data.palette.getRGB(pixel);
        // If any channel is 127 or 128, the pixel is left as it is, since those mid-gray values
        // are almost unchanged by inversion.
        if ((rgb.red != 128) && (rgb.green != 128) && (rgb.blue != 128) && 
          (rgb.red != 127) && (rgb.green != 127) && (rgb.blue != 127))
        {
          int red = 255 - rgb.red;
          int green = 255 - rgb.green;
          int blue = 255 - rgb.blue;
          
          RGB invRgb = new RGB(red, green, blue);
          data.setPixel(r, s, data.palette.getPixel(invRgb));
        }
      }
    }
  }
  
  public static void fill(Image image, Color color) {
    Rectangle bounds = image.getBounds();
    GC gc = new GC(image);
    // With a null color, the GC's default background is used for the fill.
    if (color != null) {
      gc.setBackground(color);
    }
    gc.fillRectangle(0, 0, bounds.width, bounds.height);
    gc.dispose();
  }
  
  /**
   * Changes the RGB in place by dividing each channel by 0.7 and capping it at 255. Pure black is
   * left alone, and any channel of 1 or 2 is first raised to 3 so it can grow. For example, (1,
   * 100, 0) becomes (4, 142, 0).
   */
  public static void brighter(RGB rgb) {
    if ((rgb.red == 0) && (rgb.green == 0) && (rgb.blue == 0)) {
      return;
    }
    if ((rgb.red > 0) && (rgb.red < 3)) {
      rgb.red = 3;
    }
    if ((rgb.green > 0) && (rgb.green < 3)) {
      rgb.green = 3;
    }
    if ((rgb.blue > 0) && (rgb.blue < 3)) {
      rgb.blue = 3;
    }
    rgb.red = Math.min((int)(rgb.red / 0.7D), 255);
    rgb.green = Math.min((int)(rgb.green / 0.7D), 255);
    rgb.blue = Math.min((int)(rgb.blue / 0.7D), 255);
  }
  
  public static Color brighter(Color source) {
    RGB c = source.getRGB();
    brighter(c);
    return new Color(source.getDevice(), c);
  }
  
  /**
   * Changes the RGB in place by multiplying each channel by 0.7 and truncating, so 255 becomes
   * 178.
   */
  public static void darker(RGB rgb) {
    rgb.red = Math.max((int)(rgb.red * 0.7D), 0);
    rgb.green = Math.max((int)(rgb.green * 0.7D), 0);
    rgb.blue = Math.max((int)(rgb.blue * 0.7D), 0);
  }
  
  public static Color darker(Color source) {
    RGB c = source.getRGB();
    darker(c);
    return new Color(source.getDevice(), c);
  }
  
  /**
   * The target size is the source rectangle's size times the scale factors, rounded; a 100x40
   * region at scale 1.5 gives a 150x60 image.
   */
  public static Image scaledImageDetail(Image image, int x, int y, int width, int height, float scaleX, float scaleY) {
    int newWidth = Math.round(width * scaleX);
    int newHeight = Math.round(height * scaleY);
    Image scaledImage = new Image(image.getDevice(), newWidth, newHeight);
    GC scaledGC = new GC(scaledImage);
    scaledGC.setAdvanced(true);
    scaledGC.setAntialias(1);
    scaledGC.drawImage(image, x, y, width, height, 0, 0, newWidth, newHeight);
    scaledGC.dispose();
    return scaledImage;
  }
  
  /**
   * Copies the given region at its original size into a new image of the same device.
   */
  public static Image imageDetail(Image image, int x, int y, int width, int height) {
    Image newImage = new Image(image.getDevice(), width, height);
    GC newImageGC = new GC(newImage);
    newImageGC.drawImage(image, x, y, width, height, 0, 0, width, height);
    newImageGC.dispose();
    return newImage;
  }

}
