/*
 * Opens the window once through "Main gui", then drives it the way a user would: menu clicks, file
 * choosers and option panes. Those components are found by polling every open window until one of
 * the wanted type is showing. Swing calls run on the event thread. click returns a latch that
 * opens only after the menu action, including any modal dialogs it opened, has returned. All tests
 * share the one frame, so each test must close every dialog its action opens, or the next click
 * waits behind it.
 */
package it.jalsanor.firmadigitale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** La finestra Swing come la apre "Main gui", guidata con le API di Swing (sotto Xvfb). */
class VerifierSwingTest {

    private static final byte[] CONTENT = "contenuto dalla finestra".getBytes();
    private static VerifierSwing frame;

    @BeforeAll
    static void open() throws Exception {
        // If no VerifierSwing frame shows up within 20 seconds, showing fails the setup.
        Main.main(new String[] { "gui" });
        frame = showing(VerifierSwing.class);
    }

    @Test
    void apreUnFileFirmatoESalvaIlContenuto() throws Exception {
        File in = Pki.write(new File("gui/buono.txt.p7m"), Pki.p7m(CONTENT, Pki.user(Pki.CA_DN, null, -1, 30)));
        File out = new File("gui/buono.txt").getAbsoluteFile();
        // Removes output from an earlier run, so the final check sees only this run's file.
        out.delete();
        // Returns at once; the action blocks on the event thread inside the modal chooser until
        // choose answers it.
        CountDownLatch done = click("Open...");
        // The first chooser picks the signed input.
        choose(in);
        JOptionPane message = showing(JOptionPane.class);
        assertEquals("File verificato con successo", close(message));
        // The next chooser receives the path where the content is saved.
        choose(out);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertArrayEquals(CONTENT, Files.readAllBytes(out.toPath()));
    }

    @Test
    void unFileNonFirmatoMostraLErroreENonScriveNulla() throws Exception {
        // Plain bytes with no CMS structure, so there is no signature to check.
        File in = Pki.write(new File("gui/nonfirmato.txt.p7m"), CONTENT);
        CountDownLatch done = click("Open...");
        choose(in);
        JOptionPane message = showing(JOptionPane.class);
        assertEquals(JOptionPane.ERROR_MESSAGE, message.getMessageType());
        assertTrue(close(message).contains("Firma non valida"));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // After the error no content file appears beside the input.
        assertFalse(new File("gui/nonfirmato.txt").exists());
    }

    @Test
    void aggiornaListaMostraLErroreDelSito() throws Exception {
        // il sito della lista, via proxy su 127.0.0.1, risponde 404 a ogni richiesta
        HttpServer site = Pki.serveAsProxy(Collections.emptyMap());
        try {
            CountDownLatch done = click("Aggiorna Lista Cert");
            JOptionPane message = showing(JOptionPane.class);
            assertEquals(JOptionPane.ERROR_MESSAGE, message.getMessageType());
            // The page name shows up URL-encoded, with %20 for the spaces.
            assertTrue(close(message).contains("lista%20dei%20certificati.html"));
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally clears the proxy properties even when an assertion fails.
            Pki.stopProxy(site);
        }
    }

    /** Clicca la voce di menu sul thread degli eventi; il latch scatta quando la sua azione e' finita. */
    private static CountDownLatch click(String text) {
        CountDownLatch done = new CountDownLatch(1);
        // Menus may also hold separators, hence the instanceof check before reading the text.
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            for (Component item : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
                    // invokeLater, not invokeAndWait: doClick can open modal dialogs, and the test
                    // thread must stay free to answer them.
                    SwingUtilities.invokeLater(() -> {
                        ((JMenuItem) item).doClick();
                        // Reached only when doClick returns, which means the action listener and
                        // its modal dialogs are done.
                        done.countDown();
                    });
                    // The first item with that text wins.
                    return done;
                }
            }
        }
        throw new AssertionError("voce di menu mancante: " + text);
    }

    /** Sceglie il file nel JFileChooser che si e' aperto. */
    private static void choose(File file) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class);
        // Changes to Swing components go through the event thread. approveSelection closes the
        // chooser as if the user confirmed.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.getAbsoluteFile());
            chooser.approveSelection();
        });
    }

    /** Chiude il messaggio e ne restituisce il testo. */
    private static String close(JOptionPane message) throws Exception {
        // Setting a value closes the dialog that JOptionPane created, which unblocks the modal
        // call in the action.
        SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(message.getMessage());
    }

    /** Attende che un componente del tipo dato sia visibile in una finestra aperta. */
    private static <T extends Component> T showing(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                // Hidden windows are skipped, because disposed dialogs can stay in getWindows and
                // would be found again on the next step.
                Component found = window.isShowing() ? find(window, type) : null;
                if (found != null) {
                    return type.cast(found);
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so this return never yields a value. It only satisfies the generic return
        // type.
        return fail("nessun " + type.getSimpleName() + " visibile");
    }

    private static Component find(Component component, Class<?> type) {
        // Depth-first search. The window itself matches when it is of the wanted type, as the
        // VerifierSwing frame is.
        if (type.isInstance(component)) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
