package de.melrobex.STPad.api;

import static org.junit.jupiter.api.Assertions.*;

import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NativePadTest {
    final SigPadFacade facade = SigPadFacade.getInstance();
    final CountDownLatch disconnected = new CountDownLatch(1);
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
    }

    @AfterEach
    void close() throws Exception {
        api.closeDevice();
        facade.finalizeApi();
    }

    @Test
    void capturesTheStrokesPlayedOnThePad() throws Exception {
        api.setSignRect(new SigPadRectangle(100, 100, 400, 200, api));
        api.startSignature();
        for (int i = 0; i < 20; i++) {
            PadStub.INSTANCE.STStubPen(1500 + 50 * i, 1500 + 20 * i, 1000);
        }
        Thread.sleep(300);
        assertEquals(20, api.getSignatureCount());
        api.confirmSignature();
        byte[] data = api.getSignatureData_Byte();
        assertEquals(20, new BiometricDecoder().decode(data).getPoints().length);
    }
}
