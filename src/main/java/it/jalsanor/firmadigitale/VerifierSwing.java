/*
 * Swing front end for checking a digitally signed file: a frame with File and Strumenti menus
 * whose items all send their events to one actionPerformed handler. Open reads the chosen file
 * into memory and passes its bytes to Verifier.verify. It then reports success or the exception
 * message in a dialog, and can write the returned clear content to a second chosen file. The
 * certificate-list entry asks Verifier to refresh the public list. Both long operations run inside
 * the event handler, so the nested ProgressBar window repaints itself at once to show progress
 * while they block.
 */
package it.jalsanor.firmadigitale;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <p> VerifierSwing: interfaccia Swing per la verifica della firma digitale </p>
 *
 */
public class VerifierSwing extends JFrame implements ActionListener {

    /**
     * Uses BorderLayout so the scrolled text area added at CENTER fills the whole content area.
     */
    private JPanel topPanel;

    private JMenuBar menuBar;

    private JMenu menuFile;
    private JMenu menuStrumenti;

    /**
     * The item references are kept so actionPerformed can tell by identity which entry fired the
     * event.
     */
    private JMenuItem menuFileOpen;
    private JMenuItem menuFileExit;
    private JMenuItem menuStrumentiAggiorna;

    private JTextArea textArea;
    private JScrollPane scroll;


    public VerifierSwing() {
        setTitle("Strumento di verifica firma digitale");
        setSize(600, 200);
        setBackground(Color.gray);

        // Closing the main window ends the JVM, unlike the progress window, which is only
        // disposed.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        topPanel = new JPanel(new BorderLayout());
        getContentPane().add(topPanel);

        // Create the menu bar.
        menuBar = new JMenuBar();
        // set the menu bar
        setJMenuBar(menuBar);

        // add FILE menu
        menuFile = new JMenu("File");
        menuFile.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menuFile);
        // add STRUMENTI menu
        menuStrumenti = new JMenu("Strumenti");
        menuStrumenti.setMnemonic(KeyEvent.VK_S);
        menuBar.add(menuStrumenti);
        //add FILE ITEM'S
        menuStrumentiAggiorna = createMenuItem(menuStrumenti, 2, "Aggiorna Lista Cert", null,
                KeyEvent.VK_O, "Scarica La lista dei Certificati");
        // Items are created after their parent menus because createMenuItem attaches each one to
        // its menu. Type 2 falls to the default branch and gives a plain JMenuItem, and the key is
        // set as a mnemonic, not as an accelerator.
        menuFileOpen = createMenuItem(menuFile, 2, "Open...", null,
                KeyEvent.VK_O, "Apre un file firmato");
        menuFileExit = createMenuItem(menuFile, 2, "Exit", null,
                KeyEvent.VK_E, "Esci");

