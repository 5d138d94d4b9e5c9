package de.melrobex.STPad.example;

import de.melrobex.STPad.api.SigPadApi;
import de.melrobex.STPad.api.SigPadDevice;
import de.melrobex.STPad.api.SigPadFacade;
import de.melrobex.STPad.api.SigPadRectangle;
import de.melrobex.STPad.api.events.DisconnectListener;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.enums.ImageType;
import de.melrobex.STPad.enums.SigPadAlign;

/**
 * Finds a pad, shows a line of text and a signature window, waits until the signature stops
 * growing, and saves it as signature.png (or the file named by the first argument).
 */
public final class SignatureExample {

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "signature.png";
        SigPadFacade facade = SigPadFacade.getInstance();
        facade.initializeApi();
        SigPadDevice[] devices = facade.getSignatureDevices();
        if (devices.length == 0) {
            System.out.println("no signature pad found");
            facade.finalizeApi();
            return;
        }
        SigPadApi api = new SigPadApi(devices[0]);
        api.openDevice(new DisconnectListener() {
            public void disconnect() {
                System.out.println("pad disconnected");
            }

            public void handleError(SigPadApiException e) {
                System.out.println("error: " + e.getMessage());
            }
        });
        System.out.println("opened " + devices[0].getModelName() + " " + devices[0].getSerialNumber());
        api.setText(20, 40, SigPadAlign.LEFT, "Please sign below");
        api.setSignRect(new SigPadRectangle(20, 200, 600, 250, api));
        api.startSignature();

        // wait until no new points arrive for a second
        int count = -1;
        for (int i = 0; i < 30 && (count <= 0 || count != api.getSignatureCount()); i++) {
            count = api.getSignatureCount();
            Thread.sleep(1000);
        }
        api.confirmSignature();
        api.saveSignatureAsFile(600, 250, false, ImageType.PNG, file);
        System.out.println(count + " points saved to " + file);
        api.closeDevice();
        facade.finalizeApi();
    }
}
