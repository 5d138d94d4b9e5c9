/*
 * Tests the pen-display path on a 640 x 480 AWT Canvas. Before each test, mouse input is enabled
 * on the facade, the display is configured, and the returned device is opened on that Canvas;
 * after each test it is closed. Pen input is produced by dispatching synthetic mouse events to the
 * Canvas. The tests check the device settings, capture limited to the sign rect, hotspot clicks,
 * the watermark drawn by SignatureGraphics, and the pen frequency taken from the sample rate.
 */
package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.*;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.api.events.HotspotListener;
import de.melrobex.STPad.api.events.SigPadAdapter;
import de.melrobex.STPad.api.events.SignDataAddedEvent;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.SampleRate;
import java.awt.Canvas;
import java.awt.event.MouseEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import jpen.owner.multiAwt.AwtPenToolkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs of PenDisplayFacade and SigPadApi on a pen display, driven by mouse events on a component. */
class PenDisplayTest {
    final Canvas display = new Canvas();
    final PenDisplayFacade facade = PenDisplayFacade.getInstance();
    SigPadDevice device;
    SigPadApi api;

    @BeforeEach
    void open() throws Exception {
        // The facade is configured before the device is fetched; the first test checks that these
        // values show up on the device.
        display.setSize(640, 480);
        facade.setMouseEnabled(true);
        facade.setSerialNumber("PD-1");
        facade.setDisplaySize(640, 480);
        facade.setDisplayPpi(96, 96);
        device = facade.getSignatureDevice();
        api = new SigPadApi(device);
        api.openDevice(display);
    }

    @AfterEach
    void close() throws Exception {
        api.closeDevice();
    }

    /**
     * Move events carry no button modifier; every other event id is sent with button 1 held and a
     * click count of 1.
     */
    void mouse(int id, int x, int y) {
        display.dispatchEvent(new MouseEvent(display, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Draws one stroke: a press at x,y, then five drags 20 ms apart that each move 10 right and 5
     * down, then a release at x + 50, y + 25. The final 200 ms pause lets the samples be processed
     * before the test goes on.
     */
    void stroke(int x, int y) throws InterruptedException {
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(20);
            mouse(MouseEvent.MOUSE_DRAGGED, x + 10 * i, y + 5 * i);
        }
        mouse(MouseEvent.MOUSE_RELEASED, x + 50, y + 25);
        Thread.sleep(200);
    }

    @Test
    void theFacadeSettingsTakeEffectOnTheDevice() {
        assertTrue(device.isModelPenDisplay());
        assertEquals("PD-1", device.getSerialNumber());
        AbstractSigPadDevice pad = (AbstractSigPadDevice) device;
        assertEquals(640, pad.getDisplayWidth());
        assertEquals(480, pad.getDisplayHeight());
        // The PPI is compared after rounding, since getDisplayXPpi returns a fractional value.
        assertEquals(96, Math.round(pad.getDisplayXPpi()));
    }

    @Test
    void capturesStrokesInsideTheSignRectOnly() throws Exception {
        CountDownLatch added = new CountDownLatch(1);
        api.addSigPadListener(new SigPadAdapter() {
            @Override public void signDataAdded(SignDataAddedEvent e) { added.countDown(); }
        });
        api.setSignRect(new SigPadRectangle(100, 100, 300, 200, api));
        api.startSignature();
        // The first stroke (500,400 to 550,425) lies outside the sign rect spanning 100..400 by
        // 100..300. The second stroke (150,150 to 200,175) lies inside it.
        stroke(500, 400);
        stroke(150, 150);
        assertTrue(added.await(5, TimeUnit.SECONDS));
        // At least six points are expected from the seven mouse events of the inside stroke.
        assertTrue(api.confirmSignature() >= 6);
        // sensor units: the inside stroke ends at x = 200 of 640, the outside one starts at 500
        int sensorWidth = ((AbstractSigPadDevice) device).getDriver().getAreaWidth();
        for (de.melrobex.STPad.driver.SigData point : new BiometricDecoder().decode(api.getSignatureData_Byte()).getPoints()) {
            assertTrue(point.positionX < 400 * sensorWidth / 640, "outside stroke taken");
        }
    }

    @Test
    void aClickOnAHotspotReachesTheHotspotListener() throws Exception {
        CountDownLatch pressed = new CountDownLatch(1);
        api.setHotSpotEventHandler(new HotspotListener() {
            public void pressHotSpot(int hotspot, boolean clear) { pressed.countDown(); }
            public void handleError(SigPadApiException e) { }
        });
        api.addHotSpot(new SigPadRectangle(500, 10, 100, 40, api));
        // 520,20 lies inside the hotspot spanning 500..600 by 10..50.
        mouse(MouseEvent.MOUSE_PRESSED, 520, 20);
        mouse(MouseEvent.MOUSE_RELEASED, 520, 20);
        assertTrue(pressed.await(5, TimeUnit.SECONDS));
    }

    @Test
    void withoutALicenceTheMirrorShowsTheWatermark() throws Exception {
        SignatureGraphics graphics = new SignatureGraphics(api, 640, 480);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setClip(0, 0, 640, 480); // a panel's paint has a clip; the watermark must restore it
        graphics.setBorderColor(java.awt.Color.BLUE);
        // Without a licence, drawing paints the watermark, which must leave ink, and then the blue
        // border on top of it.
        graphics.drawImage(g);
        assertTrue(SignatureDataTest.ink(image) > 0);
        assertEquals(0x0000ff, image.getRGB(20, 0) & 0xffffff, "border drawn after the watermark");
    }

    @Test
    void theSampleRateSetsThePenFrequency() throws Exception {
        // HZ_125 must reach the pen manager as a frequency of 125 and be reported back by
        // getSampleRate.
        api.setSampleRate(SampleRate.HZ_125);
        assertEquals(125, AwtPenToolkit.getPenManager().pen.getFrequency());
        assertEquals(125, api.getSampleRate());
    }
}
