package zalreza.sign;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * This utility class parses the X500 name of the certificates.
 */
public class X500Parser {

    private X500Principal principal;
    private List<Attribute> attributes;

    /**
     * Splits the principal string at every comma, with no handling of quotes or escapes, so a
     * value containing a comma is cut at that comma.
     */
    public X500Parser(X500Principal principal) {
        this.principal = principal;
        String x500Str = principal.toString();
        this.attributes = new java.util.ArrayList<Attribute>();

        int i = 0, end;
        // go thru each ","
        while (i < x500Str.length() - 1) {
            // not the end
            end = x500Str.indexOf(",", i);
            if (end < 0) {
                end = x500Str.length();
            }

            String entry = x500Str.substring(i, end).trim();

            int j = entry.indexOf("=");

            // = not found
            if (j < 0) {
                System.err.println("Warning : X500Principal Parsing : no equal found in X500 entry");
                // Parsing stops at the first entry without "=". Attributes parsed before it are
                // kept.
                break;
            }

            String key = entry.substring(0, j).trim();
            String value = entry.substring(j + 1).trim();


            attributes.add(new Attribute(key, value));

            // The next entry starts just after the comma, and leading spaces are removed by trim.
            i = end + 1;
        }
    }

    /**
     * Returns the common name in the X500 name
     *
     * @return the CN value, or the whole principal name if there is none
     */
    public String getCN() {
        String result = null;
        Iterator<X500Parser.Attribute> atts = attributes.iterator();
        while (atts.hasNext()) {
            X500Parser.Attribute att = atts.next();
            // The attribute type is matched case-insensitively, and the first CN found wins.
            if (att.type.toUpperCase().equals("CN")) {
                result = att.value;
                break;
            }
        }
        if (result == null) {
            result = principal.toString();
        }
        return result;
    }

    /**
     * String representation of the X500 object
     *
     * @return one "type=value" line per attribute
     */
    public String toString() {
        String s = new String();
        Iterator<X500Parser.Attribute> atts = attributes.iterator();

        while (atts.hasNext()) {
            X500Parser.Attribute att = atts.next();
            s = s + att.type + "=" + att.value + "\n";
        }

        return s;
    }

    /**
     * Utility class to hold the atributes of X500 name. (Like Common name etc)
     */
    final class Attribute {

        public String type;
        public String value;

        public Attribute(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
