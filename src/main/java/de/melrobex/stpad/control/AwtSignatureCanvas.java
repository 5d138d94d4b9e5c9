package de.melrobex.STPad.control;

import de.melrobex.STPad.api.SigPadUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generische Klasse für einen Canvas auf dem die Signatur dargestellt werden
 * kann. Die Größe des Canvas ist vorab festzulegen, wobei er in mehrere Seiten
 * (Pages) unterteilt wird. Jede einzelne Seite ergibt sich als Bitmap, wobei in
 * allen Seiten nur Ausschnitte gezeichnet werden, so dass die eigentliche
 * Signatur nur an den gezeichneten Stellen erhalten wird.
 * 
 */
public final class AwtSignatureCanvas {
	/**
	 * Pages that do not exist yet are filled with this colour unless setFillColor is called before
	 * they are created.
	 */
	private static final Color defaultColor = Color.WHITE;

	private final int width;
	private final int pageHeight;
	private Color fillColor;
	private Map<Integer, AwtPage> pages;

	/**
	 * Neuen Signatur-Canvas erzeugen.
	 * 
	 * @param width
	 *          Breite des Canvas.
	 * @param pageHeight
	 *          Höhe der einzelnen Seiten.
	 */
	public AwtSignatureCanvas(final int width, final int pageHeight) {
		this.width = width;
		this.pageHeight = pageHeight;
		this.pages = new HashMap<Integer, AwtPage>();
		this.fillColor = defaultColor;
	}

	/** Liefert alle relevanten Pages */
	private List<AwtPage> pagesBetween(final int y, final int height) {
		final List<AwtPage> pages = new ArrayList<AwtPage>();
		final int firstPage = y / this.pageHeight;
		// The last page is inclusive and covers the bottom edge y + height. With pageHeight 100, y
		// 150 and height 100, this gives pages 1 and 2.
		final int lastPage = (y + height) / this.pageHeight;
		for (int i = firstPage; i <= lastPage; i++) {
			AwtPage page = this.pages.get(i);
			// Pages are created on first touch and then kept, so later calls draw onto the same
			// bitmap.
			if (page == null) {
				final int pageTop = i * this.pageHeight;
				final BufferedImage pageImage = SigPadUtils.getImage(this.width,
						this.pageHeight, fillColor, BufferedImage.TYPE_INT_RGB);
				page = new AwtPage(pageImage, pageTop);
				this.pages.put(i, page);
			}
			pages.add(page);
		}
		return pages;
	}

	/** Liefert die Breite */
	public final int getWidth() {
		return this.width;
	}

	/** Liefert die Höhe */
	public final int getPageHeight() {
		return this.pageHeight;
	}

	/** Füllfarbe (für leere Seiten) festlegen */
	public final void setFillColor(final Color color) {
		// Only pages created after this call use the new colour; existing pages keep their fill.
		this.fillColor = color;
	}

	/** Bild an der angegebenen Stelle zeichnen */
	public final void drawImage(final int x, final int y, final BufferedImage img) {
		for (final AwtPage page : pagesBetween(y, img.getHeight()))
			AwtPage.drawImage(page, img, x, y);
	}

	/** Bereich invertieren */
	public final void invertArea(final int x, final int y, final int width,
			final int height) {
		for (final AwtPage page : pagesBetween(y, height))
			AwtPage.invertArea(page, x, y, width, height);
	}

	/** Canvas skaliert zeichnen */
	public final BufferedImage renderScaled(final int x, final int y,
			final int width, final int height, final float scaleX, final float scaleY) {
		// The output is sized to the scaled area, e.g. width 200 at scale 1.5 gives 300 pixels.
		final int newWidth = Math.round(width * scaleX);
		final int newHeight = Math.round(height * scaleY);
		final BufferedImage renderedImage = new BufferedImage(newWidth, newHeight,
				BufferedImage.TYPE_INT_RGB);

		final Graphics2D gc = renderedImage.createGraphics();
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		gc.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		gc.setRenderingHint(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);

		// The negated offsets move the requested area's top-left corner to the output origin.
		for (final AwtPage page : pagesBetween(y, height))
			AwtPage.renderScaled(page, gc, -x, -y, scaleX, scaleY);

		gc.dispose();
		return renderedImage;
	}
}
