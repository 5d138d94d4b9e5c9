package de.melrobex.STPad.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

/**
 * ColorKeyFilter makes the chosen color value fully transparent (alpha value 0x00).
 */
final class ColorKeyFilter extends RGBImageFilter {
    private final int rgb;

    /**
     * Specifies the color, which will be made transparent.
     *
     * @param color the color which will be made transparent
     */
    private ColorKeyFilter(Color color) {
        this.rgb = color.getRGB();
    }

    @Override
    public final int filterRGB(int x, int y, int rgb) {
        // The comparison includes alpha, because Color.getRGB carries it, so a pixel must match
        // all 32 bits to be keyed out.
        if (rgb != this.rgb) {
            // keep the pixel
            return (rgb | 0xFF000000);
        }
        // filter the pixel
        return (rgb & 0xFFFFFF);
    }

    /**
     * ColorKeyFilter makes the chosen color value fully transparent (alpha value 0x00). Only images of type
     * {@link BufferedImage#TYPE_INT_ARGB} are filtered, all other images are returned unchanged.
     *
     * @param image the image which will be filtered.
     * @param color the color which will be made transparent
     * @return a new filtered image, or the given image if it is not of type ARGB
     */
    static BufferedImage makeTransparent(BufferedImage image, Color color) {
        BufferedImage resultImage = image;
        // Any other image type comes back as the same instance, not as a copy.
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            ColorKeyFilter colorKeyFilter = new ColorKeyFilter(color);
            ImageProducer imgSrc = new FilteredImageSource(image.getSource(), colorKeyFilter);
            Image filteredImage = Toolkit.getDefaultToolkit().createImage(imgSrc);
            // The filtered Toolkit image is not a BufferedImage, so it is drawn into a new ARGB
            // image of the same size.
            resultImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
            Graphics2D graphics = resultImage.createGraphics();
            graphics.drawImage(filteredImage, 0, 0, null);
            graphics.dispose();
        }
        return resultImage;
    }
}
