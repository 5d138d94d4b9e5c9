/*
 * Holds the numeric and text constants that the signature pad Java API shares. These are status
 * codes for pad operations, each paired by name with an English message field ending in "_MSG",
 * plus code groups for connections, LEDs, device option bits, RSA and AES modes, events, model and
 * connection types and factory commands. Every field of an interface is implicitly public, static
 * and final, so a class can implement this interface to use the names unqualified, or write
 * Constants.NAME. The values are compile-time constants, so classes compiled against them embed
 * the numbers and must be recompiled when one changes.
 */
package de.melrobex.STPad.driver;

/**
 * Constants of the signature pad Java API.
 */
public interface Constants {

    /**
     * Names the JNA system property that tells JNA where to search for native libraries. It is
     * marked deprecated, so new code should not rely on it.
     */
    @Deprecated
    public final static String JNA_LIBRARY_PATH_PROPERTY = "jna.library.path";

    /**
     * Deprecated relative directory name; a relative path like this resolves against the process
     * working directory wherever it is used as a path.
     */
    @Deprecated
    public final static String JNA_LIBRARY_PATH = "lib";

    /**
     * Deprecated flags 0x1 and 0x2 are distinct single bits, so each can be tested on its own with
     * &.
     */
    @Deprecated
    public final static int VERSION_V1 = 0x1;
    @Deprecated
    public final static int VERSION_V2 = 0x2;

    /**
     * Status codes: 0 is success and every failure below is negative, so among these values a sign
     * test separates success from failure. The numbers are not contiguous: no constant has -35
     * (RSAPASSWORD is -34, OPTIONPASSWORD is -36), so a table indexed by the negated code would
     * need a gap there.
     */
    public final static int SIGPAD_APIERROR_OK = 0;
    public final static int SIGPAD_APIERROR_PARNULL = -1;
    public final static int SIGPAD_APIERROR_PARVERSION = -2;
    public final static int SIGPAD_APIERROR_INVALIDPAR = -3;
    public final static int SIGPAD_APIERROR_DEVICEUNAVAILABLE = -4;
    public final static int SIGPAD_APIERROR_NOTOPEN = -5;
    public final static int SIGPAD_APIERROR_ALREADYOPEN = -6;
    public final static int SIGPAD_APIERROR_MAXDEVICE = -7;
    public final static int SIGPAD_APIERROR_INVALIDDEVICEID = -8;
    public final static int SIGPAD_APIERROR_INVALIDLED = -9;
    public final static int SIGPAD_APIERROR_PROTECTEDSERIAL = -10;
    public final static int SIGPAD_APIERROR_INVALIDSERIAL = -11;
    public final static int SIGPAD_APIERROR_SESSIONSTARTED = -12;
    public final static int SIGPAD_APIERROR_MAXBUTTON = -13;
    public final static int SIGPAD_APIERROR_BUTTONOVERLAP = -14;
    public final static int SIGPAD_APIERROR_NOSIGNATUREWINDOW = -15;
    public final static int SIGPAD_APIERROR_NOSESSIONKEY = -16;
    public final static int SIGPAD_APIERROR_NOSESSIONSTARTED = -17;
    public final static int SIGPAD_APIERROR_MEMORYALLOCATION = -18;
    public final static int SIGPAD_APIERROR_SYSTEM = -19;
    public final static int SIGPAD_APIERROR_PROTOCOL = -20;
    public final static int SIGPAD_APIERROR_TOOSMALL = -21;
    public final static int SIGPAD_APIERROR_DEVICEDETACHED = -22;
    public final static int SIGPAD_APIERROR_INVALIDDISPLAY = -23;
    public final static int SIGPAD_APIERROR_IMAGETOOBIG = -24;
    public final static int SIGPAD_APIERROR_STORENOTERASED = -25;
    public final static int SIGPAD_APIERROR_PROTECT = -26;
    public final static int SIGPAD_APIERROR_RSASTORE = -27;
    public final static int SIGPAD_APIERROR_RSANOKEY = -28;
    public final static int SIGPAD_APIERROR_RSASIZE = -29;
    public final static int SIGPAD_APIERROR_RSACALC = -30;
    public final static int SIGPAD_APIERROR_RSAINVALIDDATA = -31;
    public final static int SIGPAD_APIERROR_HASHCOMPARE = -32;
    public final static int SIGPAD_APIERROR_OEM1DRAW = -33;
    public final static int SIGPAD_APIERROR_RSAPASSWORD = -34;
    public final static int SIGPAD_APIERROR_OPTIONPASSWORD = -36;
    public final static int SIGPAD_APIERROR_USERCANCEL = -37;
    public final static int SIGPAD_APIERROR_SIGNATUREWINDOW = -38;
    public final static int SIGPAD_APIERROR_PENSCROLLENABLED = -39;
    public final static int SIGPAD_APIERROR_NONFCREADER = -40;
    /**
     * UNSUPPORTED sits at -1000, far outside the -1 to -40 block, so any range check over the
     * regular codes has to handle it separately.
     */
    public final static int SIGPAD_APIERROR_UNSUPPORTED = -1000;

