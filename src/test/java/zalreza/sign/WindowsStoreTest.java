/*
 * Checks that WindowsStore, opened on the PKCS#12 file named by the system properties, lists the
 * certificate's name in its table and gives an entry whose key signs data that the certificate
 * then verifies.
 */
package zalreza.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * WindowsStore through the SunMSCAPI stand-in, reading the PKCS#12 file that
 * stubs/softhsm-token.sh writes.
 */
public class WindowsStoreTest {

    @Test
    public void listsTheStoresCertificateAndSignsWithIt() throws Exception {
        System.setProperty("sunmscapi.store", "stubs/token/windows-my.p12");
        System.setProperty("sunmscapi.password", "changeit");
        WindowsStore store = new WindowsStore();
        // init reports success with the string "success" rather than by a boolean or exception.
        assertEquals("success", store.init(null, null));
        TableEntriesBean bean = store.getTableEntries(true, null, null, "0");
        assertEquals("Websigner Test", bean.getTableModel().getValueAt(0, 0));
        String alias = store.getAliasesList().get(0);
        KeystoreEntry entry = store.getKeyStoreEntry(alias, null);
        assertTrue(entry.isReady());
        TestCertificates.verify(TokenStoreTest.sign(alias, entry), "token content");
    }
}
