/*
 * Builds Swing table content for a certificate picker from a KeyStore, plus two small GUI helpers.
 * Both getTableEntries overloads walk every alias and keep key entries that have a certificate.
 * Each one becomes a row of subject CN, issuer CN, serial and expiry date, read through
 * X500Parser, and its alias goes into a list that runs parallel to the real rows. Rows are
 * filtered by validity date, issuer prefix and key usage. The second overload also matches a
 * serial and issuer pair and a certificate class. Both pad the model to at least six rows and
 * return it with the aliases in a TableEntriesBean.
 */
package zalreza.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.swing.table.DefaultTableModel;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * This class includes static utility methods to be used in the GUI
 */
public class Util {

    /**
     * One row holding message under the single header columnHeaderName. A plain DefaultTableModel
     * leaves this cell editable.
     */
    public static javax.swing.table.TableModel getMessageDefaultTableModel(java.lang.String columnHeaderName, java.lang.String message) {
        return new DefaultTableModel(new String[][]{{message}}, new String[]{columnHeaderName});
    }

    /**
     * Loads an icon
     * @param url : icon url
     * @return image which can be used to create the icon
     */
    public static javax.swing.ImageIcon getImageIcon(String url, String altText) {
        // The class loader resolves the path from the classpath root, so it takes no leading
        // slash. A missing resource is logged to stderr and returns null, which callers must
        // handle.
        java.net.URL imgURL = Util.class.getClassLoader().getResource(url);

        if (imgURL != null) {
            return new javax.swing.ImageIcon(imgURL, altText);
        } else {
            System.err.println("Util" + " getImage : resource not found:" + url);
            return null;
        }
    }

