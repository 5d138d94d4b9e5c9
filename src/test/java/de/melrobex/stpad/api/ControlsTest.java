/*
 * Checks the pad's display controls against the fixture's api. A signature is drawn into a sign
 * rectangle, then Swing, AWT and SWT controls are painted offscreen and their dark pixels are
 * counted. Encoded signature data is replayed into controls that have no api. The SWT page canvas
 * must invert an area on both pages it crosses. Listeners wrapped for Swing must receive image and
 * standby events on the event dispatch thread.
 */
package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.*;

import de.melrobex.STPad.api.events.ImageAddedEvent;
import de.melrobex.STPad.api.events.ImagesRemovedEvent;
import de.melrobex.STPad.api.events.SigPadAdapter;
import de.melrobex.STPad.api.events.SigPadSwingAdapter;
import de.melrobex.STPad.api.events.StandbyImageChangedEvent;
import de.melrobex.STPad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.STPad.control.SignatureCanvas;
import de.melrobex.STPad.control.SignatureJPanel;
import de.melrobex.STPad.control.SignatureWidget;
import de.melrobex.STPad.control.SwtSignatureCanvas;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.SwingUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The Swing, AWT and SWT controls mirror the pad and replay stored data; listeners get the events. */
class ControlsTest extends NativePadFixture {

    /**
     * Paints the control straight into a 640x480 RGB image, so no window needs to be shown before
     * the ink is counted.
     */
    static BufferedImage paint(Component control) {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        control.paint(image.getGraphics());
        return image;
    }

    /**
     * The control is cast to a listener and registered before startSignature, so it sees every
     * point sent by the fixture's pen call. A control that is not a listener fails here with a
     * ClassCastException.
     */
    void sign(Object control) throws Exception {
        api.addSigPadListener((de.melrobex.STPad.api.events.SigPadListener) control);
        api.setSignRect(new SigPadRectangle(100, 100, 400, 200, api));
        api.startSignature();
        pen(20);
    }

    @Test
    void swingAndAwtControlsMirrorThePadAndReplayStoredData() throws Exception {
        SignatureJPanel panel = new SignatureJPanel(api, 640, 480);
        SignatureCanvas canvas = new SignatureCanvas(api, 640, 480);
        // The panel is registered inside sign, so only the canvas needs adding here; both then
        // listen to the same api.
        api.addSigPadListener(canvas);
        sign(panel);

        // More than 20 dark pixels is taken as proof that strokes were drawn.
        assertTrue(SignatureDataTest.ink(paint(panel)) > 20);
        assertTrue(SignatureDataTest.ink(paint(canvas)) > 20);

        // The same encrypted bytes, built from the shared test points, feed both the Swing replay
        // and the AWT replay.
        byte[] stored = new SignDataEncoder(111, 2000, 1500, 9600, 6000, 500, 1024).encodeEncrypted(SignatureDataTest.POINTS, 0, 1, null);
        SignatureJPanel replay = new SignatureJPanel();
        // A replay control has no api to give it a size, so the size is set before painting.
        replay.setSize(400, 200);
        replay.setSignatureData(stored);
        assertTrue(SignatureDataTest.ink(paint(replay)) > 20);
        replay.animateSignature(stored);
        // The animation is given time to run, and the panel must still show ink afterwards.
        Thread.sleep(500);
        assertTrue(SignatureDataTest.ink(paint(replay)) > 20);
        SignatureCanvas awtReplay = new SignatureCanvas();
        awtReplay.setSize(400, 200);
        awtReplay.setSignatureData(stored);
        assertTrue(SignatureDataTest.ink(paint(awtReplay)) > 20);
    }

    @Test
    void theSwtWidgetMirrorsThePad() throws Exception {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        SignatureWidget widget = new SignatureWidget(shell, SWT.NONE, api, 640, 480);
        widget.setSize(640, 480);
        shell.setSize(700, 540);
        shell.open();
        sign(widget);
        // Pumps the SWT event loop for 500 ms, sleeping 10 ms whenever no event is waiting, so the
        // widget handles its queued redraws before print.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        Image image = new Image(display, 640, 480);
        GC gc = new GC(image);
        widget.print(gc);
        gc.dispose();
        int ink = ink(image);
        shell.dispose();
        assertTrue(ink > 20, "ink " + ink);
        // a mirrored hotspot that crosses a page boundary is inverted on both pages
        SwtSignatureCanvas pages = new SwtSignatureCanvas(display, 100, 100);
        // The area is 50 by 50, or 2500 pixels, so the count only matches if every inverted pixel
        // shows dark, whichever page holds it.
        pages.invertArea(10, 80, 50, 50);
        assertEquals(2500, ink(pages.renderScaled(0, 0, 100, 200, 1, 1)));
        pages.dispose();
    }

    /**
     * Counts pixels whose palette red value is below 128, then disposes the image, so callers must
     * not use it afterwards.
     */
    static int ink(Image image) {
        ImageData data = image.getImageData();
        int ink = 0;
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                if (data.palette.getRGB(data.getPixel(x, y)).red < 128) {
                    ink++;
                }
            }
        }
        image.dispose();
        return ink;
    }

    @Test
    void swingListenersGetTheImageAndStandbyEventsOnTheEventThread() throws Exception {
        // Events arrive on the event thread while the test thread reads the list, hence a
        // copy-on-write list.
        List<Object> received = new CopyOnWriteArrayList<>();
        api.addSigPadListener(new SigPadSwingAdapter(new SigPadAdapter() {
            @Override public void imageAdded(ImageAddedEvent e) { add(e); }
            @Override public void imagesRemoved(ImagesRemovedEvent e) { add(e); }
            @Override public void standbyImageChanged(StandbyImageChangedEvent e) { add(e); }
            @Override public void standbyImageDisplayed(StandbyImageDisplayedEvent e) { add(e); }
            // A call off the event thread stores a marker string instead of the event, which the
            // final assertFalse detects.
            void add(Object e) { received.add(SwingUtilities.isEventDispatchThread() ? e : "off the event thread"); }
        }));
        api.setImage(10, 10, new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB));
        api.eraseDisplay();
        api.setStandbyImage(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB));
        api.showStandbyImage();
        // Running an empty task and waiting for it ensures that event deliveries already queued on
        // the event thread have finished before the asserts.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(received.stream().anyMatch(e -> e instanceof ImageAddedEvent));
        assertTrue(received.stream().anyMatch(e -> e instanceof ImagesRemovedEvent));
        assertTrue(received.stream().anyMatch(e -> e instanceof StandbyImageChangedEvent));
        assertTrue(received.stream().anyMatch(e -> e instanceof StandbyImageDisplayedEvent));
        assertFalse(received.contains("off the event thread"));
    }
}
