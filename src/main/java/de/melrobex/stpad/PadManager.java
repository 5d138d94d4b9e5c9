/*
 * Keeps a process-wide registry of network signature pads, keyed by integer slot id, and routes
 * each PadDisplay call to the SocketPadDevice in the slot named by the PadInfo device id. connect
 * and registerPad fill the registry, and getPads reports it in slot order. The delegating methods
 * look the device up while holding the map's lock, release the lock, and only then call the
 * device, so a slow pad call does not hold the lock. Int-returning methods report an unknown slot
 * as SIGPAD_APIERROR_INVALIDDEVICEID, while most throwing methods go through getOpenPad, which
 * also rejects a pad that is registered but not connected. Several operations return
 * SIGPAD_APIERROR_UNSUPPORTED or throw a protocol error without touching any device.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadDisplay;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.NFCMode;
import de.melrobex.STPad.enums.SigPadService;
import de.melrobex.STPad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class PadManager implements PadDisplay
{
	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls create
	 * only one manager.
	 */
	private static PadManager instance = null;
	/**
	 * Slot id to device. The synchronized wrapper makes single calls thread-safe, but iteration
	 * and containsKey-then-get sequences still need synchronized(pads), as connect, getPads and
	 * the delegating methods do.
	 */
	private final Map<Integer,SocketPadDevice> pads;
	PadManager() { pads = Collections.synchronizedMap(new HashMap<>()); }
	
	public static synchronized PadManager getInstance()
	{
		if (instance == null) instance = new PadManager();
		return instance;
	}
	
	/**
	 * Resolves the slot from the device id and throws INVALIDDEVICEID for an empty slot or NOTOPEN
	 * for a disconnected pad, both tagged with the same operation name, so callers get either a
	 * connected device or an exception.
	 */
	private SocketPadDevice getOpenPad(PadInfo info) throws SigPadApiException
	{
		SocketPadDevice pad;
		if ((pad = pads.get(info.getDeviceId())) == null)
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDDEVICEID, "getOpenPadFromPadList");

		if (!pad.isConnected())
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_NOTOPEN, "getOpenPadFromPadList");
		
		return pad;
	}

	/**
	 * Single-pad entry point: refuses with ALREADYOPEN while any registered pad is connected,
	 * otherwise drops every entry so registerPad sees an empty map and places the new pad in slot
	 * 0.
	 */
	public final int connect(InetSocketAddress address)
	{
		synchronized (pads)
		{
			for (SocketPadDevice pad : pads.values())
			{
				if (pad.isConnected()) return Constants.SIGPAD_APIERROR_ALREADYOPEN;
			}

			pads.clear();
		}

		return registerPad(address);
	}
	
	/**
	 * Picks the slot and keeps the device only for a known model. The loop counter i holds the
	 * number of occupied slots not yet visited, so the scan ends right after the last entry.
	 * Example with slots {0,2} filled and a new address: pos 0 occupied (i=1), pos 1 empty so
	 * slot=1, pos 2 occupied (i=0), loop ends, slot 1 is used. With {0,1} filled there is no gap
	 * and slot becomes pos, which is 2. A matching address reuses its own slot, unless that pad is
	 * connected. The result is 0 whether or not the pad was kept; getPads shows the outcome.
	 */
	public final int registerPad(InetSocketAddress address)
	{
		boolean supported;
		int slot = -1;
		int pos = 0;
		
		// reuse the slot of a known address or the first free slot
		for (int i = pads.size(); i > 0; )
		{
			SocketPadDevice pad;
			if ((pad = pads.get(pos)) == null) {
				if (slot == -1) slot = pos;
			} else {
				i--;
				if ((pad.getAddress() != null) && (pad.getAddress().equals(address)))
				{
					if (pad.isConnected()) return Constants.SIGPAD_APIERROR_ALREADYOPEN;
					slot = pos;
					break;
				}
			}
			pos++;
		}
		
		if (slot == -1) {
			slot = pos;
		}

		{
			SocketPadDevice device = new SocketPadDevice(slot, address);

			PadInfo pi;
			// A device that yields no PadInfo is handled like an unknown model and is not kept.
			if ((pi = device.getPadInfo()) != null) {
				switch (pi.getModelNumber())
				{
				case Constants.SIGPAD_MODELTYPE_SIGMA_HID:
				case Constants.SIGPAD_MODELTYPE_SIGMA_SERIAL:
				case Constants.SIGPAD_MODELTYPE_OMEGA_HID:
				case Constants.SIGPAD_MODELTYPE_OMEGA_SERIAL:
				case Constants.SIGPAD_MODELTYPE_GAMMA_HID:
				case Constants.SIGPAD_MODELTYPE_GAMMA_SERIAL:
				case Constants.SIGPAD_MODELTYPE_DELTA_HID:
				case Constants.SIGPAD_MODELTYPE_DELTA_SERIAL:
				case Constants.SIGPAD_MODELTYPE_DELTA_ETHERNET:
				case Constants.SIGPAD_MODELTYPE_ALPHA_HID:
				case Constants.SIGPAD_MODELTYPE_ALPHA_SERIAL:
				case Constants.SIGPAD_MODELTYPE_ALPHA_ETHERNET:
					supported = true;
					break;
				default:
					supported = false;
					break;
				}
			} else supported = false;

			// Removing on the unsupported path also drops an earlier entry that sat in a reused
			// slot for the same address.
			if (supported)
				pads.put(slot, device);
			else pads.remove(slot);
		}
	
		return 0;
	}
	
	/**
	 * Walks the occupied slots in id order, so the result follows slot order also when a slot in
	 * the middle has been freed.
	 */
	public final PadInfo[] getPads()
	{
		synchronized (pads)
		{
			PadInfo[] padInfos = new PadInfo[pads.size()];
			int i = 0;
			for (SocketPadDevice pad : new TreeMap<Integer,SocketPadDevice>(pads).values())
				padInfos[i++] = pad.getPadInfo();
			return padInfos;
		}
	}


	/**
	 * isConnected, setLabel and isReady answer for the manager as a whole with fixed results and
	 * never consult a registered pad.
	 */
	@Override
	public final boolean isConnected() { return true; }

	
	@Override
	public final void setLabel(String label) {}

	
	@Override
	public final boolean isReady() { return false; }

	
	/**
	 * Needs only a registered slot, not a connected pad, because connecting is what this call
	 * does; the device connects with the given listener.
	 */
	@Override
	public final int openPad(PadInfo info, Component component, DriverListener padListener)
	{
		SocketPadDevice apiPad;
		// Doing containsKey and get under one lock keeps connect's clear from running between
		// them.
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}

		return apiPad.connect(padListener);
	}

	
	@Override
	public final int closePad(PadInfo info)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}

		return apiPad.close();
	}

	
	@Override
	public final int setLed(PadInfo info, int leds)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}
		
		return apiPad.setLed(leds);
	}

	
	@Override
	public final int getDisplay(PadInfo info, int[] memories)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}

		return apiPad.getDisplay(memories);
	}

	
	@Override
	public final int setDisplay(PadInfo info, int activeMemory, int selectedMemory, int x, int y, Rectangle overlay)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}

		return apiPad.setDisplay(activeMemory, selectedMemory, x, y, overlay);
	}

	
	/**
	 * Erasing is a fill of the given bounds with the given color on the device.
	 */
	@Override
	public final int eraseDisplay(PadInfo info, Color color, Rectangle bounds)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}

		return apiPad.fillArea(color, bounds);
	}

	
	@Override
	public final int drawImage(PadInfo info, int x, int y, BufferedImage image) throws SigPadApiException
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}
	
		return apiPad.drawImage(x, y, image);
	}

	
	/**
	 * Goes through getOpenPad, so an unknown or closed pad is reported by exception rather than by
	 * return code.
	 */
	@Override
	public final void invertImage(PadInfo info, Rectangle bounds) throws SigPadApiException
	{
		SocketPadDevice apiPad = getOpenPad(info);
		apiPad.invertImage(bounds);
	}

	
	@Override
	public final int copyDisplay(PadInfo info, int destination, int source, int x, int y, Rectangle area)
	{
		SocketPadDevice apiPad;
		synchronized (pads) {
			if (!pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = pads.get(info.getDeviceId());
		}

		// When both values are equal and no area is given, this returns 0 without calling the
		// pad.
		if (source == destination)
			if (area == null) return 0;

		return apiPad.copyDisplay(destination, source, new Point(x, y), area);
	}

	
	@Override
	public final int storeImage(PadInfo info, int store, int x, int y, int flag, BufferedImage image, byte[] hash) throws SigPadApiException
	{
		return Constants.SIGPAD_APIERROR_UNSUPPORTED;
	}

	
	@Override
	public final int getImageHash(PadInfo info, int store, byte[] hash)
	{
		return Constants.SIGPAD_APIERROR_UNSUPPORTED;
	}

	
	@Override
	public final int drawStoredImage(PadInfo info, int store, int option, int x, int y, Rectangle area)
	{
		return Constants.SIGPAD_APIERROR_UNSUPPORTED;
	}

	
	@Override
	public final int setSlideShow(PadInfo info, SlideShowStartMode startMode, int slideTime, int slideCount, byte[] slides)
	{
		return Constants.SIGPAD_APIERROR_UNSUPPORTED;
	}

	
	@Override
	public final int setImageProtect(PadInfo info, int store, int protect)
	{
		return Constants.SIGPAD_APIERROR_UNSUPPORTED;
	}

	
	/**
	 * Checks that the slot is registered, then returns -1 for every registered pad without calling
	 * the device.
	 */
	@Override
	public final int getImageProtect(PadInfo info, int store)
	{
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
		}
		
		return -1;
	}

	
	/**
	 * The argument checks run before the pad lookup, so a bad argument is reported even for an
	 * unknown device. A button that is not fixed needs a signature-capable pad, a negative id
	 * gives MAXBUTTON and null bounds give PARNULL. The bounds are copied, so later changes to the
	 * caller's Rectangle do not move the stored button.
	 */
	@Override
	public final void setButton(PadInfo info, int id, Rectangle bounds, boolean fixed) throws SigPadApiException
	{
		if ((!fixed) && (!info.isSignatureCapable()))
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadButton");
		if (id < 0) throw new SigPadApiException(Constants.SIGPAD_APIERROR_MAXBUTTON, "setPadButton");
		if (bounds == null) throw new SigPadApiException(Constants.SIGPAD_APIERROR_PARNULL, "setPadButton");

		PadButton button = new PadButton(id, new Rectangle(bounds), fixed);
		SocketPadDevice pad = getOpenPad(info);
		pad.setButton(button);
	}

	
	@Override
	public final void removeButton(PadInfo info, int id) throws SigPadApiException
	{
		SocketPadDevice pad = getOpenPad(info);
		pad.removeButton(id);
	}

	
	@Override
	public final void clearButtons(PadInfo info) throws SigPadApiException
	{
		SocketPadDevice pad = getOpenPad(info);
		pad.clearButtons();
	}

	
	/**
	 * A window cannot be changed while the pad is reading, and the window number is checked
	 * against the pad's own PadInfo rather than the caller's.
	 */
	@Override
	public final void setSignatureWindow(PadInfo info, Rectangle bounds, int window) throws SigPadApiException
	{
		SocketPadDevice pad = getOpenPad(info);
		if (pad.isReading())
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_SESSIONSTARTED, "setPadSignatureWindow");
		if (pad.getPadInfo().isInvalidSlot(window))
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadSignatureWindow");
		pad.setSignatureWindow(window, bounds);
	}

	
	@Override
	public final int restartSignatureWindow(PadInfo info, int window)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}

		return apiPad.restartSignatureWindow(window);
	}

	
	@Override
	public final int eraseSignatureWindow(PadInfo info, Color color)
	{
		return Constants.SIGPAD_APIERROR_UNSUPPORTED;
	}

	
	@Override
	public final int setSignatureDrawMode(PadInfo info, int penWidth, Color color)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}

		return apiPad.setSignatureDrawMode(penWidth, color);
	}

	
	@Override
	public final int setSampleRate(PadInfo info, int sampleRate)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}
	
		return apiPad.setSampleRate(sampleRate);
	}

	
	@Override
	public final void startRead(PadInfo info, byte[] customData, int hashAlgorithm, int option, boolean flag) throws SigPadApiException
	{		
		SocketPadDevice pad = getOpenPad(info);
		pad.startRead();
	}

	
	@Override
	public final int stopRead(PadInfo info)
	{
		SocketPadDevice apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return Constants.SIGPAD_APIERROR_INVALIDDEVICEID;
			apiPad = this.pads.get(info.getDeviceId());
		}
		
		return apiPad.stopRead();
	}

	
	@Override
	public final int rsaEncrypt(PadInfo info, int function, int parameter, byte[] data, int dataLength, byte[] secondData, int secondDataLength, byte[] result, Integer resultLength)
	{
		return Constants.SIGPAD_APIERROR_UNSUPPORTED;
	}


	@Override
	public final void setPenScrollEnabled(PadInfo info, boolean enabled) throws SigPadApiException
	{
		if (!info.isSignatureCapable())
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollEnabled");
		SocketPadDevice pad = getOpenPad(info);
		pad.setPenScrollEnabled(enabled);
	}

	
	@Override
	public final boolean isPenScrollEnabled(PadInfo info) throws SigPadApiException
	{
		// return disabled for display only pads
		if (!info.isSignatureCapable()) return false;
		
		SocketPadDevice pad = getOpenPad(info);
		return pad.isPenScrollEnabled();
	}

	
	@Override
	public final void setPenScrollArea(PadInfo info, Rectangle bounds) throws SigPadApiException
	{
		if (!info.isSignatureCapable())
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollArea");
		SocketPadDevice pad = getOpenPad(info);

		// Null bounds select the whole view area from the caller's PadInfo. Explicit bounds must
		// pass fitsWithin and must also contain the pad's current bounds.
		if (bounds == null)
		{
			pad.setPenScrollArea(info.getViewBounds());
		} else {
			if (!info.fitsWithin(bounds))
				throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollArea");
			if (!bounds.contains(pad.getBounds()))
				throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollArea");
			pad.setPenScrollArea(bounds);
		}
	}

	
	/**
	 * Pads that cannot sign get the origin without any lookup, so an unknown device id does not
	 * throw here; isPenScrollEnabled behaves the same way.
	 */
	@Override
	public final Point getPenScrollPosition(PadInfo info) throws SigPadApiException
	{
		if (info.isSignatureCapable())
		{
			SocketPadDevice pad = getOpenPad(info);
			return pad.getPenScrollPosition();
		}

		return new Point(0, 0);
	}

	
	@Override
	public final void setPenScrollPosition(PadInfo info, int x, int y) throws SigPadApiException
	{
		if (!info.isSignatureCapable())
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "setPadPenScrollPosition");
		SocketPadDevice pad = getOpenPad(info);
		pad.setPenScrollPosition(x, y);
	}

	
	@Override
	public final void setPenScrollPhaseOut(PadInfo info, int phaseOut) throws SigPadApiException
	{
		// Unlike its sibling setters, a pad that cannot sign is refused here with
		// SIGPAD_APIERROR_PROTOCOL rather than INVALIDPAR.
		if (!info.isSignatureCapable())
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "setPadPenScrollPhaseOut");
		SocketPadDevice pad = getOpenPad(info);
		pad.setPenScrollPhaseOut(phaseOut);
	}

	
	/**
	 * Only window 0 is accepted. The pad lookup runs first, so a missing or closed pad is reported
	 * before a bad window number.
	 */
	@Override
	public final SigData[] getSignatureData(PadInfo info, int window) throws SigPadApiException
	{
		SocketPadDevice pad = getOpenPad(info);
		if (window != 0)
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR, "getPadSignatureData");
		return pad.getSigData();
	}

	
	@Override
	public final NFCMode getNfcMode(PadInfo info) throws SigPadApiException
	{
		throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "getPadNFCMode");
	}

	
	@Override
	public final void setNfcMode(PadInfo info, NFCMode nfcMode) throws SigPadApiException
	{
		throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "setPadNFCMode");
	}

	
	@Override
	public final void setBacklight(PadInfo info, BacklightMode mode) throws SigPadApiException
	{
		SocketPadDevice pad = getOpenPad(info);
		pad.setBacklight(mode);
	}


	/**
	 * The service enum is turned into the device's numeric code by PadDataEncoder before being
	 * sent.
	 */
	@Override
	public final void runService(PadInfo info, SigPadService serviceType) throws SigPadApiException
	{
		SocketPadDevice pad = getOpenPad(info);
		pad.setServiceMode(PadDataEncoder.serviceCode(serviceType));
	}
}
