package it.jalsanor.firmadigitale;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Classe per la verifica della firma digitale.
 * Il provider deve essere pari a <strong>BC</strong>.
 *
 */
public class BCSignatureVerifier {

    /**
     * La firma.
     * @uml.property  name="signature"
     */
    private CMSSignedData signature;

    /**
     * Il certificato del firmatario (per il momento il primo del collection
     * caricato)
     * @uml.property  name="certificate"
     */
    private X509Certificate certificate;

    /**
     * Il certificato della CA abilitata che ha firmato il certificato del firmatario (vedi verifyCert).
     */
    private X509Certificate caCertificate;

    /**
     * I dati
     * @uml.property  name="data"
     */
    private byte[] data;

    /**
     * Array degli enti supportati.
     * @uml.property  name="enti"
     */
    private String[] enti;

    /**
     * Insieme delle proprieta'.
     * @uml.property  name="props"
     */
    private Properties props;

    /**
     * IssuerDN di riferimento.
     * @uml.property  name="issuerDN"
     */
    private String issuerDN;

  	private static Log logger = LogFactory.getLog(BCSignatureVerifier.class);

  /**
   * Costruttore (vuoto).
   */
  public BCSignatureVerifier() {
  }

  public void verify(byte[] buffer)
  throws FirmaDigitaleException {
    try
    {
    	signature = new CMSSignedData(buffer);
    } catch (CMSException e) { //caso in cui il file non e' firmato
    	logger.error(e);
    	throw new FirmaDigitaleIntegrityException("Errore durante il controllo della firma digitale." +
    			" Firma non valida. Messaggio dettagliato (in inglese): " + e);
    } catch (Exception e) {  //caso in cui il file non e' P7M
    	logger.error(e);
    	throw new FirmaDigitaleIntegrityException("Errore durante il controllo della firma digitale." +
    			" Firma non valida. Messaggio dettagliato (in inglese): " + e);
    }

    SignerInformationStore  signers = signature.getSignerInfos();
    Iterator                it = signers.getSigners().iterator();
    SignerInformation      signer = (SignerInformation)it.next();  //serve solo il primo firmatario

    CertStore cs = null;

    try {
      cs = signature.getCertificatesAndCRLs("Collection", "BC");
      logger.debug("signerID "+ signer.getSID());

    } catch (NoSuchAlgorithmException e) {
    	logger.error(e);
    	throw new FirmaDigitaleException("Errore durante il controllo dell'algoritmo criptografico." +
    			" Firma non valida. Messaggio dettagliato (in inglese): " + e);
    } catch (NoSuchProviderException e) {
    	logger.error(e);
    	throw new FirmaDigitaleException("Errore durante il controllo del security provider." +
    			" Firma non valida. Messaggio dettagliato (in inglese): " + e);
    } catch (CMSException e) {
    	logger.error(e);
    	throw new FirmaDigitaleIntegrityException("Errore durante il controllo della firma digitale." +
    			" Firma non valida. Messaggio dettagliato (in inglese): " + e);
    }

    Collection  certCollection = null;
	try {
		certCollection = cs.getCertificates(signer.getSID());
	} catch (CertStoreException e) {
		logger.error(e);
		throw new FirmaDigitaleException("Errore durante il controllo della firma digitale."+
				" Firma non valida. Messaggio dettagliato (in inglese):" + e);
	}
    Iterator        certIt  = certCollection.iterator();
    if (!certIt.hasNext()) { //il file non contiene il certificato del firmatario
    	logger.error("Certificato del firmatario assente.");
    	throw new FirmaDigitaleException("Errore durante il controllo della firma digitale." +
    			" Firma non valida. Certificato del firmatario assente.");
    }
    certificate = (X509Certificate)certIt.next();

	CMSProcessable sc = signature.getSignedContent();
	data = (byte[])sc.getContent();

    // verifica la firma digitale
    boolean verified = false;
	try {
		verified = signer.verify(certificate.getPublicKey(), "BC");
		logger.debug("-------firma digitale (Hex):--------------");
		logger.debug( Hex.encodeHex(signer.getSignature()));
		logger.debug("------------------------------------------");

	} catch (NoSuchAlgorithmException e) {
		logger.error(e);
		throw new FirmaDigitaleException("Errore durante il controllo dell'algoritmo criptografico." +
				" Firma non valida. Messaggio dettagliato (in inglese): " + e);

	} catch (NoSuchProviderException e) {
		logger.error(e);
		throw new FirmaDigitaleException("Errore durante il controllo del security provider." +
				" Firma non valida. Messaggio dettagliato (in inglese): " + e);

	} catch (CMSException e) {
		logger.error(e);
		throw new FirmaDigitaleIntegrityException("Errore durante il controllo della firma digitale." +
				" Firma non valida. Messaggio dettagliato (in inglese): " + e);

	}

    logger.debug("------------------------------------------");
    logger.debug("Verifica della firma : " + verified);
    logger.debug("------------------------------------------");

    if (!verified) {
    	data = null;
    	logger.error("Firma digitale non verificata.");
    	throw new FirmaDigitaleIntegrityException("Errore durante il controllo della firma digitale." +
    			" Firma non valida.");
    }
  }

  /**
   * Restituisce il certificato con cui e' stata verificata la firma (il primo della collection).
   * @return certificato con cui sono stati verificati i dati.
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Restituisce il certificato della CA con cui verifyCert ha verificato il certificato del firmatario.
   * @return certificato della CA, o null finche' nessuna CA abilitata lo ha verificato.
   */
  public X509Certificate getCaCertificate() {
    return caCertificate;
  }

  /**
   * Restituisce i dati su cui e' stata calcolata la firma.
   * @return dati su cui e' stata calcolata la firma.
   */
  public byte[] getData() {
    return data;
  }

  public boolean verifyCert(X509Certificate cert) {
    LoadCertificates lc = new LoadCertificates();
    lc.setEnti(enti);
    lc.setIssuerDN(issuerDN);
    lc.setProps(props);
    X509Certificate[] certs;

    try {
        certs = lc.listCertificates();
        logger.debug("loaded "+certs.length+" certificates.");
    } catch (Exception e) {
    	logger.error(e);
        return false;
    }
    boolean result = false;
    for(int i=0; i<certs.length; i++) {
      try {
          logger.debug("get public key from certificate"+i);
          PublicKey caPubKey = certs[i].getPublicKey();
          logger.debug("verify user cert with public key from certificate"+i);
          cert.verify(caPubKey);
          result = true;
          caCertificate = certs[i];
          if(result) {
    	      break;
          }
        } catch (InvalidKeyException e) {
        	logger.error(e);
        } catch (CertificateException e) {
        	logger.error(e);
        } catch (NoSuchAlgorithmException e) {
        	logger.error(e);
        } catch (NoSuchProviderException e) {
        	logger.error(e);
        } catch (SignatureException e) {
        	logger.error(e);
        }
    }
    logger.debug("completed cert verify. result="+result);
    return result;
  }

	/**
	 * @return  Returns the enti.
	 * @uml.property  name="enti"
	 */
	public String[] getEnti() {
	    return enti;
	}

	/**
	 * @param enti  The enti to set.
	 * @uml.property  name="enti"
	 */
	public void setEnti(String[] enti) {
	    this.enti = enti;
	}

	/**
	 * @return  Returns the props.
	 * @uml.property  name="props"
	 */
	public Properties getProps() {
	    return props;
	}
	/**
	 * @param props  The props to set.
	 * @uml.property  name="props"
	 */
	public void setProps(Properties props) {
	    this.props = props;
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
}
