/*
 * Tests both forms of Util.getTableEntries, the one without a leading string and the one with it,
 * on SUN PKCS#12 stores whose aliases follow certificate order. The tests cover the expiry check,
 * the issuer filter, the key-usage filter, the class filter, selection by serial and issuer, and
 * the shape of the table. An empty leading string leaves every certificate in the list.
 */
package zalreza.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zalreza.sign.TestCertificates.certificate;
import static zalreza.sign.TestCertificates.store;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;
import javax.swing.table.TableModel;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

public class UtilTest {

    @Test
    public void expiredCertificatesAreLeftOutOnlyWhenTheCheckIsOn() throws Exception {
        KeyStore keyStore = store("SUN", certificate("CN=Valid"),
                certificate("CN=Expired", "CN=Test CA", 2, -30, -1, null, null));
        // Alias1 ran from 30 days ago to a day ago, so only the check that is on drops it.
        assertEquals(Arrays.asList("alias0"), Util.getTableEntries(keyStore, true, null, null, "0").getAliases());
        assertEquals(Arrays.asList("alias0", "alias1"), Util.getTableEntries(keyStore, false, null, null, "0").getAliases());
        // The form with the leading string drops the expired certificate in the same way when the
        // check is on.
        assertEquals(Arrays.asList("alias0"), Util.getTableEntries("", keyStore, true, null, null, "0").getAliases());
    }

    @Test
    public void issuerCommonNameMustStartWithThePrefix() throws Exception {
        KeyStore keyStore = store("SUN", certificate("CN=A", "CN=Acme Sub CA, O=Acme", 1, -1, 30, null, null),
                certificate("CN=B", "CN=Other CA", 2, -1, 30, null, null));
        // Only the certificate whose issuer CN is Acme Sub CA is kept; the one issued by Other CA
        // is left out in both forms.
        assertEquals(Arrays.asList("alias0"), Util.getTableEntries(keyStore, true, "Acme", null, "0").getAliases());
        assertEquals(Arrays.asList("alias0"), Util.getTableEntries("", keyStore, true, "Acme", null, "0").getAliases());
    }

    @Test
    public void keyUsageSelectsSigningOrEncryptionCertificates() throws Exception {
        KeyStore keyStore = store("SUN",
                certificate("CN=Sign", "CN=Test CA", 1, -1, 30, KeyUsage.nonRepudiation, null),
                certificate("CN=Enc", "CN=Test CA", 2, -1, 30, KeyUsage.dataEncipherment, null),
                certificate("CN=None"));
        // DSC keeps the nonRepudiation certificate and enc keeps the dataEncipherment one; the
        // certificate with no key usage passes only when there is no filter.
        assertEquals(Arrays.asList("alias0"), Util.getTableEntries(keyStore, true, null, "DSC", "0").getAliases());
        assertEquals(Arrays.asList("alias1"), Util.getTableEntries(keyStore, true, null, "enc", "0").getAliases());
        assertEquals(3, Util.getTableEntries(keyStore, true, null, null, "0").getAliases().size());
        assertEquals(Arrays.asList("alias0"), Util.getTableEntries("", keyStore, true, null, "DSC", "0").getAliases());
        // The form with the leading string is given ENC in upper case and still picks the
        // encipherment certificate.
        assertEquals(Arrays.asList("alias1"), Util.getTableEntries("", keyStore, true, null, "ENC", "0").getAliases());
    }

