package de.melrobex.STPad;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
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

/**
 * The registry maps slot ids to devices and is a synchronized map, so callers lock on it to make a
 * containsKey/get pair atomic.
 */
@SuppressWarnings("unchecked")
public final class PadManager implements PadDisplay
{
	private static PadManager instance = null;
	private final Map<Integer,SigPadDevice2> pads;
	PadManager() { pads = Collections.synchronizedMap(new HashMap()); }
	
	/**
	 * Lazily creates the single shared registry on first call.
	 */
	public static synchronized PadManager getInstance()
	{
		if (instance == null) instance = new PadManager();
		return instance;
	}
	
	/**
	 * Throws -8 when no device holds this id and -5 when the device exists but is not connected.
	 */
	private SigPadDevice2 getOpenPad(PadInfo info) throws SigPadApiException
	{
		SigPadDevice2 pad;
		if ((pad = pads.get(info.getDeviceId())) == null)
			throw new SigPadApiException(-8, "getOpenPadFromPadList");

		if (!pad.isConnected())
			throw new SigPadApiException(-5, "getOpenPadFromPadList");
		
		return pad;
	}

	/**
	 * Refuses with -6 while any registered pad is connected; otherwise empties the registry so the
	 * new pad starts from slot 0.
	 */
	public final int connect(InetSocketAddress idEx)
	{
		SigPadDevice2 pad;
		synchronized (pads)
		{
			for (Object obj : pads.values())
			{
				if ((pad = (SigPadDevice2)obj).isConnected()) return -6;
			}

			pads.clear();
		}

		return registerPad(idEx);
	}
	
	/**
	 * Returns -6 if a connected pad already has this address; otherwise returns 0, even when the
	 * device is not kept.
	 */
	public final int registerPad(InetSocketAddress idEx)
	{
		Object[] callValues = { idEx };
		boolean unregister;
		int v6 = -1;
		int addId = 0;
		int pos = 0;
		
		// reuse the slot of a known address or the first free slot
		for (int i = pads.size(); i > 0; )
		{
			SigPadDevice2 pad;
			if ((pad = pads.get(pos)) == null) {
				if (v6 == -1) v6 = pos;	
			} else {
				i--;
				if ((pad.getAddress() != null) && (pad.getAddress().equals(idEx)))
				{
					if (pad.isConnected()) return -6;
					// An unconnected pad at the same address gives up its slot to the new device.
					v6 = pos;
					break;
				}
			}
			pos++;
		}
		
		// No gap was found, so the new id is the slot just after the last occupied one.
		if (v6 == -1) {
			v6 = pos;
		}

		{
			addId = v6;
			SigPadDevice2 copy = new SigPadDevice2(addId, idEx);
						
			PadInfo pi;
			// Only the listed model numbers are registered. Any other model, or missing pad info,
			// empties the chosen slot, which can drop a reused entry.
			if ((pi = copy.getPadInfo()) != null) {
				switch (pi.getModelNumber())
				{
				case 1:
				case 2:
				case 11:
				case 12:
				case 15:
				case 16:
				case 21:
				case 22:
				case 23:
				case 31:
				case 32:
				case 33:
					unregister = true;
					break;
				default:
					unregister = false;
					break;
				}
			} else unregister = false;

			if (unregister)
				pads.put(addId, copy);
			else pads.remove(addId);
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
			for (SigPadDevice2 pad : new TreeMap<Integer,SigPadDevice2>(pads).values())
				padInfos[i++] = pad.getPadInfo();
			return padInfos;
		}
	}


	@Override
	public final boolean isConnected() { return true; }

	
	@Override
	public final void setLabel(String label) {}

	
	@Override
	public final boolean isReady() { return false; }

	
	@Override
	public final int openPad(PadInfo info, Component component, DriverListener padListener)
	{
		SigPadDevice2 apiPad;
		// The lookup stays under the map lock, but the device call runs after the lock is released
		// so a slow pad does not block other lookups.
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}

