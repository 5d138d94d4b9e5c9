/*
 * Converts pad sensor samples into display-relative coordinates and normalized pressure levels.
 * The constructor checks the sizes and precomputes one scale factor per axis that keeps the
 * display aspect ratio. mapPoint rewrites a SigData in place and returns false for points it
 * drops. decodePoint parses a raw record into a SigData and then hands it to mapPoint. Both
 * methods share lastTime, so points must be fed in time order for pen-up detection to work.
 * decodePoint also requires the constructor that sets a positive secureThreshold.
 */
package de.melrobex.STPad.api;

import static de.melrobex.STPad.api.exceptions.Error.INTERNAL;
import static de.melrobex.STPad.api.exceptions.Error.INVALIDPAR;

import de.melrobex.STPad.api.exceptions.SigPadApiException;
import de.melrobex.STPad.driver.SigData;

import java.awt.Rectangle;

final class CoordinateMapper {

  private final int rotation;
  private final float sensorWidth, sensorHeight;
  private final float displayWidth, displayHeight;
  private final float rawWidth, rawHeight;
  private final float offsetX, offsetY;
  private final float aspectRatio;
  private final int pressureMin, pressureMax;
  private final float pressureRange;
  private final float pressureLevels;

  /**
   * Timestamp of the last point mapPoint accepted. It starts at 0 and is updated only when
   * mapPoint returns true.
   */
  private int lastTime = 0;
  /**
   * Stays 0 unless the longer constructor is used, and decodePoint refuses to run while it is 0.
   */
  private long secureThreshold;
  private final float scaleX, scaleY;

  CoordinateMapper(final int rotation,
                   final float sensorWidth, final float sensorHeight,
                   final float displayWidth, final float displayHeight,
                   final float rawWidth, final float rawHeight,
                   final float offsetX, final float offsetY,
                   final int pressureMin, final int pressureMax,
                   final int pressureLevels) throws SigPadApiException {

    // Zero is rejected as well as negative values, because these sizes are used as divisors below.
    if (sensorWidth <= 0) {
      throw new SigPadApiException(INVALIDPAR, "sensorWidth must not be negative!");
    } else if (sensorHeight <= 0) {
      throw new SigPadApiException(INVALIDPAR, "sensorHeight must not be negative!");
    }

    if (displayWidth <= 0) {
      throw new SigPadApiException(INVALIDPAR, "displayWidth must not be negative!");
    } else if (displayHeight <= 0) {
      throw new SigPadApiException(INVALIDPAR, "displayHeight must not be negative!");
    }

    this.rotation = rotation;
    this.sensorWidth = sensorWidth;
    this.sensorHeight = sensorHeight;
    this.displayWidth = displayWidth;
    this.displayHeight = displayHeight;
    this.rawWidth = rawWidth;
    this.rawHeight = rawHeight;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.aspectRatio = (displayWidth / displayHeight);
    this.pressureMin = pressureMin;
    this.pressureMax = pressureMax;
    // If pressureMin equals pressureMax this is 0, and mapPoint's float division then yields NaN.
    // That rounds to 0 and is raised to 1, so every pen-down point gets level 1.
    this.pressureRange = (pressureMax - pressureMin);
    this.pressureLevels = pressureLevels;
    this.secureThreshold = 0;
    this.lastTime = 0;

    // Only the axis on which the display is relatively wider is stretched. For example, a 640x480
    // display (ratio 1.333) and a 1000x1000 sensor (ratio 1.0) give stretchX 1.333, so scaleX =
    // 640 / 1333 = 0.48 and scaleY = 480 / 1000 = 0.48, a uniform scale.
    final float sensorRatio = (sensorWidth / sensorHeight);

    float stretchX = 1;
    float stretchY = 1;
    if (this.aspectRatio > sensorRatio) {
      stretchX = (this.aspectRatio / sensorRatio);
    } else if (sensorRatio > this.aspectRatio) {
      stretchY = (sensorRatio / this.aspectRatio);
    }

    this.scaleX = (this.displayWidth / (this.sensorWidth * stretchX));
    this.scaleY = (this.displayHeight / (this.sensorHeight * stretchY));
  }

  CoordinateMapper(final int rotation,
                   final float sensorWidth, final float sensorHeight,
                   final float displayWidth, final float displayHeight,
                   final float rawWidth, final float rawHeight,
                   final float offsetX, final float offsetY,
                   final long secureThreshold,
                   final int pressureMin, final int pressureMax,
                   final int pressureLevels) throws SigPadApiException {
    this(rotation, sensorWidth, sensorHeight, displayWidth, displayHeight, rawWidth, rawHeight, offsetX, offsetY, pressureMin, pressureMax, pressureLevels);
    if (secureThreshold <= 0) {
      throw new SigPadApiException(INVALIDPAR, "touch must not be negative!");
    }
    this.secureThreshold = secureThreshold;
  }