    /**
     * A message is linked to its code by name only: code NAME has text NAME_MSG, so
     * SIGPAD_APIERROR_NOTOPEN (-5) goes with SIGPAD_APIERROR_NOTOPEN_MSG. Adding a code therefore
     * means adding both fields.
     */
    public final static String SIGPAD_APIERROR_OK_MSG = "The function was executed successfully.";
    public final static String SIGPAD_APIERROR_PARNULL_MSG = "A NULL pointer was passed.";
    /**
     * Some codes carry only a message that quotes their own number: PARVERSION, PROTECTEDSERIAL,
     * INVALIDSERIAL, NOSESSIONKEY and INVALIDDISPLAY give "Internal error" with -2, -10, -11, -16
     * and -23.
     */
    public final static String SIGPAD_APIERROR_PARVERSION_MSG = "Internal error - 2.";
    public final static String SIGPAD_APIERROR_INVALIDPAR_MSG = "One of the parameters that were passed contains an invalid value.";
    public final static String SIGPAD_APIERROR_DEVICEUNAVAILABLE_MSG = "Could not open a connection to the signature pad because another application is using the device.";
    public final static String SIGPAD_APIERROR_NOTOPEN_MSG = "No connection has been opened to this signature pad.";
    public final static String SIGPAD_APIERROR_ALREADYOPEN_MSG = "A connection has already been opened.";
    public final static String SIGPAD_APIERROR_MAXDEVICE_MSG = "No further connections can be opened.";
    public final static String SIGPAD_APIERROR_INVALIDDEVICEID_MSG = "No device with this ID is connected.";
    public final static String SIGPAD_APIERROR_INVALIDLED_MSG = "The LED color that was passed cannot be set.";
    public final static String SIGPAD_APIERROR_PROTECTEDSERIAL_MSG = "Internal error -10.";
    public final static String SIGPAD_APIERROR_INVALIDSERIAL_MSG = "Internal error -11.";
    public final static String SIGPAD_APIERROR_SESSIONSTARTED_MSG = "The function could not be executed because the signature capture process is running.";
    public final static String SIGPAD_APIERROR_MAXBUTTON_MSG = "No further hotpots can be added.";
    public final static String SIGPAD_APIERROR_BUTTONOVERLAP_MSG = "The coordinates are overlapping with the signature window or one of the hotspots already set.";
    public final static String SIGPAD_APIERROR_NOSIGNATUREWINDOW_MSG = "The function cannot be executed because no signature capture area has been set.";
    public final static String SIGPAD_APIERROR_NOSESSIONKEY_MSG = "Internal error - 16.";
    public final static String SIGPAD_APIERROR_NOSESSIONSTARTED_MSG = "The function cannot be executed because no signature capture process was started.";
    public final static String SIGPAD_APIERROR_MEMORYALLOCATION_MSG = "An error occurred while attempting to reserve memory.";
    public final static String SIGPAD_APIERROR_SYSTEM_MSG = "An error occurred while initialising a system resource.";
    public final static String SIGPAD_APIERROR_PROTOCOL_MSG = "An error occurred while communicating with the signature pad.";
    public final static String SIGPAD_APIERROR_TOOSMALL_MSG = "The rectangle that was passed is too small.";
    public final static String SIGPAD_APIERROR_DEVICEDETACHED_MSG = "No compatible devices connected or the connection to a device has been cut.";
    public final static String SIGPAD_APIERROR_INVALIDDISPLAY_MSG = "Internal error -23.";
    public final static String SIGPAD_APIERROR_IMAGETOOBIG_MSG = "The image that was passed is too large (in bytes), the image must contain enough areas of the same colour for a sufficient compression.";
    public final static String SIGPAD_APIERROR_STORENOTERASED_MSG = "Could not store image because the store has not been erased.";
    public final static String SIGPAD_APIERROR_PROTECT_MSG = "Could not store image because the store is protected.";
    public final static String SIGPAD_APIERROR_RSASTORE_MSG = "An error occurred when saving the key or certificate.";
    public final static String SIGPAD_APIERROR_RSANOKEY_MSG = "The required key and/or certificate or CSR is not available.";
    public final static String SIGPAD_APIERROR_RSASIZE_MSG = "The transferred field (byte array) is the wrong size.";
    public final static String SIGPAD_APIERROR_RSACALC_MSG = "An internal error occurred in the signing pad during calculation.";
    public final static String SIGPAD_APIERROR_RSAINVALIDDATA_MSG = "The transferred data is too large for the key stored in the signing pad.";
    public final static String SIGPAD_APIERROR_HASHCOMPARE_MSG = "Data was lost when transferring signature data from the signature device.";
    public final static String SIGPAD_APIERROR_OEM1DRAW_MSG = "The function could not be executed because a legally admissible signature process is being carried out.";
    public final static String SIGPAD_APIERROR_RSAPASSWORD_MSG = "The key could not be overwritten because it is password protected.";
    public final static String SIGPAD_APIERROR_OPTIONPASSWORD_MSG = "The option could not be changed because it is password protected and no password was entered, or the password that was entered was incorrect.";
    public final static String SIGPAD_APIERROR_USERCANCEL_MSG = "The process was cancelled by another thread.";
    /**
     * SIGNATUREWINDOW (-38) and PENSCROLLENABLED (-39) are the two sides of one conflict. Pen
     * scrolling cannot be turned on while a signature area is set, and a signature area cannot be
     * set while pen scrolling is on.
     */
    public final static String SIGPAD_APIERROR_SIGNATUREWINDOW_MSG = "The pen-controlled scrolling can not be turned on because at least one signature area was set.";
    public final static String SIGPAD_APIERROR_PENSCROLLENABLED_MSG = "The signature area can not be set because the pen-controlled scrolling is turned on.";
    public final static String SIGPAD_APIERROR_NONFCREADER_MSG = "The function could not be executed because the device doesn't have a built-in NFC reader.";

