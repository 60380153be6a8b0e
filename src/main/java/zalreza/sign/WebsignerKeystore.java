package zalreza.sign;

import java.util.List;

import javax.swing.JFrame;

/**
 * A certificate store that the signer lists and signs from.
 */
public interface WebsignerKeystore {

    /**
     * Returns a status text. The tests see "success" for a right password and "load failed" for a
     * wrong one.
     */
    String init(String keystorePath, char[] password);

    TableEntriesBean getTableEntries(boolean checkValidity, String withCommonName, String keyUsageType, String voterType);

    List<String> getAliasesList();

    KeystoreEntry getKeyStoreEntry(String alias, JFrame parent);
}
