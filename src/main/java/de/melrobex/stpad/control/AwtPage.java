package de.melrobex.STPad.control;

import de.melrobex.STPad.api.SigPadUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class AwtPage
{
  final BufferedImage image;
  
  final int offsetY;
  
  public AwtPage(BufferedImage image, int offsetY)
  {
    this.image = image;
    this.offsetY = offsetY;
  }

  // Draws the given image into the target image, shifted up by the target's vertical offset.
  static void drawImage(AwtPage target, BufferedImage source, int x, int y)
  {
    // y is in full-image coordinates; subtracting offsetY gives the row in this image.
    int targetY = y - target.offsetY;
    Graphics2D g = target.image.createGraphics();
    g.drawImage(source, x, targetY, null);
    g.dispose();
  }

  // Inverts an area of the target image, clipped vertically to the image bounds.
  static void invertArea(AwtPage target, int x, int y, int width, int height)
  {
    int imageHeight = target.image.getHeight();
    int areaY = y - target.offsetY;
    int areaHeight = height;
    // Vertical clipping. For example, with offsetY 50, y 30 and height 40, areaY is -20, so the
    // inverted area becomes rows 0 to 19. Only the vertical direction is clipped.
    if (areaY < 0) {
      areaHeight += areaY;
      areaY = 0;
    }
    if (areaY + areaHeight > imageHeight) {
      areaHeight = imageHeight - areaY;
    }
    if (areaHeight > 0) {
      SigPadUtils.invertImage(target.image, x, areaY, width, areaHeight);
    }
  }

  // Draws the target image scaled onto the given graphics.
  static void renderScaled(AwtPage target, Graphics2D g, int x, int y, float scaleX, float scaleY)
  {
    int width = target.image.getWidth();
    int height = target.image.getHeight();
    int dx1 = Math.round(x * scaleX);
    // The offset is added back before scaling so the image lands at its full-image position.
    int dy1 = Math.round((y + target.offsetY) * scaleY);
    int dx2 = Math.round((x + target.image.getWidth()) * scaleX);
    int dy2 = Math.round((y + target.image.getHeight() + target.offsetY) * scaleY);
    g.drawImage(target.image, dx1, dy1, dx2, dy2, 0, 0, width, height, null);
  }
}