    // ---------------------------------------------------------------------------
    // Device connection constants
    // ---------------------------------------------------------------------------
    public final static int SIGPAD_API_COMNUMHID = -1;
    /**
     * Together with COMNUMHID (-1) above, these four connection selectors are the consecutive
     * values -1 to -4. They also match status codes numerically (-4 is DEVICEUNAVAILABLE), so a
     * value's meaning depends on where it is used.
     */
    public final static int SIGPAD_API_COMNUMIP = -2;
    public final static int SIGPAD_API_COMNUMWINUSB = -3;
    public final static int SIGPAD_API_COMNUMPENDISPLAY = -4;

    // Serial communication speeds
    public final static int SIGPAD_COM_ALL = 0x0;
    /**
     * 115200 and 2000000 are serial speeds in bits per second. SIGPAD_COM_ALL above is 0, which is
     * no speed, so it cannot be mistaken for either.
     */
    public final static int SIGPAD_COM_STD = 115200;
    public final static int SIGPAD_COM_ALPHA = 2000000;

    // LED signalisation constants
    public final static int SIGPAD_LED_OFF = 0;
    /**
     * LED values run from 0 (off) to 3. The status code INVALIDLED (-9) carries the message that
     * the colour passed cannot be set.
     */
    public final static int SIGPAD_LED_YELLOW = 1;
    public final static int SIGPAD_LED_GREEN = 2;
    public final static int SIGPAD_LED_ORANGE = 3;

