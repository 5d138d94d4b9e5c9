/*
 * Draws images pulled one by one from the iterator, each placed at the end of the loaded page
 * range, until that range reaches two display heights past the scroll position. loadTile returns
 * true once the range is covered, and false when the images run out, the pad closes or the thread
 * is interrupted.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.api.util.TiledRange;

import java.awt.image.BufferedImage;
import java.util.Iterator;

final class ImageSequenceRenderer extends ImageLoadTask {

  private final Iterator<BufferedImage> images;

  ImageSequenceRenderer(SigPadApi sigPadApi, int tile, Iterator<BufferedImage> images) {
    super(sigPadApi, tile);
    this.images = images;
  }

  @Override
  final boolean loadTile(TiledRange pageRange) throws SigPadApiException {
    BufferedImage image;
    boolean reUsePreviousRange;
    int height = getSigPadApi().getPad().getDisplayHeight();
    while (pageRange != null && images.hasNext() && getSigPadApi().isOpen() && !Thread.interrupted()) {
      int from = getSigPadApi().getScrollPosition().y;
      int to = from + 2*height;
      // Example: display height 240 and scroll y 100 give to = 580, so a range ending at 500 draws
      // the next image at y 500. A 100-pixel image moves the end to 600, and the next pass returns
      // true.
      reUsePreviousRange = pageRange.getEnd() < to;
      if (reUsePreviousRange && (image = images.next()) != null) {
        int offset = pageRange.getEnd();
        if (this.isRunning()) {
          getSigPadApi().drawImageToBuffer(getTileIndex(), image, getCurrentTile(), offset);
        } else {
          getSigPadApi().drawImageToDisplay(getTileIndex(), image, getCurrentTile(), offset);
        }
        pageRange.add(image.getHeight());
      }
      if (!reUsePreviousRange) {
        return true;
      }
    }
    return false;
  }
}
