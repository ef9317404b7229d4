package com.normevio.lockpoint.attdao;

/**
 * An attachment realm
 */
public enum IntAttachmentRealm {

    /**
     * A standard Confluence attachment.
     */
    CONFLUENCE,
    /**
     * A file checked-out to WebDAV.
     */
    WEBDAV,
}
