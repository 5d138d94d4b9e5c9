/*
 * Pairs two byte arrays into one value. The constructor keeps the given arrays without copying
 * them, and the getters hand back the same arrays, so a change made by any holder shows through.
 * equals and hashCode go by array contents, so two instances built from equal bytes compare equal.
 */
package de.melrobex.STPad.api;

import java.util.Arrays;

final class AesBioData {

  private byte[] aesEncSigData = null;

  private byte[] rsaEncAesKey = null;

  AesBioData(byte[] aesEncSigData, byte[] rsaEncAesKey) {
    this.aesEncSigData = aesEncSigData;
    this.rsaEncAesKey = rsaEncAesKey;
  }

  final byte[] getAesEncSigData() {
    return this.aesEncSigData;
  }

  final byte[] getRsaEncAesKey() {
    return this.rsaEncAesKey;
  }

  /**
   * Arrays.toString lists every byte as a signed decimal and prints "null" for a null array.
   */
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("AesBioData [aesEncSigData=");
    sb.append(Arrays.toString(this.aesEncSigData));
    sb.append(", rsaEncAesKey=");
    sb.append(Arrays.toString(this.rsaEncAesKey));
    sb.append("]");
    return sb.toString();
  }

  /**
   * Arrays.hashCode gives 0 for a null array, which matches equals, where two null arrays count as
   * equal.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(this.rsaEncAesKey);
    result = prime * result + Arrays.hashCode(this.aesEncSigData);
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
    AesBioData other = (AesBioData) obj;
    if (!Arrays.equals(this.rsaEncAesKey, other.rsaEncAesKey))
      return false;
    if (!Arrays.equals(this.aesEncSigData, other.aesEncSigData))
      return false;
    return true;
  }
}
