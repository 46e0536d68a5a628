/*
 * Static helpers that find where a certificate's revocation list is published and check the
 * certificate against it. getCrlDistributionPoint unwraps the DER extension through
 * getExtensionValue and getStringFromGeneralNames to get a URL. checkCRL then sends http URLs to
 * checkCRL_HTTP and ldap URLs to checkCRL_LDAP. Both checks fetch a CRL, verify its signature with
 * the CA certificate's public key and ask whether the certificate is listed. They return true for
 * revoked, and also true whenever the CRL cannot be obtained or verified.
 */
package it.jalsanor.firmadigitale;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509Extensions;

public class UtilityCertificates
{

    private static Log logger = LogFactory.getLog(UtilityCertificates.class);

    /**
     * Walks the CRLDistributionPoints sequence and returns the name from the first field tagged 0
     * in any distribution point, or null when the extension or such a field is absent; any
     * exception while parsing, including a cast failure on an unexpected structure, is logged and
     * rethrown as CertificateParsingException.
     */
    public static String getCrlDistributionPoint(X509Certificate certificate) throws CertificateParsingException
    {
        try
        {
            DERObject obj = getExtensionValue(certificate, X509Extensions.CRLDistributionPoints.getId());
            if (obj == null)
            {
                return null;
            }
            ASN1Sequence distributionPoints = (ASN1Sequence)obj;

            for (int i = 0; i < distributionPoints.size(); i++)
            {
                ASN1Sequence distrPoint = (ASN1Sequence)distributionPoints.getObjectAt(i);
                for (int j = 0; j < distrPoint.size(); j++)
                {
                    ASN1TaggedObject tagged = (ASN1TaggedObject)distrPoint.getObjectAt(j);
                    if (tagged.getTagNo() == 0)
                    {
                        return getStringFromGeneralNames(tagged.getObject());
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
            throw new CertificateParsingException(e.toString());
        }
        return null;
    }

    /**
     * getExtensionValue returns the extension wrapped in a DER OCTET STRING, so two reads are
     * needed: the first yields the octet string, the second parses its contents into the actual
     * extension object; returns null when the certificate lacks the OID.
     */
    private static DERObject getExtensionValue(X509Certificate cert, String oid) throws IOException
    {
        byte[] bytes = cert.getExtensionValue(oid);
        if (bytes == null)
        {
            return null;
        }
        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
        ASN1OctetString octs = (ASN1OctetString)aIn.readObject();
        aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
        return aIn.readObject();
    }

    /**
     * Expects the implicitly tagged GeneralNames found under tag 0, reads the first GeneralName's
     * implicitly tagged contents as raw bytes and turns them into a String with the platform
     * default charset; an empty sequence gives null.
     */
    private static String getStringFromGeneralNames(DERObject names)
    {
        ASN1Sequence namesSequence = ASN1Sequence.getInstance((ASN1TaggedObject)names, false);
        if (namesSequence.size() == 0)
        {
            return null;
        }
        // xxx: potenzialmente andrebbe ciclato l'oggetto names, ad oggi
        // prendiamo solamente il primo elemento.
        DERTaggedObject taggedObject = (DERTaggedObject)namesSequence.getObjectAt(0);

        return new String(ASN1OctetString.getInstance(taggedObject, false).getOctets());

    }

    // HTTP: se la CRL non si scarica, non si legge o non e' firmata dalla CA, il certificato e' considerato revocato
    private static boolean checkCRL_HTTP(X509Certificate cert, X509Certificate caCert, String url)
    {
        // true means revoked; it becomes false only after download, parse and signature check all
        // succeed and the CRL does not list the certificate.
        boolean ris = true;
        logger.debug("get CRL from url: " + url);
        try
        {
            URL u = new URL(url);
            InputStream in = u.openStream();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509CRL crl = (X509CRL)cf.generateCRL(in);
            in.close();
            // verify throws on a bad signature before isRevoked is reached, so ris keeps its
            // initial true.
            crl.verify(caCert.getPublicKey());
            ris = crl.isRevoked(cert);
            logger.debug("verify validity from CRL: crl.isRevoked(cert)=" + ((ris) ? "true"
                    : "false"));
        }
        catch (MalformedURLException e)
        {
            logger.error(e);
        }
        catch (CertificateException e)
        {
            logger.error(e);
        }
        catch (CRLException e)
        {
            logger.error(e);
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        catch (GeneralSecurityException e)
        {
            logger.error(e);
        }
        return ris;
    }

    // LDAP: come per HTTP, senza una CRL valida il certificato e' considerato revocato
    private static boolean checkCRL_LDAP(X509Certificate cert, X509Certificate caCert, String url)
    {
        boolean risposta = true;

        // url come da standard LDAP
        String nomelistaCRL = null;
        String nomeURL = null;

        logger.debug("get CRL from url: " + url);

        String[] param = url.split("\\?");
        if (param.length != 2)
        {
            logger.error("Errore sintattico nell'indirizzo LDAP : " + url);
            return risposta;
        }
        // retriving dell'indirizzo LDAP
        nomeURL = param[0];
        // retriving del parametro listaCRL
        nomelistaCRL = param[1];

        // Set up environment for creating initial context
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, nomeURL);
        // Anonymous bind: no credentials are sent to the directory.
        env.put(Context.SECURITY_AUTHENTICATION, "none");

        try
        {
            // Istanzio il contesto
            DirContext ctx = new InitialDirContext(env);

            // attributo da restituire
            String[] attrIDs = { nomelistaCRL };
            SearchControls ctls = new SearchControls();
            ctls.setReturningAttributes(attrIDs);
            // An empty name with OBJECT_SCOPE searches only the entry named in the provider URL,
            // and the filter requires that entry to carry the attribute.
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            String filter = "(" + nomelistaCRL + "=*)";
            byte[] stringFileCRL = null;

            // eseguo la ricerca
            NamingEnumeration answer = ctx.search("", filter, ctls);
            // Only the first entry returned is used.
            if (answer.hasMore())
            {
                // analizzo il risultato
                SearchResult sr = (SearchResult)answer.next();
                Attributes ar = sr.getAttributes();

                // recupero l'attributo
                Attribute attr = ar.get(nomelistaCRL + ";binary");
                // The value is requested with the ;binary suffix and only its first value is
                // parsed; if the attribute is missing, risposta stays true with nothing logged.
                if (attr != null)
                {
                    // salvo la lista delle CRL in formato binario
                    stringFileCRL = (byte[])attr.get(0);
                    InputStream inStream = new ByteArrayInputStream(stringFileCRL);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509CRL crl = (X509CRL)cf.generateCRL(inStream);
                    inStream.close();
                    // verifico la firma della CA e se il certificato è revocato
                    crl.verify(caCert.getPublicKey());
                    risposta = crl.isRevoked(cert);

                }
            }
            else
            {
                logger.error("Errore: nessun parametro recuperato dalla chiamata remota LDAP ");
            }
        }
        catch (CertificateException e)
        {
            logger.error(e);
        }
        catch (CRLException e)
        {
            logger.error(e);
        }
        catch (NamingException e)
        {
            logger.error(e);
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        catch (GeneralSecurityException e)
        {
            logger.error(e);
        }

        return risposta;
    }

    /**
     * Dispatches on the text before '://', ignoring case; any other scheme such as https, or a URL
     * without '://', is logged and reported as revoked (true). A null url throws
     * NullPointerException.
     */
    public static boolean checkCRL(X509Certificate cert, X509Certificate caCert, String url)
    {
        boolean crl_check = true;
        String[] p = url.split("://");
        String prot = p[0];
        if (prot.equalsIgnoreCase("http"))
        {
            crl_check = checkCRL_HTTP(cert, caCert, url);
        }
        else if (prot.equalsIgnoreCase("ldap"))
        {
            crl_check = checkCRL_LDAP(cert, caCert, url);
        }
        else
        {
            logger.error("Errore: protocollo URL CRL sconosciuto: " + url);
        }
        return crl_check;
    }

}
