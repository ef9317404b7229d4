/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.scheduler;

/** What the scheduler hands a job when it runs it; the plug-in's jobs read nothing from it. */
public interface JobRunnerRequest {
}