		return apiPad.connect(padListener);
	}

	
	@Override
	public final int closePad(PadInfo info)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}

		return apiPad.powerOff();
	}

	
	@Override
	public final int setLed(PadInfo info, int mode)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}
		
		return apiPad.setFlags(mode);
	}

	
	@Override
	public final int getDisplay(PadInfo info, int[] buffer)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}

		return apiPad.getDimension(buffer);
	}

	
	@Override
	public final int setDisplay(PadInfo info, int bkgMode, int bkgColor, int format, int y, Rectangle bounds)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}

		return apiPad.setTrace(bkgMode, bkgColor, format, y, bounds);
	}

	
	@Override
	public final int eraseDisplay(PadInfo info, Color color, Rectangle bounds)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}

		return apiPad.fillArea(color, bounds);
	}

	
	@Override
	public final int drawImage(PadInfo info, int posX, int posY, BufferedImage image) throws SigPadApiException
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}
	
		return apiPad.drawImage(posX, posY, image);
	}

	
	@Override
	public final void invertImage(PadInfo info, Rectangle bounds) throws SigPadApiException
	{
		SigPadDevice2 apiPad = getOpenPad(info);
		apiPad.invertImage(bounds);
	}

	
	@Override
	public final int copyDisplay(PadInfo info, int restoreMode, int restoreYValue, int flipHorizontal, int flipVertical, Rectangle bounds)
	{
		SigPadDevice2 apiPad;
		synchronized (pads) {
			if (!pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2) pads.get(info.getDeviceId());
		}

		// When both values are equal and no bounds are given, this returns 0 without calling the
		// pad.
		if (restoreYValue == restoreMode)
			if (bounds == null) return 0;

		return apiPad.setDisplayWindow(restoreMode, restoreYValue, new Point(flipHorizontal, flipVertical), bounds);
	}

	
	@Override
	public final int storeImage(PadInfo info, int offsetX, int offsetY, int width, int height, BufferedImage image, byte[] unused) throws SigPadApiException
	{
		// Always returns -1000 without looking up the pad.
		return -1000;
	}

	
	@Override
	public final int getImageHash(PadInfo info, int intData, byte[] byteData)
	{
		return -1000;
	}

	
	@Override
	public final int drawStoredImage(PadInfo info, int restoreMode, int restoreYValue, int flipHorizontal, int flipVertical, Rectangle bounds)
	{
		return -1000;
	}

	
	@Override
	public final int setSlideShow(PadInfo info, SlideShowStartMode startMode, int frequency, int index, byte[] trace)
	{
		return -1000;
	}

	
	@Override
	public final int setImageProtect(PadInfo info, int index, int attr)
	{
		return -1000;
	}

	
	@Override
	public final int getImageProtect(PadInfo info, int attr)
	{
		// Only checks registration; a known id always yields -1.
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
		}
		
		return -1;
	}

	
	@Override
	public final void setButton(PadInfo info, int action, Rectangle bounds, boolean state) throws SigPadApiException
	{
		// These argument checks run before the registry lookup, so a bad argument fails with its
		// own code even for an unregistered pad.
		if ((!state) && (!info.isSignatureCapable())) throw new SigPadApiException(-3, "setPadButton");
		if (action < 0) throw new SigPadApiException(-13, "setPadButton");
		if (bounds == null) throw new SigPadApiException(-1, "setPadButton");

		// The bounds are copied so the caller can reuse its rectangle without moving the button.
		PadButton button = new PadButton(action, new Rectangle(bounds), state);
		SigPadDevice2 pad = getOpenPad(info);
		pad.setButton(button);
	}

	
	@Override
	public final void removeButton(PadInfo info, int uiID) throws SigPadApiException
	{
		SigPadDevice2 pad = getOpenPad(info);
		pad.removeButton(uiID);
	}

	
	@Override
	public final void clearButtons(PadInfo info) throws SigPadApiException
	{
		SigPadDevice2 pad = getOpenPad(info);
		pad.clearButtons();
	}

	
	@Override
	public final void setSignatureWindow(PadInfo info, Rectangle bounds, int button) throws SigPadApiException
	{
		SigPadDevice2 pad = getOpenPad(info);
		// The signature window cannot change while the pad is reading (-12).
		if (pad.isReading()) throw new SigPadApiException(-12, "setPadSignatureWindow");
		if (pad.getPadInfo().isInvalidSlot(button)) throw new SigPadApiException(-3, "setPadSignatureWindow");
		pad.setSignatureWindow(button, bounds);
	}

	
	@Override
	public final int restartSignatureWindow(PadInfo info, int deltaX)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}

		return apiPad.setPenWidth(deltaX);
	}

	
	@Override
	public final int eraseSignatureWindow(PadInfo info, Color color)
	{
		return -1000;
	}

	
	@Override
	public final int setSignatureDrawMode(PadInfo info, int indexId, Color color)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}

		return apiPad.setLedColor(indexId, color);
	}

	
	@Override
	public final int setSampleRate(PadInfo info, int penSensitivity)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}
	
		return apiPad.setPenSensitivity(penSensitivity);
	}

	
	@Override
	public final void startRead(PadInfo info, byte[] uiID, int type, int strokeWidth, boolean showInfo) throws SigPadApiException
	{		
		SigPadDevice2 pad = getOpenPad(info);
		pad.startRead();
	}

	
	@Override
	public final int stopRead(PadInfo info)
	{
		SigPadDevice2 apiPad;
		synchronized (this.pads)
		{
			if (!this.pads.containsKey(info.getDeviceId())) return -8;
			apiPad = (SigPadDevice2)this.pads.get(info.getDeviceId());
		}
		
		return apiPad.stopRead();
	}

	
	@Override
	public final int rsaEncrypt(PadInfo info, int width, int height, byte[] image, int imageSize, byte[] infoData, int infoSize, byte[] timestampData, Integer frequency)
	{
		return -1000;
	}


	@Override
	public final void setPenScrollEnabled(PadInfo info, boolean clauseState) throws SigPadApiException
	{
		if (!info.isSignatureCapable()) throw new SigPadApiException(-3, "setPadPenScrollEnabled");
		SigPadDevice2 pad = getOpenPad(info);
		pad.setPenScrollEnabled(clauseState);
	}

	
	@Override
	public final boolean isPenScrollEnabled(PadInfo info) throws SigPadApiException
	{
		// return disabled for display only pads
		if (!info.isSignatureCapable()) return false;
		
		SigPadDevice2 pad = getOpenPad(info);
		return pad.isPenScrollEnabled();
	}

	
	@Override
	public final void setPenScrollArea(PadInfo info, Rectangle bounds) throws SigPadApiException
	{
		if (!info.isSignatureCapable()) throw new SigPadApiException(-3, "setPadPenScrollArea");
		SigPadDevice2 pad = getOpenPad(info);

		// A null area resets scrolling to the full view bounds. A given area must fit the pad and
		// enclose the pad's bounds, otherwise -3.
		if (bounds == null)
		{
			pad.setPenScrollArea(info.getViewBounds());
		} else {
			if (!info.fitsWithin(bounds)) throw new SigPadApiException(-3, "setPadPenScrollArea");
			if (!bounds.contains(pad.getBounds())) throw new SigPadApiException(-3, "setPadPenScrollArea");
			pad.setPenScrollArea(bounds);
		}
	}

	
	@Override
	public final Point getPenScrollPosition(PadInfo info) throws SigPadApiException
	{
		// Pads without signature capture report the origin and skip the registry lookup.
		if (info.isSignatureCapable())
		{
			SigPadDevice2 pad = getOpenPad(info);
			return pad.getPenScrollPosition();
		}

		return new Point(0, 0);
	}

	
	@Override
	public final void setPenScrollPosition(PadInfo info, int x, int y) throws SigPadApiException
	{
		if (!info.isSignatureCapable()) throw new SigPadApiException(-3, "setPadPenScrollPosition");
		SigPadDevice2 pad = getOpenPad(info);
		pad.setPenScrollPosition(x, y);
	}

	
	@Override
	public final void setPenScrollPhaseOut(PadInfo info, int phaseOut) throws SigPadApiException
	{
		if (!info.isSignatureCapable()) throw new SigPadApiException(-20, "setPadPenScrollPhaseOut");
		SigPadDevice2 pad = getOpenPad(info);
		pad.setPenScrollPhaseOut(phaseOut);
	}

	
	@Override
	public final SigData[] getSignatureData(PadInfo info, int signatureIndex) throws SigPadApiException
	{
		SigPadDevice2 pad = getOpenPad(info);
		// Only index 0 is accepted. The pad lookup runs first, so an unknown pad fails with -8
		// before the index is checked.
		if (signatureIndex != 0) throw new SigPadApiException(-3, "getPadSignatureData");
		return pad.getSigData();
	}

	
	@Override
	public final NFCMode getNfcMode(PadInfo info) throws SigPadApiException
	{
		throw new SigPadApiException(-20, "getPadNFCMode");
	}

	
	@Override
	public final void setNfcMode(PadInfo info, NFCMode nfcMode) throws SigPadApiException
	{
		throw new SigPadApiException(-20, "setPadNFCMode");
	}

	
	@Override
	public final void setBacklight(PadInfo info, BacklightMode mode) throws SigPadApiException
	{
		SigPadDevice2 pad = getOpenPad(info);
		pad.setBacklight(mode);
	}


	@Override
	public final void runService(PadInfo info, SigPadService serviceType) throws SigPadApiException
	{
		SigPadDevice2 pad = getOpenPad(info);
		// The enum is turned into the device's service code before it is sent.
		pad.setServiceMode(PadDataEncoder.serviceCode(serviceType));
	}
}
