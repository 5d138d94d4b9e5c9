/*
 * Bean for a BiometricData XML document, converted with JAXB in both directions: the static
 * getInstance methods parse bytes or text into an instance, and toString writes it back out. By
 * default JAXB binds the public getter and setter pairs rather than the private fields. The
 * deprecated hash and algorithm accessors read as null but write into docHash and docAlgorithm.
 */
package de.melrobex.STPad.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BiometricData")
public class XmlBiometricData{

  private String docHash = null;
  private String docAlgorithm = null;
  private String bioHash = null;
  private String bioAlgorithm = null;
  private String rsaSignature = null;
  private String hashType = null;
  private String rsaScheme = null;
  private String padSigningCert;
  private int contentLength = 0;

  private String macAddress = null;
  private String machine = null;
  private String padId = null;
  private String padModel = null;
  private String padVersion;
  private Date timestamp = null;

  private String keyGen = null;
  private String biometric = null;

  /**
   * Parses an instance from XML bytes using JAXB.
   */
  public static XmlBiometricData getInstance(byte[] bytes) throws JAXBException {
    new XmlBiometricData();
    // A new JAXBContext is built on every call. unmarshal throws JAXBException for malformed or
    // non-matching XML.
    JAXBContext jaxbContext = JAXBContext.newInstance(XmlBiometricData.class);
    return (XmlBiometricData) jaxbContext.createUnmarshaller().unmarshal(new ByteArrayInputStream(bytes));
  }

  /**
   * Parses an instance from an XML string using JAXB.
   */

  public static XmlBiometricData getInstance(String xml) throws JAXBException {
    // String.getBytes() encodes with the platform default charset before parsing.
    return getInstance(xml.getBytes());
  }

  @Override
  public String toString() {
	 try{ 
	    Marshaller jaxbMarshaller = null;
	    // Marshalling failures are swallowed and give an empty string.
	    jaxbMarshaller = JAXBContext.newInstance(XmlBiometricData.class).createMarshaller();
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    // Unformatted output puts the document on one line, and the fragment setting leaves out
	    // the XML declaration.
	    jaxbMarshaller.setProperty(jaxbMarshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
	    jaxbMarshaller.setProperty(jaxbMarshaller.JAXB_FRAGMENT , true);
		jaxbMarshaller.marshal(this, outputStream);
		outputStream.close();
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		return outputStream.toString();
	 }catch(IOException | JAXBException  e) {
		 
	 }
	  return "";
  }

  /**
   * @deprecated replaced by {@link #getDocHash()}
   */
  @Deprecated
  public String getHash() {
    // Always null, so marshalling writes no element for this property; the stored value is read
    // through getDocHash.
    return null;
  }

  /**
   * @deprecated replaced by {@link #setDocHash(String)}
   */
  @Deprecated
  public void setHash(String hash) {
    // Upper-cases the value before storing it into docHash, unlike setDocHash. A null argument
    // throws NullPointerException.
    this.docHash = hash.toUpperCase();
  }

  public String getDocHash() {
    return docHash;
  }

  public void setDocHash(String docHash) {
    this.docHash = docHash;
  }

  /**
   * @deprecated replaced by {@link #getDocAlgorithm()}
   */
  @Deprecated
  public String getAlgorithm() {
    // Always null; a value set through setAlgorithm is read back through getDocAlgorithm.
    return null;
  }

  /**
   * @deprecated replaced by {@link #setDocAlgorithm(String)}
   */
  @Deprecated
  public void setAlgorithm(String algorithm) {
    this.docAlgorithm = algorithm;
  }

  public String getDocAlgorithm() {
    return docAlgorithm;
  }

  public void setDocAlgorithm(String docAlgorithm) {
    this.docAlgorithm = docAlgorithm;
  }

  public String getBioHash() {
    return bioHash;
  }

  public void setBioHash(String bioHash) {
    this.bioHash = bioHash;
  }

  public String getBioAlgorithm() {
    return bioAlgorithm;
  }

  public void setBioAlgorithm(String bioAlgorithm) {
    this.bioAlgorithm = bioAlgorithm;
  }

  public String getRSASignature() {
    return rsaSignature;
  }

  public void setRSASignature(String rsaSignature) {
    this.rsaSignature = rsaSignature;
  }

  public String getHashType() {
    return hashType;
  }

  public void setHashType(String hashType) {
    this.hashType = hashType;
  }

  public String getRSAScheme() {
    return rsaScheme;
  }

  public void setRSAScheme(String rsaScheme) {
    this.rsaScheme = rsaScheme;
  }
  
  public String getPadSigningCert() {
	return padSigningCert;
  }

  public void setPadSigningCert(String padSigningCert) {
	this.padSigningCert = padSigningCert;
  }

  /**
   * contentLength is a primitive that defaults to 0, so unlike the String properties it is never
   * absent when marshalled.
   */
  public void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  public int getContentLength() {
    return contentLength;
  }

  public String getMacaddress() {
    return macAddress;
  }

  public void setMacaddress(String macaddress) {
    this.macAddress = macaddress;
  }

  public String getMachine() {
    return machine;
  }

  public void setMachine(String machine) {
    this.machine = machine;
  }

  public String getPadid() {
    return padId;
  }

  public void setPadid(String padid) {
    this.padId = padid;
  }

  public String getPadmodel() {
    return padModel;
  }

  public void setPadmodel(String padmodel) {
    this.padModel = padmodel;
  }

  public String getPadVersion() {
	return padVersion;
  }

  public void setPadVersion(String padVersion) {
	this.padVersion = padVersion;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * The Date is stored by reference, so later changes to the caller's object show here.
   */
  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public String getKeyGen() {
    return keyGen;
  }

  public void setKeyGen(String keyGen) {
    this.keyGen = keyGen;
  }

  public String getBiometric() {
    return biometric;
  }

  public void setBiometric(String biometric) {
    this.biometric = biometric;
  }
}
