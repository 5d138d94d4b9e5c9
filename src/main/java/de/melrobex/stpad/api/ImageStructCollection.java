/*
 * Composes a picture from ImageStructs in list order, painting later ones over earlier ones on a
 * white background of the configured BufferedImage type. addStruct drops any piece the new one
 * fully covers and keeps a running union of bounds. removeStruct and clearAll discard that union,
 * so renderImage rebuilds it. A lone struct with a null image counts as blank. renderAndAddTo
 * renders a region of this collection and appends it as one struct to another collection.
 */
package de.melrobex.STPad.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ImageStructCollection {

   private final int               imageType;
   private final List<ImageStruct> structs;

   /**
    * True when a non-blank collection holds a struct with storeId >= 0.
    */
   private boolean                 hasStored     = false;
   private Rectangle               cachedBounds  = null;

   ImageStructCollection(int imageType) {
      this.imageType = imageType;
      this.structs = new ArrayList<ImageStruct>();
      // Starting from an empty rectangle at the origin makes the union include (0, 0): a single
      // struct at (10, 20, 30, 40) gives bounds (0, 0, 40, 60).
      this.cachedBounds = new Rectangle();
   }

   private ImageStructCollection(ImageStructCollection other) {
      this(other.imageType);

      if (other.cachedBounds != null) {
         this.cachedBounds = new Rectangle(other.cachedBounds);
      } else {
         this.cachedBounds = null;
      }

      this.hasStored = other.hasStored;

      for (ImageStruct is : other.structs) {
         this.structs.add(new ImageStruct(is));
      }
   }

   final boolean isBlank() {
      if (this.structs.isEmpty() || (this.structs.size() == 1 && this.structs.get(0).getImage() == null)) {
         return true;
      }
      return false;
   }

   final boolean isStored() {
      return this.hasStored;
   }

   private void recomputeStored() {
      if (!isBlank()) {
         for (ImageStruct is : this.structs) {
            if (is.getStoreId() >= 0) {
               this.hasStored = true;
               return;
            }
         }
      }
      this.hasStored = false;
   }

   final List<ImageStruct> getStructs() {
      return this.structs;
   }

   final void addStruct(ImageStruct is) {
      // A lone null-image struct is only a blank marker and is dropped before real content goes
      // in.
      if (this.structs.size() == 1 && this.structs.get(0).getImage() == null) {
         this.structs.clear();
      }

      Rectangle bounds = is.getRect();
      boolean removed = false;

      for (Iterator<ImageStruct> it = this.structs.iterator(); it.hasNext();) {
         Rectangle other = it.next().getRect();
         // Only structs lying entirely inside the new rectangle are removed; partly covered ones
         // stay and are painted over.
         if (bounds.contains(other)) {
            it.remove();
            removed = true;
         }
      }

      if (removed) {
         recomputeStored();
      }

      this.structs.add(is);

      if (is.getStoreId() >= 0) {
         this.hasStored = true;
      }

      if (this.cachedBounds != null) {
         this.cachedBounds.add(is.getRect());
      }
   }

   /**
    * List.remove(int) removes by position, so the argument is a list index, and an index outside
    * the list throws IndexOutOfBoundsException.
    */
   final void removeStruct(int storeId) {
      ImageStruct removed = this.structs.remove(storeId);

      if (removed != null) {
         recomputeStored();
         this.cachedBounds = null;
      }
   }

   final void clearAll() {
      this.structs.clear();
      this.hasStored = false;
      this.cachedBounds = null;
   }

   final PositionedImage renderImage() {

      if (isBlank()) {
         return null;
      }

      if (this.cachedBounds == null) {
         Rectangle bounds = new Rectangle();
         for (ImageStruct is : this.structs) {
            bounds.add(is.getRect());
         }
         this.cachedBounds = bounds;
      }

      Rectangle bounds = this.cachedBounds;
      // The bounds come from the cached union, so the image also spans from the origin, and its
      // top-left is reported back as bounds.x, bounds.y.
      BufferedImage image = new BufferedImage(bounds.width, bounds.height, this.imageType);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, bounds.width, bounds.height);
      paintStructs(g);
      g.dispose();

      return new PositionedImage(bounds.x, bounds.y, image);
   }

   final PositionedImage renderRegion(Rectangle region) {
      BufferedImage image = new BufferedImage(region.width, region.height, this.imageType);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, region.width, region.height);
      if (!isBlank()) {
         if ((region.x != 0) || (region.y != 0)) {
            // Shifts struct coordinates into the region: for a region at (100, 50), a struct at
            // (110, 60) lands at pixel (10, 10).
            g.setTransform(AffineTransform.getTranslateInstance((-region.x), (-region.y)));
         }
         paintStructs(g);
      }
      g.dispose();

      return new PositionedImage(region.x, region.y, image);
   }

   private void paintStructs(Graphics2D g) {
      for (ImageStruct is : this.structs) {
         BufferedImage image = is.getImage();
         if (image == null) {
            // clearRect fills with the graphics' background colour, not the white set through
            // setColor.
            g.clearRect(is.getX(), is.getY(), is.getWidth(), is.getHeight());
         }
         else {
            g.drawImage(image, is.getX(), is.getY(), null);
         }
      }
   }

   final BufferedImage renderAndAddTo(ImageStructCollection isc, Rectangle targetArea) {

      // Only continue if there are components that intersect the newly added rectangle
      boolean isTarget = false;
      if (!this.isBlank()) {
         for (Iterator<ImageStruct> it = this.structs.iterator(); !isTarget && it.hasNext();) {
            ImageStruct target = it.next();
            if (target.getRect().intersects(targetArea)) {
               isTarget = true;
            }
         }
      }

      if (!isTarget) {
         return null;
      }

      // Create a region image for the bounds of the new struct
      BufferedImage newImage = renderRegion(targetArea).getImage();

      // Insert the new image into the target collection (*after* we take the snapshot!)
      isc.addStruct(new ImageStruct(targetArea.x, targetArea.y, newImage));

      return newImage;
   }

   /**
    * Deep copy: each struct is copied with its rectangle and image, and the cached bounds are
    * either copied or left null.
    */
   public final ImageStructCollection copy() {
      return new ImageStructCollection(this);
   }

   @Override
   public final Object clone() throws CloneNotSupportedException {
      return copy();
   }
}
