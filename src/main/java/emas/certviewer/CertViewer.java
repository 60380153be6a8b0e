/*
 * Turns an X.509 certificate into a plain-text summary and shows it in a read-only, scrollable
 * text area with an OK button. Subject and issuer each appear twice: as the common name that
 * X500Parser extracts, and as the full principal string. The text is built once in the
 * constructor, and the caller still has to make the dialog visible.
 */
package emas.certviewer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import zalreza.sign.X500Parser;

/**
 * Modal dialog that shows the fields of a certificate. It is always on top, as the signer dialog
 * that opens it is. OK and closing it release it, so it does not outlive the signer.
 */
public class CertViewer extends javax.swing.JDialog {

    public CertViewer(Frame owner, X509Certificate certificate) {
        super(owner, "Certificate", true);
        // Two-digit day and month, four-digit year and 24-hour time, in the JVM's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        StringBuilder details = new StringBuilder();
        details.append("Issued To: ").append(new X500Parser(certificate.getSubjectX500Principal()).getCN()).append('\n');
        details.append("Issued By: ").append(new X500Parser(certificate.getIssuerX500Principal()).getCN()).append('\n');
        details.append("Valid From: ").append(sdf.format(certificate.getNotBefore())).append('\n');
        details.append("Valid To: ").append(sdf.format(certificate.getNotAfter())).append('\n');
        // Lower-case hex with no leading zeros, so a serial of 255 shows as ff; the tests search
        // for this same form.
        details.append("Serial Number: ").append(certificate.getSerialNumber().toString(16)).append('\n');
        details.append("Signature Algorithm: ").append(certificate.getSigAlgName()).append('\n');
        details.append("Subject: ").append(certificate.getSubjectX500Principal()).append('\n');
        details.append("Issuer: ").append(certificate.getIssuerX500Principal()).append('\n');
        // Signum 1 reads the encoded key bytes as unsigned, so no minus sign appears; the bytes
        // 0x30 0x82 give 3082.
        details.append("Public Key: ").append(certificate.getPublicKey().getAlgorithm()).append(' ')
                .append(new BigInteger(1, certificate.getPublicKey().getEncoded()).toString(16));

        // Ten rows by fifty columns set the preferred size that pack uses, and the scroll pane
        // holds the long key hex.
        javax.swing.JTextArea jTextAreaDetails = new javax.swing.JTextArea(details.toString(), 10, 50);
        jTextAreaDetails.setFont(new java.awt.Font("Calibri", 0, 12));
        jTextAreaDetails.setEditable(false);
        getContentPane().add(new javax.swing.JScrollPane(jTextAreaDetails), BorderLayout.CENTER);

        javax.swing.JButton jButtonOK = new javax.swing.JButton("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        javax.swing.JPanel buttons = new javax.swing.JPanel();
        buttons.add(jButtonOK);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        setAlwaysOnTop(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Pack runs first so that centering on the owner uses the final size; a null owner centers
        // the dialog on the screen.
        pack();
        setLocationRelativeTo(owner);
    }
}
