/*
 * Runs the signer from its main against the SoftHSM2 token. Before main runs, it writes the
 * content file and redirects System.out to capture what the signer prints. The tests, run in name
 * order, enter passwords, read the table, open the viewer, cancel exit through a security manager,
 * and finally sign. The helpers drive Swing on the event thread and poll the open windows every 50
 * milliseconds until a condition holds.
 */
package zalreza.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emas.certviewer.CertViewer;

/**
 * The signer as its start runs it, on the SoftHSM2 token that stubs/softhsm-token.sh sets up.
 * The tests run in order on the one signer that main opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebsignerTest {

    /**
     * The text area must show this exactly, and the signed content is checked against it, so the
     * newline must survive both paths.
     */
    static final String CONTENT = "Content of E:/100KB.txt\nsecond line";
    /**
     * Collects the signer's standard output, where the signature line is printed.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Volatile because checkExit writes it on the thread that called exit, while the test thread
     * polls it.
     */
    static volatile Integer exitStatus;

    @BeforeClass
    public static void start() throws Exception {
        // On a system without drive letters, E: is a relative directory under the working
        // directory, so mkdirs is needed before the write.
        new File("E:").mkdirs();
        Files.write(new File("E:/100KB.txt").toPath(), CONTENT.getBytes());
        System.setOut(new PrintStream(out, true));
        // main must return for the tests to run; its windows are found afterwards by polling.
        Websigner.main(new String[0]);
    }

    @Test
    public void test1TokenPasswordIsAskedUntilTheTokenOpens() throws Exception {
        // Each failure message has to be answered before the password dialog is looked for again.
        enterPassword("");
        answer(message("Password cannot be empty, Kindly enter token password."), JOptionPane.OK_OPTION);
        enterPassword("0000");
        answer(message("Wrong password. Please enter correct password."), JOptionPane.OK_OPTION);
        enterPassword("1234");

        Websigner signer = window(Websigner.class);
        assertEquals(CONTENT, find(signer, JTextArea.class, null).getText());
        JTable table = find(signer, JTable.class, null);
        assertEquals("Expiry Date", table.getColumnName(3));
        assertEquals("Websigner Test", table.getValueAt(0, 0));
        // The lookup matches button or label text exactly.
        for (String label : new String[]{"Content to Sign", "View Certificate", "Enroll", "Exit"}) {
            assertNotNull(label, find(signer, Component.class, label));
        }
    }

    @Test
    public void test2ViewAndEnrollAskForARow() throws Exception {
        // No row is selected until test3, so both buttons show the same prompt here; this is why
        // the run order is fixed.
        for (String button : new String[]{"View Certificate", "Enroll"}) {
            click(window(Websigner.class), button);
            answer(message("Please select the certificate"), JOptionPane.OK_OPTION);
        }
    }

    @Test
    public void test3ViewCertificateShowsTheChosenOne() throws Exception {
        Websigner signer = window(Websigner.class);
        // invokeAndWait makes sure the row is selected before the click is queued.
        SwingUtilities.invokeAndWait(() -> find(signer, JTable.class, null).setRowSelectionInterval(0, 0));
        click(signer, "View Certificate");
        CertViewer viewer = window(CertViewer.class);
        String details = find(viewer, JTextArea.class, null).getText();
        assertTrue(details, details.contains("Serial Number: " + tokenCertificate().getSerialNumber().toString(16)));
        click(viewer, "OK");
        waitUntil(() -> !viewer.isShowing() && signer.isShowing());
    }

    @Test
    public void test4ExitAndTheCloseIconEndTheProgram() throws Exception {
        // Allows every permission but turns exit into an exception that records its status, so the
        // JVM and the signer keep running; on runtimes that forbid a security manager, this call
        // throws UnsupportedOperationException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // the close icon, a button with no text, then Exit
            for (String button : new String[]{"", "Exit"}) {
                exitStatus = null;
                click(window(Websigner.class), button);
                // Because exit throws, the signer stays open for the next round and for test5.
                answer(message("Do you want to exit from Web Signer?"), JOptionPane.YES_OPTION);
                waitUntil(() -> exitStatus != null);
                assertEquals(0, (int) exitStatus);
            }
        } finally {
            // Restored even when an assertion fails, so later tests can exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void test5EnrollSignsTheContentWithTheChosenCertificateAndEnds() throws Exception {
        Websigner signer = window(Websigner.class);
        click(signer, "Enroll");
        // The signature is printed after Signed Data::, and the pattern takes the run of non-space
        // characters that follows it as the base64 PKCS#7.
        waitUntil(() -> out.toString().contains("Signed Data::"));
        Matcher signed = Pattern.compile("Signed Data::(\\S+)").matcher(out.toString());
        assertTrue(signed.find());
        TestCertificates.verify(signed.group(1), CONTENT);
        // The output also carries the hex serial and the common name in this exact layout.
        assertTrue(out.toString().contains("** " + tokenCertificate().getSerialNumber().toString(16) + "** Websigner Test"));
        // main releases the signer once it is done, and does not show it again
        waitUntil(() -> !signer.isDisplayable());
    }

    static X509Certificate tokenCertificate() throws Exception {
        try (FileInputStream in = new FileInputStream("stubs/token/cert.pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static void enterPassword(String password) throws Exception {
        PasswordDialog dialog = window(PasswordDialog.class);
        // Filling and clicking in one event-thread task means OK always sees the new text.
        SwingUtilities.invokeLater(() -> {
            find(dialog, JPasswordField.class, null).setText(password);
            find(dialog, AbstractButton.class, "OK").doClick();
        });
        waitUntil(() -> !dialog.isShowing());
    }

    static void click(Container container, String button) {
        // Asynchronous: if no button has this text, the NullPointerException happens on the event
        // thread, and the test's next wait times out.
        SwingUtilities.invokeLater(() -> find(container, AbstractButton.class, button).doClick());
    }

    /** Waits for a message that shows the text. */
    static JOptionPane message(String text) throws Exception {
        // A one-element array lets the lambda hand the pane back, because it cannot assign a local
        // variable.
        JOptionPane[] pane = new JOptionPane[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Only windows that are showing are searched, and each one yields at most its
                // first pane; the message must equal the text exactly.
                JOptionPane p = w.isShowing() ? find(w, JOptionPane.class, null) : null;
                if (p != null && text.equals(p.getMessage())) {
                    pane[0] = p;
                    return true;
                }
            }
            return false;
        });
        return pane[0];
    }

    static void answer(JOptionPane pane, int option) throws Exception {
        // Setting a value closes the dialog that holds the pane; the wait makes sure it is gone
        // before the test goes on.
        SwingUtilities.invokeLater(() -> pane.setValue(option));
        waitUntil(() -> !pane.isShowing());
    }

    static <T extends Window> T window(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Returns the first showing window of the type, in the order that
                // Window.getWindows gives.
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** The first component of the type, and with the text where one is given. */
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            // A null text matches any component of the type; text returns null for anything other
            // than a button or a label, so a search by text never matches them.
            if (type.isInstance(c) && (text == null || text.equals(text(c)))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    static String text(Component c) {
        return c instanceof AbstractButton ? ((AbstractButton) c).getText()
                : c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition) throws Exception {
        // 300 tries of 50 milliseconds give about 15 seconds, and an exception thrown by the
        // condition ends the wait at once.
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