    /**
     * This method parses the keyStore and Fetches the certificate information of the certificates present in the keyStore and populates the table.
     * @param checkValidity : Indicates whether to consider only non-expired certificates
     * @param withCommonName : The prefix the issuer common name of the certificate should start with
     * @return : The {@link TableEntriesBean} containing the information of aliases of valid certificate and information to be displayed in the table.
     */
    public static TableEntriesBean getTableEntries(java.security.KeyStore keyStore, boolean checkValidity, String withCommonName, String keyUsageType, String voterType) throws java.security.KeyStoreException {
        // Gets one entry for each real row added to the model, in the same order, so real row i
        // selects aliases.get(i).
        java.util.List<String> aliases = null;
        // get the aliases
        java.util.Enumeration<String> aliasEnum = keyStore.aliases();

        // model for the table
        DefaultTableModel model = new DefaultTableModel() {

            // cells are non-editable
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        };

        // add the column headers
        java.util.List<String> columnHeaders = new java.util.ArrayList<String>();
        columnHeaders.add("Common Name");
        columnHeaders.add("Issuer Name");
        columnHeaders.add("Serial No");
        columnHeaders.add("Expiry Date");

        Iterator<String> headerIterator = columnHeaders.iterator();
        while (headerIterator.hasNext()) {
            model.addColumn(headerIterator.next());
        }

        if (aliasEnum != null) {
            aliases = new java.util.ArrayList<String>();
            // iterate each alias and to form the table
            while (aliasEnum.hasMoreElements()) {
                String alias = aliasEnum.nextElement();
                X509Certificate cert = null;
                // not a key entry ignore it
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }
                // get the certificate, if it is not null
                cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert != null) {
                    java.util.List<String> values = new java.util.ArrayList<String>();
                    // common name
                    X500Parser subjectParser = new X500Parser(cert.getSubjectX500Principal());
                    values.add(subjectParser.getCN());
                    // issuer name
                    X500Parser issuerParser = new X500Parser(cert.getIssuerX500Principal());

                    String issuerCN = issuerParser.getCN();
                    values.add(issuerCN);
                    //Serial No
                    values.add(cert.getSerialNumber().toString());
                    // expiry date
                    DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                    values.add(formatter.format(cert.getNotAfter()));
                    // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it
                    // is unwrapped once before the CertificatePolicies SEQUENCE is read. Only the
                    // first PolicyInformation is used, and the last character of its OID becomes
                    // the class; for example, an OID ending in .2 gives "2". An IOException is
                    // printed and leaves the class null.
                    byte[] policyExtensionValue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                    String class_num = null;
                    if (policyExtensionValue != null) {
                        try {
                            ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(policyExtensionValue));
                            DEROctetString oct = (DEROctetString) aIn.readObject();
                            aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
                            ASN1Sequence obj = (ASN1Sequence) aIn.readObject();
                            if (obj.size() <= 0) {
                                System.out.println("NULL AGAIN");
                            }
                            PolicyInformation p = new PolicyInformation((ASN1Sequence) obj.getObjectAt(0));
                            String id = p.getPolicyIdentifier().getId();
                            System.out.println("id::" + id);
                            class_num = id.substring(id.length() - 1, id.length());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (issuerCN.contains("Class 1") || issuerCN.matches(".*Class I\\b.*")) {
                            class_num = "1";
                        } else if (issuerCN.contains("Class 2") || issuerCN.matches(".*Class II\\b.*")) {
                            class_num = "2";
                        } else if (issuerCN.contains("Class 3") || issuerCN.contains("Class III")) {
                            class_num = "3";
                        }
                    }
                    // checkValidity throws for an expired or not-yet-valid certificate. The
                    // catches below log it, and the add calls are skipped, so the alias is
                    // dropped.
                    try {
                        if (checkValidity) {
                            cert.checkValidity(new java.util.Date());
                        }
                        // A case-sensitive prefix test on the issuer CN, disabled by null. The
                        // continue drops this row only; the enumeration goes on.
                        if (withCommonName != null && !issuerCN.startsWith(withCommonName)) {
                            continue;
                        }// add it only if the key usage is matching
                        // The indices follow the X.509 KeyUsage bit order: 2 keyEncipherment and 3
                        // dataEncipherment for ENC, 0 digitalSignature and 1 nonRepudiation for
                        // DSC. A certificate with no KeyUsage extension yields null and is
                        // excluded from both. Any other keyUsageType, including null, accepts
                        // every certificate.
                        if (keyUsageType != null&&keyUsageType.equalsIgnoreCase("ENC")) {
                            boolean[] keyUsage = cert.getKeyUsage();
                            if (keyUsage != null && (keyUsage[2] || keyUsage[3])) {
                                aliases.add(alias);
                                model.addRow(values.toArray());
                            }
                        }else if (keyUsageType != null&&keyUsageType.equalsIgnoreCase("DSC")) {
                            boolean[] keyUsage = cert.getKeyUsage();
                            if (keyUsage != null && (keyUsage[0] || keyUsage[1])) 
                            {
                                aliases.add(alias);
                                model.addRow(values.toArray());
                            }
                        }  
                        else {
                            aliases.add(alias);
                            model.addRow(values.toArray());
                        }
                    } catch (CertificateExpiredException cee) {
                        System.out.println("Certificate Expired :: alias is " + alias);
                    } catch (CertificateNotYetValidException cnyve) {
                        System.out.println("Certificate is not yet valid :: alias is " + alias);
                    }
                }
            }
        }
        TableEntriesBean resultBean = new TableEntriesBean();
        // to fix table height (min: 6 rows)
        int numRows = model.getRowCount();
        
        // Padding rows are arrays of nulls sized to the four columns, so they render blank. For
        // example, 2 matches get 4 padding rows. Padding rows have no alias, so aliases.size()
        // counts only the real rows.
        if (numRows<6) {
            for (int index = numRows; index < 6; index++) {
                model.addRow(new String[model.getColumnCount()]);
            }
        }
        resultBean.setTableModel(model);
        resultBean.setAliases(aliases);
        return resultBean;
    }

    /**
     * Like the method above, but additionally matches the certificates against verifyIt
     * ("serialNo~issuerName") and, unless voterType is "0", against the certificate class.
     */
    public static TableEntriesBean getTableEntries(String verifyIt ,java.security.KeyStore keyStore, boolean checkValidity, String withCommonName, String keyUsageType, String voterType) throws java.security.KeyStoreException {
        java.util.List<String> aliases = null;
        // get the aliases
        java.util.Enumeration<String> aliasEnum = keyStore.aliases();
        // aliasName stays "" unless an alias matches verifyIt. finalResult becomes true once any
        // alias passes the verifyIt check, and it is returned as the bean's status.
        String aliasName="";
        boolean finalResult=false;
        // model for the table
        DefaultTableModel model = new DefaultTableModel() {

            // cells are non-editable
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        };

        // add the column headers
        java.util.List<String> columnHeaders = new java.util.ArrayList<String>();
        columnHeaders.add("Common Name");
        columnHeaders.add("Issuer Name");
        columnHeaders.add("Serial No");
        columnHeaders.add("Expiry Date");

        Iterator<String> headerIterator = columnHeaders.iterator();
        while (headerIterator.hasNext()) {
            model.addColumn(headerIterator.next());
        }
        if (aliasEnum != null) {
            aliases = new java.util.ArrayList<String>();
            // iterate each alias and to form the table
            while (aliasEnum.hasMoreElements()) {
                String alias = aliasEnum.nextElement();
                X509Certificate cert = null;
                // not a key entry ignore it
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }
                // get the certificate, if it is not null
                cert = (X509Certificate) keyStore.getCertificate(alias);
                // A missing certificate skips the alias before the verify check, so it never
                // affects finalResult.
                if (cert == null) {
                    continue;
                }
                // common name
                X500Parser subjectParser = new X500Parser(cert.getSubjectX500Principal());
                String subjectCN = subjectParser.getCN();
                // issuer name
                X500Parser issuerParser = new X500Parser(cert.getIssuerX500Principal());
                String issuerCN = issuerParser.getCN();
                // The whole serial in hex, as the table shows it, e.g. serial 255 gives "ff".
                String certSerialNo = cert.getSerialNumber().toString(16);
                String serialNo = "";
                String issuerName = "";
                boolean matched = false;
                try {
                    // verifyIt holds a serial and an issuer joined by "~", for example "1a2b~Demo
                    // CA". If there is no "~", or nothing follows it, reading splitVerify[1]
                    // throws. A null verifyIt throws here too. In either case the catch below
                    // prints the exception, and the certificate goes on to the later filters with
                    // matched and finalResult unchanged.
                    if (verifyIt.length() != 0) {
                        String[] splitVerify = verifyIt.split("~");
                        serialNo = splitVerify[0];
                        issuerName = splitVerify[1];
                    }
                    // An empty serial or issuer turns matching off. An empty verifyIt therefore
                    // lists every certificate and sets finalResult true for the first alias that
                    // reaches this point.
                    if (serialNo.isEmpty() || issuerName.isEmpty()) {
                        matched = true;
                    } else {
                        // Both parts are trimmed and compared case-insensitively with the hex
                        // serial and the issuer CN, so "1A2B ~ Demo CA" matches serial 0x1a2b.
                        // When several aliases match, aliasName keeps the last one enumerated.
                        if (serialNo.trim().equalsIgnoreCase(certSerialNo) && issuerName.trim().equalsIgnoreCase(issuerCN)) {
                            matched = true;
                            aliasName = alias;
                        }
                    }
                    // The match is recorded before the date, prefix and key-usage filters run, so
                    // finalResult can be true even when the matching certificate gets no row.
                    finalResult = finalResult || matched;
                    if (!matched) {
                        continue;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

                java.util.List<String> values = new java.util.ArrayList<String>();
                values.add(subjectCN);
                values.add(issuerCN);
                //Serial No
                values.add(certSerialNo);
                System.out.println("SERIAL NO->"+cert.getSerialNumber().toString());
                // expiry date
                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                values.add(formatter.format(cert.getNotAfter()));
                byte[] policyExtensionValue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                String class_num = null;
                if (policyExtensionValue != null) {
                    try {
                        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(policyExtensionValue));

                        DEROctetString oct = (DEROctetString) aIn.readObject();
                        aIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
                        ASN1Sequence obj = (ASN1Sequence) aIn.readObject();
                        if (obj.size() <= 0) {

                            System.out.println("NULL AGAIN");
                        }
                        PolicyInformation p = new PolicyInformation((ASN1Sequence) obj.getObjectAt(0));
                       String id = p.getPolicyIdentifier().getId();
                        System.out.println("id::" + id);
                        // the class is taken from the last digit of the policy id
                        String lastDigit = id.substring(id.length() - 1, id.length());
                        if(lastDigit.equals("1")){
                             class_num = "1";
                        }
                        if(lastDigit.equals("2")){
                             class_num = "2";

                        }
                        if(lastDigit.equals("3")){
                             class_num = "3";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Each class is tried first on the certificate's issuer CN and then on the
                    // issuer from verifyIt, before the next class is tried. For example, a CN with
                    // "Class 2" and a verifyIt issuer "Class 1 CA" give class 1. When verifyIt is
                    // empty, issuerName is empty and only the CN counts.
                    if (issuerCN.contains("Class 1") || issuerCN.matches(".*Class I\\b.*")) {
                        class_num = "1";
                    }
                    else if(issuerName.contains("Class 1")||issuerName.matches(".*Class I\\b.*")){
                        class_num = "1";
                    }
                    else if (issuerCN.contains("Class 2") || issuerCN.matches(".*Class II\\b.*")) {
                        class_num = "2";
                    }
                    else if(issuerName.contains("Class 2")||issuerName.matches(".*Class II\\b.*")){
                        class_num = "2";
                    }
                    else if (issuerCN.contains("Class 3") || issuerCN.contains("Class III")) {
                        class_num = "3";
                    }
                    else if(issuerName.contains("Class 3")||issuerName.contains("Class III")) {
                        class_num = "3";
                    }else{
                        // Because of this default, a certificate without a policy extension always
                        // gets a class here.
                        class_num = "3";
                    }
                }
                try {
                    if (checkValidity) {
                        cert.checkValidity(new java.util.Date());
                    }
                    if (withCommonName != null && !issuerCN.startsWith(withCommonName)) {
                        continue;
                    }// add it only if the key usage is matching
                    // The class filter below applies only when keyUsageType is neither ENC nor
                    // DSC. ENC and DSC select by key usage alone.
                    if (keyUsageType != null && keyUsageType.equalsIgnoreCase("ENC")) {
                        boolean[] keyUsage = cert.getKeyUsage();
                        if (keyUsage != null && (keyUsage[2] || keyUsage[3])) {
                            aliases.add(alias);
                            model.addRow(values.toArray());
                        }
                    } else if (keyUsageType != null && keyUsageType.equalsIgnoreCase("DSC")) 
                    {
                        boolean[] keyUsage = cert.getKeyUsage();
                        if (keyUsage != null && (keyUsage[0] || keyUsage[1])) {
                            aliases.add(alias);
                            model.addRow(values.toArray());
                        }
                    } else {
                        // voterType must not be null. "0" turns off the class filter. Any other
                        // value is used as a regular expression, e.g. "[23]" accepts class 2 or
                        // class 3. A certificate with no class does not match.
                        if(!voterType.equals("0")){
                          if(class_num != null && class_num.matches(voterType)){
                            aliases.add(alias);
                            model.addRow(values.toArray());
                          }
                        }else{
                            aliases.add(alias);
                            model.addRow(values.toArray());
                        }
                    }
                } catch (CertificateExpiredException cee) {
                    System.out.println("Certificate Expired :: alias is " + alias);
                } catch (CertificateNotYetValidException cnyve) {
                    System.out.println("Certificate is not yet valid :: alias is " + alias);
                }

            }
        }
        TableEntriesBean resultBean = new TableEntriesBean();
        // to fix table height (min: 6 rows)
        int numRows = model.getRowCount();
        if (numRows < 6) {
            for (int index = numRows; index < 6; index++) {
                model.addRow(new String[model.getColumnCount()]);
            }
        }
        resultBean.setTableModel(model);
        resultBean.setAliases(aliases);
        // aliasName and status reflect only the verifyIt check, not which rows passed the other
        // filters.
        resultBean.setAliasName(aliasName);
        resultBean.setStatus(finalResult);
        return resultBean;
    }
}
