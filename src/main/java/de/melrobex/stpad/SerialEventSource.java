package de.melrobex.STPad;

import java.awt.Point;

/**
 * Intermediate source for the asynchronously posting of events.
 * <p>
 * Use {@link EventSource} if you want to dispatch events yourself
 * synchronously in your own thread. Otherwise you must assure that
 * long running tasks do not block the internal thread of this component.
 */
public final class SerialEventSource extends EventSource {

    private final Dispatcher dispatcher;
    private boolean dispatching = false;
    private Point pending = null;

    private SerialEventSource(final Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Constructor
     */
    public SerialEventSource() {
        this(Dispatcher.INSTANCE);
    }

    @Override
    public final void notifyReset() {
        dispatcher.execute(new Runnable() {
            @Override
            public final void run() {
                SerialEventSource.super.notifyReset();
            }
        });
    }

    @Override
    public final void notifyButton(final int id, final int status) {
        dispatcher.execute(new Runnable() {
            @Override
            public final void run() {
                SerialEventSource.super.notifyButton(id, status);
            }
        });
    }

    @Override
    public final void notifyCapture(final int x, final int y) {
        // while a capture is being dispatched, only keep the newest coordinate
        // instead of queueing the event into the dispatcher.
        if (queueIfBusy(x,y)) {
            return;
        }

        // use dispatcher to handle the new coordinates. after handling, check the pending
        // for newer coordinates.
        dispatcher.execute(new Runnable() {
            @Override
            public final void run() {
                // send out the new coordinates
                SerialEventSource.super.notifyCapture(x, y);
                // dispatch a coordinate received meanwhile
                dispatchPending();
            }
        });
    }

    /**
     * Stores the coordinate as pending if a capture is already being dispatched.
     */
    private synchronized boolean queueIfBusy(final int x, final int y) {
        if (dispatching) {
            pending = new Point(x,y);
            return true;
        }
        dispatching = true;
        return false;
    }

    /**
     * Dispatches the stored coordinates from the last heavy events.
     */
    private synchronized void dispatchPending() {
        // there is no point -> return
        if (pending == null) {
            dispatching = false;
            return;
        }

        // save and reset pending for further actions
        final Point next = pending;
        pending = null;

        // dispatch actions
        dispatcher.execute(new Runnable() {
            @Override
            public final void run() {
                SerialEventSource.super.notifyCapture(next.x, next.y);
                // try to get possible pending coords
                dispatchPending();
            }
        });
    }
}
