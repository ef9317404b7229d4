package com.normevio.lockpoint;

import java.util.Comparator;

/**
 * Orders for lists of locks.
 */
public final class LockSorters {

    /** By space key, then file name, then attachment id. */
    public static final Comparator<AttachmentLockInfo> DEFAULT_ORDER = Comparator
            .comparing((AttachmentLockInfo lock) -> lock.getSpace().getKey())
            .thenComparing(AttachmentLockInfo::getFileName)
            .thenComparing(AttachmentLockInfo::getAttachmentId);

    private LockSorters() {
    }
}
