package de.melrobex.STPad.api.events;

/**
 * Dummy implementation of the {@link SigPadListener}.
 *
 */
public class SigPadAdapter implements SigPadListener {
  /**
   * {@inheritDoc}
   */
  @Override
  public void signDataAdded(final SignDataAddedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void signDataRemoved(final SignDataRemovedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void imageAdded(final ImageAddedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void imagesRemoved(final ImagesRemovedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void standbyImageChanged(final StandbyImageChangedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void standbyImageDisplayed(final StandbyImageDisplayedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void hotSpotTriggered(final HotSpotTriggeredEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void scrollPositionChanged(final ScrollPositionChangedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void overlayAreaChanged(final OverlayAreaChangedEvent evt) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void errorOccurred(final ErrorOccurredEvent evt) {}
}
