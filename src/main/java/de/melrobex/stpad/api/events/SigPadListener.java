package de.melrobex.STPad.api.events;

/**
 * Callback handler for a number of {@link de.melrobex.STPad.api.SigPadApi} events.
 *
 */
public interface SigPadListener {
  /**
   * Called when a {@link SignDataAddedEvent} occurs.
   *
   * @param evt
   *          the {@link SignDataAddedEvent} instance holding information about it
   */
  void signDataAdded(SignDataAddedEvent evt);

  /**
   * Called when a {@link SignDataRemovedEvent} occurs.
   *
   * @param evt
   *          the {@link SignDataRemovedEvent} instance holding information about it
   */
  void signDataRemoved(SignDataRemovedEvent evt);

  /**
   * Called when a {@link ImageAddedEvent} occurs.
   *
   * @param evt
   *          the {@link ImageAddedEvent} instance holding information about it
   */
  void imageAdded(ImageAddedEvent evt);

  /**
   * Called when a {@link ImagesRemovedEvent} occurs.
   *
   * @param evt
   *          the {@link ImagesRemovedEvent} instance holding information about it
   */
  void imagesRemoved(ImagesRemovedEvent evt);

  /**
   * Called when a {@link StandbyImageChangedEvent} occurs.
   *
   * @param evt
   *          the {@link StandbyImageChangedEvent} instance holding information about it
   */
  void standbyImageChanged(StandbyImageChangedEvent evt);

  /**
   * Called when a {@link StandbyImageDisplayedEvent} occurs.
   *
   * @param evt
   *          the {@link StandbyImageDisplayedEvent} instance holding information about it
   */
  void standbyImageDisplayed(StandbyImageDisplayedEvent evt);

  /**
   * Called when a {@link HotSpotTriggeredEvent} occurs.
   *
   * @param evt
   *          the {@link HotSpotTriggeredEvent} instance holding information about it
   */
  void hotSpotTriggered(HotSpotTriggeredEvent evt);

  /**
   * Called when a {@link ScrollPositionChangedEvent} occurs.
   * 
   * @param evt
   *          the {@link ScrollPositionChangedEvent} instance holding information about it
   */
  void scrollPositionChanged(ScrollPositionChangedEvent evt);

  /**
   * Called when a {@link OverlayAreaChangedEvent} occurs.
   * 
   * @param evt
   *          the {@link OverlayAreaChangedEvent} instance holding information about it
   */
  void overlayAreaChanged(OverlayAreaChangedEvent evt);

  /**
   * Called when a {@link de.melrobex.STPad.api.events.ErrorOccurredEvent} occurs.
   * 
   * @param evt
   *          the {@link de.melrobex.STPad.api.events.ErrorOccurredEvent} instance holding information about it
   */
  void errorOccurred(ErrorOccurredEvent evt);
}
