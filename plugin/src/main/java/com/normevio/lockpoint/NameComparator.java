/*
 * Orders AttachmentLockInfo objects by file name using String.compareToIgnoreCase, so "b.txt"
 * sorts after "A.txt". As a raw Comparator it casts both arguments, so any other type throws
 * ClassCastException. A null file name on either side throws NullPointerException.
 */
package com.normevio.lockpoint;

import java.util.Comparator;

/**
 * Utility comparator for sorting attachment locks by file name, ignoring case.
 *
 */
public final class NameComparator implements Comparator {

    public static NameComparator INSTANCE = new NameComparator();

    private static int compareNames (final AttachmentLockInfo x, final AttachmentLockInfo y) {
        final String xname = nameOf(x);
        final String yname = nameOf(y);
        return xname.compareToIgnoreCase(yname);
    }

    private static String nameOf(final AttachmentLockInfo lock) { return lock.getFileName(); }

    @Override
    public final int compare(final Object x, final Object y) {
        return compareNames((AttachmentLockInfo) x, (AttachmentLockInfo) y);
    }

} // final class NameComparator
