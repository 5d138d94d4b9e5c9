/*
 * AWT canvas that shows a signature pad's screen and signature by passing drawing to one
 * SignatureGraphics instance that it owns. Pad listener callbacks update that instance's images,
 * overlay, scroll position, hotspots and sign data, and then call repaint. Without a size the
 * canvas scales the signature to its own bounds; with a size it draws the pad image at a fixed
 * size. A Swing Timer can replay a decoded signature point by point, following each point's
 * timestamp.
 */
package de.melrobex.STPad.control;

import de.melrobex.STPad.api.BiometricData;
import de.melrobex.STPad.api.BiometricDecoder;
import de.melrobex.STPad.api.SigPadApi;
import de.melrobex.STPad.api.SignatureGraphics;
import de.melrobex.STPad.api.events.ErrorOccurredEvent;
import de.melrobex.STPad.api.events.HotSpotTriggeredEvent;
import de.melrobex.STPad.api.events.ImageAddedEvent;
import de.melrobex.STPad.api.events.ImagesRemovedEvent;
import de.melrobex.STPad.api.events.OverlayAreaChangedEvent;
import de.melrobex.STPad.api.events.ScrollPositionChangedEvent;
import de.melrobex.STPad.api.events.SigPadListener;
import de.melrobex.STPad.api.events.SignDataAddedEvent;
import de.melrobex.STPad.api.events.SignDataRemovedEvent;
import de.melrobex.STPad.api.events.SignatureListener;
import de.melrobex.STPad.api.events.StandbyImageChangedEvent;
import de.melrobex.STPad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.apache.commons.codec.binary.Base64;

public class SignatureCanvas extends Canvas implements SigPadListener, SignatureListener{
  
  private static final long serialVersionUID = 6248127253440881212L;
  private final SignatureGraphics signatureGraphics;
  /**
   * Holds the timer of the last animation started by animateSignature until stopAnimation clears
   * it; a timer that stops itself at the end keeps its reference here.
   */
  private Timer animationTimer = null;
  /**
   * Null only when the no-argument constructor was used; paint uses this to choose between scaled
   * signature drawing and fixed-size image drawing.
   */
  private final Dimension preferredSize;
  
  /**
   * Creates a canvas with no pad attached, drawn transparently and sized by its layout.
   */
  public SignatureCanvas()
  {
    preferredSize = null;
    signatureGraphics = new SignatureGraphics();
    signatureGraphics.setTransparent(true);
    setBackground(signatureGraphics.getBackgroundColor());
  }
  
  /**
   * The canvas is given its fixed size at once, so its bounds match the image that
   * SignatureGraphics draws.
   */
  public SignatureCanvas(SigPadApi sigPadApi, int width, int height) throws SigPadApiException 
  {
    preferredSize = new Dimension(width, height);
    signatureGraphics = new SignatureGraphics(sigPadApi, width, height);
    setBackground(signatureGraphics.getBackgroundColor());
    this.setSize(new Dimension(preferredSize));
  }
  
  /**
   * Width and height come from the pad for the given pen width.
   */
  public SignatureCanvas(SigPadApi sigPadApi, float penWidth) throws SigPadApiException 
  {
    this(sigPadApi, sigPadApi.getImageWidth(penWidth), sigPadApi.getImageHeight(penWidth));    
  }
  
  @Deprecated
  public SignatureCanvas(SigPadApi sigPadApi, float penWidth, Color penColor, BufferedImage bgImg) throws SigPadApiException 
  {
    preferredSize = new Dimension(sigPadApi.getImageWidth(penWidth), sigPadApi.getImageHeight(penWidth));
    signatureGraphics = new SignatureGraphics(sigPadApi, penWidth, 0.1f, 3f, penColor, true, bgImg);
    setBackground(signatureGraphics.getBackgroundColor());
    this.setSize(new Dimension(preferredSize));
  }
  
