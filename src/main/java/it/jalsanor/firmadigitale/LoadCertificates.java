package it.jalsanor.firmadigitale;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Classe generica di caricamento e validazione dei certificati.
 * La classe permette il caricamento dei certificati delle CA e il download
 * dell'elenco pubblico dei certificati.
 *
 */
public class LoadCertificates {

	private String[] enti;

	private Properties props;

	private String issuerDN;

  	private static Log logger = LogFactory.getLog(LoadCertificates.class);

  /**
   * Il metodo restituisce un array di certificati contenenti il certificato della CA
   * che e' responsabile del rilascio del certificato dell'utente che ha firmato il documento.
   *
   * @throws Exception input/output file, caricamento dei certificati della CA utilizzati per controllare il certificato utente
   * @return Arrai di certificati contenenti i riferimenti alle CA
   *
   */
 public X509Certificate[] listCertificates() throws Exception {
    String mainDir = "";
    X509Certificate[] certs = null;
    for(int i=0; i < enti.length; i++) {
        if( issuerDN.toLowerCase().indexOf(enti[i]) != -1 ) {
        	mainDir = props.getProperty("cafilesdir") +  props.getProperty(enti[i]);
            break;
        }
    }
      if(mainDir.equals("")) {
          logger.error("Ca non Supportata: " + issuerDN);
     	  throw new Exception("Ca non Supportata: " + issuerDN);
      }
      try {
        File dir = new File(mainDir);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                logger.debug("check file: "+ name + " on dir: "+dir.getAbsolutePath());
          if(name.endsWith(".cer") || name.endsWith(".crt") || name.endsWith(".der")) {
        	  logger.debug("loading cert: "+name);
            return true;
          } else {
            return false;
          }
          }
        };

        String[] children = dir.list(filter);
        String dirName = "";
        //Controllo dell'esistenza della directory
        if (children == null) {
          logger.error(dir.getPath()+ " è una directory inesistente");
          throw new Exception(dir.getPath()+ " è una directory inesistente");
        } else{
          for (int i=0; i<children.length; i++) {
            dirName = children[i];
            logger.debug(dirName);
          }
        }

        certs = new X509Certificate[children.length];
        for(int i=0; i<children.length; i++) {
            InputStream inStream = new FileInputStream(dir+""+System.getProperty("file.separator")+""+children[i]);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certs[i] = (X509Certificate)cf.generateCertificate(inStream);
            inStream.close();
        }

      } catch (Exception e) {
        logger.error(e);
        throw new Exception(e);
      }

      return certs;
  }

/**
 * Metodo per il download dell'elenco pubblico dei certificati a partire dall'URL dell'archivio
 * ufficiale fornito dal CNIPA.
 * Una volta scaricato e salvato l'elenco in chiaro, il metodo estrarra' il contenenuto dell'archivio
 * zip provvedendo alla sostituzione di eventuali archivi gia' esistenti nella directory prescelta.
 * I passi fondamentali previsti nel metodo si possono cosi' riassumere:
 *
 * 1) verifica dei parametri
 * 2) recupero del nome della lista certificati
 * 3) download lista firmata
 * 4) verifica lista certificati
 * 5) controlli di sicurezza sulla lista certificati
 * 6) salvataggio della lista certificati in chiaro
 * 7) restituzione in outpot del nome del file
 *
 * @return il nome del file .zip salvato
 *
 *
 */
