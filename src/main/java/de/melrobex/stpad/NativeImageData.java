package de.melrobex.STPad;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;

import java.awt.image.BufferedImage;

/**
 * JNA record of an image for the pad: one bit per pixel (set = dark, rows padded to whole bytes)
 * for a monochrome display, else three bytes R, G, B per pixel.
 */
@Structure.FieldOrder({ "width", "height", "bitsPerPixel", "size", "data" })
public class NativeImageData extends Structure {
	public int width;
	public int height;
	public int bitsPerPixel;
	public int size;
	public Pointer data;

	/**
	 * @param image the image to send
	 * @param colorDepth the colour depth of the pad display, 1 for monochrome
	 */
	public static NativeImageData fromImage(BufferedImage image, int colorDepth) throws SigPadApiException {
		if (image == null) {
			throw new SigPadApiException(Error.INVALIDPAR, "image must not be null");
		}
		NativeImageData record = new NativeImageData();
		record.width = image.getWidth();
		record.height = image.getHeight();
		record.bitsPerPixel = colorDepth > 1 ? 24 : 1;
		int stride = colorDepth > 1 ? record.width * 3 : (record.width + 7) / 8;
		byte[] pixels = new byte[stride * record.height];
		for (int y = 0; y < record.height; y++) {
			for (int x = 0; x < record.width; x++) {
				int rgb = image.getRGB(x, y);
				if (colorDepth > 1) {
					pixels[y * stride + x * 3] = (byte) (rgb >> 16);
					pixels[y * stride + x * 3 + 1] = (byte) (rgb >> 8);
					pixels[y * stride + x * 3 + 2] = (byte) rgb;
				} else if (((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) < 384) {
					pixels[y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		record.size = pixels.length;
		Memory memory = new Memory(Math.max(1, pixels.length));
		memory.write(0, pixels, 0, pixels.length);
		record.data = memory;
		return record;
	}
}
