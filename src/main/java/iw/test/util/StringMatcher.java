package iw.test.util;

/**
 * Decides for each value of a pipeline whether it matches, see pub.applyToEachValue.
 */
public interface StringMatcher {
	boolean match(Object o);
}
