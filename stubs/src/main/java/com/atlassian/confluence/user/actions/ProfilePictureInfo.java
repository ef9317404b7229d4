/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.user.actions;

/** A user's profile picture, by its address. */
public class ProfilePictureInfo {
    private final String uriReference;

    public ProfilePictureInfo(String uriReference) {
        this.uriReference = uriReference;
    }

    /** The picture's address on the host, relative to its root. */
    public String getUriReference() {
        return uriReference;
    }
}
