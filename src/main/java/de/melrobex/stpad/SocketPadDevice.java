/*
 * Drives a signature pad over a TCP socket. Each public operation checks local state, builds a
 * command Packet and wraps it in a MessageFrame written to the socket, then waits for a numeric
 * acknowledgement and a reply taken from the reader thread's packet queue. The constructor reads
 * the pad's properties into a PadInfo over a short connection that it closes again, so connect
 * must run before any command; connect starts a SocketDispatcher and a SocketReader, which stay in
 * use until close or release. The ScreenRegion in buttons holds the local button list, the
 * pen-scroll position, bounds and clip, and two flags: getHighlighted marks a running signature
 * session and getSelected marks pen scrolling as enabled. Int-returning commands report failure as
 * a negative Constants error code, and the void ones throw SigPadApiException carrying such a
 * code.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.BacklightMode;
import de.melrobex.STPad.enums.SigPadLed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SocketPadDevice
{
	/**
	 * Registers the Bouncy Castle JCE provider once per class load; a SecurityException is
	 * swallowed so the class still loads.
	 */
	static
	{
		try
		{
			Security.addProvider(new BouncyCastleProvider());
		}
		catch (SecurityException ignored) {
		}
	}

	/**
	 * Host and port the socket connects to; its IP address string also becomes the device name in
	 * queryDeviceInfo.
	 */
	private final InetSocketAddress address;

	/**
	 * Filled once by queryDeviceInfo in the constructor, and null if that query failed.
	 */
	private final PadInfo padInfo;
	/**
	 * Replaced by a fresh instance on each connect, so buttons, pen-scroll state and the session
	 * flag do not survive a reconnect.
	 */
	private ScreenRegion buttons = new ScreenRegion();

	/**
	 * The socket and its streams are set in openConnection and nulled by disconnect; dataOutput
	 * wraps outputStream and carries every frame written.
	 */
	private Socket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private DataOutputStream dataOutput = null;

	/**
	 * Volatile and also accessed through synchronized accessors; true only between a successful
	 * openConnection and the next disconnect.
	 */
	private volatile boolean connected = false;
	/**
	 * Latest acknowledgement id stored by setAckId; -1 means none pending, and waitForAck resets
	 * it to -1 after consuming a match.
	 */
	private Integer lastAck = -1;
	/**
	 * Guards lastAck; the field itself is reassigned, so it can not serve as its own monitor.
	 */
	private final Object ackLock = new Object();

	/**
	 * Both threads are created anew in openConnection; disconnect clears readerThread but keeps
	 * eventThread.
	 */
	private SocketReader readerThread = null;
	private SocketDispatcher eventThread = null;
	/**
	 * Non-null only after connect on a pad with encryption support; its monitor is shared by the
	 * key-generation thread in connect and the key transmission in startRead.
	 */
	private SessionKeyBuilder cryptoState = null;

	/**
	 * Created at the end of connect and nulled by disconnect; display and pen-scroll methods call
	 * notifyCapture on it.
	 */
	private EventSource listener = null;

	/**
	 * The device query opens and closes its own connection before returning, so the new instance
	 * starts disconnected.
	 */
	public SocketPadDevice(int deviceId, InetSocketAddress address)
	{
		this.address = address;
		this.padInfo = queryDeviceInfo(deviceId);
	}

	ScreenRegion getButtons()
	{
		return buttons;
	}

	public PadInfo getPadInfo()
	{
		return padInfo;
	}

	/**
	 * Places a screen-sized rectangle at the current pen-scroll position, e.g. position (100, 0)
	 * with a 320x160 screen gives (100, 0, 320, 160).
	 */
	public Rectangle getBounds()
	{
		return new Rectangle(buttons.getPosition(), padInfo.getScreenDimension());
	}

	/**
	 * Adds a button or replaces the one with the same id. With pen scrolling on, the pad first
	 * gets a 13-byte add command (3-byte header plus one 10-byte record from writeButton), and the
	 * local list changes only after the -112 reply; the dispatcher then receives a new array of
	 * all buttons.
	 */
	public void setButton(PadButton button)
			throws SigPadApiException
	{
		// Fixed buttons are rejected with -14 when overlapsSignatureWindow reports an overlap.
		if (button.isFixed() && eventThread.overlapsSignatureWindow(button))
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_BUTTONOVERLAP,
					"setButton"); //$NON-NLS-1$
		}

		if (buttons.getSelected())
		{
			Packet packet = new Packet(13);
			packet.putByte(0, (byte)-83);
			packet.putByte(1, (byte)0x04); // wValue 0x04 => add button
			packet.putByte(2, (byte)0x01); // one button

			writeButton(packet, 3, button);

			sendCommandWithReply(packet, (byte)-112);
		}

		// Removing by id first turns the add into a replacement when that id already exists.
		buttons.removeById(button.getId());
		buttons.add(button);

		// The dispatcher gets an array snapshot rather than the live collection.
		PadButton[] buttonArray = new PadButton[buttons.count()];

		buttons.values().toArray(buttonArray);

		eventThread.setButtons(buttonArray);
	}

	/**
	 * Unknown ids are refused before anything is sent. While pen scrolling is on the pad is told
	 * first, and the id byte is the plain id, without the movable bit that writeButton adds.
	 */
	public void removeButton(int buttonID)
			throws SigPadApiException
	{
		if (buttons.get(buttonID) == null)
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR,
					"removeButton"); //$NON-NLS-1$
		}

		if (buttons.getSelected())
		{
			Packet packet = new Packet(4);
			packet.putByte(0, (byte)-83);
			packet.putByte(1, (byte)0x06); // wValue 0x06 => remove button
			packet.putByte(2, (byte)0x01); // one button
			packet.putByte(3, (byte)buttonID); // button ID

			sendCommandWithReply(packet, (byte)-112);
		}

		buttons.removeById(buttonID);

		PadButton[] buttonArray = new PadButton[buttons.count()];

		buttons.values().toArray(buttonArray);

		eventThread.setButtons(buttonArray);
	}

	/**
	 * Does nothing with an empty list; otherwise it clears the pad's list (sub-code 0x01) only
	 * while pen scrolling is on, then empties the local list and passes null to the dispatcher.
	 */
	public void clearButtons()
			throws SigPadApiException
	{
		if (buttons.count() > 0)
		{
			if (buttons.getSelected())
			{
				Packet packet = new Packet(2);
				packet.putByte(0, (byte)-83);
				packet.putByte(1, (byte)0x01); // wValue 0x01 => clear complete list

				sendCommandWithReply(packet, (byte)-112);
			}

			buttons.clearAll();
			eventThread.setButtons(null);
		}
	}

	/**
	 * Copies a region of display memory source into destination at position; the memory ids are
	 * checked only against the upper limit. On non-legacy models, clamping writes directly into
	 * the caller's Rectangle and Point.
	 */
	public int copyDisplay(int destination, int source, Point position, Rectangle area)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		// Memory ids must be below padInfo.getDisplayMemoryCount().
		if (destination >= padInfo.getDisplayMemoryCount() || source >= padInfo.getDisplayMemoryCount())
		{
			return Constants.SIGPAD_APIERROR_INVALIDPAR;
		}

		int displayWidth = padInfo.getViewWidth();
		int displayHeight = padInfo.getViewHeight();

		Rectangle regionArea = area;

		// Legacy models and a null area use the whole view.
		if ((area == null) || padInfo.isLegacyModel())
		{
			regionArea = new Rectangle(0, 0, displayWidth, displayHeight);
		}
		else
		{
			// E.g. with a 320-wide view, x = 300 and width = 50 give x + width = 350, so width
			// becomes 20; x = -10 becomes 0 with width unchanged.
			if (regionArea.x < 0)
			{
				regionArea.x = 0;
			}
			else if (regionArea.x > displayWidth)
			{
				regionArea.x = displayWidth;
			}

			if ((regionArea.x + regionArea.width) > displayWidth)
			{
				regionArea.width = displayWidth - regionArea.x;
			}

			if (regionArea.y < 0)
			{
				regionArea.y = 0;
			}
			else if (regionArea.y > displayHeight)
			{
				regionArea.y = displayHeight;
			}

			if ((regionArea.y + regionArea.height) > displayHeight)
			{
				regionArea.height = displayHeight - regionArea.y;
			}

			// An x or y clamped to the view edge leaves width or height 0, so the area is refused
			// here.
			if (regionArea.isEmpty())
			{
				return Constants.SIGPAD_APIERROR_INVALIDPAR;
			}
		}

		Point bannerPos = position;

		if (!padInfo.isLegacyModel())
		{
			if (bannerPos.x < 0)
			{
				bannerPos.x = 0;
			}
			else if (bannerPos.x > displayWidth)
			{
				bannerPos.x = displayWidth;
			}

			if (bannerPos.y < 0)
			{
				bannerPos.y = 0;
			}
			else if (bannerPos.y > displayHeight)
			{
				bannerPos.y = displayHeight;
			}
		}
		else
		{
			// Legacy models always copy to (0, 0).
			bannerPos = new Point();
		}

		// nothing to do
		if ((destination == source) &&
			regionArea.contains(new Rectangle(bannerPos,
					new Dimension(regionArea.width, regionArea.height))))
		{
			// E.g. region (0, 0, 100, 50) at position (0, 0) in the same memory is refused, while
			// position (10, 0) proceeds because (10, 0, 100, 50) reaches past the region.
			return Constants.SIGPAD_APIERROR_INVALIDPAR;
		}

		// Legacy and older group B models get the 3-byte form, without position and region.
		boolean useEx =
				!padInfo.isLegacyModel() && !padInfo.isGroupBOlderVersion();

		// Extended form: command byte, two memory bytes, then six ints for position x and y and
		// region x, y, width and height, 3 + 24 = 27 bytes.
		Packet packet = new Packet(useEx ? 27 : 3);
		packet.putByte(0, (byte)-116);
		packet.putByte(1, (byte)destination);
		packet.putByte(2, (byte)source);

		if (useEx)
		{
			packet.putInt(3, bannerPos.x);
			packet.putInt(7, bannerPos.y);
			packet.putInt(11, regionArea.x);
			packet.putInt(15, regionArea.y);
			packet.putInt(19, regionArea.width);
			packet.putInt(23, regionArea.height);
		}

		return sendCommand(packet, (byte)-112);
	}

	/**
	 * Paints in one of three ways: a full-screen fill command, a rectangle fill command on capable
	 * models, or a solid image sent through drawImage.
	 */
	public int fillArea(Color color, Rectangle area)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		boolean fullScreen = false;
		
		if (area == null)
		{
			fullScreen = true;
		}
		else
		{
			// Areas reaching outside the view are refused rather than clamped, unlike in
			// copyDisplay.
			if ((area.x < 0) ||
				((area.x + area.width) > padInfo.getViewWidth()) ||
				(area.y < 0) ||
				((area.y + area.height) > padInfo.getViewHeight()))
			{
				return Constants.SIGPAD_APIERROR_INVALIDPAR;
			}
			
			// An empty area inside the view succeeds without contacting the pad.
			if (area.isEmpty())
			{
				return 0;
			}
				
			// An area covering exactly the view goes out as a full-screen fill, e.g. (0, 0, 320,
			// 160) on a 320x160 view.
			if ((area.x == 0) &&
				(area.width == padInfo.getViewWidth()) &&
				(area.y == 0) &&
				(area.height == padInfo.getViewHeight()))
			{
				fullScreen = true;
			} 
		}
		
		if (fullScreen)
		{
			// The colour goes out as an RGB565 value in a 4-byte int after command -122.
			int rgb565 = PadDataEncoder.toRgb565(color);

			Packet cmd = new Packet(5);
			cmd.putByte(0, (byte)-122);
			cmd.putInt(1, rgb565);

			return sendCommand(cmd, (byte)-112);
		}

		if (padInfo.hasGroupBFeature(1, 7) || padInfo.isModelGroupC() ||
			padInfo.isModelGroupD() || padInfo.isModelGroupE())
		{
			int rgb565 = PadDataEncoder.toRgb565(color);

			// 21 bytes: command byte, colour, then x, y, width and height as ints.
			Packet cmd = new Packet(21);
			cmd.putByte(0, (byte)-90);
			cmd.putInt(1, rgb565);
			cmd.putInt(5, area.x);
			cmd.putInt(9, area.y);
			cmd.putInt(13, area.width);
			cmd.putInt(17, area.height);

			return sendCommand(cmd, (byte)-112);
		}

		// Other models get a solid image of the area's size, sent through the block transfer in
		// drawImage.
		int imageType = SigPadUtils.getImageType(color);
		BufferedImage image =
				SigPadUtils.getImage(area.width, area.height, color, imageType);

		return drawImage(area.x, area.y, image);
	}

	/**
	 * Reads data target 35 and stores its first two bytes, as signed values, in result[0] and
	 * result[1], so result must hold at least two ints; a reply shorter than two bytes is a
	 * protocol error.
	 */
	public int getDisplay(int[] result)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		byte[] data = new byte[2];

		int bytesRead = readData((byte)35, data);

		if (bytesRead < 0)
		{
			return bytesRead;
		}

		if (bytesRead < 2)
		{
			return Constants.SIGPAD_APIERROR_PROTOCOL;
		}

		result[0] = data[0];
		result[1] = data[1];

		return 0;
	}

	/**
	 * Both memory ids must lie in 0 to getDisplayMemoryCount() - 1. Legacy models send only the
	 * memory pair; others also send y, the overlay and, on group E, x, and the local clip and
	 * position change only after the pad accepts.
	 */
	public int setDisplay(int activeMemory, int selectedMemory, int x,
	                          int y, Rectangle overlay)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		if ((activeMemory < 0) || (activeMemory >= padInfo.getDisplayMemoryCount()))
		{
			return Constants.SIGPAD_APIERROR_INVALIDDISPLAY;
		}

		if ((selectedMemory < 0) || (selectedMemory >= padInfo.getDisplayMemoryCount()))
		{
			return Constants.SIGPAD_APIERROR_INVALIDDISPLAY;
		}

		if (padInfo.isLegacyModel())
		{
			// The selected memory goes in bits 8–15 and the active one in bits 0–7. E.g. selected 2
			// with active 5 gives 0x0205, which the device must report back.
			int memoryPair = ((selectedMemory & 0xFF) << 8) | (activeMemory & 0xFF);
			int result = getParameter((byte)35, memoryPair);

			if (result < 0)
			{
				return result;
			}

			if (result != memoryPair)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			return 0;
		}

		// Moving the position during a signature session is refused; an unchanged position is
		// allowed.
		if (isChanged(x, y) && buttons.getHighlighted())
		{
			return Constants.SIGPAD_APIERROR_SESSIONSTARTED;
		}

		// A null or empty overlay sends flag 0 and leaves the rectangle fields unset.
		boolean noOverlay =
				(overlay == null) || overlay.isEmpty();

		// Group E appends x at offset 25, hence 27 instead of 25 bytes.
		Packet cmd = new Packet(
				padInfo.isModelGroupE() ? 27 : 25);
		cmd.putByte(0, (byte)-96);
		cmd.putByte(1, (byte)selectedMemory);
		cmd.putByte(2, (byte)activeMemory);
		// Only y is sent here, as 2 bytes; x is sent only on group E.
		cmd.putShort(3, (short)y);
		cmd.putInt(5, noOverlay ? 0x00000000 : 0x00000001);

		if (!noOverlay)
		{
			cmd.putInt(9, overlay.x);
			cmd.putInt(13, overlay.y);
			cmd.putInt(17, overlay.width);
			cmd.putInt(21, overlay.height);
		}

		if (padInfo.isModelGroupE())
		{
			cmd.putShort(25, (short)x);
		}

		int ack = sendCommand(cmd, (byte)-112);

		if (ack < 0)
		{
			return ack;
		}
		
		// The local overlay and position change only after the device acknowledged.
		if (noOverlay)
		{
			buttons.setClipBounds(null);
		}
		else
		{
			buttons.setClipBounds(new Rectangle(overlay));
		}

		// Listeners hear about the position only when it differs from the stored one.
		if (isChanged(x, y))
		{
			buttons.setPosition(x, y);
			listener.notifyCapture(x, y);
		}

		return 0;
	}

	/**
	 * True when (x, y) differs from the stored pen-scroll position.
	 */
	private boolean isChanged(int x, int y)
	{
		return (!buttons.isPositionAt(x, y));
	}

	/**
	 * The LED bits are written as parameter 32, and the pad must echo the same value back.
	 */
	public int setLed(int leds)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		// Every set bit must also be set in getLedMask(). E.g. a mask of 0b0111 rejects
		// 0b1000.
		if ((leds & ~padInfo.getLedMask()) != 0)
		{
			return Constants.SIGPAD_APIERROR_INVALIDLED;
		}

		int result = getParameter((byte)32, leds);

		if (result < 0)
		{
			return result;
		}

		if (result != leds)
		{
			return Constants.SIGPAD_APIERROR_PROTOCOL;
		}

		return 0;
	}

	/**
	 * Sets the signature window of slot index, or clears it with null. The area is clamped into
	 * the view, must stay at least 3x3, must not meet a fixed button, and its sensor-space copy
	 * must not meet another slot's window; the pad then gets four parameters and the dispatcher
	 * stores the sensor rectangle.
	 */
	public void setSignatureWindow(int index, Rectangle area)
			throws SigPadApiException
	{
		// On group E a slot that already has a region first gets command -86 with the slot index,
		// even when area is null.
		if (padInfo.isModelGroupE() && (eventThread.getRegion(index) != null))
		{
			Packet cmd = new Packet(5);
			cmd.putByte(0, (byte)-86);
			cmd.putInt(1, index);

			sendCommandWithReply(cmd, (byte)-112);
		}

		if (area == null)
		{
			// Clearing only drops the region in the dispatcher; no parameters are sent to the pad.
			eventThread.setRegion(index, null);
			return;
		}

		Rectangle windowArea = new Rectangle(area);

		// x and y are clamped to the last pixel, not to the view size, e.g. x = 400 on a 320-wide
		// view becomes 319 and width shrinks to 1, which then fails the 3-pixel minimum.
		if (windowArea.x < 0)
		{
			windowArea.x = 0;
		}
		else if (windowArea.x > (padInfo.getViewWidth() - 1))
		{
			windowArea.x = padInfo.getViewWidth() - 1;
		}

		if ((windowArea.x + windowArea.width) > padInfo.getViewWidth())
		{
			windowArea.width = padInfo.getViewWidth() - windowArea.x;
		}

		if (windowArea.y < 0)
		{
			windowArea.y = 0;
		}
		else if (windowArea.y > (padInfo.getViewHeight() - 1))
		{
			windowArea.y = padInfo.getViewHeight() - 1;
		}

		if ((windowArea.y + windowArea.height) > padInfo.getViewHeight())
		{
			windowArea.height = padInfo.getViewHeight() - windowArea.y;
		}

		if ((windowArea.width < 3) || (windowArea.height < 3))
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_TOOSMALL,
					"setSignatureWindow"); //$NON-NLS-1$
		}

		// Only fixed buttons block the window; movable ones may overlap it.
		for (PadButton button : buttons.values())
		{
			if (button.isFixed() && button.getBounds().intersects(windowArea))
			{
				throw new SigPadApiException(Constants.SIGPAD_APIERROR_BUTTONOVERLAP,
						"setSignatureWindow"); //$NON-NLS-1$
			}
		}

		// Converted to sensor coordinates because the dispatcher keeps regions in sensor units;
		// startRead converts them back with toDisplayX and toDisplayY.
		Rectangle padArea = new Rectangle(
				Math.round(padInfo.toSensorX(windowArea.x)),
				Math.round(padInfo.toSensorY(windowArea.y)),
				Math.round(padInfo.toSensorX(windowArea.width)),
				Math.round(padInfo.toSensorY(windowArea.height)));

		// signature windows of different slots must not overlap
		if (padInfo.getSlotsPerModel() > 1)
		{
			for (int i = 0; i < padInfo.getSlotsPerModel(); i++)
			{
				Rectangle otherArea = eventThread.getRegion(i);

				// The slot being replaced is skipped, so a window may move over its own old area.
				if ((i != index) && (otherArea != null) && padArea.intersects(otherArea))
				{
					throw new SigPadApiException(Constants.SIGPAD_APIERROR_BUTTONOVERLAP,
							"setSignatureWindow"); //$NON-NLS-1$
				}
			}
		}

		// Slot 0 uses parameter 50 and slot n uses 64 + 4n, e.g. slot 1 uses 68 to 71; the next
		// three ids carry upper, right and lower.
		byte paramId = (index == 0) ? (byte)50 : (byte)(64 + (4 * index));

		int left = windowArea.x;
		int upper = windowArea.y;
		// right and lower are exclusive: area (10, 20, 30, 40) sends 10, 20, 40 and 60.
		int right = left + windowArea.width;
		int lower = upper + windowArea.height;

		setParameter(paramId, left);
		setParameter((byte)(paramId + 1), upper);
		setParameter((byte)(paramId + 2), right);
		setParameter((byte)(paramId + 3), lower);

		// Reached only after all four parameters were echoed back, since a failing setParameter
		// throws first.
		eventThread.setRegion(index, padArea);
	}

	/**
	 * Null throws, an empty region returns without sending, and a region not fully inside the view
	 * throws; otherwise the pad gets left, upper, right and lower as ints, with right and lower
	 * exclusive, e.g. (10, 20, 30, 40) sends 10, 20, 40 and 60.
	 */
	public void invertImage(Rectangle region)
			throws SigPadApiException
	{
		if (region == null)
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_PARNULL,
					"invertImage"); //$NON-NLS-1$
		}

		if (region.isEmpty())
		{
			return;
		}

		Rectangle screenBounds = padInfo.getViewRectangle();
		if (!screenBounds.contains(region))
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_INVALIDPAR,
					"invertImage"); //$NON-NLS-1$
		}

		int left = region.x;
		int upper = region.y;
		int right = region.x + region.width;
		int lower = region.y + region.height;

		Packet cmd = new Packet(17);
		cmd.putByte(0, (byte)-117);
		cmd.putInt(1, left);
		cmd.putInt(5, upper);
		cmd.putInt(9, right);
		cmd.putInt(13, lower);

		sendCommandWithReply(cmd, (byte)-112);
	}

	/**
	 * Needs a running session and a valid slot; this command is answered with 0x99 instead of the
	 * -112 most others expect.
	 */
	public int restartSignatureWindow(int window)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		if (!buttons.getHighlighted())
		{
			return Constants.SIGPAD_APIERROR_NOSESSIONSTARTED;
		}

		if (padInfo.isInvalidSlot(window))
		{
			return Constants.SIGPAD_APIERROR_INVALIDPAR;
		}

		Packet cmd = new Packet(5);
		cmd.putByte(0, (byte)-85);
		cmd.putInt(1, window);

		return sendCommand(cmd, (byte)0x99);
	}

	/**
	 * Refused during a session. Capable models take pen width and colour in one command -114;
	 * others take the width as parameter 60 and, except legacy models, the RGB565 colour as
	 * parameter 62, each of which must be echoed back.
	 */
	public int setSignatureDrawMode(int penWidth, Color color)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		if (buttons.getHighlighted())
		{
			return Constants.SIGPAD_APIERROR_SESSIONSTARTED;
		}

		// penWidth must be 1 to 3.
		if ((penWidth <= 0) || (penWidth > 3))
		{
			return Constants.SIGPAD_APIERROR_INVALIDPAR;
		}

		if (padInfo.hasLegacyFeature(1, 6) || padInfo.hasGroupBFeature(1, 4) ||
			padInfo.isModelGroupC() || padInfo.isModelGroupD() ||
			padInfo.isModelGroupE())
		{
			int rgb565 = PadDataEncoder.toRgb565(color);

			Packet cmd = new Packet(17);
			cmd.putByte(0, (byte)-114);
			// The two leading ints are always sent as 0.
			cmd.putInt(1, 0);
			cmd.putInt(5, 0);
			cmd.putInt(9, penWidth);
			cmd.putInt(13, rgb565);

			int result = sendCommand(cmd, (byte)-112);

			if (result < 0)
			{
				return result;
			}
		}
		else
		{
			int result = getParameter((byte)60, penWidth);

			if (result < 0)
			{
				return result;
			}

			if (result != penWidth)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if (!padInfo.isLegacyModel())
			{
				int rgb565 = PadDataEncoder.toRgb565(color);
				result = getParameter((byte)62, rgb565);

				if (result < 0)
				{
					return result;
				}

				if (result != rgb565)
				{
					return Constants.SIGPAD_APIERROR_PROTOCOL;
				}
			}
		}

		return 0;
	}

	/**
	 * Sends the rate as parameter 49 and returns the pad's echo; only a positive echo is handed to
	 * the reader thread. A positive return is success, so callers must not test for 0.
	 */
	public int setSampleRate(int sampleRate)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		if (buttons.getHighlighted())
		{
			return Constants.SIGPAD_APIERROR_SESSIONSTARTED;
		}

		int result = getParameter((byte)49,
				sampleRate);

		if (result > 0)
		{
			readerThread.setSampleRate(result);
		}

		return result;
	}

	/**
	 * Checks in order: no session running, at least one signature window, and no button on any
	 * window. Then encrypting pads receive the session key message and the reader gets the key, a
	 * missing sample rate is fetched, and command -126 must be answered with -110 before the
	 * session flag is set.
	 */
	public void startRead()
			throws SigPadApiException
	{
		if (buttons.getHighlighted())
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_SESSIONSTARTED,
					"startRead"); //$NON-NLS-1$
		}

		if (!eventThread.hasRegion())
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_NOSIGNATUREWINDOW,
					"startRead"); //$NON-NLS-1$
		}

		boolean padRegionInUse = false;
		int slotCount = padInfo.getSlotsPerModel();

		for (int i = 0; i < slotCount; i++)
		{
			Rectangle slotArea = eventThread.getRegion(i);

			if (slotArea == null)
			{
				continue;
			}

			// Regions are stored in sensor units, so they are converted back to display pixels
			// before being compared with the buttons.
			Rectangle padArea = new Rectangle(
					Math.round(padInfo.toDisplayX(slotArea.x)),
					Math.round(padInfo.toDisplayY(slotArea.y)),
					Math.round(padInfo.toDisplayX(slotArea.width)),
					Math.round(padInfo.toDisplayY(slotArea.height)));

			if (buttons.findItemAt(padArea) != null)
			{
				padRegionInUse = true;
				break;
			}
		}

		if (padRegionInUse)
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_BUTTONOVERLAP,
					"startRead"); //$NON-NLS-1$
		}

		// Blocks while the key-generation thread started in connect holds this monitor.
		if (cryptoState != null)
		{
			synchronized (cryptoState)
			{
				try
				{
					Packet keyMessage = cryptoState.createMessage();
					sendCommandWithReply(keyMessage, (byte)-112);

					readerThread.initCipher(cryptoState.getKeySpec());
				}
				catch (GeneralSecurityException e)
				{
					throw new SigPadApiException(Constants.SIGPAD_APIERROR_SYSTEM,
							"setAESKey", e); //$NON-NLS-1$
				}
			}
		}

		// -1 in the reader means no rate is known yet; setSampleRate(-1) asks the pad, and 0
		// counts as failure here along with negative codes.
		if (readerThread.getSampleRate() == -1)
		{
			int result = setSampleRate(-1);

			if (result <= 0)
			{
				throw new SigPadApiException(result, "setSampleRate"); //$NON-NLS-1$
			}
		}

		Packet cmd = new Packet(5);
		cmd.putByte(0, (byte)-126);
		cmd.putInt(1, 0);
		
		sendCommandWithReply(cmd, (byte)-110);

		// The session flag is set only after the pad confirmed the start with -110.
		buttons.setHighlighted(true);
	}

	/**
	 * Sends command -125 and expects -109; the session flag is cleared only on 0, so a failed stop
	 * leaves isReading true.
	 */
	public int stopRead()
	{

		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		if (!buttons.getHighlighted())
		{
			return Constants.SIGPAD_APIERROR_NOSESSIONSTARTED;
		}

		Packet cmd = new Packet(1);
		cmd.putByte(0, (byte)-125);

		int result = sendCommand(cmd, (byte)-109);

		if (result == 0)
		{
			buttons.setHighlighted(false);
		}

		return result;
	}

	public boolean isReading()
	{
		return buttons.getHighlighted();
	}

	/**
	 * Opens the socket and threads, then puts the pad into a known state: an optional -123
	 * command, the same stop command as stopRead, the yellow LED, cleared windows on group E, and
	 * -92 with 0. Any failing step after opening disconnects and returns its code, and the
	 * listener is attached last.
	 */
	public int connect(DriverListener listener)
	{
		buttons = new ScreenRegion();

		int result = openConnection(padInfo.getSlotsPerModel());

		if (result != 0)
		{
			// A socket failure while opening is reported as a detached device.
			if (result == Constants.SIGPAD_APIERROR_SYSTEM)
			{
				result = Constants.SIGPAD_APIERROR_DEVICEDETACHED;
			}

			return result;
		}

		if (padInfo.isEncryptionSupported())
		{
			cryptoState = new SessionKeyBuilder(padInfo);

			// Key data is generated on its own thread; while it holds the cryptoState monitor,
			// startRead waits for it.
			Thread keyBuilder = new Thread(new Runnable()
			{
				public void run()
				{
					synchronized (cryptoState)
					{
						cryptoState.generateKeyData();
					}
				}
			});

			keyBuilder.start();
		}

		if (padInfo.hasGroupBFeature(1, 20) ||
			padInfo.isModelGroupC() || padInfo.isModelGroupE())
		{
			Packet cmd = new Packet(1);
			cmd.putByte(0, (byte)-123);
			// Its result is ignored, so a failure here does not stop connect.
			sendCommand(cmd, (byte)-112);
		}

		Packet packet = new Packet(1);
		packet.putByte(0, (byte)-125);

		// The stop command goes out whatever the local session flag says.
		result = sendCommand(packet, (byte)-109);

		if (result != 0)
		{
			disconnect();

			return result;
		}

		// The enum ordinal of LED_YELLOW is passed as the LED value, and setLed checks it against
		// the pad's LED mask.
		result = setLed(SigPadLed.LED_YELLOW.ordinal());

		if (result != 0)
		{
			disconnect();

			return result;
		}

		if (padInfo.isModelGroupE())
		{
			try
			{
				// A throw while clearing any slot stops connect with that exception's code.
				for (int i = 0; i < padInfo.getSlotsPerModel(); i++)
				{
					setSignatureWindow(i, null);
				}
			}
			catch (SigPadApiException ex)
			{
				disconnect();

				return ex.getErrorId();
			}
		}

		// Sent with 0 here. close sends the same command with 1.
		if (!padInfo.isLegacyModel())
		{
			Packet command = new Packet(5);
			command.putByte(0, (byte)-92);
			command.putInt(1, 0); // no power off

			result = sendCommand(command, (byte)-112);

			if (result != 0)
			{
				disconnect();

				return result;
			}
		}

		// A new event source per connection, handed to the dispatcher; notifyCapture calls in
		// display and pen-scroll methods rely on it.
		this.listener = new SerialEventSource();
		this.listener.addListener(listener);
		eventThread.setListener(this.listener);

		return 0;
	}

	/**
	 * Synchronized so two opens cannot interleave, and refused while connected. usedSlots sizes
	 * the dispatcher, with 0 for the device query.
	 */
	private synchronized int openConnection(int usedSlots)
	{
		if (isConnected())
		{
			return Constants.SIGPAD_APIERROR_ALREADYOPEN;
		}

		try
		{
			socket = new Socket();
			socket.setTcpNoDelay(true); // deaktiviert nagle-algorithmus
			// Reads time out after 100 ms, and the connect itself may take up to 5 s.
			socket.setSoTimeout(100);

			if (SigPadUtils.isOSLinux())
			{
				// On Linux, close blocks for up to 5 s while unsent data is delivered.
				socket.setSoLinger(true, 5);
			}

			socket.connect(address, 5000);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			dataOutput = new DataOutputStream(outputStream);

			// The streams exist before either thread starts, and both threads are given this pad.
			eventThread = new SocketDispatcher(usedSlots);
			eventThread.setPad(this);
			eventThread.start();

			readerThread = new SocketReader(this);
			readerThread.setDispatcher(Dispatcher.INSTANCE);
			readerThread.start();

			// connected becomes true only after both threads were started.
			setConnected(true);

			return 0;
		}
		catch (IOException ex)
		{
			new StringBuilder()
					.append("unable to connect to ")
					.append(address)
					.toString();

			// Tears down whatever was created before the failure.
			disconnect();

			return Constants.SIGPAD_APIERROR_SYSTEM;
		}
	}

	/**
	 * Runs during construction while the padInfo field is still null, so waitForAck accepts any
	 * acknowledgement here. Reads data targets 31, 3, optionally 4, and 20, and returns null when
	 * any reply is too short.
	 */
	private PadInfo queryDeviceInfo(int id)
	{
		int result = openConnection(0);
		if (result != 0)
		{
			disconnect();

			return null;
		}

		try
		{
			PadInfo info = new PadInfo();
			info.setDeviceId(id);
			info.setComNumber(-2);
			info.setDeviceName(address.getAddress().getHostAddress());

			byte[] buffer = new byte[61];
			int bytesRead = readData((byte)31, buffer);

			// Target 31 must supply at least 56 bytes, fourteen 4-byte values at offsets 0 to 52.
			if (bytesRead < 56)
			{
				return null;
			}

			info.setModelNumber(PadDataEncoder.readInt(buffer, 0));
			info.setStatus(PadDataEncoder.readInt(buffer, 4));

			int dwFirmware = PadDataEncoder.readIntOfSize(buffer, 8, 4);
			// Bits 8–15 are the major and bits 0–7 the minor version, e.g. 0x011A gives 1.26.
			info.setMajorVersion((dwFirmware >> 8) & 0xFF);
			info.setMinorVersion(dwFirmware & 0xFF);

			info.setSerialNumber(PadDataEncoder.readLongOfSize(buffer, 12, 4));

			info.setViewWidth(PadDataEncoder.readInt(buffer, 16));
			info.setViewHeight(PadDataEncoder.readInt(buffer, 20));
			info.setColorDepth(PadDataEncoder.readInt(buffer, 24));
			info.setAreaWidth(PadDataEncoder.readInt(buffer, 28));
			info.setAreaHeight(PadDataEncoder.readInt(buffer, 32));
			info.setPressureLevels(PadDataEncoder.readInt(buffer, 36));
			info.setFrameCount(PadDataEncoder.readInt(buffer, 40));
			info.setLedMask(PadDataEncoder.readInt(buffer, 44));
			info.setPhysicalWidth(PadDataEncoder.readInt(buffer, 48));
			info.setPhysicalHeight(PadDataEncoder.readInt(buffer, 52));

			buffer = new byte[61];
			bytesRead = readData((byte)3, buffer);

			// Target 3 must supply ten ints at offsets 0 to 36; later fields are read only when
			// the reply is long enough.
			if (bytesRead < 40)
			{
				return null;
			}

			info.setLineCount(PadDataEncoder.readInt(buffer, 0));
			info.setColumnCount(PadDataEncoder.readInt(buffer, 4));
			info.setButtonCount(PadDataEncoder.readInt(buffer, 8));
			info.setSensorDisplayWidth(PadDataEncoder.readInt(buffer, 12));
			info.setSensorDisplayHeight(PadDataEncoder.readInt(buffer, 16));
			info.setSensorDisplayX(PadDataEncoder.readInt(buffer, 20));
			info.setSensorDisplayY(PadDataEncoder.readInt(buffer, 24));
			info.setDisplayMemoryCount(PadDataEncoder.readInt(buffer, 28));
			info.setBufferStoreCount(PadDataEncoder.readInt(buffer, 32));
			info.setCapabilities(PadDataEncoder.readInt(buffer, 36));

			// Defaults set before the model-specific fields: screen size equals view size, no
			// permanent stores, and refresh rate equal to the pressure levels.
			info.setScreenWidth(info.getViewWidth());
			info.setScreenHeight(info.getViewHeight());
			info.setPermanentStoreCount(0);
			info.setRefreshRate(info.getPressureLevels());

			if (info.isLegacyModel())
			{
				if (bytesRead >= 56)
				{
					info.setRefreshRate(PadDataEncoder.readInt(buffer, 52));
				}
			}
			else if (info.isModelGroupB() || info.isModelGroupC() ||
					info.isModelGroupD())
			{
				if (bytesRead >= 44)
				{
					info.setScreenHeight(PadDataEncoder.readInt(buffer, 40));
				}

				if (bytesRead >= 48)
				{
					info.setPermanentStoreCount(PadDataEncoder.readInt(buffer, 44));
				}

				if (bytesRead >= 56)
				{
					info.setRefreshRate(PadDataEncoder.readInt(buffer, 52));
				}

				// Pads matching hasGroupDFeature(0, 8) but not isVersionAtLeast(0, 10) get one
				// permanent store whatever the reply said.
				if (info.hasGroupDFeature(0, 8) && !info.isVersionAtLeast(0, 10))
				{
					info.setPermanentStoreCount(1);
				}
			}
			else if (info.isModelGroupE())
			{
				// Only group E reads a screen width, from offset 48.
				if (bytesRead >= 52)
				{
					info.setScreenWidth(PadDataEncoder.readInt(buffer, 48));
				}

				if (bytesRead >= 44)
				{
					info.setScreenHeight(PadDataEncoder.readInt(buffer, 40));
				}

				if (bytesRead >= 48)
				{
					info.setPermanentStoreCount(PadDataEncoder.readInt(buffer, 44));
				}
			}

			if (info.isGroupBNewerVersion() || info.hasGroupCFeature(1, 8) ||
				info.hasGroupDFeature(1, 4))
			{
				buffer = new byte[61];
				// Only the length of target 4 is checked; its bytes are not stored.
				bytesRead = readData((byte)4, buffer);

				if (bytesRead < 8)
				{
					return null;
				}
			}

			// firmware string; the device name is the ip address
			buffer = new byte[33];
			bytesRead = readData((byte)20, buffer);

			if (bytesRead < 0)
			{
				return null;
			}
			else
			{
				// An empty reply gives an empty firmware string rather than a failure.
				info.setFirmwareString(
						(bytesRead > 0) ? PadDataEncoder.decodeString(buffer) : "");
			}

			return info;
		}
		finally
		{
			// Runs on success and on every early null return, so the socket is closed when the
			// constructor finishes.
			disconnect();
		}
	}

	/**
	 * Sends the model-specific shutdown commands, ignoring their results, then disconnects and
	 * returns 0; the only error reported is a missing connection.
	 */
	public int close()
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		if (padInfo.hasGroupBFeature(1, 20) || padInfo.isModelGroupC() || padInfo.isModelGroupE())
		{
			Packet request = new Packet(1);
			request.putByte(0, (byte)-123);

			sendCommand(request, (byte)-112);
		}

		if (padInfo.isLegacyModel())
		{
			// Legacy models get command -118 with six zero ints followed by the screen width and
			// height.
			Packet cmd = new Packet(33);
			cmd.putByte(0, (byte)-118);
			cmd.putInt(1, 0);
			cmd.putInt(5, 0);
			cmd.putInt(9, 0);
			cmd.putInt(13, 0);
			cmd.putInt(17, 0);
			cmd.putInt(21, 0);
			cmd.putInt(25, padInfo.getScreenWidth());
			cmd.putInt(29, padInfo.getScreenHeight());

			sendCommand(cmd, (byte)-112);
		}
		else
		{
			Packet command = new Packet(5);
			command.putByte(0, (byte)-92);
			command.putInt(1, 1);

			sendCommand(command, (byte)-112);
		}

		disconnect();

		return 0;
	}

	/**
	 * Stops the event thread, then the reader, then closes the socket. The event thread is not
	 * joined when disconnect runs on that thread itself, where join would only wait out the 5 s.
	 * eventThread is not cleared, so getSigData still reaches it afterwards.
	 */
	private void disconnect()
	{
		try
		{
			if (eventThread != null)
			{
				eventThread.setListener(null);
				eventThread.interrupt();

				if (!Thread.currentThread().equals(eventThread))
				{
					eventThread.join(5000L);
				}
			}
		}
		catch (InterruptedException ignored) {
		}

		try
		{
			if (readerThread != null)
			{
				readerThread.interrupt();
				readerThread.join(5000L);
				readerThread = null;
			}
		}
		catch (InterruptedException ignored) {
		}

		try
		{
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
		}
		catch (IOException e) {
		}

		dataOutput = null;
		inputStream = null;
		outputStream = null;
		listener = null;

		setConnected(false);
	}

	/**
	 * Only the first byte is compared; a null reply, as pollResponse returns on timeout, is a
	 * protocol error.
	 */
	private static int checkResponse(byte[] data, byte expected)
	{
		if (data == null)
		{
			return Constants.SIGPAD_APIERROR_PROTOCOL;
		}

		if (data[0] != expected) {
			return Constants.SIGPAD_APIERROR_PROTOCOL;
		}

		return 0;
	}

	/**
	 * Spins for up to 5 s on lastAck under ackLock. A matching id is consumed by resetting lastAck
	 * to -1; with padInfo null or on groups D and E any other id also returns 0 without being
	 * reset, while other models keep waiting and fail with a protocol error at the deadline.
	 */
	private int waitForAck(int cmdId)
	{
		long timeStart = System.currentTimeMillis();
		int noDeviceResponseValue = -1;

		int lastReceivedAck = -1;
		while ((System.currentTimeMillis() - timeStart) < 5000L)
		{
			synchronized (ackLock)
			{
				if (lastAck == cmdId)
				{
					lastAck = noDeviceResponseValue;

					return 0;
				}

				if (lastAck != noDeviceResponseValue)
				{
					// any acknowledgement is accepted here
					if ((padInfo == null) || padInfo.isModelGroupD() || padInfo.isModelGroupE())
					{
						return 0;
					}

					if (lastReceivedAck != lastAck) {
						lastReceivedAck = lastAck;
					}
				}
			}
		}

		return Constants.SIGPAD_APIERROR_PROTOCOL;
	}

	/**
	 * Takes the next reply from the reader thread's packet queue, waiting up to 5 s; returns null
	 * on timeout or interruption.
	 */
	private byte[] pollResponse()
	{
		byte[] data = null;

		try
		{
			data = (byte[])readerThread.getPacketQueue().poll(
					5000L, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ignored) {
		}

		return data;
	}

	/**
	 * Sends a header command describing the image, then the encoded pixels as small data packets
	 * packed into blocks, then waits for the -108 completion reply. The image must lie fully
	 * inside the view.
	 */
	public int drawImage(int x, int y, BufferedImage image)
	{
		if (!isConnected())
		{
			return Constants.SIGPAD_APIERROR_NOTOPEN;
		}

		if (image == null)
		{
			return Constants.SIGPAD_APIERROR_PARNULL;
		}

		if ((x < 0) || ((x + image.getWidth()) > padInfo.getViewWidth()) ||
				(y < 0) || ((y + image.getHeight()) > padInfo.getViewHeight()))
		{
			return Constants.SIGPAD_APIERROR_INVALIDPAR;
		}

		EncodedImage encodedImage = null;

		if (padInfo.isLegacyModel())
		{
			// Legacy models get a monochrome encoding that also depends on x.
			encodedImage = EncodedImage.encodeMono(image, x);
		}
		else
		{
			encodedImage = EncodedImage.encodeAuto(image, false);

			int limit = 62;
			// On group B firmware below 1.26, data longer than 62 bytes is encoded again with the
			// flag set.
			if ((encodedImage.getDataLength() > limit) &&
					padInfo.isModelGroupB() && !padInfo.isVersionAtLeast(1, 26))
			{
				encodedImage = EncodedImage.encodeAuto(image, true);
			}
		}

		Packet cmd = new Packet(25);
		cmd.putByte(0, (byte)-124);
		cmd.putInt(1, x);
		cmd.putInt(5, y);
		cmd.putInt(9, image.getWidth());
		cmd.putInt(13, image.getHeight());
		cmd.putInt(17, encodedImage.getFormat());

		// Format 3 carries two palette entries as shorts at 21 and 23, and format 4 a colour count
		// at 21; other formats leave bytes 21–24 unset.
		if (encodedImage.getFormat() == (int)3)
		{
			cmd.putShort(21, encodedImage.getPalette()[0]);
			cmd.putShort(23, encodedImage.getPalette()[1]);
		}
		else if (encodedImage.getFormat() == (int)4)
		{
			cmd.putInt(21, encodedImage.getColorCount());
		}

		int ack = sendCommand(cmd, (byte)-112);

		if (ack != 0)
		{
			return ack;
		}

		// The block type, 0x3f for 1-bit pixels and 0x3e otherwise, goes into the handshake frame
		// and is also the ack id awaited for it.
		byte blockSize = 0x00;
		if (encodedImage.getPixelSize() == 1)
		{
			blockSize = 0x3f;
		}
		else
		{
			blockSize = 0x3e;
		}

		int currentBlockLength = 0;
		int preCommandLength;
		// A block holds up to 63 bytes on group D, 512 on group E and MessageFrame.MAX_LENGTH
		// otherwise.
		if (padInfo.isModelGroupD())
		{
			preCommandLength = 63;
		}
		else if (padInfo.isModelGroupE())
		{
			preCommandLength = 512;
		}
		else
		{
			preCommandLength = MessageFrame.MAX_LENGTH;
		}

		byte[] preCommandData = new byte[preCommandLength];
		int remainingBytes = encodedImage.getDataLength();
		int dataOffset = 0;

		while (remainingBytes != 0)
		{
			Packet packet;
			int bytesToWrite = 0;

			// 1-bit data goes 62 bytes per 63-byte packet after 0x60; other data 60 bytes per
			// 62-byte packet after 0x60, 0x00. The last packet is built at the same size even when
			// fewer bytes remain.
			if (encodedImage.getPixelSize() == 1)
			{
				bytesToWrite = Math.min(remainingBytes, 62);
				packet = new Packet(63);
				packet.putByte(0, (byte)0x60);
				packet.putBytesRange(1, encodedImage.getData(), dataOffset, bytesToWrite);
			}
			else
			{
				bytesToWrite = Math.min(remainingBytes, 60);
				packet = new Packet(62);
				packet.putByte(0, (byte)0x60);
				packet.putByte(1, (byte)0x00);
				packet.putBytesRange(2, encodedImage.getData(), dataOffset, bytesToWrite);
			}

			int byteCountAfterAppend =
					currentBlockLength + packet.getData().length;
			// A packet that would overflow the block sends the block first. E.g. on group E, 200
			// bytes of 1-bit data make packets of 62, 62, 62 and 14 data bytes, 4 x 63 = 252 bytes
			// in one block; on group D each 63-byte packet fills a block, giving four blocks.
			if (byteCountAfterAppend > preCommandData.length)
			{
				int blockSendResult =
						sendBlock(preCommandData, currentBlockLength, blockSize);

				if (blockSendResult != 0)
				{
					return blockSendResult;
				}

				Arrays.fill(preCommandData, (byte)0);
				currentBlockLength = 0;
			}

			System.arraycopy(packet.getData(), 0, preCommandData,
					currentBlockLength, packet.getData().length);

			currentBlockLength += packet.getData().length;
			remainingBytes -= bytesToWrite;
			dataOffset += bytesToWrite;
		}

		// The final, possibly partial, block is always sent; with no data at all this is a
		// zero-length block.
		int writeResult = sendBlock(preCommandData, currentBlockLength, blockSize);

		if (writeResult != 0)
		{
			return writeResult;
		}

		ack = checkResponse(pollResponse(), (byte)-108);

		if (ack != 0)
		{
			// On failure, pads with the -123 command get it; group B without it gets -128 while
			// still connected and the call reports a detached device. Other models return the
			// protocol error as it is.
			if (padInfo.hasGroupBFeature(1, 20) ||
				padInfo.isModelGroupC() || padInfo.isModelGroupE())
			{
				Packet request = new Packet(1);
				request.putByte(0, (byte)-123);

				sendCommand(request, (byte)-112);
			}
			else if (padInfo.isModelGroupB())
			{
				if (isConnected())
				{
					Packet cancel = new Packet(1);
					cancel.putByte(0, (byte)-128);

					sendCommand(cancel, (byte)-112);
				}

				return Constants.SIGPAD_APIERROR_DEVICEDETACHED;
			}
		}
		else if (padInfo.isLegacyModel() || padInfo.isGroupBNewerVersion() || padInfo.isModelGroupC())
		{
			Packet request = new Packet(1);
			request.putByte(0, (byte)-123);

			return sendCommand(request, (byte)-112);
		}

		return ack;
	}

	/**
	 * Except on groups D and E, a handshake frame for the block type goes first and must be
	 * acknowledged with that type as id. The data frame follows; group D returns without waiting,
	 * and other models wait for the ack id given by MessageFrame.remaining().
	 */
	private int sendBlock(byte[] data, int size, int blockType)
	{
		try
		{
			if (!padInfo.isModelGroupD() && !padInfo.isModelGroupE())
			{
				int ack;

				HandshakeFrame header = new HandshakeFrame(blockType);
				dataOutput.write(header.getData());
				dataOutput.flush();

				if ((ack = waitForAck(blockType)) != 0)
				{
					return ack;
				}
			}

			MessageFrame packetFrame = new MessageFrame(size);
			packetFrame.putBytesRange(0, data, 0, size);

			dataOutput.write(packetFrame.getData());
			dataOutput.flush();

			if (padInfo.isModelGroupD())
			{
				return 0;
			}

			return waitForAck(packetFrame.remaining());
		}
		catch (IOException e)
		{
			return Constants.SIGPAD_APIERROR_SYSTEM;
		}
	}

	/**
	 * One request-reply exchange: write the framed command, wait for the ack whose id is the
	 * frame's remaining(), then take one reply and compare its first byte with expectedAck.
	 * Returns 0, the ack error, a protocol error, or SIGPAD_APIERROR_SYSTEM when the write fails.
	 */
	private int sendCommand(Packet cmd, byte expectedAck)
	{
		try
		{
			MessageFrame packet = new MessageFrame(cmd);

			dataOutput.write(packet.getData());
			dataOutput.flush();

			int ack = waitForAck(packet.remaining());

			if (ack != 0)
			{
				return ack;
			}

			return checkResponse(pollResponse(), expectedAck);
		}

		catch (IOException ex)
		{
			return Constants.SIGPAD_APIERROR_SYSTEM;
		}
	}

	/**
	 * Same exchange as sendCommand, but every failure throws, with -19 for write errors, and the
	 * reply bytes are returned so callers can read the payload after the first byte.
	 */
	private byte[] sendCommandWithReply(Packet cmd, byte expectedAck)
			throws SigPadApiException
	{
		byte[] resp;
		try
		{
			MessageFrame packet = new MessageFrame(cmd);

			dataOutput.write(packet.getData());
			dataOutput.flush();

			int ack = waitForAck(packet.remaining());

			if (ack != 0)
			{
				throw new SigPadApiException(ack, "putCommandExt"); //$NON-NLS-1$
			}

			ack = checkResponse(resp = pollResponse(), expectedAck);

			if (ack != 0)
			{
				throw new SigPadApiException(ack, "putCommandExt"); //$NON-NLS-1$
			}
		}
		catch (IOException e)
		{
			throw new SigPadApiException(
					-19, "putCommandExt", e); //$NON-NLS-1$
		}

		return resp;
	}

	/**
	 * Writes currentValue as a 4-byte parameter and returns the value the pad echoes back, read
	 * with the reply's own length of 1 to 4 bytes; callers compare the echo with what they sent.
	 */
	private int getParameter(byte paramId, int currentValue)
	{
		MessageFrame packet = new MessageFrame(7);
		packet.putByte(0, (byte)16);
		packet.putByte(1, paramId);
		packet.putByte(2, (byte)0x04);
		packet.putInt(3, currentValue);

		try
		{
			byte[] response;
			int ack;

			dataOutput.write(packet.getData());
			dataOutput.flush();

			if ((ack = waitForAck(packet.remaining())) != 0)
			{
				return ack;
			}

			response = pollResponse();

			if (response == null)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			// The reply's first byte must lie in 0x20–0x2F, the second must repeat the parameter
			// id, and the third, the value length, must be 1 to 4.
			if ((response[0] & ~0x0F) != 32)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if (packet.remaining() > response.length)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if ((packet.getByte(1) & 0xFF) != (response[1] & 0xFF))
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if ((response[2] == 0) || (response[2] > 4))
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			return PadDataEncoder.readIntOfSize(response, 3, response[2]);
		}
		catch (IOException ex)
		{
			return Constants.SIGPAD_APIERROR_SYSTEM;
		}
	}

	/**
	 * Same frame and checks as getParameter, but every failure throws: -20 for a malformed reply
	 * or an echo other than paramValue, a negative echo as its own code, and -19 when the write
	 * fails.
	 */
	private void setParameter(byte paramId, int paramValue)
			throws SigPadApiException
	{
		MessageFrame packet = new MessageFrame(7);
		packet.putByte(0, (byte)16);
		packet.putByte(1, paramId);
		packet.putByte(2, (byte)0x04);
		packet.putInt(3, paramValue);

		try
		{
			byte[] response;
			int ack;

			dataOutput.write(packet.getData());
			dataOutput.flush();

			if ((ack = waitForAck(packet.remaining())) != 0)
			{
				throw new SigPadApiException(ack, "setParameterExt"); //$NON-NLS-1$
			}

			response = pollResponse();

			if (response == null)
			{
				throw new SigPadApiException(
						-20, "setParameterExt"); //$NON-NLS-1$
			}

			if ((response[0] & ~0x0F) != 32)
			{
				throw new SigPadApiException(
						-20, "setParameterExt"); //$NON-NLS-1$
			}

			if (packet.remaining() > response.length)
			{
				throw new SigPadApiException(
						-20, "setParameterExt"); //$NON-NLS-1$
			}

			if ((packet.getByte(1) & 0xFF) != (response[1] & 0xFF))
			{
				throw new SigPadApiException(
						-20, "setParameterExt"); //$NON-NLS-1$
			}

			if ((response[2] == 0) || (response[2] > 4))
			{
				throw new SigPadApiException(
						-20, "setParameterExt"); //$NON-NLS-1$
			}

			int responseValue =
					PadDataEncoder.readIntOfSize(response, 3, response[2]);

			if (responseValue < 0)
			{
				throw new SigPadApiException(responseValue, "setParameterExt"); //$NON-NLS-1$
			}

			if (responseValue != paramValue)
			{
				throw new SigPadApiException(
						-20, "setParameterExt"); //$NON-NLS-1$
			}
		}
		catch (IOException ex)
		{
			throw new SigPadApiException(
					-19, "writeMessage", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Requests data target cmdTarget with the 2-byte frame [0, cmdTarget]. The reply needs at
	 * least 3 bytes, a first byte in 0x20–0x2F, the target repeated in byte 1 and a nonzero length
	 * in byte 2; payload from byte 3 is copied up to result.length, and the length byte is
	 * returned even if fewer bytes were copied.
	 */
	private int readData(byte cmdTarget, byte[] result)
	{
		try
		{
			MessageFrame cmd = new MessageFrame(2);
			cmd.putByte(0, (byte)0);
			cmd.putByte(1, cmdTarget);

			dataOutput.write(cmd.getData());
			dataOutput.flush();

			int ack = waitForAck(cmd.remaining());

			if (ack != 0)
			{
				return ack;
			}

			byte[] response = pollResponse();

			if (SigPadUtils.getArrayLength(response) < 3)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if ((response[0] & ~0x0F) != 32)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if (cmd.remaining() > response.length)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if ((cmdTarget & 0xFF) != (response[1] & 0xFF))
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			if (response[2] == 0)
			{
				return Constants.SIGPAD_APIERROR_PROTOCOL;
			}

			System.arraycopy(response, 3, result, 0,
					Math.min(result.length, (int)(response.length - 3)));

			return response[2];
		}
		catch (IOException e)
		{
			return Constants.SIGPAD_APIERROR_SYSTEM;
		}
	}

	public synchronized boolean isConnected()
	{
		return connected;
	}

	private synchronized void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	public InetSocketAddress getAddress()
	{
		return address;
	}

	Socket getSocket()
	{
		return socket;
	}

	InputStream getInputStream()
	{
		return inputStream;
	}

	SocketDispatcher getEventThread()
	{
		return eventThread;
	}

	/**
	 * Publishes an acknowledgement id for waitForAck; a newer id overwrites one not yet consumed.
	 */
	void setAckId(int ackID)
	{
		synchronized (ackLock)
		{
			lastAck = ackID;
		}
	}

	/**
	 * The listener is captured first because disconnect nulls the field, and it hears of the reset
	 * only after the connection is torn down.
	 */
	void release()
	{
		EventSource listener = this.listener;
		disconnect();
		if (listener != null) listener.notifyReset();
	}

	public SigData[] getSigData()
	{
		if (eventThread == null) return null;
		return eventThread.takeData();
	}

	public boolean isPenScrollEnabled()
	{
		return buttons.getSelected();
	}

	/**
	 * Does nothing when the state already matches. Enabling is refused during a session and
	 * uploads all buttons in batches of at most six; disabling reads back the final position. The
	 * flag changes only after every command succeeded.
	 */
	public void setPenScrollEnabled(boolean value)
			throws SigPadApiException
	{
		if (buttons.getSelected() != value)
		{
			if (value)
			{
				if (buttons.getHighlighted())
				{
					throw new SigPadApiException(Constants.SIGPAD_APIERROR_SESSIONSTARTED,
							"enabledPenScroll"); //$NON-NLS-1$
				}

				List<PadButton> padButtons = new ArrayList<>(buttons.values());

				{
					final int MAX_BUTTON_COUNT = 6;
					byte mode;
					int buttonCount;
					List<PadButton> buttonItems;
					Packet enableCmd;
					int destOffset;

					// The first batch uses mode 3 when it holds every button and 2 otherwise;
					// later batches use 5 for the last and 4 before it. E.g. 14 buttons go out as
					// 6 (mode 2), 6 (mode 4) and 2 (mode 5); 3 buttons need one mode-3 packet;
					// with none a 3-byte mode-3 packet with count 0 is sent.
					buttonCount = Math.min(MAX_BUTTON_COUNT, padButtons.size());
					buttonItems = padButtons.subList(0, buttonCount);
					mode = (padButtons.size() <= buttonCount) ?
							(byte)3 : (byte)2;

					// Each button takes 10 bytes after the 3-byte header, so six buttons make 63
					// bytes.
					enableCmd = new Packet((3 + (buttonCount * 10)));
					enableCmd.putByte(0, (byte)-83);
					enableCmd.putByte(1, mode);
					enableCmd.putByte(2, (byte)buttonCount);

					destOffset = 3;
					for (PadButton button : buttonItems)
					{
						writeButton(enableCmd, destOffset, button);
						destOffset += 10;
					}

					sendCommandWithReply(enableCmd, (byte)-112);

					// Clearing the sublist removes the sent buttons from padButtons, which is what
					// ends the loop below.
					buttonItems.clear();

					while (!padButtons.isEmpty())
					{
						buttonCount = Math.min(MAX_BUTTON_COUNT, padButtons.size());
						buttonItems = padButtons.subList(0, buttonCount);

						mode = (padButtons.size() <= buttonCount) ?
								(byte)5 : (byte)4;

						enableCmd = new Packet((3 + (buttonCount * 10)));
						enableCmd.putByte(0, (byte)-83);
						enableCmd.putByte(1, mode);
						enableCmd.putByte(2, (byte)buttonCount);

						destOffset = 3;
						for (PadButton button : buttonItems)
						{
							writeButton(enableCmd, destOffset, button);
							destOffset += 10;
						}

						sendCommandWithReply(enableCmd, (byte)-112);

						buttonItems.clear();
					}
				}
			}
			else
			{
				byte[] response;
				Packet disableCmd = new Packet(2);
				disableCmd.putByte(0, (byte)-83);
				disableCmd.putByte(1, (byte)7);

				// The reply to sub-code 7 must start with -102 and carry the position as
				// little-endian ints in bytes 1–4 and 5–8.
				response = sendCommandWithReply(disableCmd, (byte)-102);

				if (response.length >= 9)
				{
					int positionX = Packet.readLittleEndianInt(response, 1, 4);
					int positionY = Packet.readLittleEndianInt(response, 5, 4);
					buttons.setPosition(positionX, positionY);
					listener.notifyCapture(positionX, positionY);
				}
				else
				{
					throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL,
							"disablePenScroll"); //$NON-NLS-1$
				}
			}

			buttons.setSelected(value);
		}
	}

	/**
	 * Writes a 10-byte record at offset: the id with bit 7 set for movable buttons, x as 2 bytes,
	 * y as 3 bytes, then width and height as 2 bytes each. E.g. movable id 5 is sent as 0x85.
	 */
	private static void writeButton(Packet packet, int offset, PadButton button)
	{
		int buttonId = button.isMovable() ?
			button.getId() | 0x80 : button.getId();
		Rectangle buttonArea = button.getBounds();

		packet.putByte(offset, (byte)buttonId);
		packet.putShort(offset + 1, (short)buttonArea.x);
		packet.putMedium(offset + 3, buttonArea.y, 3);
		packet.putShort(offset + 6, (short)buttonArea.width);
		packet.putShort(offset + 8, (short)buttonArea.height);
	}

	/**
	 * The pad must accept the area before it is stored; the stored bounds then limit positions in
	 * isPositionValid.
	 */
	public void setPenScrollArea(Rectangle area)
			throws SigPadApiException
	{
		Packet cmd = new Packet(18);
		cmd.putByte(0, (byte)-83);
		cmd.putByte(1, (byte)0x08);
		cmd.putInt(2, area.x);
		cmd.putInt(6, area.y);
		cmd.putInt(10, area.width);
		cmd.putInt(14, area.height);

		sendCommandWithReply(cmd, (byte)-112);

		buttons.setBounds(area);
	}

	/**
	 * The position the pad reports is stored and announced even when it differs from the request,
	 * and only then is the difference thrown as a protocol error.
	 */
	public void setPenScrollPosition(int positionX, int positionY)
			throws SigPadApiException
	{
		if (buttons.getHighlighted())
		{
			throw new SigPadApiException(
					-12, "setPenScrollPosition"); //$NON-NLS-1$
		}

		if (!isPositionValid(positionX, positionY))
		{
			throw new SigPadApiException(
					-3, "setPenScrollPosition"); //$NON-NLS-1$
		}

		Packet cmd = new Packet(10);
		cmd.putByte(0, (byte)-83);
		cmd.putByte(1, (byte)9);
		cmd.putInt(2, positionX);
		cmd.putInt(6, positionY);

		byte[] response = sendCommandWithReply(cmd, (byte)-102);

		if (response.length < 9)
		{
			throw new SigPadApiException(
					-20, "setPenScrollPosition"); //$NON-NLS-1$
		}

		int newPositionX = Packet.readLittleEndianInt(response, 1, 4);
		int newPositionY = Packet.readLittleEndianInt(response, 5, 4);

		buttons.setPosition(newPositionX, newPositionY);
		listener.notifyCapture(newPositionX, newPositionY);

		if ((positionX != newPositionX) || (positionY != newPositionY))
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_PROTOCOL, "setPenScrollPosition"); //$NON-NLS-1$
		}
	}

	public Point getPenScrollPosition()
	{
		return buttons.getPosition();
	}

	/**
	 * With stored bounds, each coordinate must lie between 0 and the area size minus the screen
	 * size, e.g. an area 1000 wide with a 320-wide screen allows x from 0 to 680. Without bounds
	 * every position is valid.
	 */
	private boolean isPositionValid(int scrollX, int scrollY)
	{
		Rectangle scrollArea = buttons.getBounds();

		if (scrollArea != null)
		{
			int offsetX = scrollArea.width - padInfo.getScreenWidth();
			int offsetY = scrollArea.height - padInfo.getScreenHeight();

			if ((scrollX < 0) || (scrollX > offsetX) || (scrollY < 0) ||
					(scrollY > offsetY))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies a position reported from elsewhere without sending a pad command; unchanged or
	 * out-of-range positions are ignored without error.
	 */
	synchronized void updatePosition(int positionX, int positionY)
	{
		if (isChanged(positionX, positionY) && isPositionValid(positionX,
				positionY))
		{
			buttons.setPosition(positionX, positionY);
			listener.notifyCapture(positionX, positionY);
		}
	}

	/**
	 * Writes timeMS as parameter 47 and requires the pad to echo it; a negative result is thrown
	 * as its own code.
	 */
	public void setPenScrollPhaseOut(int timeMS)
			throws SigPadApiException
	{
		int result = getParameter((byte)47, timeMS);

		if (result < 0)
		{
			throw new SigPadApiException(result, "setPenScrollPhaseOut");
		}

		if ((int)result != timeMS)
		{
			throw new SigPadApiException(
					-20, "setPenScrollPhaseOut");
		}
	}

	/**
	 * Sent as parameter 39 with the code from PadDataEncoder.backlightCode; setParameter throws
	 * unless the pad echoes it.
	 */
	public void setBacklight(BacklightMode param)
			throws SigPadApiException
	{
		setParameter((byte)39,
				PadDataEncoder.backlightCode(param));
	}

	/**
	 * Refused during a session. Mode 13 sends command -84, mode 4 first writes the current UTC
	 * date as parameter 2 and then sends command -120, and any other mode throws -20.
	 */
	public void setServiceMode(int mode)
			throws SigPadApiException
	{
		if (buttons.getHighlighted())
		{
			throw new SigPadApiException(Constants.SIGPAD_APIERROR_SESSIONSTARTED,
					"startService"); //$NON-NLS-1$
		}

		switch (mode)
		{
			case 13:
				MessageFrame resetCmd = new MessageFrame(1);
				resetCmd.putByte(0, (byte)-84);
				sendCommandWithReply(resetCmd, (byte)-112);
				break;
			case 4:
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				int hour = cal.get(Calendar.YEAR);
				hour = hour % 100;
				int minute = cal.get(Calendar.MONTH);
				minute = minute + 1;
				int second = cal.get(Calendar.DAY_OF_MONTH);

				// Packs the day of month in bits 16–23, the month 1–12 in bits 8–15 and the year
				// modulo 100 in bits 0–7, held in the variables second, minute and hour.
				setParameter((byte)2,
						(second << 16) | (minute << 8) | hour);

				MessageFrame timeCmd = new MessageFrame(1);
				timeCmd.putByte(0, (byte)-120);
				sendCommandWithReply(timeCmd, (byte)-112);
				break;
			default:
				throw new SigPadApiException(
						-20, "setFactorySetting");
		}
	}
}
