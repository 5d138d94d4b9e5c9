/*
 * Holds one pen stroke as an AWT path that begins at its start point and grows through lineTo,
 * together with its color, pen id and a round-capped, round-joined stroke. Both draw methods set
 * the color and stroke on the Graphics2D and leave them set afterwards.
 */
package de.melrobex.STPad.api;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

final class AwtStrokePath {
  private final GeneralPath path = new GeneralPath(Path2D.WIND_NON_ZERO);
  private final BasicStroke stroke;
  private final Color       color;
  private final int         penId;

  AwtStrokePath(final int startX,
                final int startY,
                final int id,
                final float strokeWidth,
                final Color color) {
    this.path.moveTo(startX, startY);
    this.stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    this.color = color;
    this.penId = id;
  }

  final float getStrokeWidth() {
    return this.stroke.getLineWidth();
  }

  final int getPenId() {
    return this.penId;
  }

  final void lineTo(final float positionX, final float positionY) {
    this.path.lineTo(positionX, positionY);
  }

  final void draw(final Graphics2D g2d) {
    g2d.setColor(this.color);
    g2d.setStroke(this.stroke);
    g2d.draw(this.path);
  }

  final void drawWithWidth(final Graphics2D g2d, final float strokeWidth) {
    g2d.setColor(this.color);
    // A new stroke is built for each call, so the stored stroke and its width stay unchanged.
    g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g2d.draw(this.path);
  }
}
