/*
 * Runs SigPadPureFacade and SigPadApi over TCP against a local PadServer, which emulates one Delta
 * pad with serial number 12345. Before each test, open() starts a fresh server, takes the pad the
 * facade finds on its port and opens it through a SigPadApi. The tests then act on the pad from
 * the server side (dropping the connection, tapping, playing pen samples) and check what reaches
 * the API's listeners and return values. close() runs after each test and stops the server.
 */
package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.*;

import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.events.HotspotListener;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.SigPadAlign;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import padserver.PadServer;

/** Jobs of SigPadPureFacade and SigPadApi on the pad server stand-in (stubs/padserver). */
class TcpPadTest {
    /**
     * Counted down by the disconnect listener that open() registers, so a test can wait for a
     * dropped connection.
     */
    final CountDownLatch disconnected = new CountDownLatch(1);
    PadServer server;
    SigPadDevice device;
    SigPadApi api;

    @BeforeEach
    void open() throws Exception {
        server = new PadServer();
        // The server emulates a single pad, so index 0 is that pad.
        device = SigPadPureFacade.getInstance().getSignatureDevices("127.0.0.1", server.getPort(), false)[0];
        api = new SigPadApi(device);
        api.openDevice(new DisconnectListener() {
            public void disconnect() { disconnected.countDown(); }
            public void handleError(SigPadApiException e) { }
        });
    }

    @AfterEach
    void close() throws Exception {
        // listsThePadsAndUpdatesTheList closes the device itself, so close() closes it only while
        // it is still open.
        if (api.isOpen()) {
            api.closeDevice();
        }
        // Closing the server also cuts any open connection and waits up to 5 s for its accept
        // thread to finish.
        server.close();
    }

    @Test
    void listsThePadsAndUpdatesTheList() throws Exception {
        assertEquals("Delta Ethernet", device.getModelName());
        assertEquals("12345", device.getSerialNumber());
        api.closeDevice();
        SigPadPureFacade facade = SigPadPureFacade.getInstance();
        // When the list is updated, a pad that is still present keeps its object.
        assertSame(device, facade.getSignatureDevices("127.0.0.1", server.getPort(), true)[0]);
        try (PadServer second = new PadServer()) {
            // The pad found on the first port stays listed, so a second server on another port
            // brings the count to 2.
            assertEquals(2, facade.getSignatureDevices("127.0.0.1", second.getPort(), true).length);
            server.close();
            // Once the first server is closed, its pad leaves the list, and the one pad left is
            // the second server's, which is a different object.
            SigPadDevice[] left = facade.getSignatureDevices("127.0.0.1", server.getPort(), true);
            assertEquals(1, left.length);
            assertNotSame(device, left[0]);
        }
    }

    @Test
    void aDroppedConnectionReachesTheDisconnectListener() throws Exception {
        server.drop();
        // drop() closes the socket on the server side; the listener has up to 5 s to report it.
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
        // a stream that ends early is reported as such
        assertThrows(java.io.EOFException.class,
                () -> SigPadUtils.readBytes(new java.io.ByteArrayInputStream(new byte[2]), 0, 4, new byte[4]));
    }

    @Test
    void drawsOnTheDisplayMemoriesAndScrolls() throws Exception {
        assertTrue(api.setText(10, 10, SigPadAlign.LEFT, "Hello") > 0);
        BufferedImage logo = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        logo.getGraphics().fillRect(5, 5, 10, 10);
        api.setImage(100, 50, logo);
        // This overload draws into the display memory returned by
        // ImageMemory.requestBackgroundBuffer; the server reports 4 display memories.
        api.setImage(0, 0, logo, ImageMemory.requestBackgroundBuffer(api));
        api.eraseDisplay();
        api.setOverlayArea(new Rectangle(0, 120, 320, 40));
        // Passing null after a rectangle checks that the overlay area can be cleared again.
        api.setOverlayArea(null);
        api.setPenScrollEnabled(true);
        api.setScrollPosition(0, 0);
        assertEquals(new Point(0, 0), api.getScrollPosition());
        SigPadApiException e = assertThrows(SigPadApiException.class,
                () -> api.setStandbyImage(new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB)));
        assertEquals(12, e.getErrorId()); // NOTSUPPORTED
    }

    @Test
    void aTapOnAHotspotReachesTheHotspotListener() throws Exception {
        CountDownLatch pressed = new CountDownLatch(1);
        api.setHotSpotEventHandler(new HotspotListener() {
            public void pressHotSpot(int hotspot, boolean clear) { pressed.countDown(); }
            public void handleError(SigPadApiException e) { }
        });
        // The hotspot spans x 250 to 310 and y 10 to 40, so the tap at (270, 20) falls inside it.
        api.addHotSpot(new SigPadRectangle(250, 10, 60, 30, api));
        server.tap(270, 20);
        assertTrue(pressed.await(5, TimeUnit.SECONDS));
    }

    @Test
    void capturesTheStrokesPlayedOnThePad() throws Exception {
        // The sign rectangle spans x 20 to 300 and y 40 to 140, and every sample below lies inside
        // it: they run from (40, 60) to (130, 105).
        api.setSignRect(new SigPadRectangle(20, 40, 280, 100, api));
        api.setSignaturePenWidth(2, Color.BLACK);
        api.startSignature();
        for (int i = 0; i < 10; i++) {
            server.pen(40 + 10 * i, 60 + 5 * i);
        }
        server.penUp();
        // The samples come in asynchronously on the connection, so the test waits for them to
        // arrive before confirming.
        Thread.sleep(300);
        assertEquals(10, api.confirmSignature());
        // The biometric data carries the same 10 points that were played.
        assertEquals(10, new BiometricDecoder().decode(api.getSignatureData_Byte()).getPoints().length);
    }
}
