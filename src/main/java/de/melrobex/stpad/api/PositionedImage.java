/*
 * Holds a rendered image together with the pad coordinates of its top-left corner, as returned by
 * ImageStructCollection's render methods.
 */
package de.melrobex.STPad.api;

import java.awt.image.BufferedImage;

final class PositionedImage {
  private final int            left;
  private final int            top;
  private final BufferedImage  image;

  PositionedImage(int left, int top, BufferedImage image) {
    this.left = left;
    this.top = top;
    this.image = image;
  }

  final int getLeft() {
    return this.left;
  }

  final int getTop() {
    return this.top;
  }

  final BufferedImage getImage() {
    return this.image;
  }
}
