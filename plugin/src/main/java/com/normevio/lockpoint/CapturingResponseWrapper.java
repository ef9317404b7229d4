/*
 * Holds back a response's body and status instead of sending them, so a filter can inspect or
 * rewrite the output before passing it on. Both getWriter and getOutputStream feed the same
 * in-memory buffer. The reading methods flush the writer first, so text written through it is
 * included. The status is mirrored into a field whenever a status is set, an error is sent or a
 * redirect is issued.
 */
package com.normevio.lockpoint;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stores a response for rewriting (allows you to modify the output)
 *
 */
public final class CapturingResponseWrapper extends HttpServletResponseWrapper {

    private ByteArrayServletOutputStream buffer;
    private PrintWriter writer;
    /**
     * Starts at 200, which is what getCapturedStatus reports if nothing sets a status.
     */
    private int status = HttpServletResponse.SC_OK;

    @Override
    public String toString() {
        // Without this flush, characters still held in the PrintWriter would be missing from the
        // returned text.
        flushWriter();
        return buffer.toString();
    }

    public byte[] getBodyBytes() {
        flushWriter();
        return buffer.getBytes();
    }

    private void flushWriter() {
        if (writer != null) {
            writer.flush();
        }
    }

    public CapturingResponseWrapper(HttpServletResponse response) {
        super(response);
        buffer = new ByteArrayServletOutputStream();
    }

    @Override
    public PrintWriter getWriter() {
        // One writer is shared by all calls; it is flushed into the buffer before the body is read.
        if (writer == null) {
            // Built without a charset, this PrintWriter encodes with the platform default and not
            // with the response's character encoding.
            writer = new PrintWriter(buffer);
        }
        return writer;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Returns the buffer itself, so bytes written here and text from the writer interleave
        // only as the writer gets flushed.
        return buffer;
    }

    @Override
    public void setStatus(int status) {
        super.setStatus(status);
        this.status = status;
    }

    @Override
    public void setStatus(int status, String statusMessage) {
        super.setStatus(status, statusMessage);
        this.status = status;
    }

    @Override
    public void sendError(int status, String message) throws IOException {
        // The error still goes to the wrapped response; only its code is recorded here for later
        // replay.
        super.sendError(status, message);
        this.status = status;
    }

    @Override
    public void sendError(int status) throws IOException {
        super.sendError(status);
        this.status = status;
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(location);
        // Records 302, the status that sendRedirect produces on a servlet response.
        this.status = HttpServletResponse.SC_MOVED_TEMPORARILY;
    }

    public int getCapturedStatus() {
        return status;
    }
}
