package zalreza;

/**
 * What the signer is asked to do: the content to sign and the filters for the certificate list.
 * A request made from the content alone takes the defaults: no key-usage filter, class "0" (no
 * class filter), expiry check on and no issuer filter.
 */
public class WebsignerRequest {

    private String tbs;
    private String certificateType = null;
    /**
     * "0" means no class filter: with it, every class is listed.
     */
    private String certificateClass = "0";
    private boolean enableExpiryCheck = true;
    /**
     * Null means no issuer filter.
     */
    private String regexFilterIssuerName = null;

    public WebsignerRequest(String tbs) {
        this.tbs = tbs;
    }

    public String getTbs() {
        return tbs;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public String getCertificateClass() {
        return certificateClass;
    }

    public boolean isEnableExpiryCheck() {
        return enableExpiryCheck;
    }

    public String getRegexFilterIssuerName() {
        return regexFilterIssuerName;
    }
}
