/*
 * Checks a signed byte array and collects details about its signer certificate. Each constructor
 * loads ca.properties (through this class's loader, a given class's loader, or from a directory on
 * disk) and then reads the entity list and the CA files directory. verify and getInfo store the
 * input in a field and run one shared pipeline: signature check by BCSignatureVerifier,
 * certificate date check, CA membership check, CRL lookup, then copying the certificate fields
 * into an InfoCertificatoBean. The input and the bean live in fields, so concurrent calls on one
 * instance share them. updateElencoPubblico hands the same properties to LoadCertificates to
 * download the list.
 */
package it.jalsanor.firmadigitale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class VerifierWSA {

    private String pathToCA;
    /**
     * Entity names split from the enti property and handed to each BCSignatureVerifier.
     */
    private String[] enti;
    /**
     * Loaded once per instance and passed on to both BCSignatureVerifier and LoadCertificates.
     */
    private Properties props;
    private static Log logger = LogFactory.getLog(VerifierWSA.class.getName()); //Logging for this class
    private byte[] data; //data string to verify
    /**
     * Created once per instance with valido true. Each run overwrites its fields one by one, so
     * values from an earlier run stay in place wherever a later run throws before reaching them.
     */
    private InfoCertificatoBean infoCertificato; //bean che contiene le info sul certificato

    /**
     * Finds ca.properties through this class's own loader. A load IOException is rethrown as
     * FirmaDigitaleException with the resource name appended.
     */
    public VerifierWSA() throws FirmaDigitaleException {
        super();
        logger.debug("------------START DIGITAL SIGNATURE VERIFIER SESSION-----------");
        logger.debug("call VerifierWSA()");
        ClassLoader cl = VerifierWSA.class.getClassLoader();
        logger.debug("Init verifier: classloader:" + cl);
        props = new Properties();
        logger.debug("loading properties...");
        try {
            props.load(cl.getResourceAsStream("ca.properties"));
        } catch (IOException e) {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":ca.properties");
        }
        logger.debug(props);
        initElements();
        infoCertificato = new InfoCertificatoBean();
        infoCertificato.setValido(true);
    }

    /**
     * Finds ca.properties through the loader of the given class, so the file is looked up on that
     * class's classpath.
     */
    public VerifierWSA(Class clazz) throws FirmaDigitaleException {
        super();
        logger.debug("------------START DIGITAL SIGNATURE VERIFIER SESSION-----------");
        logger.debug("call VerifierWSA(Class clazz)");
        ClassLoader cl = clazz.getClassLoader();
        logger.debug("Init verifier: classloader:" + cl);
        props = new Properties();
        logger.debug("loading properties...");
        try {
            props.load(cl.getResourceAsStream("ca.properties"));
        } catch (IOException e) {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":ca.properties");
        }
        logger.debug("Init verifier: props= "+props);
        initElements();
        infoCertificato = new InfoCertificatoBean();
        infoCertificato.setValido(true);
    }

    /**
     * The properties path is the directory plus the separator plus the file name, for example
     * "/etc/fd" gives "/etc/fd/ca.properties" on Unix. FileNotFoundException is caught before its
     * superclass IOException, as the compiler requires.
     */
    public VerifierWSA(String resPath) throws FirmaDigitaleException {
        super();
        logger.debug("Inside VerifierWSA(String resPath)");
        props = new Properties();
        String path = resPath + File.separatorChar + "ca.properties";
        logger.debug("Init verifier: file:" + path);
        try {
            FileInputStream fis = new FileInputStream(path);
            props.load(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":" + path);
        } catch (IOException e) {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":" + path);
        }
        initElements();
        infoCertificato = new InfoCertificatoBean();
        infoCertificato.setValido(true);
    }

    /**
     * The enti property must be present because its value is split directly. For example "a,b,c"
     * gives three entries, and the values are not trimmed, so "a, b" gives "a" and " b".
     */
    private void initElements() {
        logger.debug("call initElements()");

        String pEnti = props.getProperty("enti");
        enti = pEnti.split(",");

        pathToCA = props.getProperty("cafilesdir");
        logger.debug("initVerifier: enti ==> " + pEnti);
        logger.debug("initVerifier: pathToCA ==> " + pathToCA);
    }

    /**
     * Requires the data field to be set first, which verify and getInfo do. Expiry and revocation
     * are only recorded in the bean. Here only a CA outside the list, or a failure inside the
     * delegated calls, stops the run with an exception.
     */
    private byte[] _verify() throws FirmaDigitaleException {
        logger.debug("call _verify()");
        // Registers the BouncyCastle provider before any signature work needs it.
        setUp();

        // costruiamo un'istanza di BCSignatureVerifier
        // (verificatore della firma presente sul "data")
        BCSignatureVerifier verifier = new BCSignatureVerifier();

        // impostiamo la lista degli enti
        verifier.setEnti(enti);
        // impostiamo le properties per il verificatore
        verifier.setProps(props);
        // Verifichiamo la firma
        verifier.verify(data);

        // Verifichiamo la validita del certificato in generale (date validita'
        // chain)
        // flag per determinare se il certificato e stato verificato
        boolean verifiedCert = false;
        // Read only after verify(data), from the signature that was just checked.
        X509Certificate cert = verifier.getCertificate();
        verifier.setIssuerDN(cert.getIssuerDN().toString());
        try {
            // An expired or not yet valid certificate sets valido false and the run goes on.
            // verifiedCert only decides whether the CA success message is logged.
            cert.checkValidity();
            verifiedCert = true;
            infoCertificato.setValido(true);
            logger.debug("------------------------------------------");
            logger.debug("Certificato non scaduto!!!");
            logger.debug("------------------------------------------");
        } catch (CertificateExpiredException e) {
            logger.error("------------------------------------------");
            logger.error("VERIFICA FALLITA!Certificato scaduto!!!");
            logger.error("------------------------------------------");
            infoCertificato.setValido(false);
        } catch (CertificateNotYetValidException e) {
            logger.error("------------------------------------------");
            logger.error("VERIFICA FALLITA!Certificato non ancora valido!!!");
            logger.error("------------------------------------------");
            infoCertificato.setValido(false);
        }

        // Verifichiamo che il certificato sia contenuto nella lista dei
        // certificati validi
        if (verifier.verifyCert(cert)) {
            if (verifiedCert) {
                logger.debug("------------------------------------------");
                logger.debug("Certificato firmato dalla CA abilitata");
                logger.debug("------------------------------------------");
            }
        } else {
            // A certificate whose CA fails verifyCert ends the run here, before any CRL lookup or
            // bean fields are filled.
            logger.error("------------------------------------------");
            logger.error("VERIFICA FALLITA!Certificato NON firmato dalla CA abilitata");
            logger.error("------------------------------------------");
            throw new FirmaDigitaleException(
                    "Errore: Certificato firmato da una Certification Authority non abilitata.");
        }

        // --Prelevo URL
        String url = null; // indirizzo della CRL
        // Stays false unless reading the CRL address fails or checkCRL reports revocation.
        boolean revocato = false;
        try {
            // Any failure while reading the distribution point leaves url null, so the bean below
            // records the certificate as revoked.
            url = UtilityCertificates.getCrlDistributionPoint(cert);
            infoCertificato.setAddressCRL(url);
        } catch (CertificateParsingException e1) {
            logger.error("------------------------------------------");
            logger.error("VERIFICA DI REVOCA FALLITA! " + "si è verificato un errore durante la lettura della URL della CRL");
            logger.error("------------------------------------------");
            revocato = true;
        } catch (Exception e) {
            logger.error("------------------------------------------");
            logger.error("VERIFICA DI REVOCA FALLITA! " + "si è verificato un errore durante la lettura della URL della CRL");
            logger.error("------------------------------------------");
            revocato = true;
        }

        // --Verifico che il certificato NON sia revocato
        if (url != null) {
            // The CRL at the address is checked against the CA certificate the verifier found.
            revocato = UtilityCertificates.checkCRL(cert, verifier.getCaCertificate(), url);
            infoCertificato.setRevocato(revocato);
        } else {
            // With no CRL address the certificate is recorded as revoked, whether or not an
            // exception occurred.
            infoCertificato.setRevocato(true);
        }

        // Popolo il bean
        Date notAfter = cert.getNotAfter();
        // These values are copied into the bean only after the CA check has passed.
        Date notBefore = cert.getNotBefore();
        BigInteger serialNumber = cert.getSerialNumber();
        String alg = cert.getPublicKey().getAlgorithm();

        String publicKey = cert.getPublicKey().toString();
        String issuerDN = cert.getIssuerDN().toString();
        String signatureAlgName = cert.getSigAlgName();
        String subject = cert.getSubjectDN().getName();

        logger.debug("------------------------------------------");
        logger.debug("subject: " + subject);
        logger.debug("certificato revocato: " + revocato);
        logger.debug("certificato valido dal: " + notBefore + " al: " + notAfter);
        logger.debug("serialNumber: " + serialNumber);
        logger.debug("algoritmo: " + alg);
        logger.debug("issuerDn: " + issuerDN);
        logger.debug("publicKey: " + publicKey);
        logger.debug("signatureAlgName: " + signatureAlgName);
        logger.debug("------------------------------------------");

        infoCertificato.setSubject(subject);
        infoCertificato.setValidoDa(notBefore);
        infoCertificato.setValidoFinoAl(notAfter);
        infoCertificato.setSerialNumber(serialNumber);
        infoCertificato.setIssuerDN(issuerDN);
        infoCertificato.setPublicKey(publicKey);
        infoCertificato.setSignatureAlgoritmoName(signatureAlgName);
        infoCertificato.setTipoAlgoritmo(alg);

        // Recuperiamo dal BCSignatureVerifier il dato (in chiaro) se tutto e'
        // andato a buon fine
        byte[] clearText = verifier.getData();
        // The clear content is returned even when the certificate is expired or recorded as
        // revoked, so callers must read the bean to judge the result.
        logger.debug("------------END DIGITAL SIGNATURE VERIFIER SESSION-----------");
        return clearText;
    }

    /**
     * Stores the input and returns the clear content. Certificate details stay in the bean, which
     * only getInfo returns.
     */
    public byte[] verify(byte[] data) throws FirmaDigitaleException {
        logger.debug("call verify(byte[] data)");
        this.data = data;
        return _verify();
    }

    /**
     * A FirmaDigitaleValidityException marks the bean invalid and still returns it, with null file
     * data. An integrity failure or any other FirmaDigitaleException is rethrown with a
     * descriptive prefix.
     */
    public InfoCertificatoBean getInfo(byte[] data) throws FirmaDigitaleException {
        logger.debug("call getInfo(byte[] data)");
        this.data = data;
        byte[] dataFile = null;
        try {
            dataFile = _verify();
        } catch (FirmaDigitaleIntegrityException e) {
            logger.error(e);
            throw new FirmaDigitaleException("Integrita del File violata!! : " + e);
        } catch (FirmaDigitaleValidityException e) {
            logger.error(e);
            infoCertificato.setValido(false);
        } catch (FirmaDigitaleException e) {
            logger.error(e);
            throw new FirmaDigitaleException("Errore durante la verifica di validita' del file : " + e);
        }
        // Null on the validity-exception path, since _verify did not return.
        infoCertificato.setDataFile(dataFile);
        return infoCertificato;
    }

    /**
     * Returns the file name from downloadCertList. An IOException during the download is wrapped
     * in FirmaDigitaleException.
     */
    public String updateElencoPubblico() throws FirmaDigitaleException {
        logger.debug("call updateElencoPubblico()");
        String caFileName = "";
        // costruisce un'istanza di LoadCertificates che si occupera di
        // scaricare la lista aggiornata dei certificati
        LoadCertificates lc = new LoadCertificates();
        lc.setProps(props);
        try {
            // iniziamo il download degli elenchi pubblici
            caFileName = lc.downloadCertList();
        } catch (IOException e) {
            logger.error(e);
            throw new FirmaDigitaleException("Errore durante il download del file : " + e);
        }
        return caFileName;
    }

    /**
     * Position 2 is 1-based in the JCA provider order. insertProviderAt returns -1 and changes
     * nothing when the provider is already installed, so repeated runs do not add duplicates.
     */
    private static void setUp() {
        Security.insertProviderAt(new BouncyCastleProvider(), 2);
    }
}
