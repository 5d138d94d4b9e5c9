/*
 * Wraps the native driver as a lazily created singleton. initializeApi starts the driver and
 * checks the release and build it reports. The getSignatureDevices overloads turn COM port
 * numbers, a semicolon list or a server address into driver constraint strings, and finalizeApi
 * shuts the driver down. Every lookup ends in enumeratePads, which asks the driver to enumerate,
 * reads the pad count, then fills a PadInfo array and wraps each entry as a native-driver device.
 * A failing driver result becomes a SigPadApiException carrying that code.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.InitInfo;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.Native.STPadNativeDriver;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.enums.ComPortSpeed;

import java.util.ArrayList;
import java.util.List;

public class SigPadFacade {

    static {
        // Runs once when the class loads, before any facade or driver call.
        SigPadUtils.enableUnlimitedCryptoPolicy();
    }

    private static SigPadFacade instance = null;
    /**
     * Fetched once in the constructor; every API call in this class goes through this driver
     * object.
     */
    private final STPadNativeDriver driver;

    private SigPadFacade() {
        driver = STPadNativeDriver.getInstance();
    }

    /**
     * Creates the facade on the first call and returns that same object on later calls.
     */
    public static SigPadFacade getInstance() {
        if (instance == null)
            instance = new SigPadFacade();
        return instance;
    }

    public void initializeApi() throws SigPadApiException {
        InitInfo initInfo = new InitInfo();

        int result = 0;
        // The driver fills initInfo; any nonzero return is thrown with its code and no version
        // check happens.
        if ((result = driver.init(initInfo)) != 0) {
            throw new SigPadApiException(result, "initApi()");
        }

        // Only release 23 with a positive build passes. The message names the expected library:
        // 64-bit Linux on a non-ARM CPU gives libSTPadJava64.so, and a 32-bit Windows JVM gives
        // STPadJava.dll.
        if (initInfo.releaseNumber != 23 || initInfo.buildNumber <= 0) {
            throw new SigPadApiException(Error.NOTSUPPORTED,
                    String.format(
                            "The driver version 8.0.%d.%d is incompatible. Please install the version 8.0.%d.%d of the file %s!",
                            initInfo.releaseNumber, initInfo.buildNumber, 23, 1,
                            // Calculate driver name depending on the system type
                            (SigPadUtils.isOSLinux() ? "lib" : "") + "STPadJava" + (
                                    System.getProperty("os.arch").contains("arm") ? "ARM" : // on ARM systems?
                                            System.getProperty("sun.arch.data.model").contains("64") ? "64" : // on X64 systems?
                                                    ""
                            ) + (SigPadUtils.isOSLinux() ? ".so" : ".dll") // Driver file ending depends on the operating system
                    ));
        }
    }

    public SigPadDevice[] getSignatureDevices() throws SigPadApiException {
        // Passes null constraints and speed 0 to the driver, unlike the array overload, which
        // sends an empty array when given null.
        return enumeratePads(null, 0);
    }

    public SigPadDevice[] getSignatureDevices(int[] comPorts) throws SigPadApiException {
        return getSignatureDevices(comPorts, ComPortSpeed.ALL);
    }

    @Deprecated
    public SigPadDevice[] getSignatureDevices(int[] comPorts, String comPortSpeed) throws SigPadApiException {
        return getSignatureDevices(comPorts, parseSpeed(comPortSpeed));
    }

    public SigPadDevice[] getSignatureDevices(int[] comPorts, ComPortSpeed comPortSpeed) throws SigPadApiException {
        List<String> comPortsStr = new ArrayList<String>();

        if (comPorts != null) {
            for (int p : comPorts) {
                comPortsStr.add("COM" + p);
                // Ports 1 and 2 also get an STCPAD alias, so {1, 5} becomes ["COM1", "STCPAD1",
                // "COM5"].
                if (p == 1 || p == 2) {
                    comPortsStr.add("STCPAD" + p);
                }
            }
        }

        return enumeratePads(comPortsStr.toArray(new String[comPortsStr.size()]), comPortSpeed.getBaudRate());
    }

    public SigPadDevice[] getSignatureDevices(String comPort) throws SigPadApiException {
        return getSignatureDevices(comPort, ComPortSpeed.ALL);
    }

    @Deprecated
    public SigPadDevice[] getSignatureDevices(String comPort, String comPortSpeed) throws SigPadApiException {
        return getSignatureDevices(comPort, parseSpeed(comPortSpeed));
    }

    public SigPadDevice[] getSignatureDevices(String comPort, ComPortSpeed comPortSpeed) throws SigPadApiException {
        // An empty string or "all" in any case yields an empty constraint array with the chosen
        // speed.
        if (SigPadUtils.isStringEmpty(comPort) || "all".equalsIgnoreCase(comPort)) {
            return enumeratePads(new String[]{}, comPortSpeed.getBaudRate());
        } else {
            List<String> strCOMPorts = new ArrayList<String>();
            // Splits on semicolons with at most one space on each side, so "1; 12;3" gives COM1,
            // STCPAD1, COM12, STCPAD12, COM3; only the first character is tested, so "12" also
            // gets an alias.
            for (String currCOMPortStr : comPort.split(" ?; ?")) {
                if (currCOMPortStr.isEmpty())
                    continue;
                strCOMPorts.add("COM" + currCOMPortStr);
                if (currCOMPortStr.charAt(0) == '1' || currCOMPortStr.charAt(0) == '2')
                    strCOMPorts.add("STCPAD" + currCOMPortStr);
            }
            return enumeratePads(strCOMPorts.toArray(new String[strCOMPorts.size()]), comPortSpeed.getBaudRate());
        }
    }

    public SigPadDevice[] getSignatureDevices(String serverIp, int serverPort) throws SigPadApiException {
        // Builds a single "IP=host:port" constraint with speed 0.
        return enumeratePads(new String[] {"IP=" + serverIp + ":" + serverPort}, 0);
    }

    private SigPadDevice[] enumeratePads(String[] constraints, int comSpeeds) throws SigPadApiException {
        int result = 0;
        if ((result = driver.enumerate(constraints, comSpeeds)) != 0) {
            throw new SigPadApiException(result, "enumeratePads()");
        }

        // get the count of the connected devices
        if ((result = driver.listPads(null)) < 0) {
            throw new SigPadApiException(result, "getPadList(null)");
        } else if (result == 0)
            return new SigPadDevice[0];

        // The first listPads call returns only the count; a count of zero returns an empty array
        // before this second call. The second call's return value, not this array length, sizes
        // the device array below.
        PadInfo[] devinfo = new PadInfo[result];
        if ((result = driver.listPads(devinfo)) < 0) {
            throw new SigPadApiException(result, "getPadList(PadInfo[])");
        }

        SigPadDevice[] devices = new SigPadDevice[result];
        for (int i = 0; i < result; i++) {
            devices[i] = AbstractSigPadDevice.createDevice(devinfo[i], DriverType.STPAD_NATIVE);
        }
        return devices;
    }


    public void finalizeApi() throws SigPadApiException {
        int result = 0;
        if ((result = driver.shutdown()) != 0) {
            throw new SigPadApiException(result, "exitAPI()");
        }
    }

    /**
     * Accepts old speed names in any case: "LowSpeed" or "SigmaOmega" gives LOW, and "HighSpeed"
     * or "Alpha" gives HIGH. Anything else, null included, gives ALL, because the literal is the
     * receiver of equalsIgnoreCase.
     */
    private static ComPortSpeed parseSpeed(String comPortSpeed) {
        if ("LowSpeed".equalsIgnoreCase(comPortSpeed) || "SigmaOmega".equalsIgnoreCase(comPortSpeed))
            return ComPortSpeed.LOW;
        else if ("HighSpeed".equalsIgnoreCase(comPortSpeed) || "Alpha".equalsIgnoreCase(comPortSpeed))
            return ComPortSpeed.HIGH;
        else
            return ComPortSpeed.ALL;
    }

}
