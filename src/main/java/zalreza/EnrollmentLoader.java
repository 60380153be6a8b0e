package zalreza;

/**
 * Small non-modal window that tells the user what the signer is doing. It does not block, so the
 * caller goes on with its work while it is shown.
 */
public class EnrollmentLoader extends javax.swing.JDialog {

    private javax.swing.JLabel jLabelMessage;

    public EnrollmentLoader() {
        setTitle("Web Signer");
        // Non-modal, so setVisible returns at once.
        setModal(false);
        setAlwaysOnTop(true);
        jLabelMessage = new javax.swing.JLabel("", javax.swing.SwingConstants.CENTER);
        jLabelMessage.setFont(new java.awt.Font("Calibri", 1, 12));
        getContentPane().add(jLabelMessage);
        // A fixed size rather than pack, so a longer message from change does not resize the
        // window. Text that does not fit is cut.
        setSize(300, 80);
        setLocationRelativeTo(null);
    }

    public void change(String message) {
        jLabelMessage.setText(message);
    }
}
