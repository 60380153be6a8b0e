/*
 * Shows the content to sign in a modal, undecorated dialog, lists the signing certificates found
 * in the platform's key store, and turns the user's choice into a signature string plus
 * certificate details. The constructor reads os.name once and opens one store. Windows opens its
 * store directly, while Mac and any other system ask for a token password first through mac() or
 * linux(). Table rows are matched by index to that store's alias list, and every button handler
 * repeats the same os.name test to reach the same store. Enroll fills the WebsignerResponse and
 * then hides the dialog, which ends the modal wait in the constructor.
 */
package zalreza.sign;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import emas.certviewer.CertViewer;

import zalreza.EnrollmentLoader;
import zalreza.WebsignerRequest;
import zalreza.WebsignerResponse;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * As a modal JDialog, each setVisible(true) on this dialog blocks the caller until the dialog is
 * hidden or disposed, which is how the constructor waits for the user.
 */
public class Websigner extends javax.swing.JDialog {

    /**
     * Copied from the request once in the constructor; it is both the text shown read-only and the
     * exact string handed to the signature generator.
     */
    private String toBeSignedData;
    /**
     * Result of the most recent Enroll click; a null or blank value means the generator produced
     * nothing usable.
     */
    private String pkcs7Base64Encoded;
    private WebsignerRequest websignerRequest;
    private WebsignerResponse websignerResponse;
    /**
     * Only one of windowsStore, macStore and linuxStore is ever created, chosen by osName; the
     * other two stay null, so every handler must branch on osName the same way.
     */
    private WindowsStore windowsStore;
    /**
     * Holds the most recently opened certificate viewer; its close listener hides it rather than
     * releasing it.
     */
    CertViewer certViewer = null;
    private final String certificateType;
    private final String certificateClass;
    EnrollmentLoader loader;
    private LinuxStore linuxStore;
    private MACStore macStore;
    /**
     * Set to false when a non-empty password is tried, and to true after the password prompt is
     * cancelled or left empty.
     */
    boolean statuscheck = false;
    String aliasname = "";
    KeystoreEntry keystoreEntry = null;
    /**
     * Read from os.name once; a prefix of "Windows" or "Mac" picks those paths, and any other
     * value, such as a Linux or other Unix name, takes the linux() path.
     */
    String osName = null;

