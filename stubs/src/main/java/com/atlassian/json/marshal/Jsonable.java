/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.json.marshal;

import java.io.IOException;
import java.io.Writer;

/** Something that writes itself as JSON. */
public interface Jsonable {
    void write(Writer writer) throws IOException;
}
