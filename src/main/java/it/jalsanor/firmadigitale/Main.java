/*
 * Command-line entry point that picks a mode from the first argument and the argument count: a
 * Swing window, a download through Verifier.updateElencoPubblico, signature checking, content
 * extraction without checks, or printing certificate details. The verify, rawdata and info modes
 * each build a Verifier, which loads ca.properties first. They then read the whole named file into
 * memory and hand the bytes over. verify and rawdata write the returned content beside the input,
 * while info discards it and reads the InfoCertificatoBean that the verify call filled.
 */
package it.jalsanor.firmadigitale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Main
{
    public static void main(String args[]) throws Exception
    {
        // The length test comes first in each condition, so args[0] is never read from an empty
        // array; a known command with the wrong argument count falls through to usage.
        if (args.length == 1 && args[0].equals("gui"))
        {
            VerifierSwing vs = new VerifierSwing();
            vs.setVisible(true);
        }
        else if (args.length == 1 && args[0].equals("download"))
        {
            Verifier v = new Verifier();
            System.out.println(v.updateElencoPubblico());
        }
        else if (args.length == 2 && args[0].equals("verify"))
        {
            File fileIn = new File(args[1]);
            Verifier v = new Verifier();
            FileInputStream sigFile = null;
            byte[] data = new byte[(int)fileIn.length()];
            try
            {
                sigFile = new FileInputStream(fileIn);
                sigFile.read(data);
                sigFile.close();
            }
            catch (Exception e)
            {
                throw new Exception(e);
            }
            byte[] b = new byte[(int)fileIn.length()];
            FileInputStream fis = new FileInputStream(fileIn);
            fis.read(b);
            fis.close();
            // Throws when the signer's CA is not accepted, but an expired, not-yet-valid or
            // revoked certificate only marks the Verifier's bean, so the content is still written.
            byte[] clearFile = v.verify(b);

            // The output name drops the last extension of the input, e.g. /tmp/doc.pdf.p7m gives
            // /tmp/doc.pdf; a name with no dot makes lastIndexOf return -1 and substring throw
            // StringIndexOutOfBoundsException.
            File outFile = new File(fileIn.getAbsoluteFile().getParent()
                    + System.getProperty("file.separator")
                    + fileIn.getName().substring(0, fileIn.getName().lastIndexOf(".")));
            FileOutputStream fo = new FileOutputStream(outFile);
            fo.write(clearFile);
            fo.close();
        }
        else if (args.length == 2 && args[0].equals("rawdata"))
        {
            File fileIn = new File(args[1]);
            Verifier v = new Verifier();
            FileInputStream sigFile = null;
            byte[] data = new byte[(int)fileIn.length()];
            try
            {
                sigFile = new FileInputStream(fileIn);
                sigFile.read(data);
                sigFile.close();
            }
            catch (Exception e)
            {
                throw new Exception(e);
            }
            byte[] b = new byte[(int)fileIn.length()];
            FileInputStream fis = new FileInputStream(fileIn);
            fis.read(b);
            fis.close();
            // getRawData extracts the content without the date, CA and CRL checks that verify
            // performs.
            byte[] clearFile = v.getRawData(b);

            File outFile = new File(fileIn.getAbsoluteFile().getParent()
                    + System.getProperty("file.separator")
                    + fileIn.getName().substring(0, fileIn.getName().lastIndexOf(".")));
            FileOutputStream fo = new FileOutputStream(outFile);
            fo.write(clearFile);
            fo.close();
        }
        else if (args.length == 2 && args[0].equals("info"))
        {
            File fileIn = new File(args[1]);
            Verifier v = new Verifier();
            FileInputStream sigFile = null;
            byte[] data = new byte[(int)fileIn.length()];
            try
            {
                sigFile = new FileInputStream(fileIn);
                sigFile.read(data);
                sigFile.close();
            }
            catch (Exception e)
            {
                throw new Exception(e);
            }
            byte[] b = new byte[(int)fileIn.length()];
            FileInputStream fis = new FileInputStream(fileIn);
            fis.read(b);
            fis.close();
            // The returned content is ignored; the call is made only so that getInfoCertificato
            // afterwards holds this file's certificate data.
            v.verify(b);
            InfoCertificatoBean infoBean = v.getInfoCertificato();
      
            // Address CRL prints null when the certificate has no CRL distribution point.
            System.out.println("Address CRL: " + infoBean.getAddressCRL());
            System.out.println("Issuer DN: " + infoBean.getIssuerDN());
            System.out.println("Public Key: " + infoBean.getPublicKey());
            System.out.println("Alg. Name: " + infoBean.getSignatureAlgoritmoName());
            System.out.println("Subject: " + infoBean.getSubject());
            System.out.println("Alg. Type: " + infoBean.getTipoAlgoritmo());
            System.out.println("Serial Number: " + infoBean.getSerialNumber());
            System.out.println("Validity From: " + infoBean.getValidoDa());
            System.out.println("Validity To: " + infoBean.getValidoFinoAl());
        }
        else
        {
            usage();
        }
    }

    public static void usage()
    {
        System.out.println("Usage: ");
        System.out.println(" gui (Attiva la versione Swing)");
        System.out.println(" download (Scarica la lista aggiornata delle CA)");
        System.out.println(" verify < file> (Verifica il file firmato)");
        System.out.println(" info < file> (Riporta le info del certificato presente nel file)");
    }

}
