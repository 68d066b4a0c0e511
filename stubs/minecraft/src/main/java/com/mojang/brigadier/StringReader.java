// Stand-in for Brigadier's StringReader.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's StringReader also implements ImmutableStringReader and reads booleans, longs, floats
 * and doubles; only these methods exist here.
 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader copy() {
        StringReader r = new StringReader(string);
        r.cursor = cursor;
        return r;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    private String readWhile(String allowed) {
        int start = cursor;
        while (canRead() && String.valueOf(peek()).matches(allowed)) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public String readUnquotedString() {
        return readWhile("[0-9A-Za-z_.+-]");
    }

    /** An unquoted string, or one in double or single quotes (without escapes here). */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) {
            return readUnquotedString();
        }
        char quote = peek();
        skip();
        String text = readWhile("[^" + quote + "]");
        if (!canRead()) {
            throw new CommandSyntaxException("Unclosed quoted string", this);
        }
        skip();
        return text;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readWhile("[0-9.-]");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected integer" : "Invalid integer '" + number + "'", this);
        }
    }
}
