/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.api.service.exceptions;

/** Thrown when a change is refused because the host is in read-only mode. */
public class ReadOnlyException extends RuntimeException {
}