    // Possible device options
    public final static int SIGPAD_DEVOPT_SIGNENCRYPT = 0x1;
    /**
     * Device options are single-bit flags from 0x1 (bit 0) up to 0x10000 (bit 16), seventeen in
     * all, and no two share a bit. Combine them with | and test one with &: SIGNENCRYPT | RSA4096
     * = 0x2001, and 0x2001 & 0x2000 is non-zero, so RSA4096 is set. Bit 16 lies above 16 bits, so
     * a combined set needs a full int.
     */
    public final static int SIGPAD_DEVOPT_SIGNVARKEY = 0x2;
    public final static int SIGPAD_DEVOPT_SIGNAES256 = 0x4;
    public final static int SIGPAD_DEVOPT_SIGMABACKLIGHT = 0x8;
    public final static int SIGPAD_DEVOPT_RSAGLOBAL = 0x10;
    public final static int SIGPAD_DEVOPT_RSAGENKEY1 = 0x20;
    public final static int SIGPAD_DEVOPT_RSASTOREKEY1 = 0x40;
    public final static int SIGPAD_DEVOPT_RSASTOREKEY2 = 0x80;
    public final static int SIGPAD_DEVOPT_RSAEXTSIGN = 0x100;
    public final static int SIGPAD_DEVOPT_RSAEXTENCRYPT = 0x200;
    public final static int SIGPAD_DEVOPT_SIGNDATALOWRES = 0x400;
    public final static int SIGPAD_DEVOPT_GAMMATOUCHSENSOR = 0x800;
    public final static int SIGPAD_DEVOPT_FIRMWAREUPDATE = 0x1000;
    public final static int SIGPAD_DEVOPT_RSA4096 = 0x2000;
    public final static int SIGPAD_DEVOPT_PENSCROLL = 0x4000;
    public final static int SIGPAD_DEVOPT_LONGFRAME = 0x8000;
    public final static int SIGPAD_DEVOPT_NFCREADER = 0x10000;

    // Special display values
    public final static int SIGPAD_API_STARTBRIGHTNESS = -2;
    /**
     * These are negative sentinels. INVALIDBRIGHTNESS and INVALIDSAMPLERATE are both -1, so only
     * the setting being read tells them apart, while STARTBRIGHTNESS at -2 stays distinct from the
     * invalid marker.
     */
    public final static int SIGPAD_API_INVALIDBRIGHTNESS = -1;
    public final static int SIGPAD_API_INVALIDSAMPLERATE = -1;

    /**
     * These two markers also equal -1, so their meaning depends on the context in which the value
     * is passed.
     */
    public final static int SIGPAD_API_ALLWRITEPROTECTS = -1;
    public final static int SIGPAD_API_VARIABLESLIDESHOW = -1;

    public final static String SIGPAD_API_COMCVCNAME = "STCPAD";

    public final static String SIGPAD_API_COMNAME = "COM";

    /**
     * Deprecated limit fixed at 10; code that still refers to it keeps compiling and always reads
     * that number.
     */
    @Deprecated
    public final static int SIGPAD_MAXSIGNRECT = 10;

    /**
     * Lower and upper bounds for a draw width, 1 and 3.
     */
    public final static int SIGPAD_MINDRAWWIDTH = 1;

    public final static int SIGPAD_MAXDRAWWIDTH = 3;

    /**
     * Five activity states numbered 0 to 4. INACTIVE is 0, so a default-initialised int reads as
     * inactive.
     */
    public final static int SIGPAD_ACTIVE_INACTIVE = 0;
    public final static int SIGPAD_ACTIVE_CLICKED = 1;
    public final static int SIGPAD_ACTIVE_LEFT = 2;
    public final static int SIGPAD_ACTIVE_REENTER = 3;
    public final static int SIGPAD_ACTIVE_RELEASE = 4;

    /**
     * AES modes start at 0x1, so 0 is not among the valid values of this group.
     */
    public final static int SIGPAD_AES_STANDARD = 0x1;
    public final static int SIGPAD_AES_PERSESSION = 0x2;
    public final static int SIGPAD_AES_PERUSAGE = 0x3;

    /**
     * Hash choices here and signature schemes below both use 0x00 to 0x03, so a bare 0x02 could
     * mean SHA256 or SSAV15. Keep track of which group a value belongs to.
     */
    public final static int SIGPAD_RSA_NOHASH = 0x00;
    public final static int SIGPAD_RSA_SHA1 = 0x01;
    public final static int SIGPAD_RSA_SHA256 = 0x02;
    public final static int SIGPAD_RSA_SHA512 = 0x03;

    public final static int SIGPAD_RSA_SSARAW = 0x00;
    public final static int SIGPAD_RSA_SSAPSS = 0x01;
    public final static int SIGPAD_RSA_SSAV15 = 0x02;
    public final static int SIGPAD_RSA_SSAPAD = 0x03;

    /**
     * 0xff00 sets only bits 8 to 15, while every other RSA value in this interface is at most
     * 0x1a. If combined by OR, both parts stay readable: 0xff00 | 0x09 = 0xff09, and 0xff09 & 0xff
     * = 0x09 gives back the lower code.
     */
    public final static int SIGPAD_RSA_CANCELALLOWED = 0xff00;

