package de.melrobex.STPad.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/**
 * Generische Klasse für einen Canvas auf dem die Signatur dargestellt werden
 * kann. Die Größe des Canvas ist vorab festzulegen, wobei er in mehrere Seiten
 * (Pages) unterteilt wird. Jede einzelne Seite ergibt sich als Bitmap, wobei in
 * allen Seiten nur Ausschnitte gezeichnet werden, so dass die eigentliche
 * Signatur nur an den gezeichneten Stellen erhalten wird.
 * 
 */
public final class SwtSignatureCanvas {

	/** Seite des Canvas */
	static final class SwtPage {
		private final int height;
		private final int top;
		private Image image;

		/** Page aus Image erzeugen */
		public SwtPage(final Image image, final int top) {
			final Rectangle bounds = image.getBounds();
			this.image = image;
			this.height = bounds.height;
			this.top = top;
		}

		/** Bild an der angegebenen Stelle zeichnen */
		void drawImage(final Image img, final int x, final int y) {
			final GC gc = new GC(this.image);
			// Canvas coordinates become page-local by subtracting the page top.
			gc.drawImage(img, x, y - this.top);
			gc.dispose();
		}

		/** Bereich invertieren */
		void invertArea(final int left, final int top, final int width,
				final int height) {
			// The area is moved into page coordinates and clipped vertically to this page. With
			// page top 100 and height 100, an area at top 80 with height 50 gives t -20 and b 30,
			// trimmed to rows 0 to 30.
			int t = top - this.top;
			int r = left + width;
			int b = t + height;

			// Bereich reduzieren
			if (t < 0) {
				t = 0;
			}
			if (b > this.height)
				b = this.height;

			// Invertieren
			if (b > t) {
				final Image res = SWTUtil.invert(this.image, left, t, r, b);
				// invert yields a new image, so the old one is released to keep only one native
				// image per page.
				this.image.dispose();
				this.image = res;
			}
		}

		/** Drauf zeichnen */
		void drawTo(final GC gc, final int x, final int y) {
			// Adding the page top places each page at its position in the canvas, shifted by the
			// caller's offset.
			gc.drawImage(this.image, x, y + this.top);
		}
	}

	private final Display display;
	private final int width;
	private final int pageHeight;
	private Color fillColor;
	private Map<Integer, SwtPage> pages;

	/**
	 * Neuen Signatur-Canvas erzeugen.
	 * 
	 * @param display
	 *          Display, auf dem der Canvas dargestellt werden soll
	 * @param width
	 *          Breite des Canvas.
	 * @param pageHeight
	 *          Höhe der einzelnen Seiten.
	 */
	public SwtSignatureCanvas(final Display display, final int width,
			final int pageHeight) {
		this.display = display;
		this.width = width;
		this.pageHeight = pageHeight;
		this.pages = new HashMap<Integer, SwtPage>();
		// A system colour belongs to the display and is not disposed by this class.
		this.fillColor = display.getSystemColor(SWT.COLOR_WHITE);
	}

	/** Liefert alle relevanten Pages */
	private List<SwtPage> pagesBetween(final int top, final int height) {
		final List<SwtPage> pages = new ArrayList<SwtPage>();
		final int firstPage = top / this.pageHeight;
		final int lastPage = (top + height) / this.pageHeight;
		for (int i = firstPage; i <= lastPage; i++) {
			SwtPage page = this.pages.get(i);
			if (page == null) {
				final int pageTop = i * this.pageHeight;
				// New pages are created on the fill colour's device and take the colour current at
				// creation time.
				final Image img = new Image(this.fillColor.getDevice(), this.width,
						this.pageHeight);
				SWTUtil.fill(img, this.fillColor);
				page = new SwtPage(img, pageTop);
				this.pages.put(i, page);
			}
			pages.add(page);
		}
		return pages;
	}

	/** Speicher aufräumen */
	public final void dispose() {
		// Pages own native images that SWT does not free on its own, so this must be called once
		// the canvas is no longer needed.
		for (final SwtPage page : this.pages.values())
			page.image.dispose();
		this.pages.clear();
	}

	/** Liefert das Display */
	public final Display getDisplay() {
		return this.display;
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
		// Only pages created later use the new colour.
		this.fillColor = color;
	}

	/** Bild an der angegebenen Stelle zeichnen */
	public final void drawImage(final int x, final int y, final Image img) {
		for (final SwtPage page : pagesBetween(y, img.getBounds().height))
			page.drawImage(img, x, y);
	}

	/** Bereich invertieren */
	public final void invertArea(final int x, final int y, final int width,
			final int height) {
		for (final SwtPage page : pagesBetween(y, height))
			page.invertArea(x, y, width, height);
	}

	/** Canvas skaliert zeichnen */
	public final Image renderScaled(final int left, final int top,
			final int width, final int height, final float scaleX,
			final float scaleY) {
		final int newWidth = Math.round(width * scaleX);
		final int newHeight = Math.round(height * scaleY);
		// The caller owns the returned image and must dispose it.
		final Image renderedImage = new Image(this.display, newWidth, newHeight);
		final GC gc = new GC(renderedImage);
		// Advanced graphics must be on for the antialiasing and the transform set below.
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);

		// Scalierung erzeugen
		final Transform transform = new Transform(this.display);
		// The GC's existing transform is read first so the scale is applied on top of it.
		gc.getTransform(transform);
		transform.scale(scaleX, scaleY);
		gc.setTransform(transform);

		// Zeichnen
		for (final SwtPage page : pagesBetween(top, height))
			page.drawTo(gc, -left, -top);

		// GC freigeben
		gc.dispose();
		transform.dispose();
		return renderedImage;
	}
}
