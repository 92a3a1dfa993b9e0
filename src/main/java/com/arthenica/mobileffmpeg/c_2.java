/*
 * Converts between one command string and an FFmpeg argument array. b splits a command on unquoted
 * spaces and honours single and double quotes. a joins an array back together with single spaces.
 * The static AtomicLong counter starts at 3000 and is not read by either method.
 */
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>Utilities for argument processing.
 *
 */
public class c_2 {

    private final static AtomicLong a = new AtomicLong(3000);

    /**
     * <p>Joins elements of the array with a space.
     *
     * @param array array of objects
     * @return joined string
     */
    static String a(final String[] array) {
        // A null array gives the literal text "null" instead of throwing, so a caller can print
        // any array without checking it first.
        if (array == null) {
            return "null";
        }

        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < array.length; ++i) {
            if (i > 0) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(array[i]);
        }
        return stringBuilder.toString();
    }

    /**
     * <p>Splits the command into arguments.
     *
     * @param command command
     * @return array of arguments
     */
    static String[] b(final String command) {
        final List<String> argumentList = new ArrayList<>();
        StringBuilder nextArgument = new StringBuilder();
        boolean singleQuoteStarted = false;
        boolean doubleQuoteStarted = false;

        // Example: -i "my file.mp4" 'a"b' out.mp4 gives [-i, my file.mp4, a"b, out.mp4]. Enclosing
        // quotes are dropped, and a quote of the other kind inside them is kept as a plain
        // character.
        for (int i = 0; i < command.length(); i++) {
            final Character previousChar;
            if (i > 0) {
                previousChar = command.charAt(i - 1);
            } else {
                previousChar = null;
            }
            final char currentChar = command.charAt(i);

            // A space outside quotes only ends an argument when the builder holds text. Repeated
            // spaces and an empty "" pair therefore produce no empty arguments.
            if (currentChar == ' ') {
                if (singleQuoteStarted || doubleQuoteStarted) {
                    nextArgument.append(currentChar);
                } else if (nextArgument.length() > 0) {
                    argumentList.add(nextArgument.toString());
                    nextArgument = new StringBuilder();
                }
            } else if (currentChar == '\'' && (previousChar == null || previousChar != '\\')) {
                if (singleQuoteStarted) {
                    singleQuoteStarted = false;
                } else if (doubleQuoteStarted) {
                    nextArgument.append(currentChar);
                } else {
                    singleQuoteStarted = true;
                }
            } else if (currentChar == '\"' && (previousChar == null || previousChar != '\\')) {
                if (doubleQuoteStarted) {
                    doubleQuoteStarted = false;
                } else if (singleQuoteStarted) {
                    nextArgument.append(currentChar);
                } else {
                    doubleQuoteStarted = true;
                }
            } else {
                nextArgument.append(currentChar);
            }
        }

        // Flushes the last argument. An unclosed quote leaves everything after it in this one
        // argument.
        if (nextArgument.length() > 0) {
            argumentList.add(nextArgument.toString());
        }

        return argumentList.toArray(new String[0]);
    }

}
