/*
 * Holds one pen stroke as an SWT Path bound to a Device, with its color, pen id and round line
 * attributes; the path starts at a point and grows through lineTo. Drawing uses the width passed
 * to draw, not the stored one, and leaves the GC's line attributes and foreground changed.
 */
package de.melrobex.STPad.api;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Path;

final class SwtStrokePath {

  private final int            penId;
  private final Path           path;
  private final Color          color;
  private final LineAttributes lineAttributes;

  SwtStrokePath(final Device device,
                final int startX,
                final int startY,
                final int penId,
                final float strokeWidth,
                final Color color) {
    this.path = new Path(device);
    this.path.moveTo(startX, startY);
    this.color = color;
    this.penId = penId;
    this.lineAttributes = new LineAttributes(strokeWidth, SWT.CAP_ROUND, SWT.JOIN_ROUND);
  }

  final float getLineWidth() {
    return this.lineAttributes.width;
  }

  final int getPenId() {
    return this.penId;
  }

  final void lineTo(final float positionX, final float positionY) {
    this.path.lineTo(positionX, positionY);
  }

  final void draw(final GC gc, final float lineWidth) {
    gc.setLineAttributes(new LineAttributes(lineWidth, SWT.CAP_ROUND, SWT.JOIN_ROUND));
    gc.setForeground(this.color);
    gc.drawPath(this.path);
  }

  /**
   * Frees the native path, which is not released otherwise; after this the stroke can no longer be
   * drawn or extended.
   */
  final void dispose() {
    this.path.dispose();
  }
}
