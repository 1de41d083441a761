// Stand-in for XSocket's StringValidationUtils (library not served here): checks a string
// against a regular expression.
package com.blanke.xsocket.utils;

public class StringValidationUtils {

    /**
     * True when the whole value matches regex.
     */
    public static boolean validateRegex(String value, String regex) {
        return value != null && value.matches(regex);
    }
}
