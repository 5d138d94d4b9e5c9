package de.melrobex.STPad;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA record through which the native library hands out a pointer to one of its own records
 * (InitInfo, NativePadInfo).
 */
@Structure.FieldOrder({ "memory" })
public class PadBuffer extends Structure {
	public Pointer memory;
}