    /**
     * RSA operation codes run from 0x01 to 0x1a, twenty-six values with no gaps and none at 0.
     */
    public final static int SIGPAD_RSA_GENPADKEY1 = 0x01;
    public final static int SIGPAD_RSA_GENAPIKEY1 = 0x02;
    public final static int SIGPAD_RSA_SETKEY1 = 0x03;
    public final static int SIGPAD_RSA_GETPUBLICKEY1 = 0x04;
    public final static int SIGPAD_RSA_GETPUBLICCERT1 = 0x05;
    public final static int SIGPAD_RSA_SETKEY2 = 0x06;
    public final static int SIGPAD_RSA_GETPUBLICMETADATA2 = 0x07;
    public final static int SIGPAD_RSA_GETSIGNEDCOMBINEDHASH = 0x08;
    public final static int SIGPAD_RSA_GETSIGNEDHASH = 0x09;
    public final static int SIGPAD_RSA_GETSIGNEDDOCHASH = 0x0a;
    public final static int SIGPAD_RSA_GETSIGNEDDATA = 0x0b;
    public final static int SIGPAD_RSA_GETENCRYPTEDDATA = 0x0c;
    public final static int SIGPAD_RSA_GETENCRYPTEDASK = 0x0d;
    public final static int SIGPAD_RSA_GETENCRYPTEDSIGNATUREDATA = 0x0e;
    public final static int SIGPAD_RSA_SETKEY1CRT = 0x0f;
    public final static int SIGPAD_RSA_GETKEYLEN1 = 0x10;
    public final static int SIGPAD_RSA_GETKEYLEN2 = 0x11;
    public final static int SIGPAD_RSA_GETPUBLICCSR1 = 0x12;
    public final static int SIGPAD_RSA_OEM1PROC = 0x13;
    public final static int SIGPAD_RSA_GETKEYGEN1 = 0x14;
    public final static int SIGPAD_RSA_SETKEY1PW = 0x15;
    public final static int SIGPAD_RSA_SETKEY2PW = 0x16;
    public final static int SIGPAD_RSA_SETPASSWORD = 0x17;
    public final static int SIGPAD_RSA_CREATEPKCS7 = 0x18;
    public final static int SIGPAD_RSA_USERCANCEL = 0x19;
    public final static int SIGPAD_RSA_SELECTKEY1 = 0x1a;

    /**
     * OEM1PROC sub-codes restart at 0x00 and run to 0x09, so they overlap the RSA operation codes
     * above: 0x01 is STARTDRAW here but GENPADKEY1 there.
     */
    public final static int SIGPAD_RSA_OEM1PROC_EXIT = 0x00;
    public final static int SIGPAD_RSA_OEM1PROC_STARTDRAW = 0x01;
    public final static int SIGPAD_RSA_OEM1PROC_STARTSIGN = 0x02;
    public final static int SIGPAD_RSA_OEM1PROC_STARTREAD = 0x03;
    public final static int SIGPAD_RSA_OEM1PROC_GETCOMB = 0x04;
    public final static int SIGPAD_RSA_OEM1PROC_GETDOC = 0x05;
    public final static int SIGPAD_RSA_OEM1PROC_GETSIGN = 0x06;
    public final static int SIGPAD_RSA_OEM1PROC_GETCERT1 = 0x07;
    public final static int SIGPAD_RSA_OEM1PROC_GETKEYLEN1 = 0x08;
    public final static int SIGPAD_RSA_OEM1PROC_GETKEYLEN2 = 0x09;

    /**
     * Event codes run from 0 to 4. CLOSEPAD is 0, so an int left at Java's default of zero reads
     * as CLOSEPAD rather than as no event.
     */
    public final static int SIGPAD_EVENT_CLOSEPAD = 0;
    public final static int SIGPAD_EVENT_SIGN = 1;
    public final static int SIGPAD_EVENT_BUTTON = 2;
    public final static int SIGPAD_EVENT_DISCONNECT = 3;
    public final static int SIGPAD_EVENT_SCROLL = 4;

