/*
 * Base class for tests against the native pad library. Before each test it initialises the facade,
 * expects exactly one listed pad, and opens it with a disconnect listener that releases a latch.
 * It also records sign-data, hotspot, scroll and overlay events into a shared list. After each
 * test it closes the pad only if it is still open, since a test may close or unplug it itself,
 * then finalises the facade. Subclasses drive input through the library's test controls and wait
 * with await.
 */
package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.*;

import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.events.HotSpotTriggeredEvent;
import de.melrobex.STPad.api.events.OverlayAreaChangedEvent;
import de.melrobex.STPad.api.events.ScrollPositionChangedEvent;
import de.melrobex.STPad.api.events.SigPadAdapter;
import de.melrobex.STPad.api.events.SignDataAddedEvent;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Opens the native driver's stand-in pad (stubs/native) through SigPadFacade for each test. */
abstract class NativePadFixture {
    final SigPadFacade facade = SigPadFacade.getInstance();
    final CountDownLatch disconnected = new CountDownLatch(1);
    /**
     * Thread-safe list, because listener callbacks may add events while a test streams over it.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    SigPadApi api;

    @BeforeEach
    void open() throws Exception {
        facade.initializeApi();
        SigPadDevice[] devices = facade.getSignatureDevices();
        assertEquals(1, devices.length);
        api = new SigPadApi(devices[0]);
        api.openDevice(new DisconnectListener() {
            public void disconnect() { disconnected.countDown(); }
            public void handleError(SigPadApiException e) { }
        });
        api.addSigPadListener(new SigPadAdapter() {
            @Override public void signDataAdded(SignDataAddedEvent e) { events.add(e); }
            @Override public void hotSpotTriggered(HotSpotTriggeredEvent e) { events.add(e); }
            @Override public void scrollPositionChanged(ScrollPositionChangedEvent e) { events.add(e); }
            @Override public void overlayAreaChanged(OverlayAreaChangedEvent e) { events.add(e); }
        });
    }

    @AfterEach
    void close() throws Exception {
        if (api.isOpen()) {
            api.closeDevice();
        }
        facade.finalizeApi();
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /**
     * Feeds count pen samples along a diagonal with pressure 1000, rising by 50 in x and 20 in y
     * from 1500,1500; for count 20 the last sample is at 2450,1880. The 300 ms pause lets the
     * events reach the API before the test checks them.
     */
    void pen(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            PadStub.INSTANCE.STStubPen(1500 + 50 * i, 1500 + 20 * i, 1000);
        }
        Thread.sleep(300);
    }
}
