package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.PadManager;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.DriverType;
import de.melrobex.STPad.driver.PadInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Facade over the Java driver. It keeps device objects between calls, so a pad that stays listed
 * is returned as the same instance.
 */
public class SigPadPureFacade {

	static {
		SigPadUtils.enableUnlimitedCryptoPolicy();
	}

	/**
	 * Holder idiom: class initialization creates the instance exactly once, on the first
	 * getInstance call.
	 */
	static final class InstanceHolder {
		/**
		 * Holds the single instance; created when the holder class is first used.
		 */
		private static final SigPadPureFacade instance = new SigPadPureFacade();
	}

	public static SigPadPureFacade getInstance() {
		return InstanceHolder.instance;
	}

	private PadManager padManager = null;
	private ArrayList<AbstractSigPadDevice> cachedPads = null;

	private SigPadPureFacade() {
		this.padManager = PadManager.getInstance();
		cachedPads = new ArrayList<AbstractSigPadDevice>();
	}

	/**
	 * update selects updatePadList instead of createPadList. A failing status throws before the
	 * cache is touched.
	 */
	public SigPadDevice[] getSignatureDevices(String serverIp, int serverPort, boolean update) throws SigPadApiException {
		int result = 0;
		if (update) {
			if ((result = padManager.registerPad(new InetSocketAddress(serverIp, serverPort))) != 0) {
				throw new SigPadApiException(result, "updatePadList");
			}
		} else {
			if ((result = padManager.connect(new InetSocketAddress(serverIp, serverPort))) != 0) {
				throw new SigPadApiException(result, "createPadList");
			}
		}

		PadInfo[] padInfos = padManager.getPads();

		// All cache reads and changes happen under the lock on cachedPads.
		synchronized (cachedPads) {
			// Initialize cachedPads Array only one time
			if (cachedPads.size() == 0) {
				// When the cache is empty, including after a previous call found no pads, it is
				// filled directly in driver order.
				for (PadInfo padInfo : padInfos)
					cachedPads.add(AbstractSigPadDevice.createDevice(padInfo, DriverType.STPAD_JAVA));
			} else {
				// Wrap all new available PadInfos into a SigPadDevice
				// Create a List with all new available Pads to compare...
				AbstractSigPadDevice[] newAvailablePads = new AbstractSigPadDevice[padInfos.length];
				for (int x = 0; x < padInfos.length; x++) {
					newAvailablePads[x] = AbstractSigPadDevice.createDevice(padInfos[x], DriverType.STPAD_JAVA);
				}

				// Check if pads in cached List are still available...
				for (AbstractSigPadDevice currAbstractSigPadDevice : cachedPads.toArray(new AbstractSigPadDevice[cachedPads.size()])) {
					boolean inNewList = false;

					for (int x = 0; x < newAvailablePads.length; x++) {
						// Pad is still available
						if (currAbstractSigPadDevice.equals(newAvailablePads[x])) {
							inNewList = true;
							newAvailablePads[x] = null;
						}
						// Pad with the same id, but not equal to the cached instance
						else if (newAvailablePads[x] != null && currAbstractSigPadDevice.getId() == newAvailablePads[x].getId()) {
							// Replace old pad with the new pad instance...
							int replaceIndex = cachedPads.indexOf(currAbstractSigPadDevice);
							// Same id but not equal: the new instance replaces the old one at the
							// same index, so list order is kept.
							cachedPads.remove(replaceIndex);
							cachedPads.add(replaceIndex, newAvailablePads[x]);

							inNewList = true;
							newAvailablePads[x] = null;
						}

						// if Pad is found --> break for loop
						if (inNewList)
							break;
					}

					// A cached pad with no match in the new list is dropped.
					if (!inNewList) {
						cachedPads.remove(currAbstractSigPadDevice);
					}
				}

				// Only add pads if the cache size differs from the pad count
				if (padInfos.length != cachedPads.size()) {
					// Add all new pads to the cache, that were not already present
					for (int i = 0; i < padInfos.length; i++) {
						// Slots still non-null are pads not seen in the cache. They are appended
						// after the existing entries.
						if(newAvailablePads[i] != null) {
							cachedPads.add(newAvailablePads[i]);
						}
					}
				}
			}

			// Returns a new array, so later cache changes do not show up in it.
			return cachedPads.toArray(new SigPadDevice[cachedPads.size()]);
		}
	}
}