    /**
     * Within sigma, omega, delta and alpha, the values for HID, serial and, where present,
     * Ethernet are consecutive (delta is 21, 22, 23). Gamma uses 15 and 16, and the pen display
     * stands alone at 100. These are separate from the connection type codes below.
     */
    public final static int SIGPAD_MODELTYPE_SIGMA_HID = 1;
    public final static int SIGPAD_MODELTYPE_SIGMA_SERIAL = 2;
    public final static int SIGPAD_MODELTYPE_OMEGA_HID = 11;
    public final static int SIGPAD_MODELTYPE_OMEGA_SERIAL = 12;
    public final static int SIGPAD_MODELTYPE_GAMMA_HID = 15;
    public final static int SIGPAD_MODELTYPE_GAMMA_SERIAL = 16;
    public final static int SIGPAD_MODELTYPE_DELTA_HID = 21;
    public final static int SIGPAD_MODELTYPE_DELTA_SERIAL = 22;
    public final static int SIGPAD_MODELTYPE_DELTA_ETHERNET = 23;
    public final static int SIGPAD_MODELTYPE_ALPHA_HID = 31;
    public final static int SIGPAD_MODELTYPE_ALPHA_SERIAL = 32;
    public final static int SIGPAD_MODELTYPE_ALPHA_ETHERNET = 33;
    public final static int SIGPAD_MODELTYPE_PEN_DISPLAY = 100;

    /**
     * Connection types run from 0 to 4 and overlap the LED, event and activity-state values, so a
     * number alone does not show which group it belongs to.
     */
    public final static int SIGPAD_CONNECTION_TYPE_HID = 0;
    public final static int SIGPAD_CONNECTION_TYPE_USB = 1;
    public final static int SIGPAD_CONNECTION_TYPE_SERIAL = 2;
    public final static int SIGPAD_CONNECTION_TYPE_ETHERNET = 3;
    public final static int SIGPAD_CONNECTION_TYPE_PENDISPLAY = 4;

    /**
     * Phase-out value 0 turns the feature off. Otherwise the range is 1 to 255, which fits one
     * unsigned byte, and the default of 15 lies inside it.
     */
    public final static int SIGPAD_PHASEOUT_OFF = 0;
    public final static int SIGPAD_PHASEOUT_MIN = 1;
    public final static int SIGPAD_PHASEOUT_MAX = 255;
    public final static int SIGPAD_PHASEOUT_DEFAULT = 15;

    /**
     * Factory commands run from 0x01 to 0x19 without gaps. The setter and getter for one item sit
     * next to each other: SETPRESSURETHRESHOLD is 0x05 and GETPRESSURETHRESHOLD 0x06, SETIP is
     * 0x0b and GETIP 0x0c, SETBAUDRATE is 0x10 and GETBAUDRATE 0x11.
     */
    public final static int SIGPAD_FACTORY_DEVICESERIAL = 0x01;
    public final static int SIGPAD_FACTORY_OEMSERIAL = 0x02;
    public final static int SIGPAD_FACTORY_DEVICEOPTIONS = 0x03;
    public final static int SIGPAD_FACTORY_TOUCHADJUST = 0x04;
    public final static int SIGPAD_FACTORY_SETPRESSURETHRESHOLD = 0x05;
    public final static int SIGPAD_FACTORY_GETPRESSURETHRESHOLD = 0x06;
    public final static int SIGPAD_FACTORY_STORESERVICEMENU = 0x07;
    public final static int SIGPAD_FACTORY_SETDISPLAYPARAMETER = 0x08;
    public final static int SIGPAD_FACTORY_GETDISPLAYPARAMETER = 0x09;
    public final static int SIGPAD_FACTORY_SETINTERFACE = 0x0a;
    public final static int SIGPAD_FACTORY_SETIP = 0x0b;
    public final static int SIGPAD_FACTORY_GETIP = 0x0c;
    public final static int SIGPAD_FACTORY_SERVICEMENU = 0x0d;
    public final static int SIGPAD_FACTORY_SETOEMMANUFACTURER = 0x0e;
    public final static int SIGPAD_FACTORY_SETOEMDEVICE = 0x0f;
    public final static int SIGPAD_FACTORY_SETBAUDRATE = 0x10;
    public final static int SIGPAD_FACTORY_GETBAUDRATE = 0x11;
    public final static int SIGPAD_FACTORY_SETSIGNDATARES = 0x12;
    public final static int SIGPAD_FACTORY_SETOPTIONPASSWORD = 0x13;
    public final static int SIGPAD_FACTORY_FIRMWAREUPDATE = 0x14;
    public final static int SIGPAD_FACTORY_GETDIGITIZERVERSION = 0x15;
    public final static int SIGPAD_FACTORY_GETMACADDRESS = 0x16;
    public final static int SIGPAD_FACTORY_DRAWSERVICEMENU = 0x17;
    public final static int SIGPAD_FACTORY_ERASEALLIMAGES = 0x18;
    public final static int SIGPAD_FACTORY_DISABLESPREADSPECTRUM = 0x19;

}
