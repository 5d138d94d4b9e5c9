/*
 * Loads tiles of a display image as a Runnable and loads more each time the scroll position
 * changes. run registers a scroll listener and then loops: it calls loadTile for the current
 * range, wakes display waiters and blocks until a scroll change or a cancel, stopping when
 * loadTile returns false. Two monitors are used: the task itself guards the tile range and the
 * signal flag, while lock only wakes threads blocked in DisplayImageFuture.waitForDisplayImage. On
 * every exit the listener is removed, the range is nulled and waiters are woken.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.api.events.ScrollPositionChangedEvent;
import de.melrobex.STPad.api.events.SigPadAdapter;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.api.util.TiledRange;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class ImageLoadTask implements Runnable {

  private final Object            lock;
  private final SigPadApi         sigPadApi;
  private final int               tileIndex;

  private boolean                 running;
  private boolean                 signalled;

  private int                     currentTile;
  private int                     targetTile;
  /**
   * Null means the task has ended or been cancelled; waitForDisplayImage then returns at once.
   */
  private TiledRange              tiledRange;

  ImageLoadTask(SigPadApi sigPadApi, int tileIndex) {
    this.sigPadApi = sigPadApi;
    this.tileIndex = tileIndex;

    this.lock = new Object();

    this.running = true;
    this.tiledRange = new TiledRange(0, 0);
  }

  final void setCurrentTile(int tile) {
    this.currentTile = tile;
  }

  final int getCurrentTile() {
    return this.currentTile;
  }

  final void setTargetTile(int targetTile) {
    this.targetTile = targetTile;
  }

  final int getTargetTile() {
    return this.targetTile;
  }

  final int getTileIndex() {
    return this.tileIndex;
  }

  final SigPadApi getSigPadApi() {
    return this.sigPadApi;
  }

  final boolean isRunning() {
    return this.running;
  }

  final void setRunning(boolean value) {
    this.running = value;
  }

  private synchronized void setTiledRange(TiledRange value) {
    this.tiledRange = value;
  }

  private synchronized TiledRange getTiledRange() {
    return this.tiledRange;
  }

  @Override
  public final void run() {
    // Thread.interrupted also clears the flag, so an interrupt before start ends the task without
    // loading anything.
    if (Thread.interrupted()) {
      return;
    }

    SigPadAdapter listener = new SigPadAdapter() {

      @Override
      public void scrollPositionChanged(ScrollPositionChangedEvent e) {
        onScrollPositionChanged();
      }
    };

    try {
      // The first range covers only the target tile; a target of 3 gives TiledRange(3, 3).
      setTiledRange(new TiledRange(this.targetTile, this.targetTile));
      this.sigPadApi.addSigPadListener(listener);
      // After a cancel, awaitSignal returns with a null range, and that null is what loadTile
      // receives next, so loadTile has to accept null.
      while (loadTile(getTiledRange())) {
        wakeWaiters();
        awaitSignal();
      }
    } catch (InterruptedException ex) {
    } catch (SigPadApiException ex) {
      // the future's get reports the failed load
      throw new IllegalStateException(ex);
    } finally {
      // This also runs after an interrupt, which is swallowed above, so the listener never
      // outlives the task.
      this.sigPadApi.removeSigPadListener(listener);
      setTiledRange(null);
      wakeWaiters();
    }
  }

  private synchronized void onScrollPositionChanged() {
    // wakes the loop in awaitSignal: the new position may need the next tiles
    this.signalled = true;
    notifyAll();
  }

  private synchronized void awaitSignal() throws InterruptedException {
    // waits for a scroll change or a cancel, also one that came while the tiles were loading
    while (!this.signalled && this.tiledRange != null) {
      wait();
    }
    this.signalled = false;
  }

  /**
   * Nulls the range before signalling, so a waiting loop leaves awaitSignal instead of waiting
   * again.
   */
  final void cancelLoad() {
    setTiledRange(null);
    onScrollPositionChanged();
  }

  private void wakeWaiters() {
    synchronized (this.lock) {
      this.lock.notifyAll();
    }
  }

  abstract boolean loadTile(TiledRange tiledRange) throws SigPadApiException;

  final LoadImageFuture createFuture(Future<?> future) {
    return new DisplayImageFuture(future);
  }

  final class DisplayImageFuture implements LoadImageFuture {

    private final Future<?>   future;
    private ImageLoadTask     owner;

    public DisplayImageFuture(Future<?> future) {
      this.owner = ImageLoadTask.this;
      this.future = future;
    }

    /**
     * Signals the task first so its loop stops even when the future cannot interrupt the thread,
     * then cancels the future.
     */
    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
      owner.cancelLoad();
      return this.future.cancel(mayInterruptIfRunning);
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
      return this.future.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return this.future.get(timeout, unit);
    }

    @Override
    public final boolean isCancelled() {
      return this.future.isCancelled();
    }

    @Override
    public final boolean isDone() {
      return this.future.isDone();
    }

    @Override
    public final void waitForDisplayImage() throws InterruptedException {
      // A task that has already ended would never notify again, so waiting is skipped.
      if (owner.getTiledRange() == null) {
        return;
      }
      // woken once the tiles for the display are loaded, or the task has ended
      synchronized (owner.lock) {
        owner.lock.wait();
      }
    }

    @Override
    public final void waitForDisplayImage(long timeout) throws InterruptedException {
      // Object.wait treats a timeout of 0 as no limit and throws IllegalArgumentException for a
      // negative one.
      if (owner.getTiledRange() == null)
        return;
      synchronized (owner.lock) {
        owner.lock.wait(timeout);
      }
    }
  }
}
