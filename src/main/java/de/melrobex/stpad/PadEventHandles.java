package de.melrobex.STPad;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;

/**
 * JNA record of the event handles given to APIOpenPad where events are signalled, not called
 * back.
 */
@Structure.FieldOrder({ "eventHandle1", "eventHandle2", "eventHandle3", "eventHandle4", "pointer", "value1",
		"value2", "value3", "value4", "value5", "value6", "value7", "value8" })
public class PadEventHandles extends Structure {
	public WinNT.HANDLE eventHandle1;
	public WinNT.HANDLE eventHandle2;
	public WinNT.HANDLE eventHandle3;
	public WinNT.HANDLE eventHandle4;
	public Pointer pointer;
	public int value1;
	public int value2;
	public int value3;
	public int value4;
	public int value5;
	public int value6;
	public int value7;
	public int value8;
}