public String downloadCertList() throws IOException, FirmaDigitaleException {

	logger.debug("inizio operazione di download lista certificati aggiornata...");

	//CONTROLLO PARAMETRO IN INGRESSO

	String cafilesdir = props.getProperty("cafilesdir");
	File cafile = new File(cafilesdir);

	//controlliamo che la directory esista
	if(!cafile.exists()) {
		logger.error("Attenzione! Il seguente path non esiste: " + cafilesdir);
		throw new FirmaDigitaleException("Attenzione! Il seguente path non esiste: " + cafilesdir);
	}

	//controlliamo che sia un path corretto
	if(!(cafilesdir.indexOf("/elencopubblico/") != -1)) {
		logger.error("Attenzione! Il seguente path non è corretto: " + cafilesdir);
		throw new FirmaDigitaleException("Attenzione! Il seguente path non è corretto: " + cafilesdir);
	}

	String destPath = props.getProperty("cafilesdir").replaceAll(("elencopubblico/"),"");

	//RECUPERO DEL NOME DELLA LISTA DEI CERTIFICATI
	URL listaSource = new URL("http://www.cnipa.gov.it/site/_files/lista%20dei%20certificati.html");

	logger.debug("recupero il nome della lista dei certificati al seguente URL: "+listaSource.toString() );

	String nomeLista = getNameListCertFromURL(listaSource);


	//controllo preventivo che la lista certificati non sia gia' stata scaricata e verificata sul sistema
	//(lo zip in chiaro si salva solo dopo la verifica)

	File listaCertSigned = new File(destPath+"/"+nomeLista);

	if (new File(destPath+"/"+nomeLista.substring(0,nomeLista.length()-4)).exists()) {
		logger.debug("la lista certificati: "+nomeLista+"  è già presente nel sistema.");
		logger.debug("aggiornamento non necessario.");
		return nomeLista;
	}

	logger.debug("nome lista certificati: "+nomeLista);

	URL urlLista = new URL("http://www.cnipa.gov.it/site/_files/" + nomeLista);

	logger.debug("download lista da URL : " + urlLista.toString() );

				InputStream in = urlLista.openStream();

				FileOutputStream fos = new FileOutputStream(listaCertSigned);
		        int byteRead;
		        while( (byteRead = in.read()) != -1 ) {
		        	fos.write( byteRead );
		        }
		        fos.close();
		        in.close();

    logger.debug("download terminato.");
    logger.debug("file salvato in: " + listaCertSigned.getAbsolutePath());

    //VERIFICA LISTA CERTIFICATI

    logger.debug("verifica in corso della lista...");

    BCSignatureVerifier bcVerifier = new BCSignatureVerifier();
    FileInputStream sigFile = null;
    byte [] data = new byte[(int)listaCertSigned.length()];
    sigFile =  new FileInputStream(listaCertSigned);

    //il buffer viene usato nel metodo verify per
    //fare un CMSSignedData
    sigFile.read(data);
    sigFile.close();

    //aggiungo BC al Security Provider
	Security.insertProviderAt(new BouncyCastleProvider(),2);


    //controllo la lista cabiata con la classe Bouncy Castle
    bcVerifier.verify(data);

    //recupero il file in chiaro
    byte[] sigBytes = bcVerifier.getData();


    if (sigBytes == null) {
    	logger.error("verifica lista certificati fallita");
    	throw new FirmaDigitaleException("verifica lista certificati fallita");
    }


    //CONTROLLO DELLA FIRMA DEL PUBBLICATORE
    logger.debug("verifica firma Bianchetti in corso...");

    //faccio il controllo per verificare che la lista sia firmata dal certificato atteso
    if (!checkZoffoliFingerPrint(bcVerifier.getCertificate())){
    	logger.error("archivio certificati contraffatto!!");
    	throw new FirmaDigitaleException("archivio certificati contraffatto!!");
    }

    logger.debug("verifica terminata.");

    // SALVATAGGIO DELLA LISTA CERTIFICATI

    //tolgo l'estensione p7m al nome della lista
    nomeLista = nomeLista.substring(0,nomeLista.length()-4);

    //file in chiaro da salvare
    File fileZip = new File(destPath+"/"+nomeLista);

    logger.debug("file in chiaro estratto: " + fileZip.toString());
    logger.debug("salvataggio del file in corso...");


    //salvo il file in chiaro
    FileOutputStream fosZip = new FileOutputStream(fileZip);
    fosZip.write(sigBytes);

    fosZip.close();

    logger.debug("file salvato in: "+fileZip.getAbsolutePath());

    logger.debug("unzip del file in corso...");

    //unzip del file per estrarre il contenuto dell'archivio zip

    unzip(fileZip, destPath);

    logger.debug("unzip terminato.");
    logger.debug("operazione terminata!");

    return nomeLista;

}


/**
*
* Restituisce il nome della lista dei certificati a partire dall'URL della pagina ufficiale.
*
*/

private String getNameListCertFromURL(URL listaSource) throws IOException {
	String name = "";
	InputStream inputStream = listaSource.openStream();
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	for(;;){
    int c = inputStream.read();
		if (c==-1)
   			break;
   			baos.write(c);
	}

	byte[] byteArray = baos.toByteArray();
	String listCertName = new String(byteArray);


	name = manageString(listCertName);

	return name;
}


/**
*
* Ritorna il nome della lista certificati infilato nella stringa in input.
*
*/

