/*
 * Verifies a signed document: it loads CA settings from ca.properties, passes the signed bytes to
 * a BCSignatureVerifier, and checks the signer certificate's dates, its CA and its CRL status. A
 * Verifier keeps state between calls. verify, getRawData and getInfo store the input in the data
 * field before calling _verify or _rawdata. _verify writes its results into the single
 * InfoCertificatoBean made by the constructor, which callers read afterwards with
 * getInfoCertificato. Bean fields not written by a later call keep their earlier values.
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

public class Verifier
{

    /**
     * Read from the cafilesdir property; only exposed through the accessors here.
     */
    private String pathToCA;
    /**
     * Comma-separated values of the enti property, handed to every BCSignatureVerifier created.
     */
    private String[] enti;
    private Properties props;
    private static Log logger = LogFactory.getLog(Verifier.class);
    /**
     * Signed input of the latest call, read by _verify and _rawdata; overwritten on each call.
     */
    private byte[] data;
    private InfoCertificatoBean infoCertificato;

    /**
     * Loads ca.properties through this class's loader; if the resource is missing,
     * getResourceAsStream returns null and Properties.load throws NullPointerException, which is
     * not wrapped. The bean starts as valido=true.
     */
    public Verifier() throws FirmaDigitaleException
    {
        logger.debug("logger ");
        logger.debug("Inside Verifier()");
        ClassLoader cl = Verifier.class.getClassLoader();
        logger.debug("Init verifier: classloader:" + cl);

        props = new Properties();
        logger.debug("loading properties...");

        try
        {
            props.load(cl.getResourceAsStream("ca.properties"));
        }
        catch (IOException e)
        {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":ca.properties");
        }

        logger.debug(props);
        initElements();
        infoCertificato = new InfoCertificatoBean();
        infoCertificato.setValido(true);
    }

    /**
     * Same as the no-argument constructor, but ca.properties is looked up through the class loader
     * of clazz.
     */
    public Verifier(Class clazz) throws FirmaDigitaleException
    {
        logger.debug("logger ");
        logger.debug("Inside Verifier()");
        ClassLoader cl = clazz.getClassLoader();
        logger.debug("Init verifier: classloader:" + cl);

        props = new Properties();
        logger.debug("loading properties...");

        try
        {
            props.load(cl.getResourceAsStream("ca.properties"));
        }
        catch (IOException e)
        {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":ca.properties");
        }

        logger.debug("Init verifier: props= " + props);
        initElements();
        infoCertificato = new InfoCertificatoBean();
        infoCertificato.setValido(true);
    }

    /**
     * Reads ca.properties from the resPath directory instead of the classpath; a missing file or
     * read error becomes FirmaDigitaleException carrying the path.
     */
    public Verifier(String resPath) throws FirmaDigitaleException
    {
        logger.debug("Inside Verifier(String resPath)");
        props = new Properties();
        String path = resPath + File.separatorChar + "ca.properties";
        logger.debug("Init verifier: file:" + path);

        try
        {
            FileInputStream fis = new FileInputStream(path);
            props.load(fis);
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":" + path);
        }
        catch (IOException e)
        {
            logger.error(e);
            throw new FirmaDigitaleException(e + ":" + path);
        }

        initElements();
        infoCertificato = new InfoCertificatoBean();
        infoCertificato.setValido(true);
    }

    /**
     * A missing enti property makes split throw NullPointerException; a value like A, B gives
     * {"A"," B"}, with the space kept.
     */
    private void initElements()
    {
        String pEnti = props.getProperty("enti");
        enti = pEnti.split(",");
        pathToCA = props.getProperty("cafilesdir");
        logger.debug("initVerifier: enti ==> " + pEnti);
        logger.debug("initVerifier: pathToCA ==> " + pathToCA);
    }

    /**
     * Only registers the provider and extracts the signed content; no date, CA or CRL check is
     * made.
     */
    private byte[] _rawdata() throws FirmaDigitaleException
    {
        setUp();
        BCSignatureVerifier verifier = new BCSignatureVerifier();
        verifier.setEnti(enti);
        verifier.setProps(props);
        verifier.verify(data);

        byte[] clearText = verifier.getData();

        return clearText;
    }

    /**
     * Order: signature verification by BCSignatureVerifier, date check, CA check, then CRL lookup
     * and bean filling. Among the checks made here only a rejected CA throws; dates and revocation
     * are recorded in the bean and the content is returned anyway.
     */
    private byte[] _verify() throws FirmaDigitaleException
    {
        setUp();
        BCSignatureVerifier verifier = new BCSignatureVerifier();
        verifier.setEnti(enti);
        verifier.setProps(props);
        verifier.verify(data);

        boolean verifiedCert = false;
        X509Certificate cert = verifier.getCertificate();
        verifier.setIssuerDN(cert.getIssuerDN().toString());
        try
        {
            // Expired or not-yet-valid certificates set valido=false but do not stop the method;
            // verifiedCert only decides whether the success message below is logged.
            cert.checkValidity();
            verifiedCert = true;
            infoCertificato.setValido(true);
            logger.debug("------------------------------------------");
            logger.debug("VERIFICA OK! Certificato non scaduto.");
            logger.debug("------------------------------------------");

        }
        catch (CertificateExpiredException e)
        {
            logger.error("------------------------------------------");
            logger.error("VERIFICA FALLITA! Certificato scaduto.");
            logger.error("------------------------------------------");
            infoCertificato.setValido(false);

        }
        catch (CertificateNotYetValidException e)
        {
            logger.error("------------------------------------------");
            logger.error("VERIFICA FALLITA! Certificato non ancora valido.");
            logger.error("------------------------------------------");
            infoCertificato.setValido(false);
        }

        // verifyCert runs even when the date check failed.
        if (verifier.verifyCert(cert))
        {
            if (verifiedCert)
            {
                logger.debug("------------------------------------------");
                logger.debug("VERIFICA OK! Certificato firmato dalla CA abilitata");
                logger.debug("------------------------------------------");

            }
        }
        else
        {
            logger.error("------------------------------------------");
            logger.error("VERIFICA FALLITA! Certificato NON firmato dalla CA abilitata");
            logger.error("------------------------------------------");
            throw new FirmaDigitaleException(
                    "Errore: Certificato firmato da una Certification Authority non abilitata.");
        }

        String url = null;
        boolean revocato = false;

        // controllo di revoca
        // se non trovo il punto di distribuzione della CRL,
        // considero il certificato revocato!
        try
        {
            // A parsing failure, or any other exception, leaves url null, so the branch below
            // marks the certificate revoked.
            url = UtilityCertificates.getCrlDistributionPoint(cert);
            infoCertificato.setAddressCRL(url);

            logger.debug("VERIFICA REVOCA OK!");
        }
        catch (CertificateParsingException e1)
        {
            logger.error("------------------------------------------");
            logger
                    .error("VERIFICA DI REVOCA FALLITA! si è verificato un errore durante la lettura della URL della CRL");
            logger.error("------------------------------------------");
            revocato = true;
        }
        catch (Exception e)
        {
            logger.error("------------------------------------------");
            logger
                    .error("VERIFICA DI REVOCA FALLITA! si è verificato un errore durante la lettura della URL della CRL");
            logger.error("------------------------------------------");
            revocato = true;
        }

        // checkCRL returns true when the certificate is listed or when no valid CRL could be
        // obtained. With no URL the bean is set revoked, while the local revocato, used only for
        // the debug log, may stay false.
        if (url != null)
        {
            revocato = UtilityCertificates.checkCRL(cert, verifier.getCaCertificate(), url);
            infoCertificato.setRevocato(revocato);
        }
        else
        {
            infoCertificato.setRevocato(true);
        }

        // These values reach the bean only when every step above completed without throwing.
        Date notAfter = cert.getNotAfter();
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
        logger.debug("serial number: " + serialNumber);
        logger.debug("algoritmo: " + alg);
        logger.debug("issuer: " + issuerDN);
        logger.debug("public key: " + publicKey);
        logger.debug("signature alg name: " + signatureAlgName);
        logger.debug("------------------------------------------");

        infoCertificato.setValidoDa(notBefore);
        infoCertificato.setValidoFinoAl(notAfter);
        infoCertificato.setSerialNumber(serialNumber);
        infoCertificato.setIssuerDN(issuerDN);
        infoCertificato.setPublicKey(publicKey);
        infoCertificato.setSignatureAlgoritmoName(signatureAlgName);
        infoCertificato.setTipoAlgoritmo(alg);
        infoCertificato.setSubject(subject);

        // The same content _rawdata would return, handed back after the checks.
        byte[] clearText = verifier.getData();

        return clearText;
    }

    public byte[] getRawData(byte[] data) throws FirmaDigitaleException
    {
        this.data = data;
        return _rawdata();
    }

    public byte[] verify(byte[] data) throws FirmaDigitaleException
    {
        this.data = data;
        return _verify();
    }

    /**
     * Sizes the buffer from the file length cast to int and fills it with one read call;
     * IOException is wrapped with its message.
     */
    public byte[] verify(File fileIn) throws FirmaDigitaleException
    {
        FileInputStream sigFile = null;
        data = new byte[(int)fileIn.length()];

        try
        {
            sigFile = new FileInputStream(fileIn);
            sigFile.read(data);
            sigFile.close();
        }
        catch (IOException e)
        {
            logger.error(e);
            throw new FirmaDigitaleException(
                    "Errore di IO durante la lettura del file. Messaggio dettagliato (in inglese): "
                            + e);

        }
        return _verify();
    }

    /**
     * Runs _verify and returns the shared bean with dataFile set. FirmaDigitaleValidityException
     * is tolerated: the bean is marked invalid and returned with dataFile null. The integrity
     * exception and any other FirmaDigitaleException are rethrown as a new FirmaDigitaleException
     * with the cause's text; the specific catches come before the general one.
     */
    public InfoCertificatoBean getInfo(byte[] data) throws IOException, FirmaDigitaleException
    {
        this.data = data;

        byte[] dataFile = null;
        try
        {
            dataFile = _verify();
        }
        catch (FirmaDigitaleIntegrityException e)
        {
            logger.error(e);
            throw new FirmaDigitaleException("Integrita del file violata!! : " + e);
        }
        catch (FirmaDigitaleValidityException e)
        {
            logger.error(e);
            infoCertificato.setValido(false);
        }
        catch (FirmaDigitaleException e)
        {
            logger.error(e);
            throw new FirmaDigitaleException("Errore durante la verifica di validita' del file : "
                    + e);
        }

        infoCertificato.setDataFile(dataFile);
        return infoCertificato;
    }

    /**
     * Puts BouncyCastle at preference position 2; Security.insertProviderAt returns -1 and changes
     * nothing when a provider of that name is already installed, so repeated calls do not stack
     * it.
     */
    public static void setUp()
    {
        Security.insertProviderAt(new BouncyCastleProvider(), 2);
    }

    public String getPathToCA()
    {
        return pathToCA;
    }

    public void setPathToCA(String pathToCA)
    {
        this.pathToCA = pathToCA;
    }

    public String[] getEnti()
    {
        return enti;
    }

    public void setEnti(String[] enti)
    {
        this.enti = enti;
    }

    public Properties getProps()
    {
        return props;
    }

    /**
     * Replacing props does not rerun initElements, so enti and pathToCA keep the values from the
     * old properties; the new props reach only the next BCSignatureVerifier.
     */
    public void setProps(Properties props)
    {
        this.props = props;
    }

    public InfoCertificatoBean getInfoCertificato()
    {
        return infoCertificato;
    }

    public void setInfoCertificato(InfoCertificatoBean infoCertificato)
    {
        this.infoCertificato = infoCertificato;
    }

    /**
     * Hands the loaded properties to LoadCertificates and returns the string from
     * downloadCertList, which Main's download command prints.
     */
    public String updateElencoPubblico() throws IOException, FirmaDigitaleException
    {
        String caFileName = "";
        LoadCertificates lc = new LoadCertificates();
        lc.setProps(props);
        caFileName = lc.downloadCertList();
        return caFileName;
    }

}
