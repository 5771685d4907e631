/*
 * Null-checks a cookie, then lets the cookie render its own header, passing the secure flag
 * through.
 */
package app.cookies;

import checks.ParamChecks;
import http.Cookie;

public abstract class CookieHeaders {

    public static final String toHeader(Cookie cookie, boolean secure) {
        ParamChecks.checkNotNull(cookie, "cookie");
        return cookie.toHeader(secure);
    }
}
