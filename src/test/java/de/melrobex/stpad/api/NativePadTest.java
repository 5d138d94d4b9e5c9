/*
 * Exercises the facade and SigPadApi end to end on the pad that NativePadFixture opens. It covers
 * device listing, disconnects, settings, drawing into the display memories, the standby image and
 * slide show, scrolling and the overlay area, hotspots, signature capture and export, tiled image
 * feeding, and the timer. Input from the pad is produced with the native library's test controls.
 * Because events arrive on other threads, tests either wait on latches or sleep briefly before
 * asserting. Some tests close or reopen the device themselves.
 */
package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.*;

import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.events.HotSpotTriggeredEvent;
import de.melrobex.STPad.api.events.HotspotListener;
import de.melrobex.STPad.api.events.ImageAddedEvent;
import de.melrobex.STPad.api.events.ScrollPositionChangedEvent;
import de.melrobex.STPad.api.events.OverlayAreaChangedEvent;
import de.melrobex.STPad.api.events.SigPadAdapter;
import de.melrobex.STPad.api.events.SignDataAddedEvent;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.STPad.api.events.TimerListener;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SampleRate;
import de.melrobex.STPad.enums.SigPadAlign;
import de.melrobex.STPad.enums.SigPadLed;
import de.melrobex.STPad.enums.SigPadService;
import de.melrobex.STPad.enums.SlideShowStartMode;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs of SigPadFacade and SigPadApi on the native driver's stand-in (stubs/native). */
class NativePadTest extends NativePadFixture {

    @Test
    void listsThePadOnEveryPortFormAndRefusesWhileOpen() throws Exception {
        // Listing is refused with error id -6 while a device is open, so the device must be closed
        // before the listing forms below are tried.
        SigPadApiException busy = assertThrows(SigPadApiException.class, () -> facade.getSignatureDevices());
        assertEquals(-6, busy.getErrorId());
        api.closeDevice();
        assertEquals("Delta HID", facade.getSignatureDevices()[0].getModelName());
        // The port array, the semicolon-separated string (also with an empty first entry) and the
        // IP form each find one pad.
        assertEquals(1, facade.getSignatureDevices(new int[] { 1 })[0].getComPort());
        assertEquals(1, facade.getSignatureDevices("1; 3")[0].getComPort());
        assertEquals(1, facade.getSignatureDevices("; 1")[0].getComPort());
        // A port with no pad gives an empty array rather than an exception.
        assertEquals(0, facade.getSignatureDevices(new int[] { 4 }).length);
        SigPadDevice ip = facade.getSignatureDevices("127.0.0.1", 1234)[0];
        assertEquals("127.0.0.1", ip.getIpAddress());
        assertEquals("Delta Ethernet", ip.getModelName());
    }

    @Test
    void aPadResetReachesTheDisconnectListener() throws Exception {
        // Unplugging through the test control must reach the disconnect listener that the fixture
        // registered.
        PadStub.INSTANCE.STStubUnplug();
        await(disconnected);
        // The pause allows for isOpen turning false after the listener has already released the
        // latch.
        Thread.sleep(100);
        assertFalse(api.isOpen());
    }

    @Test
    void appliesTheDeviceSettings() throws Exception {
        // Each setting is sent to the pad; only the sample rate (500 for HZ_500) and the NFC mode
        // are read back.
        api.setLED(SigPadLed.LED_GREEN);
        api.setSampleRate(SampleRate.HZ_500);
        assertEquals(500, api.getSampleRate());
        api.setSignaturePenWidth(2, Color.BLUE);
        api.setBacklightMode(BacklightMode.MEDIUM);
        api.setNFCMode(NFCMode.SIGPAD_NFC_ON);
        assertEquals(NFCMode.SIGPAD_NFC_ON, api.getNFCMode());
        api.startService(SigPadService.SERVICE_MENU);
    }

