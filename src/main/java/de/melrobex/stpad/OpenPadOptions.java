package de.melrobex.STPad;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA record of the options given to APIOpenPad on Linux, where events arrive by callback.
 */
@Structure.FieldOrder({ "windowHandle", "eventHandle", "callbackHandle", "userData", "option1", "option2",
		"option3", "option4", "option5", "option6" })
public class OpenPadOptions extends Structure {
	public Pointer windowHandle;
	public Pointer eventHandle;
	public Pointer callbackHandle;
	public Pointer userData;
	public int option1;
	public int option2;
	public int option3;
	public int option4;
	public int option5;
	public int option6;
}
