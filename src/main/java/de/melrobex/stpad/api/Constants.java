package de.melrobex.STPad.api;

import java.util.Locale;

/**
 * several constants for time units and so on.
 */
public class Constants {
    /**
     * milliseconds value.
     */
    public static final int MILLISECOND = 1;
    /**
     * seconds value.
     */
    public static final int SECOND = 1000;
    /**
     * minutes value.
     */
    public static final int MINUTE = 60000;
    /**
     * hours value.
     */
    public static final int HOUR = 3600000;
    /**
     * days value.
     */
    public static final int DAY = 86400000;

    /**
     * Range for pen width; no code here enforces it.
     */
    public final static float MINIMUM_PEN_WIDTH = 0.1f;

    public final static float MAXIMUM_PEN_WIDTH = 3.0f;

    /**
     * Sign-data format ids, unlike the SIG_* values below, which use separate bits (0x01, 0x10,
     * 0x200) and so can be OR'ed without overlap.
     */
    public static final int SIGNDATA_TRADITIONAL = 10;

    public static final int SIGNDATA_RSA = 11;

    /**
     * value for no encryption.
     */
    public static final int SIG_NO_ENCRYPTION = 0x01;

    /**
     * value for RSA/AES encryption.
     */
    public static final int SIG_RSAAES_ENCRYPTION = 0x10;

    /**
     * value for default compression.
     */
    public static final int SIG_DEFAULT_COMPRESSION = 0x200;

    public static final Locale DEFAULT_LOCALE = Locale.GERMAN;

    /**
     * Scroll speed runs from 1 to 1000 with 100 as the default; nothing here enforces the bounds.
     */
    public static final int SCROLL_SPEED_MIN = 1; // very slow

    public static final int SCROLL_SPEED_MAX = 1000; // very fast

    public static final int SCROLL_SPEED_DEFAULT = 100; // medium
}
