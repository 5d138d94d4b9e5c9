package de.melrobex.STPad.api;

import java.util.TimerTask;

final class ScrollAnimationTask
  extends TimerTask {

  private final int velocity;
  private final long startTime;
  private final SigPadApi api;
  private int startPosition;
  private int minPosition;
  private int maxPosition;

  /**
   * Creates a new {@code ScrollAnimationTask} with the given api and a velocity
   */
  ScrollAnimationTask(SigPadApi api, int velocity) {
    this.api = api;
    this.velocity = velocity;
    this.startPosition = 0;
    this.minPosition = 0;
    this.maxPosition = Integer.MAX_VALUE;
    this.startTime = System.currentTimeMillis();
  }

  /**
   * Sets the start position for the scroll animation task
   */
  final void setStartPosition(final int startPosition) {
    this.startPosition = startPosition;
  }

  final void setMinPosition(final int minPosition) {
    this.minPosition = minPosition;
  }

  final void setMaxPosition(final int maxPosition) {
    this.maxPosition = maxPosition;
  }

  /**
   * Moves the scroll position of the {@link #api} according to the elapsed time and cancels
   * the task once a bound is reached or an error occurs.
   */
  @Override
  public final void run() {
    try {
      long tick = System.currentTimeMillis();
      // Position is computed from the time since construction, not since the last tick. Start 100,
      // velocity -200 and 250 ms give 50.
      float delta = (tick - startTime) / 1000f;
      int newTarget = Math.round(startPosition + velocity * delta);
      // Reaching a bound clamps to it and cancels, so the last step lands exactly on the bound.
      // The minimum is checked first.
      if (newTarget <= minPosition) {
        newTarget = minPosition;
        cancel();
      } else if (newTarget >= maxPosition) {
        newTarget = maxPosition;
        cancel();
      }
      api.setScrollPosition(0, newTarget);
    } catch (Exception e) {
      cancel();
    }
  }
}
