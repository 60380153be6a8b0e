/*
 * Gives access to the current Windows user's personal certificate store through the SunMSCAPI
 * provider. getTableEntries loads the store and renames each private-key entry so its alias
 * carries a number taken from its certificate. It then passes the store to Util.getTableEntries
 * and keeps the resulting alias list and the loaded store in fields. init only loads the store.
 * The key and certificate lookups read the stored KeyStore, so init or getTableEntries must
 * succeed first.
 */
package zalreza.sign;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import sun.security.mscapi.SunMSCAPI;

public class WindowsStore implements WebsignerKeystore {

    private static Provider provider = new SunMSCAPI();
    private static String storeType = "WINDOWS-MY";
    private List<String> aliases = null;
    private KeyStore keyStore = null;

    @Override
    public TableEntriesBean getTableEntries(final boolean checkValidity, final String withCommonName, String keyUsageType, String voterType) {
        // This local shadows the field, which is set only after the table is built; a failure
        // leaves the field unchanged.
        KeyStore keyStore = null;
        TableEntriesBean bean = null;

        try {
            keyStore = KeyStore.getInstance(storeType, provider);
            try {
                // The Windows store takes no stream or password. A CertificateException returns
                // null before either field is touched.
                keyStore.load(null, null);
            } catch (CertificateException e) {
                return null;
            }

            // make aliases unique by appending the certificate hash code
            try {
                // The rename reads private JDK internals by reflection: the keyStoreSpi field,
                // then the entries on the MY store's enclosing class, then each entry's certChain
                // and alias. Any failure is printed and the original aliases are kept.
                Class clazz = keyStore.getClass();
                Field spiField = clazz.getDeclaredField("keyStoreSpi");
                spiField.setAccessible(true);
                KeyStoreSpi keyStoreSpi = (KeyStoreSpi) spiField.get(keyStore);

                if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreSpi.getClass().getName())) {
                    Class keyStoreClass = keyStoreSpi.getClass()
                            .getEnclosingClass();
                    Field privateKeysField = keyStoreClass
                            .getDeclaredField("entries");
                    privateKeysField.setAccessible(true);
                    Collection privateKeys = (Collection) privateKeysField
                            .get(keyStoreSpi);

                    for (Object entry : privateKeys) {
                        Field certchainField = entry.getClass()
                                .getDeclaredField("certChain");
                        certchainField.setAccessible(true);
                        X509Certificate[] certChain = (X509Certificate[]) certchainField
                                .get(entry);
                        // The suffix is the first certificate's hash code in decimal, so alias
                        // "Signer" with hash 12345 becomes "Signer - 12345". An alias already
                        // equal to that number is left unchanged.
                        String thumbprint = Integer
                                .toString(certChain[0].hashCode());
                        Field aliasField = entry.getClass()
                                .getDeclaredField("alias");
                        aliasField.setAccessible(true);
                        String currentAlias = (String) aliasField.get(entry);

                        if (!currentAlias.equals(thumbprint)) {
                            currentAlias += " - " + thumbprint;
                            aliasField.set(entry, currentAlias);
                        }

                    }
                }
            } catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }

            // Util enumerates the store after the rename, so the listed aliases carry the
            // suffixes.
            bean = Util.getTableEntries(keyStore, checkValidity,
                    withCommonName, keyUsageType, voterType);
            this.aliases = bean.getAliases();
            this.keyStore = keyStore;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        return bean;
    }

    public PrivateKey getPrivateKey(String alias) {

        try {
            // No password is passed. An unknown alias gives null, and any exception, including a
            // failed PrivateKey cast, is printed and also returns null.
            Key key = keyStore.getKey(alias, null);
            if (key == null) {
                return null;
            } else {
                return ((PrivateKey) key);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String init(String keystorePath, char[] password) {
        try {
            KeyStore keyStore = KeyStore.getInstance(storeType, provider);
            keyStore.load(null, null);
            this.keyStore = keyStore;
            return "success";
        } catch (IOException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    public List<String> getAliasesList() {
        // Null until getTableEntries succeeds.
        return this.aliases;
    }

    @Override
    public KeystoreEntry getKeyStoreEntry(String alias, JFrame parent) {
        // parent is not used. The private key comes from getPrivateKey and may be null.
        KeystoreEntry keyStoreEntry = new KeystoreEntry(keyStore, alias);
        keyStoreEntry.setPrivateKey(getPrivateKey(alias));
        return keyStoreEntry;
    }

    public Certificate getCertificate(String alias) {
        Certificate cert = null;
        try {
            cert = keyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cert;
    }
}
