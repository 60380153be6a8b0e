package zalreza.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The token stores against the SoftHSM2 token that stubs/softhsm-token.sh sets up (user PIN 1234).
 * A wrong PIN is tried before any login: once logged in, the token takes any PIN.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TokenStoreTest {

    /**
     * The user PIN the token fixture is set up with.
     */
    static final char[] PIN = "1234".toCharArray();

    /** Signs as Websigner does: the entry's provider is registered while the generator runs. */
    static String sign(String alias, KeystoreEntry entry) {
        // Added only while signing and removed in finally, so the token provider does not stay
        // registered, even when signing fails.
        Security.addProvider(entry.getProvider());
        try {
            return new PKCS7Generator(alias, "token content", entry).generator();
        } finally {
            Security.removeProvider(entry.getProvider().getName());
        }
    }

    @Test
    public void linuxStoreRefusesAWrongPinThenListsAndSignsWithTheRightOne() throws Exception {
        // A fresh store with a wrong PIN, before any login. Name order runs this method before the
        // MACStore one.
        assertEquals("load failed", new LinuxStore().init("0000".toCharArray()));

        LinuxStore store = new LinuxStore();
        assertEquals("success", store.init(PIN));
        // An empty first argument asks for no serial-and-issuer match, so all entries are listed.
        TableEntriesBean bean = store.getTableEntries("", true, null, null, "0");
        assertEquals(Arrays.asList("websigner"), store.getAliasesList());
        assertEquals("Websigner Test", bean.getTableModel().getValueAt(0, 0));
        KeystoreEntry entry = store.getKeyStoreEntry(null, "websigner", null);
        assertTrue(entry.isReady());
        TestCertificates.verify(sign("websigner", entry), "token content");
    }

    @Test
    public void macStoreOpensTheSameToken() throws Exception {
        // Runs after the Linux test, on a token that is already logged in.
        MACStore store = new MACStore();
        assertEquals("success", store.init(PIN));
        store.getTableEntries("", true, null, null, "0");
        assertEquals(Arrays.asList("websigner"), store.getAliasesList());
        assertTrue(store.getKeyStoreEntry("websigner").isReady());
    }
}
