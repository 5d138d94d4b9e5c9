package de.melrobex.STPad.driver.Native;

import de.melrobex.STPad.Dispatcher;

/**
 * Native callback of the driver; forwards each event to the driver's event handler via the dispatcher.
 */
final class STPadNativeDriver$1 implements STPad.APICallBack {

	final STPadNativeDriver driver;

	STPadNativeDriver$1(STPadNativeDriver driver) {
		this.driver = driver;
	}

	@Override
	public final void callback(final int eventIdx) {
        // The native callback returns at once, and the event is handled later on the Dispatcher.
        Dispatcher.INSTANCE.execute(new Runnable() {


            private int event;

			@Override
            public final void run() {
                driver.eventHandler.handleEvent(event);
            }

        {
            // The instance initializer copies eventIdx into the Runnable when it is constructed.
            event = eventIdx;
        }}
        );
	}
}
