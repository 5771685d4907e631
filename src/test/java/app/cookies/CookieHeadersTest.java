/*
 * Checks CookieHeaders.toHeader on a session cookie: plain name=value when not secure, "; Secure"
 * appended when secure, and a NullPointerException whose message names the cookie when the cookie
 * is null.
 */
package app.cookies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import http.Cookie;
import org.junit.Test;

public class CookieHeadersTest {

    @Test
    public void rendersTheCookieAndRefusesNull() {
        Cookie cookie = new Cookie("session", "abc123");
        assertEquals("session=abc123", CookieHeaders.toHeader(cookie, false));
        assertEquals("session=abc123; Secure", CookieHeaders.toHeader(cookie, true));
        NullPointerException refused = assertThrows(NullPointerException.class, () -> CookieHeaders.toHeader(null, true));
        assertTrue(refused.getMessage().contains("cookie"));
    }
}
