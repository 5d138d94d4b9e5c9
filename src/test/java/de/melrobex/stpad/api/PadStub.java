package de.melrobex.STPad.api;

import com.sun.jna.Library;
import com.sun.jna.Native;

/** The test controls of the native driver's stand-in (stubs/native): pen, buttons, scroll, unplug. */
interface PadStub extends Library {
    PadStub INSTANCE = Native.load("STPadJava", PadStub.class);

    void STStubPen(int x, int y, int pressure);

    void STStubButton(int button, int state);

    void STStubScroll(int x, int y);

    void STStubUnplug();
}
