/*
 * Wraps another SigPadListener so that every callback runs on the AWT event dispatch thread. Each
 * method puts its call in a Runnable and hands it to runOnEventThread. That method runs it at once
 * when already on that thread, and otherwise blocks the caller with invokeAndWait until the
 * wrapped listener returns.
 */
package de.melrobex.STPad.api.events;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Ein Adapter um Swing EventHandling auf dem EventDispatcherThread zu gewährleisten.
 * 
 *
 */
public class SigPadSwingAdapter implements SigPadListener {

  private static final Logger logger       = Logger.getLogger(SigPadSwingAdapter.class.getName());

  /**
   * The wrapped listener, which receives every event unchanged.
   */
  private final SigPadListener listener;

  /**
   * Erzeugt einen neuen Adapter für einen SigPadListener, der alle Events auf dem Eventdispatcher-Thread sendet.
   * 
   * @param listener
   *          zu kapselnder Listener
   */
  public SigPadSwingAdapter(final SigPadListener listener) {
    this.listener = listener;
  }

  /**
   * Running the task inline when already on the dispatch thread is required, because invokeAndWait
   * throws an Error when called from that thread.
   */
  private static void runOnEventThread(final Runnable runnable) {
    try {
      if (EventQueue.isDispatchThread()) {
        runnable.run();
      } else {
        SwingUtilities.invokeAndWait(runnable);
      }
    } catch (final Exception e) {
      // Ausnahmen des Listeners werden protokolliert
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag, which is cleared when InterruptedException is thrown, so
        // code further up the stack can still see the interruption.
        Thread.currentThread().interrupt();
      }
      // Any failure, including an InvocationTargetException that wraps a listener's exception, is
      // logged at WARNING and swallowed, so the caller goes on as if the callback had succeeded.
      logger.log(Level.WARNING, e.getMessage(), e);
    }
  }

  /**
   * Because invokeAndWait blocks, the calling thread waits here until the wrapped handler
   * finishes; every other override follows the same pattern.
   */
  @Override
  public void signDataAdded(final SignDataAddedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.signDataAdded(evt);
      }
    });
  }

  @Override
  public void signDataRemoved(final SignDataRemovedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.signDataRemoved(evt);
      }
    });
  }

  @Override
  public void imagesRemoved(final ImagesRemovedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.imagesRemoved(evt);
      }
    });
  }

  @Override
  public void imageAdded(final ImageAddedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.imageAdded(evt);
      }
    });
  }

  @Override
  public void standbyImageChanged(final StandbyImageChangedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.standbyImageChanged(evt);
      }
    });
  }

  @Override
  public void standbyImageDisplayed(final StandbyImageDisplayedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.standbyImageDisplayed(evt);
      }
    });
  }

  @Override
  public void hotSpotTriggered(final HotSpotTriggeredEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.hotSpotTriggered(evt);
      }
    });
  }

  @Override
  public void scrollPositionChanged(final ScrollPositionChangedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.scrollPositionChanged(evt);
      }
    });
  }

  @Override
  public void overlayAreaChanged(final OverlayAreaChangedEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.overlayAreaChanged(evt);
      }
    });
  }

  /**
   * Error events take the same path, so an exception thrown by the wrapped errorOccurred is also
   * only logged.
   */
  @Override
  public void errorOccurred(final ErrorOccurredEvent evt) {
    runOnEventThread(new Runnable() {
      @Override
      public final void run() {
        SigPadSwingAdapter.this.listener.errorOccurred(evt);
      }
    });
  }

}