  @Deprecated
  public SignatureCanvas(SigPadApi sigPadApi, float penWidth, Color penColor) throws SigPadApiException 
  {
    this(sigPadApi, penWidth, penColor, null);
  }
  
  public BufferedImage getStandbyImage() 
  {
    return signatureGraphics.getStandbyImage();
  }

  public void setStandbyImage(BufferedImage img) 
  {
    signatureGraphics.setStandbyImage(img);
  }
    
  public void showStandbyImage()
  {
    signatureGraphics.showStandbyImage();
    repaint();
  }

  public boolean isColorAdjust() 
  {
    return signatureGraphics.isColorAdjust();
  }

  public void setColorAdjust(boolean colorAdjust) 
  {
    signatureGraphics.setColorAdjust(colorAdjust);
  }

  public float getMinPenWidth()
  {
    return signatureGraphics.getMinPenWidth();
  }
  
  public void setMinPenWidth(float minPenWidth)
  {
    signatureGraphics.setMinPenWidth(minPenWidth);
  }
  
  public float getMaxPenWidth() 
  {
    return signatureGraphics.getMaxPenWidth();
  }

  public void setMaxPenWidth(float maxPenWidth) 
  {
    signatureGraphics.setMaxPenWidth(maxPenWidth);
  }  
    
  public void setPenColor(Color penColor)
  {
    signatureGraphics.setPenColor(penColor);
  }
  
  public Color getPenColor()
  {
    return signatureGraphics.getPenColor();
  }
  
  /**
   * Keeps SignatureGraphics and the AWT component on the same background. The constructors call
   * this only after signatureGraphics has been assigned, because this override dereferences it.
   */
  @Override
  public void setBackground(Color c)
  {
    signatureGraphics.setBackgroundColor(c);
    super.setBackground(c);
  }
  
  public Color getBorderColor() 
  {
    return signatureGraphics.getBorderColor();
  }

  public void setBorderColor(Color borderColor)
  {
    signatureGraphics.setBorderColor(borderColor);
  }
  
  @Override
  public Dimension getPreferredSize() 
  {
    if (preferredSize == null) {
      return super.getPreferredSize();
    }
    // A copy is returned so that callers cannot change the stored size.
    return new Dimension(preferredSize);
  }
  
