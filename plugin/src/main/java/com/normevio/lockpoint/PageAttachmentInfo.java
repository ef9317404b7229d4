/*
 * Plain mutable holder with public fields that groups an attachment with its page, space, space
 * key, key and file name.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;

/**
 * Holder class for information about an attachment.
 */
public final class PageAttachmentInfo
{
    public AbstractPage page;
    public Attachment attachment;
    public String key;
    public Space space;
    public String spaceKey;
    public String fileName;
}
