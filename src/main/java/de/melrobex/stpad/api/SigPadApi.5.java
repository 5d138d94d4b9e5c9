package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.ButtonEvent;
import de.melrobex.STPad.PadEventListener;
import de.melrobex.STPad.ScrollEvent;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Bridges an AbstractSigPadDevice and its PadController. It keeps per-store and per-display lists
 * of drawn image parts, so that pages can be rebuilt and mirrored to listeners without reading
 * pixels back from the pad.
 */
public class SigPadApi extends SignDataConverter
{
  private static String apiVersion;
  private final AbstractSigPadDevice device;
  private final PadController padDriver;
  private List<SigData>[] signatureData = null;
  private int[] bufferIds = null;
  private final ImageStructCollection[] bufferStores;
  private final int[] bufferStates;
  // bit mask of the image stores that hold a standby image
  private int standbyImageMask = -1;
  private final byte[][] bufferHashes;
  private final ImageStructCollection[] displayBuffers;
  private int activeCount;
  private CoordinateMapper displayInfo = null;
  private int activeIndex = -1;
  private Rectangle[] dirtyRegions = null;
  private long lastTimestamp = 0L;
  private long lastEventTime = 0L;
  private boolean omegaBuffering = false;
  private boolean ledDefaultMode = true;
  private boolean closed = false;
  private SignatureListener signatureListener = null;
  private final EventDispatcher mirrorDisplay;
  private HotspotRegistry eventMapper;

  /**
   * Forwards pad callbacks to the enclosing instance. The private constructor binds the handler to
   * the SigPadApi that creates it.
   */
  final class PadEventHandler
    implements PadEventListener
  {
    private SigPadApi owner;

    private PadEventHandler()
    {
      this.owner = SigPadApi.this; }

    @Override
    public final void onReset() {
      this.owner.handleReset();
    }

    @Override
    public final void onButton(ButtonEvent event)
    {
      try {
        Hotspot hotspot;
        // Only button ids registered in the hotspot mapper are handled; any other id is ignored.
        if ((hotspot = this.owner.eventMapper.getHotspot(event.id)) != null)
          this.owner.handleHotspotEvent(hotspot, event.status);
      }
      catch (SigPadApiException exception)
      {
        new StringBuilder("error processing event ").append(event);
      }
    }

    @Override
    public final void onScroll(ScrollEvent event)
    {
      Point scrollPosition = this.owner.getScrollPosition();
      // An unchanged position is dropped, so the driver is not set again and listeners get no
      // redundant scroll event.
      if ((event.x == scrollPosition.x) && (event.y == scrollPosition.y))
      {
        return;
      }
      this.owner.getConnection().setBufferPosition(event.x, event.y);
      // The listener receives the new position first, then the previous one.
      this.owner.mirrorDisplay.fireScrollPositionChanged(event.x, event.y, scrollPosition.x, scrollPosition.y);
    }

    @Override
    public final void onClose()
    {
      this.owner.fireSignatureEvents();
    }
  }

