/*
 * Renders the page line by line from an ImageProvider. Each pass takes pageRange.getTile for the
 * row one display height above the scroll position, never below 0. It then asks the provider for
 * lines filling that tile's gap to the next tile. The lines go into the buffer while the task
 * runs, or straight to the display otherwise. loadTile returns true when the tile reaches two
 * heights below the scroll position, or when the provider returns null and a next tile remains.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.api.util.TiledRange;

import java.awt.image.BufferedImage;

final class LineImageRenderer extends ImageLoadTask {

  private final ImageProvider p;

  LineImageRenderer(SigPadApi sigPadApi, int tile, ImageProvider imageProvider) {
    super(sigPadApi, tile);
    this.p = imageProvider;
  }

  @Override
  final boolean loadTile(TiledRange pageRange) throws SigPadApiException {
    BufferedImage image;
    int startLine, lineCount;
    boolean hasMoreImages;
    boolean reUsePreviousRange;
    int height = getSigPadApi().getPad().getDisplayHeight();
    while (pageRange != null && getSigPadApi().isOpen() && !Thread.interrupted()) {
      int yPos = getSigPadApi().getScrollPosition().y;
      // Example: display height 240 and scroll y 100 give from = max(0, -140) = 0 and renderTo =
      // 580, so drawing continues while the tile ends above 580.
      int from = Math.max(0, yPos - height);
      int renderTo = yPos + 2*height;
      TiledRange renderPageRange = pageRange.getTile(from);
      reUsePreviousRange = renderPageRange.getEnd() < renderTo;
      hasMoreImages = false;
      if (reUsePreviousRange) {
        startLine = renderPageRange.getEnd() - getTargetTile();
        lineCount = renderPageRange.getGapToNextTile();
        if ((image = p.getLines(startLine, lineCount)) != null) {
          hasMoreImages = true;
          int offset = renderPageRange.getEnd();
          if (this.isRunning()) {
            getSigPadApi().drawImageToBuffer(getTileIndex(), image, getCurrentTile(), offset);
          } else {
            getSigPadApi().drawImageToDisplay(getTileIndex(), image, getCurrentTile(), offset);
          }
          renderPageRange.add(image.getHeight());
        }
        // With no lines from the provider, a whole-range gap of -1 ends the load with false
        // instead of true.
        if (!hasMoreImages && pageRange.getGapToNextTile() == -1) return false;
      }
      if (!hasMoreImages) return true;
    }
    return false;
  }
}
