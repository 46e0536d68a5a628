package it.jalsanor.firmadigitale;

import java.math.BigInteger;
import java.util.Date;

/**
 * JavaBean contenente le informazioni estratte da un certificato di firma.
 *
 */
public class InfoCertificatoBean {

	Date validoDa;
	Date validoFinoAl;
	BigInteger serialNumber;
	String publicKey;
	String tipoAlgoritmo;
	String issuerDN;
	String signatureAlgoritmoName;
	boolean valido;
	boolean revocato;
	String addressCRL;
	byte[] dataFile;
	String subject;

	/**
	 * @return  Returns the dataFile.
	 * @uml.property  name="dataFile"
	 */
	public byte[] getDataFile() {
		return dataFile;
	}
	/**
	 * @param dataFile  The dataFile to set.
	 * @uml.property  name="dataFile"
	 */
	public void setDataFile(byte[] dataFile) {
		this.dataFile = dataFile;
	}
	/**
	 * @return  Returns the addressCRL.
	 * @uml.property  name="addressCRL"
	 */
	public String getAddressCRL() {
		return addressCRL;
	}
	/**
	 * @param addressCRL  The addressCRL to set.
	 * @uml.property  name="addressCRL"
	 */
	public void setAddressCRL(String addressCRL) {
		this.addressCRL = addressCRL;
	}
	/**
	 * @return  Returns the valido.
	 * @uml.property  name="valido"
	 */
	public boolean isValido() {
		return valido;
	}
	/**
	 * @param valido  The valido to set.
	 * @uml.property  name="valido"
	 */
	public void setValido(boolean valido) {
		this.valido = valido;
	}
	/**
	 * @return  Returns the issuerDN.
	 * @uml.property  name="issuerDN"
	 */
	public String getIssuerDN() {
		return issuerDN;
	}
	/**
	 * @param issuerDN  The issuerDN to set.
	 * @uml.property  name="issuerDN"
	 */
	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}
	/**
	 * @return  Returns the publicKey.
	 * @uml.property  name="publicKey"
	 */
	public String getPublicKey() {
		return publicKey;
	}
	/**
	 * @param publicKey  The publicKey to set.
	 * @uml.property  name="publicKey"
	 */
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	/**
	 * @return  Returns the serialNumber.
	 * @uml.property  name="serialNumber"
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}
	/**
	 * @param serialNumber  The serialNumber to set.
	 * @uml.property  name="serialNumber"
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}
	/**
	 * @return  Returns the signatureAlgoritmoName.
	 * @uml.property  name="signatureAlgoritmoName"
	 */
	public String getSignatureAlgoritmoName() {
		return signatureAlgoritmoName;
	}
	/**
	 * @param signatureAlgoritmoName  The signatureAlgoritmoName to set.
	 * @uml.property  name="signatureAlgoritmoName"
	 */
	public void setSignatureAlgoritmoName(String signatureAlgoritmoName) {
		this.signatureAlgoritmoName = signatureAlgoritmoName;
	}
	/**
	 * @return  Returns the tipoAlgoritmo.
	 * @uml.property  name="tipoAlgoritmo"
	 */
	public String getTipoAlgoritmo() {
		return tipoAlgoritmo;
	}
	/**
	 * @param tipoAlgoritmo  The tipoAlgoritmo to set.
	 * @uml.property  name="tipoAlgoritmo"
	 */
	public void setTipoAlgoritmo(String tipoAlgoritmo) {
		this.tipoAlgoritmo = tipoAlgoritmo;
	}
	/**
	 * @return  Returns the validoDa.
	 * @uml.property  name="validoDa"
	 */
	public Date getValidoDa() {
		return validoDa;
	}
	/**
	 * @param validoDa  The validoDa to set.
	 * @uml.property  name="validoDa"
	 */
	public void setValidoDa(Date validoDa) {
		this.validoDa = validoDa;
	}
	/**
	 * @return  Returns the validoFinoAl.
	 * @uml.property  name="validoFinoAl"
	 */
	public Date getValidoFinoAl() {
		return validoFinoAl;
	}
	/**
	 * @param validoFinoAl  The validoFinoAl to set.
	 * @uml.property  name="validoFinoAl"
	 */
	public void setValidoFinoAl(Date validoFinoAl) {
		this.validoFinoAl = validoFinoAl;
	}
	/**
	 * @return  Returns the revocato.
	 * @uml.property  name="revocato"
	 */
	public boolean isRevocato() {
		return revocato;
	}
	/**
	 * @param revocato  The revocato to set.
	 * @uml.property  name="revocato"
	 */
	public void setRevocato(boolean revocato) {
		this.revocato = revocato;
	}
	/**
	 * @return  Returns the subject.
	 * @uml.property  name="subject"
	 */
	public String getSubject() {
		return subject;
	}
	/**
	 * @param subject  The subject to set.
	 * @uml.property  name="subject"
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
}
