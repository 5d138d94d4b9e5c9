package de.melrobex.STPad.api.events;

/**
 * Represents a signature point comprised of (x, y) coordinates, a pressure value and timing information.
 *
 */
public final class SignPoint {
  private final int x;
  private final int y;
  private final int pressure;
  private final int timestamp;

  public SignPoint(final int x, final int y, final int pressure, final int timestamp) {
    this.x = x;
    this.y = y;
    this.pressure = pressure;
    this.timestamp = timestamp;
  }

  /**
   * Gets the x pixel coordinate of this sign point.
   *
   * @return the x coordinate
   */
  public final int getX() {
    return this.x;
  }

  /**
   * Gets the y pixel coordinate of this sign point.
   *
   * @return the y coordinate
   */
  public final int getY() {
    return this.y;
  }

  /**
   * Gets the pressure value of this sign point.
   *
   * @return the pressure value
   */
  public final int getPressure() {
    return this.pressure;
  }

  /**
   * Gets the timing information of this sign point.
   *
   * @return the timestamp value
   */
  public final int getTimestamp() {
    return this.timestamp;
  }

  @Override
  public final String toString() {
    return "SignPoint [x=" + this.x + ", y=" + this.y + ", pressure=" + this.pressure + ", timestamp=" + this.timestamp + "]";
  }
}