private String manageString(String file) {

		 //cerco la stringa: href= e ne ricavo l'indice
		 int i = file.indexOf("href=");
		 //prendo una sottostringa tagliando il risultato con 6 caratteri in avanti
		 String temp = file.substring(i+6);
		 //ritorno il nome (e l'URL) della lista dei certificati
		 temp = temp.substring(0,temp.indexOf("\""));
		 //rimuovo l'URL dalla stringa
		 temp = temp.substring(temp.lastIndexOf("/")+1);
		return temp;
}


/** *
 * Ritorna un Document relativo al testo XML passato come stringa.
 * @param filename il contenuto XML
 * @param validating se attivare la validazione
 * @return doc
 */
private Document parseXmlString(String filename, boolean validating) {
    Document doc = null;

    DocumentBuilderFactory factory = null;
    try {
      factory = DocumentBuilderFactory.newInstance();
    } catch (FactoryConfigurationError e) {
    	return null;
    }
    factory.setValidating(validating);
    factory.setExpandEntityReferences(false);

    try {
      //nessuna entita' esterna viene risolta
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      ByteArrayInputStream bais = new ByteArrayInputStream(filename.getBytes());

      DocumentBuilder builder = factory.newDocumentBuilder();

      doc = builder.parse(bais);
    } catch (IOException e) {
    	e.printStackTrace();
	}
	 catch(ParserConfigurationException pce) {
    	pce.printStackTrace();
    }
    catch(SAXException se) {
    	se.printStackTrace();
    }
    return doc;
  }


private void unzip(File file, String path) throws IOException {
	ZipFile zipFile = null;
	try {
		zipFile = new ZipFile (file);

		for (Enumeration entries = zipFile.entries (); entries.hasMoreElements ();) {
		      ZipEntry entry = (ZipEntry) entries.nextElement ();
		      //le entry che escono dalla directory di destinazione vengono scartate
		      if (entry.getName().indexOf("..") != -1) {
		    	logger.error("Entry non valida: "+entry.getName());
		        continue;
		      }
		      if (entry.isDirectory ()) {
		        // Ci puo' essere il caso in cui l'entry e' una directory o quindi e'
		        // necessario creare le directory sul disco
		    	logger.debug("Extracting directory: "+entry.getName());

		        (new File(path+"/"+entry.getName())).mkdirs ();
		        continue;
		      }

		      logger.debug("Extracting file: "+entry.getName());

		      copyInputStream (
		        zipFile.getInputStream (entry),
		        new BufferedOutputStream (new FileOutputStream (path+"/"+entry.getName())));
		    }

		    zipFile.close ();
	} catch (IOException ioe) {
		logger.error(ioe);
		if (zipFile != null) zipFile.close ();
		//lo zip non estratto si rimuove: il prossimo aggiornamento lo riscarica
		file.delete();
		throw ioe;
	}
}


/**
 *
 * Copia l'InputStream nel file specificato.
 *
 */

private void copyInputStream(InputStream in, OutputStream out)	throws IOException
{
  byte[] buffer = new byte[1024];
  int len;

  while((len = in.read(buffer)) >= 0)
    out.write(buffer, 0, len);

  in.close();
  out.close();
}

/**
 * Metodo di controllo che l'impronta SHA1 del certificato del firmatario sia quella attesa.
 *
 */
private boolean checkZoffoliFingerPrint(X509Certificate cert){
	String zoffoli = "F7582B2238913258A5F34FFFA06A5A268997732B";

	String certString = cert.toString();
	logger.debug("Certificato di Bianchetti: " + certString);

	MessageDigest md = null;
	try {
		md = MessageDigest.getInstance("SHA1");

		md.update(cert.getEncoded());

	} catch (CertificateEncodingException e) {
		e.printStackTrace();
		return false;
	} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
		return false;
	}

	byte[] fp = md.digest();

	String hex = toHex(fp);

	if(zoffoli.equalsIgnoreCase(hex)) {
		return true;
	}
	else {
		return false;
	}
}

/**
 * Convertitore di byte[] in HEX.
 *
 */
private String toHex(byte[] data)
{
    String digits = "0123456789abcdef";
    int length = data.length;
    StringBuffer buf = new StringBuffer();

    int i=0;
    while (i != length)
    {
        int v = data[i] & 0xff;

        buf.append(digits.charAt(v >> 4));
        buf.append(digits.charAt(v & 0xf));

        i++;
    }
    return buf.toString();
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