  /**
   * Copies content between image memories: display page to display page, display page to permanent
   * store, store to display page, or store to store. Null arguments throw even when closed.
   * Copying a memory onto itself does nothing.
   */
  public synchronized void setImageFromStore(ImageMemory source, ImageMemory destination, SigPadRectangle rectangle)
    throws SigPadApiException
  {
    if (source == null)
      throw new SigPadApiException(Error.PARNULL, "source must not be null");
    if (destination == null)
      throw new SigPadApiException(Error.PARNULL, "destination must not be null");
    if ((this.closed) || (source.equals(destination)))
      return;
    int sourceId = resolveMemoryId(source);
    int destinationId = resolveMemoryId(destination);
    if (!source.isPermanentStore())
    {
      if (!destination.isPermanentStore())
      {
        // A partial copy needs a rectangle and a device of Omega 2.0 or later, Gamma, Delta or
        // Alpha. In every other case the whole page is handled below.
        if ((rectangle != null) && ((this.device.isOmegaAtLeast(2, 0)) || (this.device.isModelGamma())
          || (this.device.isModelDelta()) || (this.device.isModelAlpha())))
        {
          Rectangle region = rectangle.toRectangle();
          this.padDriver.copyPadDisplay(destinationId, sourceId, region.x, region.y, region);
          BufferedImage image = this.displayBuffers[sourceId].getRegion(region).getImage();
          this.displayBuffers[destinationId].addStruct(new ImageStruct(region, sourceId, image));
          // The loop stops one short of the end, so the struct just added is not dropped by its
          // own region. Stepping the index back after a removal keeps the following entry from
          // being skipped.
          for (int index = 0; index < this.displayBuffers[destinationId].getStructs().size() - 1; index++) {
            if (region.contains(this.displayBuffers[destinationId].getStructs().get(index).getRect()))
            {
              this.displayBuffers[destinationId].removeStruct(index);
              index--;
            }
          }
          if ((usesBackupBuffer()) && (destination.isForegroundBuffer()))
          {
            int backupId = defaultBufferIndex();
            this.padDriver.copyPadDisplay(backupId, sourceId, region.x, region.y, region);
          }
          if ((isMirrorControlDisplay()) && (image != null)
            && ((destination.isForegroundBuffer()) || (destination.isOverlayBuffer())))
          {
            if ((!isMirrorHotSpots()) && ((hasSignatureGraphics()) || (this.mirrorDisplay.hasListeners())))
              image = applyMirrorMask(region.x, region.y, image);
            if (hasSignatureGraphics())
            {
              this.signatureListener.getSignatureGraphics().setImage(region.x, region.y, image);
              this.signatureListener.repaint();
            }
            PositionedImage positionedImage = new PositionedImage(region.x, region.y, image);
            boolean overlay = destination.isOverlayBuffer();
            this.mirrorDisplay.fireImageAdded(positionedImage, overlay);
          }
          return;
        }
        if (destination.isForegroundBuffer())
        {
          int backgroundMemory = getBackgroundMemory();
          // When the background memory is already the active one, there is nothing to swap.
          if (backgroundMemory != getActiveMemory())
          {
            if ((usesBackupBuffer()) && (this.device.hasMultiLevelDisplay()))
            {
              transitionPage(backgroundMemory, defaultBufferIndex());
            }
            this.padDriver.swapPadDisplays(this.padDriver.getActiveDisplayId(), backgroundMemory);
            if (isMirrorControlDisplay()) {
              // After the swap, the former background is the active memory, so both ids are read
              // again.
              int newBackground = getBackgroundMemory();
              int newActive = getActiveMemory();
              if (hasSignatureGraphics())
              {
                this.signatureListener.getSignatureGraphics().clearBackground();
                this.signatureListener.repaint();
              }
              this.mirrorDisplay.fireBackgroundCleared(false);
              Rectangle oldRect = this.padDriver.getDisplayRect(newBackground);
              Rectangle newRect = this.padDriver.getDisplayRect(newActive);
              // Listeners are told about a display rect or scroll position only when it differs
              // between the two pages.
              if (!SigPadUtils.isEqual(oldRect, newRect))
                this.mirrorDisplay.fireDisplayRectChanged(newRect);
              Point oldPosition = this.padDriver.getDisplayScrollPosition(newBackground);
              Point newPosition = this.padDriver.getDisplayScrollPosition(newActive);
              if (!oldPosition.equals(newPosition))
                this.mirrorDisplay.fireScrollPositionChanged(newPosition.x, newPosition.y, oldPosition.x, oldPosition.y);
              ImageStructCollection activeStructs = this.displayBuffers[newActive];
              if (!activeStructs.isBlank())
              {
                PositionedImage positionedImage = activeStructs.renderImage();
                if (hasSignatureGraphics())
                {
                  SignatureGraphics signatureGraphics = this.signatureListener.getSignatureGraphics();
                  signatureGraphics.setImage(positionedImage.getLeft(), positionedImage.getTop(), positionedImage.getImage());
                  this.signatureListener.repaint();
                }
                this.mirrorDisplay.fireImageAdded(positionedImage, false);
              }
            }
            // On a single-level display, the new background page is rebuilt with what is now
            // shown. The next swap then starts from the same content.
            if ((usesBackupBuffer()) && (!this.device.hasMultiLevelDisplay())) {
              if (isFastSwitch()) {
                transitionPage(backgroundMemory, getBackgroundMemory());
                return;
              }
              int newBackground = getBackgroundMemory();
              ImageStructCollection sourceStructs = this.displayBuffers[backgroundMemory];
              ImageStructCollection targetStructs = this.displayBuffers[newBackground];
              switchPage(newBackground);
              Rectangle eraseRect = this.device.getDriver().getDisplayBounds();
              // no erase is needed when one stored part already covers the whole area
              if (!sourceStructs.isBlank()) {
                for (ImageStruct struct : sourceStructs.getStructs()) {
                  if (struct.getRect().contains(eraseRect)) {
                    eraseRect = null;
                    break;
                  }
                }
              }

              if (eraseRect != null) {
                // Omega versions below 1.1 do not erase the whole display. Instead, each region
                // tracked for the target page is painted white.
                if ((this.device.isLegacyOmega()) && (!this.device.isMinVersion(1, 1)))
                {
                  if (!targetStructs.isBlank()) {
                    for (ImageStruct struct : targetStructs.getStructs())
                    {
                      BufferedImage image;
                      if ((image = struct.getImage()) == null)
                      {
                        image = SigPadUtils.getImage(struct.getWidth(), struct.getHeight(), Color.WHITE);
                      }
                      else
                      {
                        Graphics2D graphics = image.createGraphics();
                        graphics.setBackground(Color.WHITE);
                        graphics.clearRect(0, 0, image.getWidth(), image.getHeight());
                        graphics.dispose();
                      }
                      this.padDriver.drawPadImage(struct.getX(), struct.getY(), image);
                    }
                  }
                }
                else {
                  this.padDriver.eraseDisplay(Color.WHITE);
                }
              }

              if (!sourceStructs.isBlank()) {
                for (ImageStruct struct : sourceStructs.getStructs()) {
                  // Parts with a store id are redrawn from pad memory; the others are redrawn from
                  // their kept image.
                  if (struct.getStoreId() >= 0) {
                    this.padDriver.drawPadStoredImage(struct.getStoreId(), 0, struct.getX(), struct.getY(), struct.getRect());
                    continue;
                  }
                  if (struct.getImage() != null)
                    this.padDriver.drawPadImage(struct.getX(), struct.getY(), struct.getImage());
                }
              }
              this.displayBuffers[newBackground] = sourceStructs.copy();
            }
          }
          return;
        }
        transitionPage(getActiveMemory(), getBackgroundMemory());
        return;
      }
      // Display content can only be copied into a store reserved beforehand. Clearing the hash
      // makes the next renderBuffer fetch the pad's hash again before comparing.
      if (this.bufferStates[destinationId] != SlotState.RESERVED) {
        throw new SigPadApiException(Error.INVALIDPAR, "target has not been reserved!");
      }
      this.bufferStores[destinationId] = this.displayBuffers[sourceId].copy();
      this.bufferHashes[destinationId] = null;
      return;
    }
    if ((this.bufferStates[source.getId()] != SlotState.RESERVED) && (this.bufferStates[source.getId()] != SlotState.RESERVED_STANDBY)) {
      throw new SigPadApiException(Error.INVALIDPAR, "target has not been reserved!");
    }

    // renderBuffer fills this with the top-left corner of the rendered part.
    int[] position = new int[2];
    // This uploads the store to the pad first, if its content changed.
    BufferedImage image = renderBuffer(source.getId(), position);
    if (!destination.isPermanentStore())
    {
      switchPage(destinationId);
      Rectangle sourceRect = new Rectangle(source.getWidth(), source.getHeight());
      // The drawn area is clipped to both memories and to the optional rectangle.
      Rectangle area = sourceRect.intersection(new Rectangle(destination.getWidth(), destination.getHeight()));
      if (rectangle != null)
        area = area.intersection(rectangle.toRectangle());
      this.padDriver.drawPadStoredImage(source.getId(), 0, area.x, area.y, area);
      BufferedImage renderedImage = getPageForMemoryId(source).renderAndAddTo(getPageForMemory(destination), area);
      for (int index = 0; index < this.displayBuffers[this.padDriver.getActiveDisplayId()].getStructs().size() - 1; index++) {
        if (area.contains(this.displayBuffers[this.padDriver.getActiveDisplayId()].getStructs().get(index).getRect()))
        {
          this.displayBuffers[this.padDriver.getActiveDisplayId()].removeStruct(index);
          index--;
        }
      }
      if ((usesBackupBuffer()) && (destination.isForegroundBuffer()))
      {
        int backgroundMemory = getBackgroundMemory();
        int backupId = defaultBufferIndex();
        int activeDisplayId = this.padDriver.getActiveDisplayId();

        // The backup page is drawn as well. The finally block restores the previously active page
        // even if drawing fails.
        switchPage(backupId);
        try {
          this.padDriver.drawPadStoredImage(source.getId(), 0, area.x, area.y, area);

          if (backupId == backgroundMemory) {
            this.displayBuffers[backupId].addStruct(new ImageStruct(area, source.getId(), renderedImage));
          }
        }
        finally
        {
          switchPage(activeDisplayId);
        }
      }
      if ((isMirrorControlDisplay()) && ((destination.isForegroundBuffer()) || (destination.isOverlayBuffer())))
      {
        if ((!isMirrorHotSpots()) && ((hasSignatureGraphics()) || (this.mirrorDisplay.hasListeners())))
          image = applyMirrorMask(position[0], position[1], image);
        if (hasSignatureGraphics())
        {
          this.signatureListener.getSignatureGraphics().setImage(position[0], position[1], image);
          this.signatureListener.repaint();
        }
        PositionedImage positionedImage = new PositionedImage(position[0], position[1], image);
        this.mirrorDisplay.fireImageAdded(positionedImage, destination.isOverlayBuffer());
      }
      return;
    }
    if (this.bufferStates[destination.getId()] != SlotState.RESERVED) {
      throw new SigPadApiException(Error.INVALIDPAR, "target has not been reserved!");
    }
    this.bufferStores[destination.getId()] = this.bufferStores[source.getId()].copy();
  }

