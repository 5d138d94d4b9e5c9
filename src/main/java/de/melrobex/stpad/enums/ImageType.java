package de.melrobex.STPad.enums;

/**
 * Enum encapsulating the supported image formats incl. RAW.
 */
public enum ImageType {

    /** Supported format: bitmap image format. */
    BMP,

    /** Supported format: JPEG, joint photographic expert group. */
    JPEG,

	/** Supported format: Portable Network Graphics raster images. */
	PNG,

    /** Supported format: wireless bitmap format. */
    WBMP,

    /** Supported format: Graphics Interchange Format image. */
    GIF,

    /** Supported format: JPEG 2000. */
    JPEG2000,

	/** Supported format: Portable any map raster images. */
	PNM,

    /** Supported format: Raw image data format. */
	RAW,

	/** Supported format: TIFF, The Tagged Image File Format raster images. */
	TIFF;
}
