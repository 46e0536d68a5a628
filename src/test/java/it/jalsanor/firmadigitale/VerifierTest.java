/*
 * Serves CRLs on the loopback address, over HTTP from the FILES map and over LDAP from an
 * in-memory directory under o=prova. It builds one CRL URL for each. revoke replaces the CRL in
 * both places at once, so the most recent call decides what every CRL URL returns. The tests sign
 * content with certificates that point at these URLs, or at bad ones. They then check validity,
 * revocation, extracted content and the exceptions that Verifier and VerifierWSA raise on
 * tampered, unsigned, certificate-less or foreign-CA files.
 */
package it.jalsanor.firmadigitale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** Le chiamate di libreria Verifier e VerifierWSA, con le CRL servite via HTTP e LDAP su 127.0.0.1. */
class VerifierTest {

    private static final byte[] CONTENT = "contenuto firmato".getBytes();
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static HttpServer http;
    private static InMemoryDirectoryServer ldap;
    private static String httpCrl;
    private static String ldapCrl;

    @BeforeAll
    static void servers() throws Exception {
        http = Pki.serve(FILES);
        // The path matches the /ca.crl key that revoke fills in FILES.
        httpCrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl";
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=prova");
        // Port 0 picks a free port, read back with getListenPort once listening has started.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // The base entry must exist before cn=ca can be added beneath it.
        ldap.add(new Entry("o=prova", new Attribute("objectClass", "organization"), new Attribute("o", "prova")));
        ldap.startListening();
        // The part after '?' names the attribute that holds the CRL.
        ldapCrl = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=ca,o=prova?certificateRevocationList";
    }

    @AfterAll
    static void stop() {
        http.stop(0);
        ldap.shutDown(true);
    }

    /** Pubblica una CRL con i certificati dati revocati, via HTTP e via LDAP. */
    private static void revoke(X509Certificate... certs) throws Exception {
        BigInteger[] serials = new BigInteger[certs.length];
        for (int i = 0; i < certs.length; i++) {
            serials[i] = certs[i].getSerialNumber();
        }
        // Signed with the CA key, so the CRL verifies against the CA certificate.
        byte[] crl = Pki.crl(Pki.CA_KEYS.getPrivate(), serials);
        FILES.put("/ca.crl", crl);
        // Removes the entry from an earlier call, so the add below does not collide with it.
        ldap.deleteSubtree("cn=ca,o=prova");
        // The CRL is stored under both the plain and the ;binary attribute name, so a lookup of
        // either form finds it.
        ldap.add(new Entry("cn=ca,o=prova", new Attribute("objectClass", "top", "applicationProcess", "pkiCA"), new Attribute("cn", "ca"),
                new Attribute("certificateRevocationList", crl), new Attribute("certificateRevocationList;binary", crl)));
    }

    @Test
    void getInfoLeggeLaRevocaViaHttpELdap() throws Exception {
        // Good and revoked certificates differ only in serial, so the CRL alone tells them apart.
        X509Certificate[] good = { Pki.user(Pki.CA_DN, httpCrl, -1, 30), Pki.user(Pki.CA_DN, ldapCrl, -1, 30) };
        X509Certificate[] revoked = { Pki.user(Pki.CA_DN, httpCrl, -1, 30), Pki.user(Pki.CA_DN, ldapCrl, -1, 30) };
        revoke(revoked);
        // i = 0 checks the HTTP address and i = 1 the LDAP one.
        for (int i = 0; i < 2; i++) {
            InfoCertificatoBean info = new Verifier().getInfo(Pki.p7m(CONTENT, good[i]));
            assertArrayEquals(CONTENT, info.getDataFile());
            assertEquals(i == 0 ? httpCrl : ldapCrl, info.getAddressCRL());
            assertFalse(info.isRevocato(), info.getAddressCRL());
            assertTrue(info.isValido());
            assertEquals(good[i].getSerialNumber(), info.getSerialNumber());
            // The revoked twin, served by the same CRL, must be reported as revoked.
            assertTrue(new Verifier().getInfo(Pki.p7m(CONTENT, revoked[i])).isRevocato(), revoked[i].toString());
        }
    }

