/*
 * Checks that X500Parser.getCN gives the CN value, or the whole distinguished name when the name
 * has no CN.
 */
package zalreza.sign;

import static org.junit.Assert.assertEquals;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class X500ParserTest {

    @Test
    public void commonNameOrTheWholeNameWhereThereIsNone() {
        assertEquals("Alice", new X500Parser(new X500Principal("O=Org, CN=Alice, C=IN")).getCN());
        assertEquals("O=Org, C=IN", new X500Parser(new X500Principal("O=Org, C=IN")).getCN());
    }
}