    @Test
    void drawsTextAndImagesIntoTheDisplayMemories(@TempDir File dir) throws Exception {
        List<Object> images = new CopyOnWriteArrayList<>();
        api.addSigPadListener(new SigPadAdapter() {
            @Override public void imageAdded(ImageAddedEvent e) { images.add(e); }
        });
        api.setFont(new Font("Dialog", Font.PLAIN, 20));
        api.setTextColor(Color.RED);
        // setText returns a positive value when text is drawn; an empty string returns 0, as
        // checked further down.
        assertTrue(api.setText(10, 10, SigPadAlign.LEFT, "Hello") > 0);
        // a blank line keeps its line height: three font sizes and a quarter of one below
        assertTrue(api.setText(20, 40, SigPadAlign.LEFT, "Line 1\n\nLine 3") > 0);
        // With font size 20 this comes to 60 + 5 = 65 pixels, the height of the image in the
        // latest ImageAddedEvent.
        assertEquals(3 * 20 + 20 / 4, ((ImageAddedEvent) images.get(images.size() - 1)).image.getHeight());
        api.setTextInRect(10, 40, 300, 40, SigPadAlign.CENTER, "In a\n\nbox");
        assertEquals(0, api.setText(10, 10, SigPadAlign.LEFT, ""));
        assertTrue(api.setTextWrapped(10, 100, 200, SigPadAlign.LEFT, "a text that wraps over several lines") > 0);
        // unless hotspots are mirrored, the mirrored image keeps its content with the hotspot cleared
        api.setMirrorHotSpots(false);
        // The hotspot covers 310..320 on both axes, which is 10..20 pixels into the 40 x 30 logo
        // placed at 300,300. Pixel 15,15 of the mirrored image is therefore white, while pixel 0,0
        // keeps the orange.
        api.addHotSpot(new SigPadRectangle(310, 310, 10, 10, api));
        BufferedImage logo = SigPadUtils.getImage(40, 30, Color.ORANGE, BufferedImage.TYPE_INT_RGB);
        api.setImage(300, 300, logo);
        BufferedImage mirrored = ((ImageAddedEvent) images.get(images.size() - 1)).image;
        assertEquals(Color.ORANGE.getRGB(), mirrored.getRGB(0, 0));
        assertEquals(Color.WHITE.getRGB(), mirrored.getRGB(15, 15));
        api.setImage(0, 0, logo, ImageMemory.requestBackgroundBuffer(api));
        // the deprecated flag selects the background, which is not mirrored
        int mirroredImages = images.size();
        api.setImage(300, 300, logo, true);
        assertEquals(mirroredImages, images.size());
        api.setImage(0, 0, logo, ImageMemory.requestOverlayBuffer(api));
        File file = new File(dir, "logo.png");
        ImageIO.write(logo, "png", file);
        // readImage loads the PNG written just before, so it must report the logo's width of 40.
        assertEquals(40, SigPadApi.readImage(file.getPath()).getWidth());
        api.setImageFromFile(100, 100, file.getPath());
        // Each requestPermanentStore call yields a separate store; this one is filled and then
        // shown with setImageFromStore.
        ImageMemory store = ImageMemory.requestPermanentStore(api);
        api.setImage(0, 0, logo, store);
        api.setImageFromStore(store);
        // an empty store shows blank; a tile left of the store is cut at its edge
        api.setImageFromStore(ImageMemory.requestPermanentStore(api));
        ImageMemory tiles = ImageMemory.requestPermanentStore(api);
        // The future is awaited so that the store is filled before it is shown. Placed at x = -10,
        // the 40-wide tile loses its left 10 pixels, so the event shows it at x 0 with width 30.
        api.setImage(-10, 0, List.of(logo).iterator(), tiles).get(5, TimeUnit.SECONDS);
        api.setImageFromStore(tiles);
        ImageAddedEvent tile = (ImageAddedEvent) images.get(images.size() - 1);
        assertEquals(0, tile.x);
        assertEquals(30, tile.image.getWidth());
        api.clearImage(ImageMemory.requestForegroundBuffer(api), new Rectangle(0, 0, 50, 50));
        api.eraseDisplay();
        assertFalse(images.isEmpty());
        // Reads back the whole display, whose width must be 640.
        BufferedImage shown = api.saveDisplayImageAsStream();
        assertEquals(640, shown.getWidth());
    }