        textArea = new JTextArea();
        scroll = new JScrollPane();
        scroll.getViewport().add(textArea);
        scroll.setBounds(10, 10, 280, 180);
        topPanel.add(scroll, BorderLayout.CENTER);

    }

    /**
     * iType 0 builds a radio item, 1 a check box item, and any other value a plain item. A null
     * image or tooltip, or a key of 0 or less, skips that setting. Every item built here registers
     * this frame as its listener, so all of them end up in actionPerformed.
     */
    private JMenuItem createMenuItem(JMenu parentMenu, int iType, String sMenuItem, ImageIcon image, int acceleratorKey, String sToolTip) {

        JMenuItem menuItem;
        switch (iType) {
            case 0:
                menuItem = new JRadioButtonMenuItem();
                break;
            case 1:
                menuItem = new JCheckBoxMenuItem();
                break;
            default:
                menuItem = new JMenuItem();
                break;
        }
        menuItem.setText(sMenuItem);
        if (image != null) {
            menuItem.setIcon(image);
        }
        if (acceleratorKey > 0) {
            menuItem.setMnemonic(acceleratorKey);
        }
        if (sToolTip != null) {
            menuItem.setToolTipText(sToolTip);
        }
        menuItem.addActionListener(this);
        parentMenu.add(menuItem);

        return (menuItem);
    }

    /**
     * The three checks are independent ifs on the event source. Swing delivers the event on the
     * event dispatch thread, so the file reading, the verification and the dialogs all block the
     * interface until this method returns.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == menuFileExit) {
            System.exit(0);
        }
        if (event.getSource() == menuFileOpen) {
            JFileChooser fileChooser = new JFileChooser();
            int returnValue = fileChooser.showOpenDialog(null);
            ProgressBar pb;
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                pb = null;
                try {
                    pb = new ProgressBar(this, this);
                    pb.setVisible(true);
                    // The values 1, 5, 10, 15 and 20 move across the bar's 0..20 range set in
                    // ProgressBar, so 20 shows it full right after verification returns.
                    pb.updateBar(1);
                    Verifier v = new Verifier();
                    // The buffer is sized from the file length, and the whole buffer is handed to
                    // the verifier.
                    byte[] b = new byte[(int) file.length()];
                    pb.updateBar(5);
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(b);
                    fis.close();
                    pb.updateBar(10);
                    pb.updateBar(15);
                    // Returns the clear content that is later saved. A failure here throws, which
                    // skips the success dialog and the save prompt.
                    byte[] clearFile = v.verify(b);
                    pb.updateBar(20);

                    // dismissiamo la progress bar
                    pb.dispose();
                    // segnaliamo all'utente l'avvenuta verifica
                    JOptionPane.showMessageDialog(this, "File verificato con successo",
                            "Success", JOptionPane.INFORMATION_MESSAGE);

                    // scriviamo il risultato della verifica in un file
                    returnValue = fileChooser.showSaveDialog(null);
                    // The same chooser is reused, so the save dialog opens in the folder just
                    // browsed. Cancelling it discards the verified content without writing
                    // anything.
                    if (returnValue == JFileChooser.APPROVE_OPTION) {
                        file = fileChooser.getSelectedFile();
                        FileOutputStream fo = new FileOutputStream(file);
                        fo.write(clearFile);
                        fo.close();
                    }
                } catch (FileNotFoundException e) {
                    // FileNotFoundException must be caught before IOException because it is a
                    // subclass, or the code would not compile. Each branch prints the trace,
                    // closes the progress window and shows the exception message.
                    e.printStackTrace();
                    pb.dispose();
                    // segnaliamo all'utente l'errore
                    JOptionPane.showMessageDialog(this, e.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                } catch (FirmaDigitaleException e) {
                    e.printStackTrace();
                    pb.dispose();
                    // segnaliamo all'utente l'errore
                    JOptionPane.showMessageDialog(this, e.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                } catch (IOException e) {
                    e.printStackTrace();
                    pb.dispose();
                    // segnaliamo all'utente l'errore
                    JOptionPane.showMessageDialog(this, e.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /*###########  C O D E   F O R  AGGIORNA ELENCO CERTIFICATI  #####################*/
        if (event.getSource() == menuStrumentiAggiorna) {
            // The bar's maximum is 20, so the final value of 100 is clamped by the bar's model to
            // 20 and simply shows the bar full.
            ProgressBar pb = new ProgressBar(this, this);
            pb.setVisible(true);
            pb.updateBar(10);
            try {
                Verifier v = new Verifier();
                v.updateElencoPubblico();
                pb.updateBar(100);
                pb.dispose();
                JOptionPane.showMessageDialog(this, "Aggiornamento completato",
                    "Success", JOptionPane.INFORMATION_MESSAGE);
            } catch (FirmaDigitaleException e) {
                e.printStackTrace();
                pb.dispose();
                // segnaliamo all'utente l'errore
                JOptionPane.showMessageDialog(this, e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            } catch (IOException e) {
                e.printStackTrace();
                pb.dispose();
                // segnaliamo all'utente l'errore
                JOptionPane.showMessageDialog(this, e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * A separate top-level window, not a dialog owned by the main frame. DISPOSE_ON_CLOSE means
     * closing it releases only this window.
     */
    public static class ProgressBar extends JFrame {

        private JFrame progressFrame;
        private JProgressBar progressBar;
        private JLabel label;
        /**
         * Holds the frame that opened this progress window.
         */
        final VerifierSwing owner;

        public ProgressBar(VerifierSwing swing, JFrame parentFrame) {
            owner = swing;
            progressBar = new JProgressBar();
            setTitle("Progress");
            setSize(310, 130);
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            JPanel topPanel = new JPanel();
            topPanel.setPreferredSize(new Dimension(310, 130));
            label = new JLabel("Work in progress.");
            label.setPreferredSize(new Dimension(280, 24));
            topPanel.add(label);
            getContentPane().add(topPanel);

            progressBar.setPreferredSize(new Dimension(300, 20));

            // The final range is 0..20 with the value starting at 0, which matches the steps used
            // in actionPerformed.
            progressBar.setMaximum(0);
            progressBar.setMaximum(20);
            progressBar.setValue(0);
            // The panel uses its default FlowLayout, which sizes the bar from its preferred size
            // of 300x20.
            progressBar.setBounds(20, 25, 260, 20);
            topPanel.add(progressBar);


        }

        //si hanno bisogno di utilizzare la <code>repaint()</code> del padre e
        //di layout speciali, sara' suficcente sovrardere il metodo updateBar
        //la <code>repaint()</code> potrebbe essere richiamata piu' volte
        //per le varie tecniche di drow utilizzate da diversi componenti

        public void updateBar(int i) {
            // forza il rewite dell'etichetta di testo                            
            label.setText("Work in progress.");
            // getBounds is in the parent's coordinates, while paintImmediately expects the
            // component's own coordinates. Resetting x and y to 0 makes the rectangle cover the
            // whole label. Painting right away is needed because a normal repaint request would
            // wait until the event handler returns.
            Rectangle toRepaint = label.getBounds();
            toRepaint.x = 0;
            toRepaint.y = 0;
            label.paintImmediately(toRepaint);

            // refresh della progress bar
            progressBar.setValue(i);
            // The same origin reset applies to the bar, so the new value is drawn at once.
            toRepaint = progressBar.getBounds();
            toRepaint.x = 0;
            toRepaint.y = 0;
            progressBar.paintImmediately(toRepaint);
        }
    }
}
