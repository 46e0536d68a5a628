/*
 * Builds a throwaway PKI in memory and serves files over HTTP on the loopback address. The static
 * block registers BouncyCastle, makes one CA key pair and one user key pair per JVM, and writes a
 * self-signed CA certificate to disk. Every certificate made by cert is signed with the CA private
 * key, whatever issuer name it is given. p7m signs with the user key and embeds the certificate.
 * crl signs with whatever key the caller passes. serveAsProxy changes JVM-wide proxy properties,
 * so each call must be paired with stopProxy.
 */
package it.jalsanor.firmadigitale;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpServer;

/**
 * Aiuto dei test: chiavi, certificati, CRL e file .p7m fatti al momento (i file fissi scadrebbero),
 * e un server HTTP su 127.0.0.1. La CA di prova e' posta in ./elencopubblico/infocert/, dove la
 * cerca il ca.properties fornito.
 */
final class Pki {

    /**
     * Serves as subject and issuer of the CA certificate, and as issuer of user certificates meant
     * to chain to it.
     */
    static final String CA_DN = "CN=CA di prova,O=InfoCert,C=IT";
    /**
     * A long, so fromDays * DAY is computed in long: 30 days is 2,592,000,000 ms, beyond the int
     * range.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    static final KeyPair CA_KEYS;
    static final KeyPair USER_KEYS;
    static final X509Certificate CA;

    static {
        try {
            // Registered before any "BC" lookup in cert, p7m and crl, which would otherwise fail.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            CA_KEYS = kpg.generateKeyPair();
            // Every user certificate shares this key pair; they differ only in serial, issuer
            // name, validity and CRL address.
            USER_KEYS = kpg.generateKeyPair();
            // Self-signed: subject and issuer are both CA_DN and it carries the CA's own public
            // key, valid from yesterday for 365 days.
            CA = cert(CA_DN, CA_DN, CA_KEYS, null, -1, 365);
            // Done at class load, so the CA file exists before any test that touches Pki runs the
            // verifier.
            write(new File("elencopubblico/infocert/ca.cer"), CA.getEncoded());
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions; on failure the class stays
            // unusable for every test that uses it.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Pki() {
    }

    /** Certificato di USER_KEYS firmato dalla chiave della CA, valido da/fino a oggi piu' i giorni dati. */
    static X509Certificate user(String issuer, String crlUrl, int fromDays, int toDays) throws Exception {
        return cert("CN=Mario Rossi,O=Firmatario,C=IT", issuer, USER_KEYS, crlUrl, fromDays, toDays);
    }

    private static X509Certificate cert(String subject, String issuer, KeyPair subjectKeys, String crlUrl,
            int fromDays, int toDays) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        // The serial comes from nanoTime, so certificates made one after another get different
        // serials; the CRL tells revoked from good ones by serial alone.
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        g.setIssuerDN(new X509Principal(issuer));
        g.setSubjectDN(new X509Principal(subject));
        // Offsets are in days from now. For example, (-1, 30) is valid from yesterday to a month
        // ahead, while (-30, -1) expired yesterday.
        g.setNotBefore(new Date(System.currentTimeMillis() + fromDays * DAY));
        g.setNotAfter(new Date(System.currentTimeMillis() + toDays * DAY));
        g.setPublicKey(subjectKeys.getPublic());
        g.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // With a null URL the certificate has no CRL distribution point at all.
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            // A non-critical extension with a single distribution point whose full name is the
            // URI.
            g.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(DistributionPointName.FULL_NAME, names), null, null) }));
        }
        // Always the CA private key, even when issuer names another CA.
        return g.generate(CA_KEYS.getPrivate(), "BC");
    }

    /** Il contenuto firmato con USER_KEYS, come .p7m con il certificato dato incluso. */
    static byte[] p7m(byte[] content, X509Certificate cert) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        // The signer key must match the public key in cert, which holds for certificates made by
        // user.
        g.addSigner(USER_KEYS.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA256);
        // Embeds the certificate so the signer's certificate travels inside the .p7m.
        g.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
        // true encapsulates the content, so the .p7m carries the signed bytes themselves.
        return g.generate(new CMSProcessableByteArray(content), true, "BC").getEncoded();
    }

    /** La CRL con l'issuer della CA, firmata dalla chiave data, con i numeri di serie dati revocati, in DER. */
    static byte[] crl(PrivateKey key, BigInteger... revoked) throws Exception {
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        // The issuer comes from the CA certificate so it matches the certificates it lists. A CRL
        // signed with another key still carries this name.
        g.setIssuerDN(CA.getSubjectX500Principal());
        g.setThisUpdate(new Date());
        g.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
        g.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // With no serials the CRL is empty but still signed.
        for (BigInteger serial : revoked) {
            g.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
        }
        return g.generate(key, "BC").getEncoded();
    }

    /** Serve su 127.0.0.1 i byte della mappa per percorso (decodificato, anche se chiesto via proxy); 404 altrove. */
    static HttpServer serve(Map<String, byte[]> files) throws Exception {
        // Port 0 picks a free port, which callers read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Proxied requests carry an absolute URI, but getPath keeps only the path, so the host
            // named in the URL is ignored.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Serve la mappa come il sito dell'elenco pubblico: il proxy HTTP della JVM vi manda le richieste. */
    static HttpServer serveAsProxy(Map<String, byte[]> files) throws Exception {
        HttpServer server = serve(files);
        // Any later plain-http URL opened through java.net in this JVM goes to this server,
        // whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stopProxy(HttpServer server) {
        // Clearing the properties stops later tests in the same JVM from routing HTTP to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    static File write(File file, byte[] data) throws Exception {
        // The absolute form gives a bare file name a parent, the working directory. mkdirs creates
        // any missing folders.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
