/*
 * Adapts a minimal-json object of string properties to the Jsonable interface so it can be written
 * to any Writer.
 */
package com.normevio.lockpoint;

import com.atlassian.json.marshal.Jsonable;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.io.Writer;

public final class JsonPayload implements Jsonable {
    private final JsonObject json;
    public JsonPayload() { json = new JsonObject(); }
    /**
     * Setting an existing key replaces its value.
     */
    public final void setProperty(String key, String value) { json.set(key, value); }
    public final void write(Writer writer) throws IOException { json.writeTo(writer); }
}