  /**
   * Renders a store's parts into one image spanning their bounding box. For example, parts at
   * (10,20)-(110,70) and (50,0)-(200,40) give a 190x70 image placed at (10,0), and (10,0) is
   * written to position if given. With no parts, the width and height come out negative. Type 5 is
   * BufferedImage.TYPE_3BYTE_BGR.
   */
  private BufferedImage renderBuffer(int storeId, int[] position)
    throws SigPadApiException
  {
    BufferedImage image;
    Graphics2D graphics;
    int minX = this.device.getDisplayWidth();
    int minY = this.device.getDisplayHeight();
    int maxX = 0;
    int maxY = 0;
    for (ImageStruct struct : this.bufferStores[storeId].getStructs())
    {
      if (minX > struct.getX()) {
        minX = struct.getX();
      }
      if (minY > struct.getY()) {
        minY = struct.getY();
      }
      if (maxX < struct.getMaxX()) {
        maxX = struct.getMaxX();
      }
      if (maxY < struct.getMaxY()) {
        maxY = struct.getMaxY();
      }
    }
    image = new BufferedImage(maxX - minX, maxY - minY, 5);

    graphics = image.createGraphics();
    graphics.setBackground(Color.WHITE);
    graphics.clearRect(0, 0, image.getWidth(), image.getHeight());

    for (ImageStruct struct : this.bufferStores[storeId].getStructs()) {
      int x = struct.getX() - minX;
      int y = struct.getY() - minY;
      graphics.drawImage(struct.getImage(), x, y, null);
    }
    graphics.dispose();

    // A null hash means the pad's current hash is unknown. It is read once and then cached.
    if (this.bufferHashes[storeId] == null)
    {
      this.bufferHashes[storeId] = new byte[16];
      this.padDriver.getPadImageHash(storeId, this.bufferHashes[storeId]);
    }

    byte[] hash;

    // the hash always covers a full display sized image
    if ((image.getWidth() == this.device.getDisplayWidth()) && (image.getHeight() == this.device.getDisplayHeight()))
    {
      hash = SigPadUtils.toHash(image);
    }
    else {
      BufferedImage fullImage = new BufferedImage(this.device.getDisplayWidth(), this.device.getDisplayHeight(), 5);

      graphics = fullImage.createGraphics();
      graphics.setBackground(Color.WHITE);
      graphics.clearRect(0, 0, fullImage.getWidth(), fullImage.getHeight());
      graphics.drawImage(image, minX, minY, null);
      graphics.dispose();
      hash = SigPadUtils.toHash(fullImage);
    }
    int changed = 0;
    for (int index = 0; index < hash.length; index++) {
      if (this.bufferHashes[storeId][index] != hash[index])
      {
        changed = 1;
        break;
      }
    }
    // The pad is written only when the 16-byte hash differs from the cached one.
    if (changed != 0)
    {
      this.padDriver.storePadImage(storeId, minX, minY, 1, image, hash);
      this.bufferHashes[storeId] = hash;
    }
    if (position != null) {
      position[0] = minX;
      position[1] = minY;
    }
    return image;
  }

