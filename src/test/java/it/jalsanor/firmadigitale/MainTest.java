/*
 * Runs Main.main with the verify, rawdata and info commands on .p7m files that Pki signs at run
 * time, then checks the files it writes or the text it prints. The extracted content is expected
 * next to the input, under the same name without the .p7m suffix. The info test captures
 * System.out to read the certificate fields.
 */
package it.jalsanor.firmadigitale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** I comandi verify, rawdata e info di Main, con il ca.properties fornito. */
class MainTest {

    private static final byte[] CONTENT = "contratto firmato".getBytes();

    @Test
    void verifyScriveIlContenutoAccantoAlFile() throws Exception {
        // No CRL address, valid from one day ago to 30 days ahead, issued under the test CA's
        // name.
        byte[] p7m = Pki.p7m(CONTENT, Pki.user(Pki.CA_DN, null, -1, 30));
        // An absolute path gives the input a parent folder, so the output is expected in
        // main/verify beside it.
        File inFolder = Pki.write(new File("main/verify/contratto.txt.p7m").getAbsoluteFile(), p7m);
        Main.main(new String[] { "verify", inFolder.getPath() });
        assertArrayEquals(CONTENT, Files.readAllBytes(new File("main/verify/contratto.txt").toPath()));

        // Here the name has no folder, so the output is expected in the working directory.
        Pki.write(new File("contratto.txt.p7m"), p7m);
        Main.main(new String[] { "verify", "contratto.txt.p7m" });
        assertArrayEquals(CONTENT, Files.readAllBytes(new File("contratto.txt").toPath()));
    }

    @Test
    void rawdataVerificaSoloLaFirma() throws Exception {
        // emesso da una CA che nessun ente abilita: verify lo rifiuterebbe, rawdata no
        byte[] p7m = Pki.p7m(CONTENT, Pki.user("CN=Altra CA,O=Nessuno", null, -1, 30));
        Pki.write(new File("lettera.pdf.p7m"), p7m); // nome senza cartella
        Main.main(new String[] { "rawdata", "lettera.pdf.p7m" });
        assertArrayEquals(CONTENT, Files.readAllBytes(new File("lettera.pdf").toPath()));
    }

    @Test
    void infoStampaICampiDelCertificato() throws Exception {
        File in = Pki.write(new File("main/info/doc.p7m"), Pki.p7m(CONTENT, Pki.user(Pki.CA_DN, null, -1, 30)));
        // System.out is swapped for a buffer and restored in finally, so a failing command cannot
        // leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[] { "info", in.getPath() });
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // The subject is the fixed DN that Pki.user puts on every user certificate.
        assertTrue(text.contains("Subject: CN=Mario Rossi,O=Firmatario,C=IT"), text);
        assertTrue(text.contains("Issuer DN: " + Pki.CA_DN), text);
        // RSA because Pki generates only RSA key pairs.
        assertTrue(text.contains("Alg. Type: RSA"), text);
    }
}