  @Override
  public Dimension getMinimumSize() 
  {
    if (preferredSize == null) {
      return super.getMinimumSize();
    }
    return new Dimension(preferredSize);
  }
  
  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    
    if (preferredSize == null) {
      // The margin is half the maximum pen width, rounded up, with a floor of 3 pixels, so thick
      // strokes near the edge are not cut off. For example, a max pen width of 10 on a 200x100
      // canvas gives a margin of 5, and the signature is drawn into 190x90 at offset (5,5).
      int penWidth = Math.max(3, (int) Math.ceil(getMaxPenWidth() / 2f));
      int width = getWidth() - 2 * penWidth;
      int height = getHeight() - 2 * penWidth;
      signatureGraphics.setOffsetX(penWidth);
      signatureGraphics.setOffsetY(penWidth);
      signatureGraphics.drawSignature(g, width, height);
    } 
    else {
      signatureGraphics.drawImage(g);
    }
  }
  
  @Override
  public void update(Graphics g)
  {
    // Double buffers: paint draws into an off-screen image the size of the clip, first filled with
    // the background, and that image is then copied in one step, instead of AWT clearing the
    // canvas before paint.
    Rectangle rect = g.getClipBounds();
    Image offScreen = createImage(rect.width, rect.height);
    if (offScreen != null) {
      Graphics offGraphics = offScreen.getGraphics();
      offGraphics.setColor(getBackground());
      offGraphics.fillRect(0, 0, rect.width, rect.height);
      offGraphics.setColor(getForeground());
      // The translation keeps the coordinates in paint relative to the component while the buffer
      // covers only the clip rectangle.
      offGraphics.translate(-rect.x, -rect.y);
      paint(offGraphics); 
      offGraphics.dispose();
    } 
    g.drawImage(offScreen, rect.x, rect.y, this);
  }

  @Override
  public void handleError(SigPadApiException e) 
  {
    System.err.println("ERROR: " + e.getMessage());
    JOptionPane.showMessageDialog(null, e.getMessage(), "SigPad API Fehler", JOptionPane.ERROR_MESSAGE); 
  }

  @Override
  public void sign(int signatureID) 
  {
  }

  @Override
  public SignatureGraphics getSignatureGraphics()
  {
    return signatureGraphics;
  }

  @Override
  public void signDataAdded(SignDataAddedEvent evt)
  {
    repaint();
  }

  @Override
  public void signDataRemoved(SignDataRemovedEvent evt)
  {
    // Clears the sign data of the window named in the event, and only that window.
    signatureGraphics.resetSignData(evt.window);
    repaint();
  }

  @Override
  public void imagesRemoved(ImagesRemovedEvent evt)
  {
    // The overlay flag decides which layer is cleared, either the overlay or the background.
    if (evt.overlay) {
      signatureGraphics.clearOverlay();
    } else {
      signatureGraphics.clearBackground();
    }
    
    repaint();
  }

  @Override
  public void imageAdded(ImageAddedEvent evt)
  {
    if (evt.overlay) {
      signatureGraphics.setOverlayImage(evt.x, evt.y, evt.image);
    } else {
      signatureGraphics.setImage(evt.x, evt.y, evt.image);
    }
    
    repaint();
  }

  @Override
  public void standbyImageChanged(StandbyImageChangedEvent evt) 
  {
    signatureGraphics.setStandbyImage(evt.image);
    repaint();
  }

  @Override
  public void standbyImageDisplayed(StandbyImageDisplayedEvent evt)
  {
    signatureGraphics.showStandbyImage();
    repaint();
  }
  
  @Override
  public void hotSpotTriggered(HotSpotTriggeredEvent evt)
  {
    int x = evt.x, y = evt.y;
    // For a hotspot that is not moving, when no overlay area is set, the current scroll position
    // is added to the event coordinates; for example, a hotspot at y 40 with a scroll y of 200 is
    // inverted at y 240.
    if (!evt.moving && signatureGraphics.getOverlayArea() == null) {
      Point p = signatureGraphics.getScrollPosition();
      x += p.x;
      y += p.y;
    }
    
    signatureGraphics.invertImage(x, y, evt.width, evt.height);
    repaint();
  }

  @Override
  public void scrollPositionChanged(ScrollPositionChangedEvent evt)
  {
    signatureGraphics.setScrollPosition(evt.x, evt.y);
    repaint();
  }

  @Override
  public void overlayAreaChanged(OverlayAreaChangedEvent evt)
  {
    Rectangle overlayArea = null;
    
    // An x of -1 means there is no overlay area, and the null passed on removes it.
    if (evt.x != -1) {
      overlayArea = new Rectangle(evt.x, evt.y, evt.width, evt.height);
    }
    
    signatureGraphics.setOverlayArea(overlayArea);
    repaint();
  }

  @Override
  public void errorOccurred(ErrorOccurredEvent evt)
  {
    System.err.println("ERROR: " + evt.cause.getMessage());
    JOptionPane.showMessageDialog(null, evt.cause.getMessage(), "SigPad API Fehler", JOptionPane.ERROR_MESSAGE); 
  }
  
  /**
   * Removes all collected signature data.
   */
  public void resetSignData()
  {
    // The animation is stopped first, or the timer would add points again after the reset.
    stopAnimation();
    signatureGraphics.resetSignData();
    repaint();
  }
  
  /**
   * Clears the signature data of a specific window.
   * @param windowID the window whose signature data is cleared
   */
  public void resetSignData(int windowID)
  {
    stopAnimation();
    signatureGraphics.resetSignData(windowID);
    repaint();
  }
  
  /**
   * Sets signature data given as a Base64 encoded signature.
   * @param base64encoded Base64 encoded signature data
   */
  public void setSignatureData(String base64encoded) throws SigPadApiException
  {
    stopAnimation();
    byte[] sigData = Base64.decodeBase64(base64encoded);
    signatureGraphics.setSignatureData(sigData);
    repaint();
  }
  
  /**
   * Sets signature data given as raw signature bytes.
   * @param sigData signature data
   */
  public void setSignatureData(byte[] sigData) throws SigPadApiException
  {
    stopAnimation();
    signatureGraphics.setSignatureData(sigData);
    repaint();
  }
  
  /**
   * Stops a signature animation that is running.
   */
  public void stopAnimation()
  {
    if (animationTimer != null) {
      animationTimer.stop();
      animationTimer = null;
    }
  }
  
  /**
   * Loads a Base64 encoded signature and starts an animation to replay the
   * signature process.
   * @param base64encoded Base64 encoded signature
   */
  public void animateSignature(String base64encoded) throws SigPadApiException
  {
    animateSignature(Base64.decodeBase64(base64encoded));
  }
  
  /**
   * Loads a raw signature and starts an animation to replay the
   * signature process.
   * @param sigData signature data
   */
  public void animateSignature(byte[] sigData) throws SigPadApiException
  {
    // Decoding runs before anything is changed, so if it throws, the current animation and
    // signature stay as they are.
    BiometricDecoder decoder = new BiometricDecoder();
    BiometricData signatureData = decoder.decode(sigData);
    SigData[] signData = signatureData.getPoints();
    
    stopAnimation();
    // The whole signature is loaded and then its points are cleared, so the replay starts from an
    // empty drawing and the timer adds the points back.
    signatureGraphics.setSignatureData(sigData);
    signatureGraphics.resetSignData();
    repaint();
    
    // The timer fires about every 10 ms on the event dispatch thread, and each tick catches up on
    // every point that is due.
    animationTimer = new Timer(10, new SignatureAnimator(signData));
    animationTimer.start();
  }
  
  /**
   * Replays the sign data points once their timestamps have elapsed.
   */
  final class SignatureAnimator implements ActionListener
  {
    private final SigData[] signData;
    /**
     * Set when the animator is built, just before its timer starts; point timestamps count as
     * milliseconds from this moment.
     */
    private long startTime = System.currentTimeMillis();
    private int index = 0;
    
    private SignatureAnimator(SigData[] signData)
    {
      this.signData = signData;
    }

    @Override
    public final void actionPerformed(ActionEvent evt)
    {
      Timer timer = (Timer) evt.getSource();
      long currentTime = System.currentTimeMillis();
      long delta = currentTime - startTime;
      
      boolean doRepaint = false;
      
      // Adds every point whose timestamp has passed. For example, with timestamps 0, 10, 20, 30
      // and 40 and 35 ms elapsed, four points are added and index becomes 4. The isRunning check
      // ends the loop if the timer has been stopped.
      while (timer.isRunning() && index < signData.length && signData[index].timestamp <= delta) {
        SigData currentSig = signData[index];
        // All points go to window 0, and the canvas repaints only if at least one added point made
        // addSignData return true.
        doRepaint |= getSignatureGraphics().addSignData(currentSig, 0);
        ++index;
      }
      
      // The timer stops itself after the last point; for an empty point array this happens on the
      // first tick.
      if (index == signData.length) {
        timer.stop();
      }
      
      if (doRepaint) {
        repaint();
      }
    }
  }
  
  /**
   * Frees the SignatureGraphics resources when the canvas is garbage collected, ignoring any
   * exception so that finalization is not interrupted.
   */
  @Override
  protected void finalize() throws Throwable
  {
    try {
    	signatureGraphics.dispose();
    }
    catch (Exception e) {
      // ignored
    }
  }
}
