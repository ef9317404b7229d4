/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.webresource.api.data;

import com.atlassian.json.marshal.Jsonable;

/** Supplies data, as JSON, that a web resource hands to the browser. */
public interface WebResourceDataProvider {
    Jsonable get();
}