    /**
     * Builds the dialog and, on the success paths, shows it and blocks until the user finishes. On
     * failures it returns without showing it: Windows store init failure, no matching
     * certificates, a cancelled prompt, or a token that will not load. The loader is a progress
     * window that is shown while stores are read.
     */
    public Websigner(WebsignerRequest websignerRequest, WebsignerResponse websignerResponse, EnrollmentLoader loader) {
        this.loader = loader;
        // ClassLoader resource names have no leading slash, unlike the Class.getResource calls in
        // initComponents that start with "/".
        URL u = Util.class.getClassLoader().getResource("images/e_icon.png");
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(u));
        this.websignerRequest = websignerRequest;
        this.websignerResponse = websignerResponse;
        this.osName = System.getProperty("os.name");
        System.out.println("osName " + osName);
        // Both values are copied once here; the store lookups below read the same settings from
        // websignerRequest directly.
        this.certificateType = websignerRequest.getCertificateType();
        this.certificateClass = websignerRequest.getCertificateClass();
        toBeSignedData = websignerRequest.getTbs();
        // The look and feel is set before initComponents, so the components created there pick it
        // up; components that already exist would not change without a tree UI update.
        if (osName.startsWith("Windows")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new WindowsLookAndFeel());
            } catch (javax.swing.UnsupportedLookAndFeelException ex) {
                java.util.logging.Logger.getLogger(Websigner.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }
        } else {
            try {
                javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An undecorated dialog has no window frame, so this two-pixel gray line is its only
        // visible edge.
        getRootPane().setBorder(BorderFactory.createLineBorder(Color.GRAY, 2));

        // initComponents must run before any access to jTextAreaTBS or jTableCertificates below,
        // because those fields stay null until it creates them.
        initComponents();
        // pack computes the size that the centering code below reads through getWidth and
        // getHeight, and it also makes the dialog displayable, so setUndecorated in initComponents
        // has to run before this line.
        pack();
        // Because the dialog is modal, the setVisible(true) calls later in this constructor, mac()
        // and linux() do not return until the dialog is hidden.
        setModal(true);
        jTextAreaTBS.setText(toBeSignedData);
        jTextAreaTBS.setEditable(false);
        u = Util.class.getClassLoader().getResource("images/e_icon.png");
        if (u != null) {
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(u));
        }
        if (osName.startsWith("Windows")) {
            loader.setVisible(true);
            loader.change("Initiating Enrollment request....");
            windowsStore = new WindowsStore();
            // A null result is treated as failure; the message row is set in the table, but this
            // branch never calls setVisible, so the constructor returns with the dialog unseen.
            String ret = windowsStore.init(null, null);
            if (ret == null) {
                jTableCertificates.setModel(Util.getMessageDefaultTableModel("Windows Store init failed", ""));
            } else {
                // Filters come from the request: the expiry check flag, an issuer name regex, the
                // certificate type and the certificate class.
                TableEntriesBean tableEntriesBean = windowsStore.getTableEntries(websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass());

                // A null bean or an empty alias list, for example when no token is plugged in,
                // ends here: the dialog is disposed before ever being shown.
                if (tableEntriesBean == null || tableEntriesBean.getAliases().size() <= 0) {
                    loader.setVisible(false);
                    JOptionPane.showMessageDialog(this, "Sorry! Digital Signature Certificate Missing Please plugin the token & click on process to proceed with signing", "DTSigner", JOptionPane.ERROR_MESSAGE);
                    this.dispose();
                    return;
                } else {
                    jTableCertificates.setModel(tableEntriesBean.getTableModel());
                }

                // Centers the packed dialog: on a 1920x1080 screen a 490x400 dialog goes to (960 -
                // 245, 540 - 200) = (715, 340).
                Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                this.setLocation(d.width / 2 - this.getWidth() / 2, d.height / 2 - this.getHeight() / 2);
                loader.setVisible(false);
                // Blocks here until Enroll hides the dialog or Exit and Close dispose it.
                this.setVisible(true);
            }
        } else if (osName.startsWith("Mac")) {
            System.out.println("entering to Mac");
            this.mac();
        } else {
            System.out.println("entering to linux");
            this.linux();
        }

    }

    private javax.swing.JScrollPane jScrollPaneTBS;
    private javax.swing.JTextArea jTextAreaTBS;
    private javax.swing.JLabel jLabelTBS;
    private javax.swing.JButton jButtonSign;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JLabel jLabellg;
    private javax.swing.JButton viewCertificate;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JLabel jLabelLogo;
    private javax.swing.JLabel jLabelCertificateStore;

    private javax.swing.JScrollPane jScrollPaneCertificates;
    private javax.swing.JTable jTableCertificates;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;

    /**
     * Asks for the token password, opens the Mac store with it and, on success, fills the table
     * and shows this dialog modally. It retries by calling itself after a wrong or empty password,
     * so each retry builds a new store and a new prompt and adds one level to the call stack. The
     * outer call returns only after the inner one does.
     */
    public void mac() {
        keystoreEntry = null;
        macStore = new MACStore();
        PasswordDialog dlg = new PasswordDialog(this, "Enter password if token is inserted");
        dlg.setVisible(true);
        // The password and the chosen option are read as soon as the prompt's setVisible(true)
        // returns.
        char password[] = dlg.getPassword();
        // Only an OK answer with at least one character opens the store; the empty and cancel
        // cases are handled in the branches further down.
        if (dlg.getSelectedOption().equalsIgnoreCase("OK") && password != null && password.length != 0) {
            statuscheck = false;

            String macstorecheck = macStore.init(password);
            // An empty result or "fail" means the token could not be read at all; the method ends
            // after the message without showing the dialog, and no retry is made.
            if (macstorecheck.equals("") || macstorecheck.equals("fail")) {
                System.out.println("Windows Store init failed");
                JOptionPane.showMessageDialog(this, "Unable to load the token.", "Token Error", JOptionPane.ERROR_MESSAGE);
            } else {
                // Any result containing "load failed" is taken as a wrong password and starts a
                // fresh attempt.
                if (macstorecheck.contains("load failed")) {
                    JOptionPane.showMessageDialog(this, "Wrong password. Please enter correct password.", "Password Error", JOptionPane.ERROR_MESSAGE);
                    System.out.println("again calling mac");
                    this.mac();
                } else {
                    System.out.println("reaching tableEntries");
                    loader.setVisible(true);
                    loader.change("Initiating Enrollment request....");
                    // The first argument is passed as an empty string; the remaining filters are
                    // the same request values the Windows path uses.
                    TableEntriesBean tableEntriesBean = macStore.getTableEntries("", websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass());

                    if (tableEntriesBean != null) {
                        jTableCertificates.setModel(tableEntriesBean.getTableModel());
                    } else {
                        // When no bean comes back, the table shows a single message row instead of
                        // certificates; the row check in the button handlers then decides whether
                        // that row can be used.
                        jTableCertificates.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
                    }
                    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                    this.setLocation(d.width / 2 - this.getWidth() / 2, d.height / 2 - this.getHeight() / 2);

                    // Unlike the Windows path, the loader is disposed here as well as hidden,
                    // before this dialog blocks in setVisible(true).
                    loader.setVisible(false);
                    loader.dispose();
                    this.setVisible(true);
                }
            }
        } else if (dlg.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            dlg.setVisible(false);
            statuscheck = true;
        } else if (dlg.getSelectedOption().equalsIgnoreCase("OK") && password.length == 0) {
            dlg.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password cannot be empty, Kindly enter token password.");
            System.out.println("again calling mac");
            this.mac();
        }
    }

    /**
     * Follows the same steps and retry rules as mac(), with a LinuxStore; the Linux key lookup in
     * the Enroll handler also receives this dialog as an argument.
     */
    public void linux() {
        keystoreEntry = null;
        linuxStore = new LinuxStore();
        PasswordDialog dlg = new PasswordDialog(this, "Enter password if token is inserted");
        dlg.setVisible(true);
        char password[] = dlg.getPassword();
        if (dlg.getSelectedOption().equalsIgnoreCase("OK") && password != null && password.length != 0) {
            statuscheck = false;

            // The same result strings decide the outcome as in mac(): empty or "fail" ends, and
            // text containing "load failed" retries.
            String linuxstorecheck = linuxStore.init(password);
            if (linuxstorecheck.equals("") || linuxstorecheck.equals("fail")) {
                System.out.println("Windows Store init failed");
                JOptionPane.showMessageDialog(this, "Unable to load the token.", "Token Error", JOptionPane.ERROR_MESSAGE);
            } else {
                if (linuxstorecheck.contains("load failed")) {
                    JOptionPane.showMessageDialog(this, "Wrong password. Please enter correct password.", "Password Error", JOptionPane.ERROR_MESSAGE);
                    System.out.println("again calling linux");
                    this.linux();
                } else {
                    System.out.println("reaching tableEntries");
                    loader.setVisible(true);
                    loader.change("Initiating Enrollment request....");
                    TableEntriesBean tableEntriesBean = linuxStore.getTableEntries("", websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass());

                    if (tableEntriesBean != null) {
                        jTableCertificates.setModel(tableEntriesBean.getTableModel());
                    } else {
                        jTableCertificates.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
                    }
                    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                    this.setLocation(d.width / 2 - this.getWidth() / 2, d.height / 2 - this.getHeight() / 2);


                    // The loader is disposed before the modal setVisible(true) below blocks this
                    // thread.
                    loader.setVisible(false);
                    loader.dispose();
                    this.setVisible(true);
                }
            }
        } else if (dlg.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            dlg.setVisible(false);
            statuscheck = true;

            System.out.println("Password prompt canceled.");

        } else if (dlg.getSelectedOption().equalsIgnoreCase("OK") && password.length == 0) {
            dlg.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password cannot be empty, Kindly enter token password.");
            System.out.println("again calling linux");
            this.linux();
        }
    }

    /**
     * Creates the dialog's components, wires their listeners and lays them out.
     */
    private void initComponents() {

        // Every component is created before any listener or layout code runs, because the
        // anonymous listeners and the GroupLayout refer to these fields.
        jScrollPaneTBS = new javax.swing.JScrollPane();
        jTextAreaTBS = new javax.swing.JTextArea();
        jLabelTBS = new javax.swing.JLabel();
        viewCertificate = new javax.swing.JButton();
        jButtonSign = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jLabellg = new javax.swing.JLabel();

        jLabelLogo = new javax.swing.JLabel();
        jLabelCertificateStore = new javax.swing.JLabel();
        jScrollPaneCertificates = new javax.swing.JScrollPane();
        jTableCertificates = new javax.swing.JTable();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jButtonClose = new javax.swing.JButton();


        // setUndecorated throws if the dialog is already displayable, so these settings must run
        // before the constructor calls pack().
        setTitle("emSigner");
        setAlwaysOnTop(true);
        setUndecorated(true);
        setResizable(false);

        jTextAreaTBS.setColumns(20);
        // Style 0 is Font.PLAIN and style 1, used for the labels and buttons, is Font.BOLD.
        jTextAreaTBS.setFont(new java.awt.Font("Calibri", 0, 12)); // NOI18N
        jTextAreaTBS.setRows(2);
        jTextAreaTBS.addInputMethodListener(new java.awt.event.InputMethodListener() {
            public void inputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
            }

            public void caretPositionChanged(java.awt.event.InputMethodEvent evt) {
            }
        });
        jScrollPaneTBS.setViewportView(jTextAreaTBS);

        jLabelTBS.setFont(new java.awt.Font("Calibri", 1, 12)); // NOI18N
        jLabelTBS.setText("Content to Sign");

        // With the content area not filled but the button opaque, the button paints as a flat
        // block of this blue background with white text; the Enroll and Exit buttons use the same
        // styling.
        viewCertificate.setBackground(new java.awt.Color(0, 96, 172));
        viewCertificate.setFont(new java.awt.Font("Calibri", 1, 13));
        viewCertificate.setForeground(new java.awt.Color(255, 255, 255));
        viewCertificate.setText("View Certificate");
        viewCertificate.setToolTipText("View Certificate Details");
        viewCertificate.setBorder(null);
        viewCertificate.setContentAreaFilled(false);
        viewCertificate.setCursor(new Cursor(Cursor.HAND_CURSOR));
        viewCertificate.setFocusable(false);
        viewCertificate.setOpaque(true);
        // Shows the selected row's certificate in a separate viewer. It uses the store that
        // matches osName and quietly does nothing when the lookup throws and leaves the
        // certificate null.
        viewCertificate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Certificate certificate = null;
                String alias = null;
                if (osName.startsWith("Windows")) {
                    // getSelectedRow returns -1 with no selection, and a row past the alias list,
                    // such as the single message row shown when the list is empty (index 0 against
                    // size 0), is also refused.
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= windowsStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    // Row i of the table is matched to alias i of the store's list, so the table
                    // model must list rows in alias order.
                    alias = windowsStore.getAliasesList().get(selIndex);

                    try {
                        certificate = windowsStore.getCertificate(alias);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                } else if (osName.startsWith("Mac")) {
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= macStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    alias = macStore.getAliasesList().get(selIndex);

                    try {
                        certificate = macStore.getCertificate(alias);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                } else {
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= linuxStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    alias = linuxStore.getAliasesList().get(selIndex);

                    try {
                        certificate = linuxStore.getCertificate(alias);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                }
                if (osName.startsWith("Windows")) {
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= windowsStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    alias = windowsStore.getAliasesList().get(selIndex);

                    try {
                        certificate = windowsStore.getCertificate(alias);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                } else if (osName.startsWith("Mac")) {
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= macStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    alias = macStore.getAliasesList().get(selIndex);

                    try {
                        certificate = macStore.getCertificate(alias);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                } else {
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= linuxStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    alias = linuxStore.getAliasesList().get(selIndex);

                    try {
                        certificate = linuxStore.getCertificate(alias);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }
                }
                // A null certificate, which is what remains when the lookup threw, ends the action
                // without any message to the user.
                if (certificate == null) {
                    return;
                }
                try {
                    // A certificate that is not an X509Certificate fails the cast inside this try,
                    // and the exception is logged below instead of reaching the event thread.
                    certViewer = new CertViewer(null, (X509Certificate) certificate);
                    certViewer.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            certViewer.setVisible(false);
                        }
                    });
                    certViewer.setVisible(true);

                } catch (Exception ex) {
                    Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });


        jButtonSign.setBackground(new java.awt.Color(0, 96, 172));
        jButtonSign.setFont(new java.awt.Font("Calibri", 1, 13));
        jButtonSign.setForeground(new java.awt.Color(255, 255, 255));
        jButtonSign.setText("Enroll");
        jButtonSign.setToolTipText("Click here to enroll");
        jButtonSign.setBorder(null);
        jButtonSign.setContentAreaFilled(false);
        jButtonSign.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButtonSign.setFocusable(false);
        jButtonSign.setOpaque(true);
        // Signs with the selected certificate. It gets the key store entry for the selected alias,
        // registers the needed security providers, generates the signature and then copies the
        // signer's details into the response. A blank result shows a failure message and keeps the
        // dialog open for another try.
        jButtonSign.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String selAlias = null;
                // This local variable is the one the rest of the handler uses.
                KeystoreEntry keystoreEntry = null;
                if (osName.startsWith("Windows")) {
                    System.out.println("Windows Tab Selected");
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= windowsStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a valid certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    selAlias = windowsStore.getAliasesList().get(selIndex);
                    // The Windows lookup takes the alias and a null second argument, while the Mac
                    // lookup takes only the alias.
                    keystoreEntry = windowsStore.getKeyStoreEntry(selAlias, null);

                } else if (osName.startsWith("Mac")) {
                    System.out.println("Mac Tab Selected");
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= macStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a valid certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    selAlias = macStore.getAliasesList().get(selIndex);
                    keystoreEntry = macStore.getKeyStoreEntry(selAlias);
                } else {
                    System.out.println("Linux tab selected");
                    int selIndex = jTableCertificates.getSelectedRow();
                    if (selIndex >= linuxStore.getAliasesList().size() || selIndex < 0) {
                        System.out.println("Please select a valid certificate");
                        JOptionPane.showMessageDialog(Websigner.this, "Please select the certificate");
                        return;
                    }
                    selAlias = linuxStore.getAliasesList().get(selIndex);
                    System.out.println("Alias:: " + selAlias);
                    // The Linux lookup takes null, the alias and this dialog, in that order.
                    keystoreEntry = linuxStore.getKeyStoreEntry(null, selAlias, Websigner.this);
                }
                // A missing entry and one that reports not ready give the same message and leave
                // the dialog open.
                if (keystoreEntry == null) {
                    JOptionPane.showMessageDialog(Websigner.this, "Unable to get the Keystore");
                    return;
                }
                if (!keystoreEntry.isReady()) {
                    JOptionPane.showMessageDialog(Websigner.this, "Unable to get the Keystore");
                    return;
                }
                java.security.Provider provider = keystoreEntry.getProvider();

                // addProvider does nothing and returns -1 when a provider of the same name is
                // already installed, so repeated Enroll clicks do not stack BouncyCastle copies.
                Security.addProvider(new BouncyCastleProvider());

                // Stays -1 both when the provider was already installed and when adding it threw,
                // and in both cases it is not removed afterwards.
                int providerPosition = -1;
                try {
                    // The entry's own provider, when none of its name is installed yet, is
                    // registered only for the duration of signing and removed right after
                    // generator() returns.
                    providerPosition = Security.addProvider(provider);
                } catch (Exception e) {
                    System.out.println(e.getLocalizedMessage());
                }

                PKCS7Generator pkcs7Generator = new PKCS7Generator(selAlias, toBeSignedData, keystoreEntry);
                // The result is checked further down: null or whitespace-only output is reported
                // as a cancelled or failed signature.
                pkcs7Base64Encoded = pkcs7Generator.generator();
                try {
                    // Removal is by name, so it is done only when the provider was added above. A
                    // provider of the same name that was installed earlier stays.
                    if (providerPosition != -1) {
                        Security.removeProvider(provider.getName());
                    }
                } catch (Exception e) {
                    System.out.println(e.getLocalizedMessage());
                }

                String commonName = null;
                String serialNumber = null;
                String issuedOn = null;
                String expiryDate = null;
                String issuer = null;
                // Dates come out as two-digit day, two-digit month, four-digit year and 24-hour
                // time, separated as in the pattern.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                if (keystoreEntry != null && keystoreEntry.getCertificate() != null) {
                    X509Certificate signerCertificate = (X509Certificate) keystoreEntry.getCertificate();
                    // The subject DN string is parsed with BouncyCastle's X509Name; when several
                    // CN values are present, only the first is used.
                    X509Name subject = new X509Name(signerCertificate.getSubjectDN().getName());

                    if (subject.getValues(X509Name.CN).size() > 0) {
                        commonName = subject.getValues(X509Name.CN).get(0).toString();
                    } else {
                        // This text, not null, is what the response carries when the subject has
                        // no CN.
                        commonName = "Could not be retrieved";
                    }

                    BigInteger serial = signerCertificate.getSerialNumber();
                    // The whole serial in hex, as the table shows it. For example, serial 255
                    // becomes "ff".
                    serialNumber = serial.toString(16);

                    // notBefore and notAfter give the issued and expiry dates.
                    issuedOn = dateFormat.format(signerCertificate.getNotBefore());
                    expiryDate = dateFormat.format(signerCertificate.getNotAfter());

                    X509Name issuerName = new X509Name(signerCertificate.getIssuerDN().getName());
                    // Unlike the subject, an issuer without a CN leaves issuer null in the
                    // response.
                    if (issuerName.getValues(X509Name.CN).size() > 0) {
                        issuer = issuerName.getValues(X509Name.CN).get(0).toString();
                    }
                }
                System.out.println("** " + serialNumber + "** " + commonName);
                // Whitespace-only output counts as empty: "  " trims to length 0, so it goes to
                // the failure message.
                if (pkcs7Base64Encoded != null && pkcs7Base64Encoded.trim().length() != 0) {
                    // Without a response object there is nowhere to put the result, so the dialog
                    // stays open after the message.
                    if (websignerResponse == null) {
                        System.out.println("WebsignerRespnose is null");
                        JOptionPane.showMessageDialog(Websigner.this, "WebsignerRespnose is null");
                        return;
                    } else {
                        if (pkcs7Base64Encoded != null) {
                            websignerResponse.setSignature(pkcs7Base64Encoded);
                            websignerResponse.setCommonName(commonName);
                            websignerResponse.setSerialNumber(serialNumber);
                            websignerResponse.setIssuerCommonName(issuer);
                            websignerResponse.setIssuedDate(issuedOn);
                            websignerResponse.setExpiryDate(expiryDate);
                            System.out.println("Signed Data::" + pkcs7Base64Encoded);
                        }
                        // Hiding the modal dialog releases the setVisible(true) call that is
                        // blocking in the constructor, mac() or linux(), and the caller can then
                        // read the filled response.
                        setVisible(false);
                    }
                } else {
                    JOptionPane.showMessageDialog(Websigner.this, "Signature Cancelled/Failed");

                }
            }
        });

        // Styled like the Enroll button.
        jButtonCancel.setBackground(new java.awt.Color(0, 96, 172));
        jButtonCancel.setFont(new java.awt.Font("Calibri", 1, 13));
        jButtonCancel.setForeground(new java.awt.Color(255, 255, 255));
        jButtonCancel.setText("Exit");
        jButtonCancel.setToolTipText("Click here to exit");
        jButtonCancel.setBorder(null);
        jButtonCancel.setContentAreaFilled(false);
        jButtonCancel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButtonCancel.setFocusable(false);
        jButtonCancel.setOpaque(true);
        // On Yes, Exit closes the dialog when an applet hosts the signer, and ends the standalone
        // program when there is none.
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                int c = JOptionPane.showConfirmDialog(Websigner.this, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // JOptionPane.YES_OPTION and OK_OPTION are both 0, so choosing Yes passes this
                // test; No gives 1 and closing the prompt gives -1, and both leave the dialog
                // open.
                if (c == JOptionPane.OK_OPTION) {
                    System.out.println("wsin resp-->" + websignerResponse);
                    // With no response object, Yes does nothing and the dialog stays open.
                    if (websignerResponse == null) {
                        System.out.println("WebsignerRespnose is null");
                        return;
                    } else {
                        if(websignerResponse.getApplet() != null) {
                            setVisible(false);
                            Websigner.this.dispose();
                        } else {
                            System.exit(0);
                        }
                    }
                }

            }
        });
        // Class.getResource with a leading slash resolves from the classpath root, matching the
        // images/ path the constructor loads through the class loader.
        jLabelLogo.setIcon(new ImageIcon(getClass().getResource("/images/DT_logo_mod.PNG")));

        jLabelCertificateStore.setFont(new java.awt.Font("Calibri", 1, 12));
        jLabelCertificateStore.setText("Certificate Store");

        // Style 0 keeps the certificate rows plain.
        jTableCertificates.setFont(new java.awt.Font("Calibri", 0, 12));
        jTableCertificates.setFocusable(false);
        // Single row selection guarantees that getSelectedRow names exactly the one certificate
        // the handlers look up.
        jTableCertificates.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Columns stay in model order because the user cannot drag them around.
        jTableCertificates.getTableHeader().setReorderingAllowed(false);
        jTableCertificates.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
            }

            public void mousePressed(java.awt.event.MouseEvent evt) {
            }

            public void mouseReleased(java.awt.event.MouseEvent evt) {
            }
        });
        jScrollPaneCertificates.setViewportView(jTableCertificates);
        // The column selection model is also limited to one column, in addition to the single row.
        jTableCertificates.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        jLabel4.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabel4.setForeground(new java.awt.Color(102, 102, 102));
        jLabel5.setForeground(new java.awt.Color(102, 102, 102));

        // Because the dialog has no title bar, this icon button is the only window close control.
        jButtonClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/close.png"))); // NOI18N
        jButtonClose.setBorderPainted(false);
        jButtonClose.setContentAreaFilled(false);
        // Repeats the Exit button's sequence: confirm, then dispose when an applet is present or
        // end the program when there is none.
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                int c = JOptionPane.showConfirmDialog(Websigner.this, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (c == JOptionPane.OK_OPTION) {
                    System.out.println("wsin resp-->" + websignerResponse);
                    if (websignerResponse == null) {
                        System.out.println("WebsignerRespnose is null");
                        return;
                    } else {
                        if(websignerResponse.getApplet()!=null) {
                            setVisible(false);
                            Websigner.this.dispose();
                        } else {
                            System.exit(0);
                        }
                    }
                }

            }
        });

        // GroupLayout from the swing-layout library, where add places components and groups and
        // the three numbers give minimum, preferred and maximum size.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Top row holds the logo, a stretchable gap and a 30-pixel close button. Below it are the
        // store label and a 467-pixel column with the content area, the certificate table, the
        // view button on the left and Enroll and Exit on the right.
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelLogo)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jButtonClose, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 30, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelCertificateStore, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 118, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, Short.MAX_VALUE))
                .add(layout.createSequentialGroup()
                .add(6, 6, 6)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                .add(jScrollPaneTBS, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 467, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(jScrollPaneCertificates, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 467, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(jLabel5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 53, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(viewCertificate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 122, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(jButtonSign, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 74, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(jButtonCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 72, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(org.jdesktop.layout.GroupLayout.TRAILING, jLabel4)))
                .add(jLabelTBS, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 168, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabellg))
                );
        // Linked components take the largest preferred width of the set: Enroll at 74 and Exit at
        // 72 both become 74 pixels wide.
        layout.linkSize(new java.awt.Component[]{jButtonCancel, jButtonSign}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        // Top to bottom: a 51-pixel logo row beside the close button, the content label and area,
        // the store label and a 93-pixel table, then the buttons with the two small labels under
        // them.
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelLogo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 51, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(jButtonClose))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .add(jLabelTBS)
                .add(4, 4, 4)
                .add(jScrollPaneTBS)
                .add(18, 18, 18)
                .add(jLabelCertificateStore)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPaneCertificates, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 93, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jButtonCancel)
                .add(jButtonSign, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(jLabel4)
                .add(jLabel5)))
                .add(layout.createSequentialGroup()
                .add(viewCertificate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())))
                .add(layout.createSequentialGroup()
                .add(46, 46, 46)
                .add(jLabellg)
                .addContainerGap())))
                );

        // The three action buttons share the largest preferred height of the three; Enroll and
        // View Certificate ask for 23 pixels.
        layout.linkSize(new java.awt.Component[]{jButtonCancel, jButtonSign, viewCertificate}, org.jdesktop.layout.GroupLayout.VERTICAL);

    }


    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone entry point. It reads a sample file as the content to sign and builds the
        // dialog on the event thread. The constructor shows the dialog and returns once the user is
        // done with it, so the dialog and the loader are then released.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // When the file cannot be read, this empty string is what the dialog shows and
                // signs.
                String tobesigned = "";
                try {
                    File inFile = new File("E:/100KB.txt");
                    FileInputStream fin = new FileInputStream(inFile);
                    // available() is used as the file's length, and the bytes become text with the
                    // platform's default charset on the next lines.
                    byte tobesignedData[] = new byte[fin.available()];
                    fin.read(tobesignedData);
                    fin.close();
                    tobesigned = new String(tobesignedData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                EnrollmentLoader loader = new EnrollmentLoader();
                // The request is built from the file text alone and the response from null.
                new Websigner(new WebsignerRequest(tobesigned), new WebsignerResponse(null), loader).dispose();
                loader.dispose();
            }
        });
    }

    /**
     * The constructor has already copied the content to sign and the certificate type and class,
     * so a new request changes only what later reads of this field use, such as the filters in
     * mac() and linux().
     */
    public void setWebsignerRequest(WebsignerRequest websignerRequest) {
        this.websignerRequest = websignerRequest;
    }

    /**
     * The Enroll, Exit and Close handlers read this field at click time, so a replacement made
     * before the click receives the results.
     */
    public void setWebsignerResponse(WebsignerResponse websignerResponse) {
        this.websignerResponse = websignerResponse;
    }
}