  /**
   * Rewrites position and pressure of data in place and returns false when the point is dropped.
   * Coordinates are already overwritten when the later range check rejects a point.
   */
  final boolean mapPoint(final SigData data, final int sampleRate, final Rectangle viewport) throws SigPadApiException {
    if (sampleRate <= 0) {
      throw new SigPadApiException(INVALIDPAR, "sampleRate must not be negative!");
    } else if (this.aspectRatio == 0) {
      throw new SigPadApiException(INTERNAL, "Not initialized correctly!");
    }

    // The raw position is converted to display units through rawWidth / sensorWidth and then
    // shifted by the offset.
    float displayX = data.positionX * this.rawWidth / this.sensorWidth + this.offsetX;
    float displayY = data.positionY * this.rawHeight / this.sensorHeight + this.offsetY;
    // Only a rotation of 180 mirrors both axes; every other rotation value leaves the coordinates
    // as computed.
    if (this.rotation == 180) {
      displayX = this.displayWidth - displayX;
      displayY = this.displayHeight - displayY;
    }

    // filter out points outside the viewport
    if (viewport != null) {
      if (!viewport.contains(displayX, displayY)) {
        return false;
      }
    }

    // Dividing by the scale returns display units to sensor-proportioned units, e.g. displayX 320
    // with scaleX 0.48 becomes 667.
    data.positionX = Math.round(displayX / this.scaleX);
    data.positionY = Math.round(displayY / this.scaleY);

    // The upper bound is the display size in the same units, e.g. 640 / 0.48 ≈ 1333; a point
    // beyond it is dropped.
    if (data.positionX < 0 || data.positionX > (this.displayWidth / this.scaleX)
            || data.positionY < 0 || data.positionY > (this.displayHeight / this.scaleY)) {
      return false;
    }

    int pressure;

    // a gap of more than two sample intervals since the last point counts as pen-up
    if (data.timestamp - this.lastTime > Math.round(2000f / sampleRate)) {
      // Example: sampleRate 200 gives a threshold of round(2000 / 200) = 10 ms, so a gap of 11 ms
      // marks pen-up. The first point after construction is compared against 0.
      pressure = 0;
    } else {
      if (data.pressure < this.pressureMin) {
        pressure = this.pressureMin;
      } else if (data.pressure > this.pressureMax) {
        pressure = this.pressureMax;
      } else {
        pressure = data.pressure;
      }
      pressure -= this.pressureMin;
      // Pressure is clamped, shifted to start at 0, and inverted into the level range. For
      // example, min 0, max 1000, 1024 levels and raw 250 give (1000 - 250) * 1024 / 1000 = 768. A
      // raw value at max gives 0.
      pressure = Math.round((this.pressureRange - pressure) * this.pressureLevels / this.pressureRange);
      // A pen-down point never gets 0, which keeps 0 reserved for the pen-up case above.
      if (pressure <= 0) {
        pressure = 1;
      }
    }
    data.pressure = pressure;
    this.lastTime = data.timestamp;
    return true;
  }

  final boolean decodePoint(final byte[] rawdata, final SigData point, final int sampleRate, final Rectangle viewport, final boolean ignorePressure) throws SigPadApiException {
    int pressure;
    if (sampleRate <= 0) {
      throw new SigPadApiException(INVALIDPAR, "sampleRate must not be negative!");
    } else if (this.secureThreshold <= 0) {
      throw new SigPadApiException(INTERNAL, "Not initialized correctly!");
    }
    final LittleEndianReader sigReader = new LittleEndianReader(rawdata);
    final long rawTime = sigReader.readIntAsLong();
    // Converts ticks to milliseconds by splitting quotient and remainder so integer division loses
    // no whole units. For example, rawTime 1234 at sampleRate 200 gives 1000 * 6 + (1000 * 34) /
    // 200 = 6170 ms.
    point.timestamp = (int) ((1000 * (rawTime / sampleRate)) + (((1000 * (rawTime % sampleRate)) / sampleRate)));
    point.positionX = sigReader.readShortAsInt();
    point.positionY = sigReader.readShortAsInt();
    final int physicalZero = sigReader.readShortAsInt();
    final int physicalPressure = sigReader.readShortAsInt();
    if (ignorePressure) {
      // With pressure ignored, the value is derived only from secureThreshold and the zero
      // reading.
      pressure = (int) (this.secureThreshold - physicalZero);
    } else {
      // A zero reading of 0 would divide by zero below, so such a point gets pressure 0.
      if (physicalZero == 0) {
        pressure = 0;
      } else {
        // Example: positionX 100, pressure reading 300 and zero reading 200 give 100 * 100 / 200 =
        // 50. Results at or above secureThreshold are capped to one below it.
        pressure = (point.positionX * (physicalPressure - physicalZero) / physicalZero);
        if (pressure >= this.secureThreshold) {
          pressure = (int) (this.secureThreshold - 1);
        }
      }
    }
    point.pressure = pressure;
    // mapPoint then clamps and normalizes this value against pressureMin and pressureMax, and may
    // still drop the point.
    return this.mapPoint(point, sampleRate, viewport);
  }

  /**
   * Multiplies by the scale, the inverse of the division mapPoint applies, up to rounding.
   */
  final int toDisplayX(final int x) {
    return Math.round(x * this.scaleX);
  }

  final int toDisplayY(final int y) {
    return Math.round(y * this.scaleY);
  }
}
