/*
 * Parses text into the boxed type of defValue: Integer, Float or Boolean. Null text, a parse error
 * or any other default type returns defValue, so ("abc", 5) gives 5 and ("2.5", 1f) gives 2.5f.
 */
package com.rallaria.srp.recorder;

public class ValueParser {
    public static <T> T parseOrDefault(String text, T defValue) {

        if (text == null) {
            return defValue;
        }

        try {
            if (defValue instanceof Integer) {
                return (T) Integer.valueOf(text);
            }

            if (defValue instanceof Float) {
                return (T) Float.valueOf(text);
            }

            if (defValue instanceof Boolean) {
                return (T) Boolean.valueOf(text);
            }
        }
        catch (Exception e) {
        }

        return defValue;
    }
}
