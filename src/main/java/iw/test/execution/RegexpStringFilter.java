/*
 * Matches an object only when it is a String that pub.isRegex accepts.
 */
package iw.test.execution;

import iw.test.assertion.pub;

final class RegexpStringFilter implements iw.test.util.StringMatcher {
    @Override
    public final boolean match(Object o) {
        if (o instanceof String) {
            return pub.isRegex((String) o);
        }
        // Non-strings, including null, never match.
        return false;
    }

}
