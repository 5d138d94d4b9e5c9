/*
 * Places an image at a rectangle on the pad, or a null image that stands for a cleared area. The
 * store id is -1 for a struct that was not stored. Rectangles are kept by reference except in the
 * copy constructor, which copies both rectangle and image for ImageStructCollection.copy. Equality
 * compares images by size, type and pixel samples, plus the rectangle and store id.
 */
package de.melrobex.STPad.api;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

final class ImageStruct {

   private final Rectangle     rect;
   private final BufferedImage image;
   private final int           storeId;

   /**
    * The image may be null here; ImageStructCollection paints such a struct by clearing its
    * rectangle.
    */
   ImageStruct(Rectangle rect, int storeId, BufferedImage image) {
      if (rect == null) {
         throw new IllegalArgumentException("The parameter rect must not be null!");
      }
      this.rect = rect;
      this.storeId = storeId;
      this.image = image;
   }

   /**
    * The rectangle takes the image's size, so a 30x40 image at (10, 20) gives Rectangle(10, 20,
    * 30, 40), with storeId -1.
    */
   ImageStruct(int x, int y, BufferedImage image) {
      if (image == null) {
         throw new IllegalArgumentException("The parameter img must not be null!");
      }
      this.rect = new Rectangle(x, y, image.getWidth(), image.getHeight());
      this.storeId = -1;
      this.image = image;
   }

   ImageStruct(ImageStruct other) {
      this.rect = new Rectangle(other.rect);
      this.storeId = other.storeId;
      this.image = SigPadUtils.cloneImage(other.image);
   }

   final int getX() {
      return this.rect.x;
   }

   final int getY() {
      return this.rect.y;
   }

   /**
    * Exclusive right edge: x 10 and width 30 give 40.
    */
   final int getMaxX() {
      return this.rect.x + this.rect.width;
   }

   final int getMaxY() {
      return this.rect.y + this.rect.height;
   }

   final int getWidth() {
      return this.rect.width;
   }

   final int getHeight() {
      return this.rect.height;
   }

   final BufferedImage getImage() {
      return this.image;
   }

   final int getStoreId() {
      return this.storeId;
   }

   /**
    * Returns the field itself, so changing the rectangle moves this struct.
    */
   final Rectangle getRect() {
      return this.rect;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ImageStruct [rect=");
      builder.append(this.rect);
      builder.append(", img=");
      builder.append(this.image);
      builder.append(", storeId=");
      builder.append(this.storeId);
      builder.append("]");
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      final int prime = 31;
      int result = 1;
      // equals compares images by size, type and pixels, so only those may go into the hash
      result = prime * result + ((this.image == null) ? 0
            : (this.image.getWidth() * prime + this.image.getHeight()) * prime + this.image.getType());
      result = prime * result + ((this.rect == null) ? 0 : this.rect.hashCode());
      result = prime * result + this.storeId;
      return result;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      ImageStruct other = (ImageStruct) obj;
      // Two null images are equal; a null and a non-null image are not.
      if (this.image == null) {
         if (other.image != null)
            return false;
      }
      else if (other.image == null) {
         if (this.image != null)
            return false;
      }
      else {
         // Pixels are compared only after size and type match, because getPixels returns sample
         // arrays whose length depends on both.
         if ((this.image.getWidth() != other.image.getWidth()) || (this.image.getHeight() != other.image.getHeight())
               || (this.image.getType() != other.image.getType())) {
            return false;
         }
         // Compare the pixel data
         int[] thisIA = this.image.getData().getPixels(0, 0, this.image.getWidth(), this.image.getHeight(), (int[]) null);
         int[] otherIA = other.image.getData().getPixels(0, 0, other.image.getWidth(), other.image.getHeight(), (int[]) null);

         if (!Arrays.equals(thisIA, otherIA)) {
            return false;
         }
      }
      if (this.rect == null) {
         if (other.rect != null)
            return false;
      }
      else if (!this.rect.equals(other.rect))
         return false;
      if (this.storeId != other.storeId)
         return false;
      return true;
   }
}
