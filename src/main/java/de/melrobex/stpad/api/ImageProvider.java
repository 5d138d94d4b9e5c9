package de.melrobex.STPad.api;

import java.awt.image.BufferedImage;

/**
 * Interface {@link ImageProvider} is used to return images of a range of lines.
 */
public interface ImageProvider {
    /**
     * Returns an image of the lines from the given start line to the given end line.
     *
     * @param start the start line.
     * @param end the end line.
     * @return the BufferedImage.
     */
    BufferedImage getLines(int start, int end);
}