    @Test
    void verifierWsaVerificaEDaLeInfo() throws Exception {
        X509Certificate cert = Pki.user(Pki.CA_DN, httpCrl, -1, 30);
        revoke(cert);
        byte[] p7m = Pki.p7m(CONTENT, cert);
        VerifierWSA wsa = new VerifierWSA(); // uno solo: la scadenza del primo certificato non resta al secondo
        // Valid from 30 days ago until yesterday, so it is expired.
        assertFalse(wsa.getInfo(Pki.p7m(CONTENT, Pki.user(Pki.CA_DN, httpCrl, -30, -1))).isValido());
        // verify returns the content even though this certificate is in the CRL. Only getInfo
        // reports the revocation.
        assertArrayEquals(CONTENT, wsa.verify(p7m));
        InfoCertificatoBean info = wsa.getInfo(p7m);
        assertArrayEquals(CONTENT, info.getDataFile());
        assertTrue(info.isValido());
        assertTrue(info.isRevocato());
        assertEquals("CN=Mario Rossi,O=Firmatario,C=IT", info.getSubject());
    }

    @Test
    void unFileAlteratoONonFirmatoVieneRifiutato() throws Exception {
        byte[] p7m = Pki.p7m(CONTENT, Pki.user(Pki.CA_DN, null, -1, 30));
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset inside the
        // encoding.
        String text = new String(p7m, "ISO-8859-1");
        // Flipping the low bit of the content's first byte breaks the digest while leaving the
        // structure readable.
        p7m[text.indexOf("contenuto")] ^= 1;
        assertThrows(FirmaDigitaleIntegrityException.class, () -> new Verifier().verify(p7m));
        // The bare content is not CMS at all.
        assertThrows(FirmaDigitaleIntegrityException.class, () -> new Verifier().verify(CONTENT));
        FirmaDigitaleException e = assertThrows(FirmaDigitaleException.class, () -> new VerifierWSA().getInfo(CONTENT));
        assertTrue(e.getMessage().startsWith("Integrita del File violata!!"), e.getMessage());

        CMSSignedDataGenerator g = new CMSSignedDataGenerator(); // firmato senza includere il certificato
        g.addSigner(Pki.USER_KEYS.getPrivate(), Pki.user(Pki.CA_DN, null, -1, 30), CMSSignedDataGenerator.DIGEST_SHA256);
        // No addCertificatesAndCRLs call, so the file carries a signature but no certificate.
        byte[] noCert = g.generate(new CMSProcessableByteArray(CONTENT), true, "BC").getEncoded();
        e = assertThrows(FirmaDigitaleException.class, () -> new Verifier().verify(noCert));
        assertTrue(e.getMessage().contains("Certificato del firmatario assente"), e.getMessage());
    }

    @Test
    void unaCaNonAbilitataVieneRifiutata() throws Exception {
        // nessun ente nel DN; poi un ente abilitato la cui cartella non c'e'
        for (String issuer : new String[] { "CN=Altra CA,O=Nessuno", "CN=CA,O=Aruba,C=IT" }) {
            // The certificate is still signed by the CA key; only the issuer name differs from one
            // that is accepted.
            byte[] p7m = Pki.p7m(CONTENT, Pki.user(issuer, null, -1, 30));
            FirmaDigitaleException e = assertThrows(FirmaDigitaleException.class, () -> new Verifier().verify(p7m));
            assertTrue(e.getMessage().contains("Certification Authority non abilitata"), e.getMessage());
        }
    }

    @Test
    void scadenzaESenzaUnaCrlValidaIlCertificatoERevocato() throws Exception {
        // With no arguments, every CRL URL serves an empty CRL signed by the CA.
        revoke();
        // Signed with the user key, so it does not verify against the CA.
        FILES.put("/altra.crl", Pki.crl(Pki.USER_KEYS.getPrivate())); // non firmata dalla CA
        Verifier v = new Verifier(); // uno solo: la scadenza del primo certificato non resta ai successivi
        // The empty CRL lists nothing, so the expired certificate is not revoked, only invalid.
        InfoCertificatoBean expired = v.getInfo(Pki.p7m(CONTENT, Pki.user(Pki.CA_DN, httpCrl, -30, -1)));
        assertFalse(expired.isValido());
        assertFalse(expired.isRevocato());

        // senza CRL, o con una CRL assente, non firmata dalla CA o dal protocollo sconosciuto: revocato
        String http = httpCrl.replace("ca.crl", "");
        // The five cases are no URL, a 404 over HTTP, the CRL signed by the wrong key, a missing
        // LDAP entry, and an unsupported scheme.
        for (String url : new String[] { null, http + "manca.crl", http + "altra.crl", ldapCrl.replace("cn=ca", "cn=manca"),
                "ftp://127.0.0.1/ca.crl" }) {
            InfoCertificatoBean info = v.getInfo(Pki.p7m(CONTENT, Pki.user(Pki.CA_DN, url, -1, 30)));
            // The address echoes the certificate's URL, null included.
            assertEquals(url, info.getAddressCRL());
            assertTrue(info.isValido(), url);
            assertTrue(info.isRevocato(), url);
            assertArrayEquals(CONTENT, info.getDataFile());
        }
    }
}