  /**
   * Only the native driver supports this. The image is padded to display size on white at (0,0)
   * for hashing. Sigma always uses store 0; other models reuse a free or standby store that
   * already has the same hash, or else take a new store.
   */
  public synchronized void setStandbyImage(BufferedImage image)
    throws SigPadApiException
  {
    if (!isNativeDriver()) {
      throw new SigPadApiException(Error.NOTSUPPORTED, "This function is supported when using SigPadFacade only!");
    }

    if (hasSignatureGraphics()) {
      this.signatureListener.getSignatureGraphics().setStandbyImage(image);
      this.signatureListener.repaint();
    }
    this.mirrorDisplay.fireStandbyImageChanged(image);
    BufferedImage displayImage = image;
    byte[] hash;
    if ((image.getWidth() == this.device.getDisplayWidth()) && (image.getHeight() == this.device.getDisplayHeight()))
    {
      hash = SigPadUtils.toHash(image);
    }
    else {
      displayImage = new BufferedImage(this.device.getDisplayWidth(), this.device.getDisplayHeight(), 5);

      Graphics2D graphics = displayImage.createGraphics();
      graphics.setBackground(Color.WHITE);
      graphics.clearRect(0, 0, displayImage.getWidth(), displayImage.getHeight());
      graphics.drawImage(image, 0, 0, null);
      graphics.dispose();
      hash = SigPadUtils.toHash(displayImage);
    }
    // A storeId of 0 here also means no reusable store was found. For that reason, the free-store
    // search starts at index 1.
    int storeId = 0;
    int changed = 0;

    if (this.device.isModelSigma())
    {
      if (this.bufferHashes[0] == null) {
        this.bufferHashes[0] = new byte[16];
        this.padDriver.getPadImageHash(0, this.bufferHashes[0]);
      }

      for (int index = 0; index < hash.length; index++) {
        if (this.bufferHashes[0][index] != hash[index])
        {
          changed = 1;
          break;
        }
      }

      if (changed != 0)
      {
        this.padDriver.storePadImage(0, 0, 0, 1, displayImage, hash);
        this.bufferHashes[0] = hash;
      }
      return;
    }
    if ((!this.device.isModelOmega()) && (!this.device.isModelGamma()) && (!this.device.isModelDelta()) && (!this.device.isModelAlpha()))
      throw new SigPadApiException(Error.NOTSUPPORTED, "This function is not supported by the connected device!");

    int[] storeIds = this.device.getIndexArray();
    for (int index = 0; index < storeIds.length; index++) {
      int candidate = storeIds[index];
      if (this.bufferHashes[candidate] == null) {
        this.bufferHashes[candidate] = new byte[16];
        this.padDriver.getPadImageHash(candidate, this.bufferHashes[candidate]);
      }
      changed = 0;
      for (int offset = 0; offset < hash.length; offset++) {
        if (this.bufferHashes[candidate][offset] != hash[offset])
        {
          changed = 1;
          break;
        }
      }
      // reuse a free or standby store that already holds this image
      if ((changed == 0) && ((this.bufferStates[candidate] == SlotState.FREE) || ((changed == 0) && (this.bufferStates[candidate] == SlotState.STANDBY))))
      {
        storeId = candidate;
        break;
      }
    }
    // Store states are refreshed before a free store is searched for.
    refreshPadStates();

    if ((changed != 0) && (storeId == 0)) {
      for (int index = 1; index < this.bufferStates.length; index++) {
        if (this.bufferStates[index] == SlotState.FREE)
        {
          storeId = index;

          // The store is marked reserved at once, so it is not handed out again before the upload.
          this.bufferStates[index] = SlotState.RESERVED;
          break;
        }
      }
      if (storeId == 0) {
        throw new SigPadApiException(Error.IMAGEMEMORY, "There is no free memory to store a standby image.");
      }

      this.padDriver.storePadImage(storeId, 0, 0, 1, image, hash);
      this.bufferHashes[storeId] = hash;
    }

    // The chosen store is protected and becomes the only standby store. Its mask has one bit set,
    // e.g. store 3 gives 8.
    this.padDriver.setPadImageProtect(storeId, 1);
    this.bufferStates[storeId] = SlotState.STANDBY;
    this.standbyImageMask = (1 << storeId);

    // A 32-byte slide show list whose first entry is the chosen store, with a count of 1, started
    // at power-up or close.
    byte[] slideShow = new byte[32];
    slideShow[0] = ((byte)storeId);
    this.padDriver.setPadSlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE, 0, 1, slideShow);
  }

  public synchronized void setStandbyImageFromFile(String fileName) throws SigPadApiException {
    setStandbyImage(readImage(fileName));
  }

  /**
   * Alpha starts the search at store 0 and other models at their first store index; Sigma always
   * uses 0. The search stops at the first store already marked standby.
   */
  public synchronized void showStandbyImage() throws SigPadApiException {
    int storeId = this.device.isModelAlpha() ? 0 : this.device.getFirstStoreIndex();
    if (this.closed) return;
    if (!this.device.isModelSigma()) {
      if ((this.device.isOmegaAtLeast(1, 4)) || (this.device.isModelGamma()) || (this.device.isModelDelta()) || (this.device.isModelAlpha()))
      {
        // -1 means the standby mask is not known yet. It is read from the pad once.
        if (this.standbyImageMask == -1) {
          this.standbyImageMask = this.padDriver.getPadStatus(-1);
        }
        while ((storeId < this.device.getIndexCount()) && (
          (this.bufferStates[storeId] != SlotState.STANDBY) && (this.bufferStates[storeId] != SlotState.RESERVED_STANDBY))) {
          // Each set bit marks a standby store, e.g. mask 4 selects store 2.
          if ((this.standbyImageMask & 1 << storeId) != 0)
          {
            this.bufferStates[storeId] = SlotState.STANDBY;
            break;
          }
          storeId++;
        }
      }
      else
      {
        while ((storeId < this.device.getIndexCount()) && (
          (this.bufferStates[storeId] != SlotState.STANDBY) && (this.bufferStates[storeId] != SlotState.RESERVED_STANDBY))) {
          // Older devices are asked store by store; a status of 0 or less means no standby image.
          if (this.padDriver.getPadStatus(storeId) <= 0) {
            storeId++; continue;
          }
          this.bufferStates[storeId] = SlotState.STANDBY;
          break;
        }
      }
    }
    else storeId = 0;
    if (storeId < this.device.getIndexCount()) {
      int activeMemory = getActiveMemory();
      switchPage(activeMemory);
      this.padDriver.drawPadStoredImage(storeId, 0, 0, 0, null);
      setDisplayPosition(0, 0, activeMemory);
      // The display now shows a pad-stored image, so the tracked parts of that page are cleared.
      this.displayBuffers[this.padDriver.getActiveDisplayId()].clearAll();
      if (hasSignatureGraphics())
        this.signatureListener.getSignatureGraphics().showStandbyImage();
      this.mirrorDisplay.fireStandbyImageDisplayed();
    }
    else {
      // If no store holds a standby image, the display is reset.
      resetDisplay(true, false, true);
    }
  }

  /**
   * Checks run in order: empty name, existence, not a folder, readable. Each failure has its own
   * error code.
   */
  public static BufferedImage readImage(String fileName) throws SigPadApiException
  {
    if ((fileName == null) || (fileName.length() <= 0)) {
      throw new SigPadApiException(Error.FILENULL, "Der Dateiname darf nicht 'null' oder leer sein!");
    }
    File file;
    if (!(file = new File(fileName)).exists()) {
      throw new SigPadApiException(Error.FILE, new StringBuilder().append("Die Datei ").append(fileName).append(" konnte nicht gefunden werden!").toString());
    }
    if (!file.isFile()) {
      throw new SigPadApiException(Error.NOFILE, fileName + " ist keine Datei sondern ein Ordner!");
    }
    if (!file.canRead()) {
      throw new SigPadApiException(Error.NORIGHTS, new StringBuilder().append("Die Datei ").append(fileName).append(" konnte nicht gelesen werden, da die notwendigen Zugriffsrechte fehlen!").toString());
    }

    return readImageFile(file);
  }

  private static BufferedImage readImageFile(File file) throws SigPadApiException
  {
    try {
      // ImageIO.read returns null when no registered reader handles the format, and that null is
      // returned unchanged.
      return ImageIO.read(file);
    }
    catch (IOException exception) {
      throw new SigPadApiException(Error.IMAGEIO, new StringBuilder().append("Es ist ein Fehler beim Einlesen des Bildes aufgetreten: ").append(exception.getMessage()).toString(), exception);
    }
  }

  public static BufferedImage readImage(InputStream stream)
    throws SigPadApiException
  {
    try
    {
      // ImageIO.read does not close the stream, so the caller keeps ownership of it. A null stream
      // makes ImageIO throw IllegalArgumentException.
      return ImageIO.read(stream);
    }
    catch (IOException exception) {
      throw new SigPadApiException(Error.IMAGEIO, new StringBuilder().append("Es ist ein Fehler beim Einlesen des Bildes aufgetreten: ").append(exception.getMessage()).toString(), exception);
    }
  }

  public boolean isOmegaBuffering()
  {
    return this.omegaBuffering;
  }

  public void setOmegaBuffering(boolean omegaBuffering)
  {
    this.omegaBuffering = omegaBuffering;
  }

  public boolean isLedDefaultMode()
  {
    return this.ledDefaultMode;
  }

  public void setLedDefaultMode(boolean ledDefaultMode)
  {
    this.ledDefaultMode = ledDefaultMode;
  }

  public boolean getHotSpotInvertMode(int hotSpotId)
    throws SigPadApiException
  {
    Hotspot hotspot;
    // An id unknown to the hotspot mapper is rejected with INVALIDPAR.
    if ((hotspot = this.eventMapper.getHotspot(hotSpotId)) == null) {
      String message = String.format("unknown hotspot identifier: %d.", new Object[] { Integer.valueOf(hotSpotId) });

      throw new SigPadApiException(Error.INVALIDPAR, message);
    }
    return hotspot.isInverted();
  }

  public void setHotSpotInvertMode(boolean invert, int hotSpotId)
    throws SigPadApiException
  {
    Hotspot hotspot;
    if ((hotspot = this.eventMapper.getHotspot(hotSpotId)) == null) {
      String message = String.format("unknown hotspot identifier: %d.", new Object[] { Integer.valueOf(hotSpotId) });

      throw new SigPadApiException(Error.INVALIDPAR, message);
    }
    hotspot.setInverted(invert);
  }

  public boolean getHotSpotActiveMode(int hotSpotId)
    throws SigPadApiException
  {
    Hotspot hotspot;
    if ((hotspot = this.eventMapper.getHotspot(hotSpotId)) == null) {
      String message = String.format("unknown hotspot identifier: %d.", new Object[] { Integer.valueOf(hotSpotId) });

      throw new SigPadApiException(Error.INVALIDPAR, message);
    }
    return hotspot.isActive();
  }
}
