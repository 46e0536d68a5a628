package it.jalsanor.firmadigitale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Il download dell'elenco pubblico, con il sito servito su 127.0.0.1 tramite il proxy HTTP della JVM.
 * La lista e' firmata da una chiave che non e' quella del pubblicatore: il controllo la rifiuta.
 */
class DownloadTest {

    static final String PAGE = "/site/_files/lista dei certificati.html";
    static final Map<String, byte[]> SITE = new HashMap<>();
    static HttpServer server;

    @BeforeAll
    static void proxy() throws Exception {
        server = Pki.serveAsProxy(SITE);
        new File("LISTACER_PROVA.zip.p7m").delete(); // da un'esecuzione precedente
        new File("LISTACER_PROVA.zip").delete();
        new File("LISTACER_ALTERATA.zip.p7m").delete();
    }

    @AfterAll
    static void stop() {
        Pki.stopProxy(server);
    }

    /** Pubblica sul sito la lista dal nome dato e ne restituisce i byte firmati. */
    static byte[] publish(String name) throws Exception {
        byte[] list = Pki.p7m(Pki.CA.getEncoded(), Pki.user(Pki.CA_DN, null, -1, 30));
        SITE.put(PAGE, ("<a href=\"http://www.cnipa.gov.it/site/_files/" + name + "\">lista</a>").getBytes());
        SITE.put("/site/_files/" + name, list);
        return list;
    }

    @Test
    void scaricaLaListaEApplicaIlControlloDelPubblicatore() throws Exception {
        byte[] list = publish("LISTACER_PROVA.zip.p7m");
        FirmaDigitaleException e = assertThrows(FirmaDigitaleException.class, () -> new Verifier().updateElencoPubblico());
        assertEquals("archivio certificati contraffatto!!", e.getMessage());
        assertArrayEquals(list, Files.readAllBytes(new File("LISTACER_PROVA.zip.p7m").toPath()));
        // la lista salvata ma non verificata non vale come aggiornata: si riscarica e si rifiuta di nuovo
        e = assertThrows(FirmaDigitaleException.class, () -> new Verifier().updateElencoPubblico());
        assertEquals("archivio certificati contraffatto!!", e.getMessage());
        // lo zip in chiaro, salvato solo dopo la verifica, si': non si riscarica
        Pki.write(new File("LISTACER_PROVA.zip"), Pki.CA.getEncoded());
        assertEquals("LISTACER_PROVA.zip.p7m", new Verifier().updateElencoPubblico());
    }

    @Test
    void cartellaErrataListaAlterataOSitoInErrore() throws Exception {
        Pki.write(new File("download/manca/ca.properties"), "enti=infocert\ncafilesdir=./manca/elencopubblico/\n".getBytes());
        FirmaDigitaleException e = assertThrows(FirmaDigitaleException.class,
                () -> new Verifier("download/manca").updateElencoPubblico());
        assertTrue(e.getMessage().contains("non esiste"), e.getMessage());

        Pki.write(new File("download/altra/ca.properties"), "enti=infocert\ncafilesdir=./download/\n".getBytes());
        e = assertThrows(FirmaDigitaleException.class, () -> new Verifier("download/altra").updateElencoPubblico());
        assertTrue(e.getMessage().contains("non è corretto"), e.getMessage());

        byte[] list = publish("LISTACER_ALTERATA.zip.p7m");
        list[new String(list, "ISO-8859-1").indexOf("CA di prova")] ^= 1;
        assertThrows(FirmaDigitaleIntegrityException.class, () -> new Verifier().updateElencoPubblico());

        SITE.clear();
        e = assertThrows(FirmaDigitaleException.class, () -> new VerifierWSA().updateElencoPubblico());
        assertTrue(e.getMessage().startsWith("Errore durante il download del file"), e.getMessage());
    }
}
