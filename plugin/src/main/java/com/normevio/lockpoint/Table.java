package com.normevio.lockpoint;

/**
 * One string table: a Replacement under the name that StringTableRegistry gives it.
 */
public final class Table extends Replacement {

    public Table(String[] names, TableEntry[] entries, Boolean flag, int first, int second) {
        super(names, entries, flag, first, second);
    }
}
