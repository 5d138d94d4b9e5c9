/*
 * Image memory that reports itself only as an overlay buffer: the other three kind checks return
 * false, and the constructor passes 2 as the first ImageMemory argument.
 */
package de.melrobex.STPad.api;

public final class OverlayImageMemory extends ImageMemory {

	OverlayImageMemory(int containerIdx, int maxNumberOfImages) {
		super(2, containerIdx, maxNumberOfImages);
	}

	@Override
	public final boolean isPermanentStore() {
            return false;
        }

	@Override
	public final boolean isForegroundBuffer() {
            return false;
        }

	@Override
	public final boolean isBackgroundBuffer() {
            return false;
        }

	@Override
	public final boolean isOverlayBuffer() {
            return true;
        }
}
