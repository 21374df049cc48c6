/*
 * Joins strings with a delimiter; for example, {"a","b"} with "," gives "a,b". A null delimiter or
 * an empty array gives "", and null elements appear as "null".
 */
package com.velrero.ecardflow.helper;

public class StringHelper {

    public static String join(String[] s, String delimiter) {
        if (delimiter == null) {
            return "";
        }
        int last = s.length - 1;
        if (last == -1) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0;; i++) {
            builder.append(String.valueOf(s[i]));
            if (i == last) {
                return builder.toString();
            }
            builder.append(delimiter);
        }
    }
}
