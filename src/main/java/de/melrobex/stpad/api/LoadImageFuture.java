package de.melrobex.STPad.api;

import java.util.concurrent.Future;

/**
 * The {@link Future} of loading an image.
 */

public interface LoadImageFuture extends Future<Object> {

  /**
   * Waits until the image is delivered to STPad.
   * 
   * @throws InterruptedException if the current thread was interrupted while waiting
   */
  void waitForDisplayImage() throws InterruptedException;

  /**
   * Waits until the image is delivered to STPad or the timeout elapses.
   * 
   * @param timeout the maximum time to wait
   * @throws InterruptedException if the current thread was interrupted while waiting
   */
  void waitForDisplayImage(long timeout) throws InterruptedException;

}
