package de.melrobex.STPad.api;

import de.melrobex.STPad.enums.SlideShowStartMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Eine SlideShow die definiert in welchen Zeitabständen welches Bild angezeigt
 * wird
 */
public class SlideShow {

    private final SlideShowStartMode startMode;
    private final List<DisplayTimeSetting> slides;

    private static SlideShowStartMode defaultStartMode = SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE;

    /**
     * Erzeutg eine neue SlideShow mit einem geforderten Start Modus
     *
     * @param mode StartModus der für den Start der SlideShow gelten soll
     */
    public SlideShow(final SlideShowStartMode mode) {
        // The initial capacity equals the limit enforced by isFull().
        this.slides = new ArrayList<DisplayTimeSetting>(32);
        this.startMode = mode;
    }

    /**
     * Erzeutg eine neue SlideShow mit dem Standard Start Modus
     */
    public SlideShow() {
        this(defaultStartMode);
    }

    /**
     * Ermittelt den StartModus der für diese SlideShow gelten soll
     *
     * @return Der StartModus dieser SlideShow
     */
    public SlideShowStartMode getStartMode() {
        return this.startMode;
    }

    /**
     * Gibt an ob eine SlideShow bereits zu 100% gefüllt ist
     *
     * @return True wenn die SlideShow 32 Slides enthält, andernfalls False
     */
    public boolean isFull() {
        return this.slides.size() == 32;
    }

    /**
     *
     * @return True wenn keine Bilder hinzugefügt wurden
     */
    public boolean isEmpty() {
        return slides.isEmpty();
    }

    /**
     * Fügt ein Zwischenbild angezeigt werden soll
     *
     * @param mem Bild welches nach entsprechender Zeit angezeigt werden soll
     * @param ms Zeit in Millisekunden
     */
    public void displayImage(final ImageMemory mem, int ms) {
        if (isFull()) throw new IllegalStateException("slideshow is full");

        final DisplayTimeSetting setting = new DisplayTimeSetting(mem, ms, false);
        this.slides.add(setting);
    }

    /**
     * Fügt ein Zwischenbild angezeigt werden soll
     *
     * @param mem Bild welches nach entsprechender Zeit angezeigt werden soll
     */
    public void displayImage(final ImageMemory mem) {
        // Default display time is 3000 ms.
        displayImage(mem, 3000);
    }

    /**
     * Fügt ein Zwischenbild angezeigt werden soll
     *
     * @param mem Bild welches nach entsprechender Zeit angezeigt werden soll
     * @param ms Zeit in Millisekunden, bevor das nächste Bild angezeigt wird
     */
    public void displayImageOnce(final ImageMemory mem, int ms) {
        if (isFull()) throw new IllegalStateException("slideshow is full");

        final DisplayTimeSetting setting = new DisplayTimeSetting(mem, ms, true);
        this.slides.add(setting);
    }

    /**
     * Fügt ein Zwischenbild angezeigt werden soll
     *
     * @param mem Bild welches nach entsprechender Zeit angezeigt werden soll
     */
    public void displayImageOnce(final ImageMemory mem) {
        displayImageOnce(mem, 3000);
    }

    /**
     * Fügt einen kurzen Zeitabschnitt hinzu in dem das Display ausgeschalet
     * wird
     */
    public void turnOffDisplay() {
        if (isFull()) throw new IllegalStateException("slideshow is full");

        // A slide without an image memory means the display is off for 100 ms.
        final DisplayTimeSetting setting = new DisplayTimeSetting(null, 100, false);
        this.slides.add(setting);
    }

    final List<DisplayTimeSetting> getSlides() {
        return slides;
    }

    final List<PermanentStore> getPermanentStores() {
        // Keeps one entry per slide with an image, duplicates included, in slide order.
        // Display-off slides are skipped. Every store must be a PermanentStore, or the cast fails.
        final List<PermanentStore> result = new ArrayList<PermanentStore>(this.slides.size());
        for (DisplayTimeSetting s : this.slides) {
            if (s.getStore() != null) {
                result.add((PermanentStore) s.getStore());
            }
        }
        return result;
    }

    final Set<PermanentStore> getPermanentStoreSet() {
        // Unlike getPermanentStores(), each store appears once, in order of first use.
        final Set<PermanentStore> result = new LinkedHashSet<PermanentStore>(this.slides.size());
        for (DisplayTimeSetting s : this.slides) {
            if (s.getStore() != null) {
                result.add((PermanentStore) s.getStore());
            }
        }
        return result;
    }

    final byte[] toBytes() {
        // Two bytes per slide, in slide order, e.g. 3 slides give 6 bytes.
        final byte[] buffer = new byte[this.slides.size() << 1];
        int offset = 0;
        for (DisplayTimeSetting dts : this.slides) {
            dts.writeTo(buffer, offset);
            offset += 2;
        }
        return buffer;
    }
}
