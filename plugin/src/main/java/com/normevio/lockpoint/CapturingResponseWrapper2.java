package com.normevio.lockpoint;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 *
 * This HttpServletResponse filter will capture the output data written during its use.
 *
 */
public final class CapturingResponseWrapper2 extends HttpServletResponseWrapper {
    // Used for the actual captured data.
    private ByteArrayServletOutputStream buffer;
    // Writer handed out by getWriter, created once over the buffer.
    private PrintWriter writer;

    /**
     * Represents an HTTP header entry.
     */
    public static final class HeaderEntry {
        /**
         * Set to true by setHeader and false by addHeader, so a consumer can tell replacing
         * headers from added ones.
         */
        private boolean replace;
        private String name;
        private String value;

        private HeaderEntry(boolean replace, String name, String value) {
            this.replace = replace;
            this.name = name;
            this.value = value;
        }

        public final boolean isReplace() {
            return replace;
        }

        public final String getName() {
            return name;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * The status code which was set by this response; defaults to {@link HttpServletResponse#SC_OK}.
     */
    private int status = HttpServletResponse.SC_OK;
    /**
     * Once set, this stays true for the life of the wrapper, because nothing clears it.
     */
    private boolean errorSent = false;
    private String errorMessage;

    /**
     * All headers set during this response.
     */
    private List<HeaderEntry> headers = new ArrayList<>();

    /**
     * Creates a new instance wrapping the supplied response.
     * @param response the response to wrap
     */
    public CapturingResponseWrapper2(HttpServletResponse response) {
        super(response);
        // Each wrapper gets its own buffer, so output captured by one response never mixes with
        // another.
        buffer = new ByteArrayServletOutputStream();
    }

    /**
     * Records the header instead of actually setting it in the
     * underlying response.
     *
     * @see #containsHeader(String)
     * @param name  the header name
     * @param value the header value
     */
    @Override
    public final void setHeader(String name, String value) {
        // Appended in call order and never passed to the wrapped response. Earlier entries with
        // the same name stay in the list, flagged by replace.
        headers.add(new HeaderEntry(true, name, value));
    }

    /**
     * Records the header instead of actually adding it to the
     * underlying response.
     *
     * @see #containsHeader(String)
     * @param name  the header name
     * @param value the header value
     */
    @Override
    public final void addHeader(String name, String value) {
        headers.add(new HeaderEntry(false, name, value));
    }

    /**
     * Checks the internal list for the given header.
     *
     * @param name the header name to search for
     * @return true if the given header has been set on this response
     */
    @Override
    public final boolean containsHeader(String name) {
        // Name comparison ignores case, as HTTP header names do. Only headers recorded through this
        // wrapper are seen, not those already on the wrapped response.
        for (HeaderEntry header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final PrintWriter getWriter() {
        // One writer over the buffer, using the response's character encoding. PrintWriter buffers
        // internally, so it is flushed before the captured bytes are read.
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(buffer, Charset.forName(getCharacterEncoding())));
        }
        return writer;
    }

    @Override
    public final ServletOutputStream getOutputStream() {
        // Shares the buffer behind getWriter, so stream and writer output end up in one byte
        // sequence.
        return buffer;
    }

    @Override
    public final void setStatus(int status) {
        this.status = status;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void setStatus(int status, String message) {
        // Only the status is kept; the message argument is dropped.
        this.status = status;
    }

    @Override
    public final void sendError(int status, String errorMessage) {
        // Only recorded; nothing is sent to the client, and the caller reads it back through
        // getStatus, isErrorSent and getErrorMessage.
        errorSent = true;
        this.status = status;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void sendError(int status) {
        // The error message is left as it was, which is null unless an earlier sendError call
        // supplied one.
        errorSent = true;
        this.status = status;
    }

    @Override
    public final void sendRedirect(String location) {
        // The location is not recorded; only the 302 status remains.
        status = HttpServletResponse.SC_MOVED_TEMPORARILY;
    }

    public final int getStatus() {
        return status;
    }

    public final boolean isErrorSent() {
        return errorSent;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final List<HeaderEntry> getHeaders() {
        // Returns the internal list itself, so changes made by the caller affect this wrapper's
        // recorded headers.
        return headers;
    }

    public final byte[] getContent() {
        flushWriter();
        return buffer.getBytes();
    }

    private void flushWriter() {
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * @return a string representation of this capturing output stream's content
     */
    @Override
    public final String toString() {
        flushWriter();
        return buffer.toString();
    }

}
