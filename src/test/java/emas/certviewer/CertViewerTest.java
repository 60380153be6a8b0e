/*
 * Loads the token certificate from its PEM file and builds the viewer with no owner. It then finds
 * the first text area by a depth-first walk of the content pane and checks that the subject
 * principal and the hex serial appear in it. It also checks that the dialog is modal and always on
 * top.
 */
package emas.certviewer;

import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.JTextArea;

import org.junit.Test;

public class CertViewerTest {

    @Test
    public void showsTheCertificatesSubjectAndSerialNumber() throws Exception {
        X509Certificate cert;
        try (FileInputStream in = new FileInputStream("stubs/token/cert.pem")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        CertViewer viewer = new CertViewer(null, cert);
        String text = find(viewer.getContentPane());
        // The text is the assertion message, so a failure prints what the viewer showed.
        assertTrue(text, text.contains(cert.getSubjectX500Principal().toString()));
        assertTrue(text, text.contains(cert.getSerialNumber().toString(16)));
        assertTrue(viewer.isModal() && viewer.isAlwaysOnTop());
    }

    /**
     * Depth-first search that returns the first text area it meets, or null when no container
     * holds one.
     */
    private static String find(java.awt.Container container) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof JTextArea) {
                return ((JTextArea) c).getText();
            }
            if (c instanceof java.awt.Container) {
                String text = find((java.awt.Container) c);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
