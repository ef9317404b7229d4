package com.normevio.lockpoint;

/**
 * A source of string tables: a ReplacementGroup whose replacements are its tables. It holds the
 * tables it is given; subclasses may supply their own by overriding getTables.
 */
public abstract class TableSource extends ReplacementGroup {

    protected TableSource(String keyString) {
        super(keyString);
    }

    public abstract Table[] getTables();

    @Override
    public Replacement[] getReplacements() {
        return getTables();
    }
}
