package com.normevio.lockpoint;

/**
 * One entry of a string table: a Substitution under the name that StringTableRegistry gives it;
 * an entry without strings holds only its build range and flag.
 */
public final class TableEntry extends Substitution {

    public TableEntry(String key, String value) {
        super(key, value);
    }

    public TableEntry(int start, int end, Boolean flag) {
        super(null, null, start, end, flag);
    }

    public TableEntry(String key, String value, int start, int end, Boolean flag) {
        super(key, value, start, end, flag);
    }
}