    @Test
    void showsTheStandbyImageAndTheSlideShow(@TempDir File dir) throws Exception {
        File text = new File(dir, "standby.png");
        java.nio.file.Files.write(text.toPath(), "no image".getBytes());
        // A file with text content instead of an image is refused with error id 5.
        assertEquals(5, assertThrows(SigPadApiException.class, () -> api.setStandbyImageFromFile(text.getPath())).getErrorId());
        api.setStandbyImage(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB));
        api.showStandbyImage();
        // after a new open the standby store is found again from the pad's protect mask
        api.closeDevice();
        // Reopens the device without a disconnect listener and adds a new listener for the standby
        // event.
        api.openDevice((DisconnectListener) null);
        CountDownLatch shown = new CountDownLatch(1);
        api.addSigPadListener(new SigPadAdapter() {
            @Override public void standbyImageDisplayed(StandbyImageDisplayedEvent e) { shown.countDown(); }
        });
        api.showStandbyImage();
        // Waits until the pad reports that the standby image is displayed.
        await(shown);
        ImageMemory first = ImageMemory.requestPermanentStore(api);
        ImageMemory second = ImageMemory.requestPermanentStore(api);
        api.setImage(0, 0, new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), first);
        api.setImage(0, 0, new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), second);
        // The slide show starts at power-up, lists both stores with 1000 each, and is sent to the
        // pad with configSlideShow.
        SlideShow show = new SlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP);
        show.displayImage(first, 1000);
        show.displayImage(second, 1000);
        api.configSlideShow(show);
    }

    @Test
    void scrollsAndSetsTheOverlayArea() throws Exception {
        // A scroll area 1440 high leaves room for the positions 200 and 400 used below.
        api.setScrollArea(new Rectangle(0, 0, 640, 1440));
        api.setScrollPosition(0, 200);
        assertEquals(new Point(0, 200), api.getScrollPosition());
        api.setPenScrollEnabled(true);
        assertTrue(api.isPenScrollEnabled());
        // Simulates a scroll on the pad. After the pause, both the API's position and a
        // ScrollPositionChangedEvent with y 400 must reflect it.
        PadStub.INSTANCE.STStubScroll(0, 400);
        Thread.sleep(300);
        assertEquals(new Point(0, 400), api.getScrollPosition());
        assertTrue(events.stream().anyMatch(e -> e instanceof ScrollPositionChangedEvent && ((ScrollPositionChangedEvent) e).y == 400));
        api.setOverlayArea(new Rectangle(0, 400, 640, 80));
        assertEquals(new Rectangle(0, 400, 640, 80), api.getOverlayArea());
        // Clearing the overlay area with null is reported as an OverlayAreaChangedEvent with x -1.
        api.setOverlayArea(null);
        assertTrue(events.stream().anyMatch(e -> e instanceof OverlayAreaChangedEvent && ((OverlayAreaChangedEvent) e).x == -1));
    }

    @Test
    void aHotspotPressReachesTheListeners() throws Exception {
        CountDownLatch pressed = new CountDownLatch(1);
        api.setHotSpotEventHandler(new HotspotListener() {
            public void pressHotSpot(int hotspot, boolean clear) { pressed.countDown(); }
            public void handleError(SigPadApiException e) { }
        });
        // The id returned by addHotSpot is the button number used with the test control.
        int id = api.addHotSpot(new SigPadRectangle(500, 10, 100, 40, api));
        // Button state 1 must reach the hotspot listener; after state 4, a HotSpotTriggeredEvent
        // carrying the same id must be recorded.
        PadStub.INSTANCE.STStubButton(id, 1);
        await(pressed);
        PadStub.INSTANCE.STStubButton(id, 4);
        assertTrue(events.stream().anyMatch(e -> e instanceof HotSpotTriggeredEvent && ((HotSpotTriggeredEvent) e).id == id));
        api.clearHotSpots();
        api.setScrollArea(new Rectangle(0, 0, 640, 1440));
        api.setOverlayArea(new Rectangle(0, 400, 640, 80));
        // The scroll hotspot lies inside the overlay area just set (y 400 to 480) and scrolls
        // down. Held for 500 ms, it must move the scroll position beyond 0.
        int down = api.addScrollHotSpot(new SigPadRectangle(500, 410, 100, 60, api), de.melrobex.STPad.enums.ScrollDirection.DOWN);
        PadStub.INSTANCE.STStubButton(down, 1);
        Thread.sleep(500);
        PadStub.INSTANCE.STStubButton(down, 4);
        Thread.sleep(100);
        assertTrue(api.getScrollPosition().y > 0);
        // a hotspot made inactive while held stops its scroll
        api.setScrollPosition(0, 0);
        PadStub.INSTANCE.STStubButton(down, 1);
        Thread.sleep(200);
        api.setHotSpotActiveMode(false, down);
        Thread.sleep(50);
        // The position read 50 ms after deactivation must stay the same over the following 300 ms.
        int stopped = api.getScrollPosition().y;
        Thread.sleep(300);
        assertEquals(stopped, api.getScrollPosition().y);
    }

    @Test
    void capturesTheStrokesPlayedOnThePad() throws Exception {
        CountDownLatch signed = new CountDownLatch(1);
        api.setSignatureEventHandler(new SignatureListener() {
            public void sign(int value) { signed.countDown(); }
            public void repaint() { }
            public SignatureGraphics getSignatureGraphics() { return null; }
            public void handleError(SigPadApiException e) { }
        });
        // A single sign rect of 400 x 200 at 100,100 receives the pen samples.
        api.setSignRects(new SigPadRectangle[] { new SigPadRectangle(100, 100, 400, 200, api) });
        api.startSignature();
        pen(20);
        // The sign listener fires once samples arrive; afterwards all 20 samples must be counted.
        await(signed);
        assertEquals(20, api.getSignatureCount());
        // retrySignature discards the captured points without ending capture, so the next 10
        // samples are taken without a new startSignature.
        api.retrySignature();
        assertEquals(0, api.getSignatureCount());
        pen(10);
        assertEquals(api.getSignatureBounds(0, 0).getWidth(), api.getSignatureBounds(1, 0).getWidth());
        // confirmSignature returns the point count, and both the byte form and the string form of
        // the data decode to those 10 points.
        assertEquals(10, api.confirmSignature());
        assertEquals(10, new BiometricDecoder().decode(api.getSignatureData_Byte()).getPoints().length);
        assertEquals(10, new BiometricDecoder().decode(api.getSignatureData().getBytes()).getPoints().length);
        assertTrue(events.stream().anyMatch(e -> e instanceof SignDataAddedEvent));
        // A capture that is started and then cancelled leaves no points.
        api.startSignature();
        api.cancelSignature();
        assertEquals(0, api.getSignatureCount());
    }

    @Test
    void exportsTheCapturedSignature(@TempDir File dir) throws Exception {
        api.setSignRect(new SigPadRectangle(100, 100, 400, 200, api));
        api.startSignature();
        pen(20);
        api.confirmSignature();
        // Renders the confirmed signature into a 300 x 150 ARGB image, which must contain ink.
        BufferedImage image = api.saveSignatureAsStream(300, 150, false, BufferedImage.TYPE_INT_ARGB);
        assertEquals(300, image.getWidth());
        assertTrue(SignatureDataTest.ink(image) > 0);
        // The path has no extension; the PNG type adds .png, which is the file the read below
        // expects.
        api.saveSignatureAsFile(300, 150, true, de.melrobex.STPad.enums.ImageType.PNG, new File(dir, "sig").getPath());
        assertEquals(150, ImageIO.read(new File(dir, "sig.png")).getHeight());
        // PDF content for a 200 x 100 box. The 20 samples form one stroke, so the moveto operator
        // " m" appears once. The stream ends with stroke S and restore Q, and its drawing begins
        // with save q and a translation by 10,10.
        String pdf = api.saveSignatureAsPdfContentStream(new java.awt.geom.Rectangle2D.Float(0, 0, 200, 100));
        assertEquals(1, pdf.split(" m\n").length - 1);
        assertTrue(pdf.endsWith("S\nQ\n"));
        assertTrue(pdf.contains("q\n1 0 0 1 10 10 cm\n"));
        // The overload with CENTER alignment and 0 writes no translation by 10,10.
        assertFalse(api.saveSignatureAsPdfContentStream(new java.awt.geom.Rectangle2D.Float(0, 0, 200, 100),
                de.melrobex.STPad.enums.SignatureAlign.CENTER, 0, Color.BLACK).contains("1 0 0 1 10"));
        api.saveDisplayImageAsFile(de.melrobex.STPad.enums.ImageType.PNG, new File(dir, "display").getPath());
        assertEquals(640, ImageIO.read(new File(dir, "display.png")).getWidth());
        // the XML container, encrypted block by block with an RSA key
        java.security.KeyPair keys = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The encrypted container comes back as Base64. The loop steps by 256 bytes, one
        // ciphertext block of a 2048-bit key, so it assumes the generated key has that size;
        // doFinal fails on a partial block.
        byte[] sealed = java.util.Base64.getDecoder().decode(api.getSignatureData(keys.getPublic(), "00FF", "SHA-256", 3));
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(javax.crypto.Cipher.DECRYPT_MODE, keys.getPrivate());
        java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < sealed.length; i += 256) {
            xml.write(rsa.doFinal(sealed, i, 256));
        }
        // The decrypted XML carries the document hash passed above and the 20 captured points.
        XmlBiometricData data = XmlBiometricData.getInstance(xml.toByteArray());
        assertEquals("00FF", data.getDocHash());
        assertEquals(20, new BiometricDecoder().decode(data.getBiometric().getBytes()).getPoints().length);
    }

    @Test
    void feedsTiledImagesAsTheDisplayScrolls() throws Exception {
        java.util.concurrent.atomic.AtomicInteger taken = new java.util.concurrent.atomic.AtomicInteger();
        // An iterator of seven 640 x 200 tiles that counts how many tiles the feed has taken.
        java.util.Iterator<BufferedImage> strip = new java.util.Iterator<BufferedImage>() {
            public boolean hasNext() { return taken.get() < 7; }
            public BufferedImage next() { taken.incrementAndGet(); return new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB); }
        };
        LoadImageFuture future = api.setImage(0, 0, strip, ImageMemory.requestForegroundBuffer(api));
        future.waitForDisplayImage(5000);
        // two display heights (960) below the scroll position are filled, then the feed waits
        assertEquals(5, taken.get());
        api.setScrollArea(new Rectangle(0, 0, 640, 1440));
        // Scrolling to 400 raises the need to 400 + 960 = 1360 pixels, which takes all seven tiles
        // (1400). future.get then waits for the feed to finish.
        api.setScrollPosition(0, 400);
        future.get(5, TimeUnit.SECONDS);
        assertEquals(7, taken.get());
    }

    @Test
    void theTimerReachesTheTimerListener() throws Exception {
        CountDownLatch timeout = new CountDownLatch(1);
        api.setTimerEventHandler(new TimerListener() {
            public void timeout(int number, int milliseconds) { timeout.countDown(); }
            public void handleError(SigPadApiException e) { }
        });
        // startTimer(100, 0) must call the timer listener within the five-second await; stopTimer
        // afterwards ends the timer.
        api.startTimer(100, 0);
        await(timeout);
        api.stopTimer();
    }
}
