/*
 * Holds the header values and decoded pen samples of one biometric signature record. Most setters
 * are package-private, so the record is filled inside this package, for example by
 * BiometricDecoder, while callers outside only read it (setFlags is the public exception).
 * getResolution converts the stored value through mapResolution, and the two bounds methods scan
 * the point array. equals and hashCode cover the contents of the point array plus every header
 * field, so two decoded records compare equal when all of these match.
 */
package de.melrobex.STPad.api;

import de.melrobex.STPad.driver.SigData;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;

public final class BiometricData {

  private int format;
  private int resolution;
  private int sensorWidth;
  private int sensorHeight;
  private int displayWidth;
  private int displayHeight;
  private int pointTotal;
  private int intervalMs;
  private int strokeCount;
  private int imageCount;
  private int flags;
  /**
   * Stays null until setPoints runs; getBounds and getScaledBounds iterate it directly, so calling
   * them on a record without points throws NullPointerException.
   */
  private SigData[] points = null;

  /**
   * Package-private, so instances can only be created within this package.
   */
  BiometricData() {
  }

  public final int getFormat() {
    return format;
  }

  final void setFormat(final int format) {
    this.format = format;
  }

  public final int getResolution() {
    // The stored value is not returned directly but mapped, e.g. a stored 20 returns 100 and a
    // stored 300 returns 200.
    return mapResolution(this.resolution);
  }

  final void setResolution(final int resolution) {
    this.resolution = resolution;
  }

  public final int getSensorWidth() {
    return sensorWidth;
  }

  final void setSensorWidth(final int sensorWidth) {
    this.sensorWidth = sensorWidth;
  }

  public final int getSensorHeight() {
    return sensorHeight;
  }

  final void setSensorHeight(final int sensorHeight) {
    this.sensorHeight = sensorHeight;
  }

  public final int getDisplayWidth() {
    return displayWidth;
  }

  final void setDisplayWidth(final int displayWidth) {
    this.displayWidth = displayWidth;
  }

  public final int getDisplayHeight() {
    return displayHeight;
  }

  final void setDisplayHeight(final int displayHeight) {
    this.displayHeight = displayHeight;
  }

  public final int getPointTotal() {
    return pointTotal;
  }

  final void setPointTotal(final int pointTotal) {
    this.pointTotal = pointTotal;
  }

  public final int getIntervalMs() {
    return intervalMs;
  }

  final void setIntervalMs(final int intervalMs) {
    this.intervalMs = intervalMs;
  }

  public final int getStrokeCount() {
    return strokeCount;
  }

  final void setStrokeCount(final int strokeCount) {
    this.strokeCount = strokeCount;
  }

  public final int getImageCount() {
    return imageCount;
  }

  final void setImageCount(final int imageCount) {
    this.imageCount = imageCount;
  }

  public final int getFlags() {
    return flags;
  }

  public final void setFlags(final int flags) {
    this.flags = flags;
  }

  /**
   * Returns the internal array itself, so changes a caller makes to it alter this record and its
   * equals and hashCode results.
   */
  public final SigData[] getPoints() {
    return this.points;
  }

  final void setPoints(final SigData[] points) {
    this.points = points;
  }

  /**
   * Tracks the smallest and largest x and y over all points, e.g. points (10,5) and (30,20) give x
   * 10, y 5, width 20, height 15. On an empty array the loop never runs and the rectangle is built
   * from the untouched sentinel extremes.
   */
  public final Rectangle2D.Float getBounds() {
    int x, y;
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (final SigData point : this.points) {
      x = point.positionX;
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      y = point.positionY;
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
    }

    return new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Finds the same extremes as getBounds, then multiplies the x values by maxHeight / sensorHeight
   * and the y values by maxHeight / displayWidth. For example, maxHeight 100 and sensorHeight 400
   * give 0.25, so x 40..200 becomes 10..50 with width 40. The division is in float, so a zero
   * divisor yields infinite or NaN factors rather than an exception.
   */
  public final Rectangle2D.Float getScaledBounds(final float maxHeight) {
    float x, y;
    float minX = Integer.MAX_VALUE;
    float maxX = Integer.MIN_VALUE;
    float minY = Integer.MAX_VALUE;
    float maxY = Integer.MIN_VALUE;
    for (final SigData point : this.points) {
      x = point.positionX;
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      y = point.positionY;
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
    }

    float scaleX = (maxHeight / this.sensorHeight);
    minX *= scaleX;
    maxX *= scaleX;

    float scaleY = (maxHeight / this.displayWidth);
    minY *= scaleY;
    maxY *= scaleY;

    return new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
  }

  public final float getSampleRate() {
    // The division is done in int before widening to float, e.g. an interval of 3 ms gives 1000 /
    // 3 = 333, returned as 333.0; an interval of 0 throws ArithmeticException.
    return (1000 / this.intervalMs);
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(this.points);
    result = prime * result + this.sensorWidth;
    result = prime * result + this.resolution;
    result = prime * result + this.imageCount;
    result = prime * result + this.format;
    result = prime * result + this.intervalMs;
    result = prime * result + this.sensorHeight;
    result = prime * result + this.displayWidth;
    result = prime * result + this.displayHeight;
    result = prime * result + this.pointTotal;
    result = prime * result + this.strokeCount;
    result = prime * result + this.flags;
    return result;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    final BiometricData other = (BiometricData) obj;
    // Arrays.equals compares element by element using SigData.equals, and treats two null arrays
    // as equal.
    if (!Arrays.equals(this.points, other.points)) {
      return false;
    }
    if (this.sensorWidth != other.sensorWidth) {
      return false;
    }
    if (this.resolution != other.resolution) {
      return false;
    }
    if (this.imageCount != other.imageCount) {
      return false;
    }
    if (this.format != other.format) {
      return false;
    }
    if (this.intervalMs != other.intervalMs) {
      return false;
    }
    if (this.sensorHeight != other.sensorHeight) {
      return false;
    }
    if (this.displayWidth != other.displayWidth) {
      return false;
    }
    if (this.displayHeight != other.displayHeight) {
      return false;
    }
    if (this.pointTotal != other.pointTotal) {
      return false;
    }
    if (this.strokeCount != other.strokeCount) {
      return false;
    }
    if (this.flags != other.flags) {
      return false;
    }
    return true;
  }

  /**
   * Only 20 is special-cased and maps to 100; every other value has 100 subtracted, e.g. 300
   * becomes 200 and 100 becomes 0.
   */
  static int mapResolution(final int resolution) {
    switch (resolution) {
      case 20:
        return 100;
      default:
        return (resolution - 100);
    }
  }
}
