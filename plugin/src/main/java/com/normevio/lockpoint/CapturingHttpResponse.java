/*
 * Wraps a servlet response so that the body, headers, status, errors and redirects are recorded
 * here rather than passed to the wrapped response. Bytes written through getOutputStream or
 * getWriter land in one ByteCaptureServletOutputStream. Header calls become HeaderEntry records in
 * call order, and status, error and redirect calls only update fields. After the wrapped code has
 * run, a caller reads getBody or toString, which flush the writer first, and then reads
 * currentStatus, isErrorSent, getErrorMessage and getHeaders.
 */
package com.normevio.lockpoint;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class CapturingHttpResponse extends HttpServletResponseWrapper {

    /**
     * One recorded header call; set is true for setHeader and false for addHeader, so the two
     * kinds of call stay distinguishable.
     */
    public static final class HeaderEntry {
        private boolean set;
        private String name;
        private String value;

        HeaderEntry(final boolean set, final String name, final String value) {
            this.set = set;
            this.name = name;
            this.value = value;
        }

        public final boolean isSet() {
            return set;
        }

        public final String getName() {
            return name;
        }

        public final String getValue() {
            return value;
        }
    }

    private ByteCaptureServletOutputStream outputStream;
    private PrintWriter writer;
    private int status;
    /**
     * Lets a reader tell sendError apart from a plain setStatus with the same code.
     */
    private boolean errorSent;
    private boolean redirected;
    private String errorMessage;
    private List<HeaderEntry> headers;

    @Override
    public final String toString() {
        // Flushing first makes characters still buffered in the PrintWriter part of the returned
        // text.
        flushWriter();
        return outputStream.toString();
    }

    public final byte[] getBody() {
        flushWriter();
        return outputStream.getBytes();
    }

    private void flushWriter() {
        if (writer != null) {
            writer.flush();
        }
    }

    public CapturingHttpResponse(HttpServletResponse response) {
        super(response);
        outputStream = new ByteCaptureServletOutputStream();
        this.status = HttpServletResponse.SC_OK; // we will only set a status if there is an error or user sets one
        errorSent = false;
        redirected = false;
        headers = new ArrayList<>();
    }

    /**
     * Appends rather than replaces, so an earlier entry with the same name is kept alongside this
     * one.
     */
    @Override
    public final void setHeader(final String name, final String value) {
        headers.add(new HeaderEntry(
            true,
            name,
            value
        ));
    }

    @Override
    public final void addHeader(final String name, final String value) {
        headers.add(new HeaderEntry(
            false,
            name,
            value
        ));
    }

    /**
     * Header names are compared case-insensitively against the recorded entries.
     */
    public final boolean containsHeader(final String name) {
        // Both set and added entries count, and only recorded entries are checked, never the
        // wrapped response.
        for (HeaderEntry header:headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final PrintWriter getWriter() {
        // One PrintWriter, using the response character encoding, is shared by all calls. It is
        // flushed into the captured body whenever the body is read.
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(outputStream,
                Charset.forName(getCharacterEncoding())));
        }
        return writer;
    }

    @Override
    public final ServletOutputStream getOutputStream() {
        // Shares its buffer with the writer, so raw bytes and text interleave in the order they
        // are flushed.
        return outputStream;
    }

    @Override
    public final void setStatus(int status) {
        this.status = status;
    }

    @Override
    public final void sendError(int status, String message) {
        errorSent = true;
        this.status = status;
        this.errorMessage = message;
    }

    @Override
    public final void sendError(int status) {
        errorSent = true;
        this.status = status;
    }

    @Override
    public final void sendRedirect(String location) {
        // The location is not kept; only the redirect flag and status 302 are recorded.
        redirected = true;
        status =  HttpServletResponse.SC_FOUND;
    }

    /**
     * Stays 200 until setStatus, sendError or sendRedirect changes it.
     */
    public final int currentStatus() {
        return this.status;
    }

    public final boolean isErrorSent() {
        return errorSent;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final List<HeaderEntry> getHeaders() {
        // The live list in call order; changes made through it alter what later readers see.
        return headers;
    }
}
