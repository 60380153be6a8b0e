/*
 * Shows a small modal password prompt and records how the user closed it. The constructor builds
 * the components, then sends the OK button, the Cancel button and the field's own action to
 * actionPerformed. A key listener on the field maps Enter and Escape the same way. Each path
 * stores OK or CANCEL in selectedOption and hides the dialog, which returns control to the caller
 * blocked in setVisible(true), who then reads getSelectedOption and getPassword.
 */
package zalreza.sign;

public class PasswordDialog extends javax.swing.JDialog implements java.awt.event.ActionListener{

    public static final String OPTION_OK = "OK";
    public static final String OPTION_CANCEL = "CANCEL";

    public PasswordDialog(javax.swing.JDialog owner, String title) {

        super(owner, title, true);
        initComponents();

        setSize(328, 140);
        setLocationRelativeTo(owner);
        setAlwaysOnTop(true);

        // The closing handler does nothing, so the close box hides the dialog as a JDialog does by
        // default. selectedOption then keeps its previous value, which is null on first use.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
            }
        });

        jButtonOK.setActionCommand(OPTION_OK);
        jButtonOK.addActionListener(this);

        jButtonCancel.setActionCommand(OPTION_CANCEL);
        jButtonCancel.addActionListener(this);

        // This command matches neither branch of actionPerformed. Enter typed in the field is
        // handled by PasswordKeyListener instead.
        jPasswordField.setActionCommand("PASSWORD");
        jPasswordField.addActionListener(this);
        jPasswordField.addKeyListener(new PasswordKeyListener());
    }

    char[] password;
private String selectedOption;

public String getSelectedOption() {
    return selectedOption;
}

/**
 * JPasswordField returns a new array on each call, so this still works after the dialog is hidden,
 * and callers may clear the result.
 */
public char[] getPassword() {
    return jPasswordField.getPassword();
}

@Override
public void actionPerformed(java.awt.event.ActionEvent ae) {
    String command = ae.getActionCommand();
    if (command.equals(OPTION_OK)) {
        selectedOption = OPTION_OK;
        this.setVisible(false);
    } 
    else if (command.equals(OPTION_CANCEL)) 
    {
        selectedOption = OPTION_CANCEL;
        this.setVisible(false);
    }
}

private javax.swing.JButton jButtonCancel;
private javax.swing.JButton jButtonOK;
private javax.swing.JLabel jLabelPassword;
private javax.swing.JPasswordField jPasswordField;

private void initComponents() {//GEN-BEGIN:initComponents
    jLabelPassword = new javax.swing.JLabel();
    jPasswordField = new javax.swing.JPasswordField();
    jButtonOK = new javax.swing.JButton();
    jButtonCancel = new javax.swing.JButton();

    getContentPane().setLayout(null);

    jLabelPassword.setFont(new java.awt.Font("Tahoma", 1, 10));
    jLabelPassword.setText("Enter Password");
    getContentPane().add(jLabelPassword);
    jLabelPassword.setBounds(10, 30, 100, 20);

    getContentPane().add(jPasswordField);
    jPasswordField.setBounds(120, 30, 150, 20);

    jButtonOK.setText("OK");
    // The OK button carries two listeners. This one copies the field into password, and the dialog
    // itself, added in the constructor, records OK and hides the window.
    jButtonOK.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            password = jPasswordField.getPassword();
        }
    });

    getContentPane().add(jButtonOK);
    jButtonOK.setBounds(120, 60, 60, 23);

    jButtonCancel.setText("Cancel");
    getContentPane().add(jButtonCancel);
    jButtonCancel.setBounds(180, 60, 90, 23);

}//GEN-END:initComponents

final class PasswordKeyListener implements java.awt.event.KeyListener {

    @Override
    public void keyTyped(java.awt.event.KeyEvent ke) {
    }

    @Override
    public void keyPressed(java.awt.event.KeyEvent ke) {
        if (ke.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            selectedOption = OPTION_OK;
            System.out.println("selectedOption " + selectedOption);
            setVisible(false);
        }
        if (ke.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE) {
            selectedOption = OPTION_CANCEL;
            System.out.println("selectedOption " + selectedOption);
            setVisible(false);
        }
    }

    @Override
    public void keyReleased(java.awt.event.KeyEvent ke) {
    }
}
}
