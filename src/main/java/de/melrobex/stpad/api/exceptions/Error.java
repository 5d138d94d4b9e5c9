/*
 * Pairs each error name with the integer code that SigPadApiException carries. The negative codes
 * have entries in its message table; the positive codes get no table text.
 */
package de.melrobex.STPad.api.exceptions;

public enum Error
{
    PARNULL(-1),
    INVALIDPAR(-3),
    SESSIONSTARTED(-12),
    NOSESSIONSTARTED(-17),
    SYSTEM(-19),

    FILENULL(1),
    FILE(2),
    NOFILE(3),
    NORIGHTS(4),
    IMAGEIO(5),
    CONVERT(6),
    IMAGEWRITER(7),
    SAVE(8),
    SYSTEMINFO(9),
    NOSIGNDATA(10),
    INTERNAL(11),
    NOTSUPPORTED(12),
    IMAGEMEMORY(13),
    PUBLICKEY(14),
    CERTIFICATE(15),
    HOTSPOT(16);

    private final int code;

    private Error(int code)
    {
        this.code = code;
    }

    final int getCode()
    {
        return code;
    }

    /**
     *
     * @param code Fehler-Nummer
     * @return Enum-Element passend zu der Fehler-Nummer, INTERNAL wenn nicht gefunden
     */
    public static Error valueOf(int code)
    {
        // This is a linear search over all constants. An unknown code, such as 0 or 99, falls back
        // to INTERNAL instead of returning null or throwing.
        for (Error error : Error.values())
        {
            if (error.code == code)
            {
                return error;
            }
        }
        return INTERNAL;
    }
}