    @Test
    public void certificateClassComesFromThePolicyOrTheIssuerName() throws Exception {
        KeyStore keyStore = store("SUN",
                certificate("CN=P2", "CN=Test CA", 1, -1, 30, null, "2.16.356.100.2.2"),
                certificate("CN=P3", "CN=Test CA", 2, -1, 30, null, "2.16.356.100.2.3"),
                certificate("CN=N2", "CN=Sub CA Class 2", 3, -1, 30, null, null),
                certificate("CN=N", "CN=Sub CA", 4, -1, 30, null, null),
                certificate("CN=NII", "CN=Sub CA Class II", 5, -1, 30, null, null),
                certificate("CN=NIII", "CN=Sub CA Class III", 6, -1, 30, null, null));
        // Class 2 comes from a policy ending in 2 or from an issuer name with Class 2 or Class II.
        // Class 3 comes from a policy ending in 3, from Class III, or from Sub CA, which names no
        // class at all.
        assertEquals(Arrays.asList("alias0", "alias2", "alias4"), Util.getTableEntries("", keyStore, true, null, null, "2").getAliases());
        assertEquals(Arrays.asList("alias1", "alias3", "alias5"), Util.getTableEntries("", keyStore, true, null, null, "3").getAliases());
        // Class 0 applies no class filter, so all six are kept.
        assertEquals(6, Util.getTableEntries("", keyStore, true, null, null, "0").getAliases().size());

        // a policy that names no class 1 to 3 gives the certificate no class, and the next one
        // does not take it over
        keyStore = store("SUN",
                certificate("CN=P4", "CN=Test CA", 1, -1, 30, null, "2.16.356.100.2.4"),
                certificate("CN=P1", "CN=Test CA", 2, -1, 30, null, "2.16.356.100.2.1"),
                certificate("CN=P9", "CN=Test CA", 3, -1, 30, null, "2.16.356.100.2.9"));
        // With filter 1, only the certificate whose policy ends in 1 is listed.
        assertEquals(Arrays.asList("alias1"), Util.getTableEntries("", keyStore, true, null, null, "1").getAliases());
    }

    @Test
    public void verifyItPicksTheCertificateBySerialAndIssuer() throws Exception {
        // a serial longer than 64 bits, and a certificate after the match that does not match
        BigInteger serial = BigInteger.ONE.shiftLeft(64).add(BigInteger.valueOf(0xabc));
        KeyStore keyStore = store("SUN", certificate("CN=Other", "CN=Issuer B", 0x123, -1, 30, null, null),
                certificate("CN=Wanted", "CN=Issuer A, O=Org", serial, -1, 30, null, null),
                certificate("CN=Later", "CN=Issuer B", 0x456, -1, 30, null, null));
        // The text is the hex serial, a tilde and the issuer CN; the upper-case hex and the
        // lower-case issuer still match alias1, the only certificate listed.
        TableEntriesBean bean = Util.getTableEntries("10000000000000ABC~issuer a", keyStore, true, null, null, "0");
        assertEquals(Arrays.asList("alias1"), bean.getAliases());
        assertEquals("alias1", bean.getAliasName());
        assertTrue(bean.isStatus());
        // Column 2 shows the serial as lower-case hex, whatever case the request used.
        assertEquals("10000000000000abc", bean.getTableModel().getValueAt(0, 2));

        // No certificate has serial abc under Issuer B, so the list is empty and the status is
        // false, even though abc ends the wanted serial.
        bean = Util.getTableEntries("abc~Issuer B", keyStore, true, null, null, "0");
        assertTrue(bean.getAliases().isEmpty());
        assertFalse(bean.isStatus());

        // An empty leading string picks nothing out and lists all three.
        assertEquals(3, Util.getTableEntries("", keyStore, true, null, null, "0").getAliases().size());
    }

    @Test
    public void tableIsPaddedToSixRowsAndRowIHoldsAliasI() throws Exception {
        X509Certificate[] certificates = {certificate("CN=First"), certificate("CN=Second")};
        KeyStore keyStore = store("SUN", certificates);
        // Besides the two key entries, the store holds a trusted certificate entry and a secret
        // key entry; neither one is listed.
        keyStore.setCertificateEntry("trusted", certificate("CN=Trusted"));
        // a key entry with no certificate
        keyStore.setEntry("secret", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection(TestCertificates.PASSWORD));
        for (TableEntriesBean bean : new TableEntriesBean[]{Util.getTableEntries(keyStore, true, null, null, "0"),
                Util.getTableEntries("", keyStore, true, null, null, "0")}) {
            TableModel model = bean.getTableModel();
            // Both forms pad the table to six rows, and the rows past the listed aliases hold
            // null.
            assertEquals(6, model.getRowCount());
            assertEquals("Common Name", model.getColumnName(0));
            assertEquals(2, bean.getAliases().size());
            for (int i = 0; i < 2; i++) {
                String alias = bean.getAliases().get(i);
                // Row i column 0 holds the subject common name of the i-th listed alias.
                assertEquals(new X500Parser(((X509Certificate) keyStore.getCertificate(alias)).getSubjectX500Principal()).getCN(),
                        model.getValueAt(i, 0));
            }
            assertNull(model.getValueAt(2, 0));
            assertFalse(model.isCellEditable(0, 0));
        }
    }
}
