package zalreza;

import java.applet.Applet;

/**
 * What the signer hands back: the signature and the signing certificate's details. It keeps the
 * applet that hosts the signer, or null when the signer runs on its own.
 */
public class WebsignerResponse {

    /**
     * Null when the signer runs without an applet.
     */
    private Applet applet;
    private String signature;
    private String commonName;
    private String serialNumber;
    private String issuerCommonName;
    private String issuedDate;
    /**
     * The dates are kept as text in whatever form the caller sets. Each detail stays null until it
     * is set.
     */
    private String expiryDate;

    public WebsignerResponse(Applet applet) {
        this.applet = applet;
    }

    public Applet getApplet() {
        return applet;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
