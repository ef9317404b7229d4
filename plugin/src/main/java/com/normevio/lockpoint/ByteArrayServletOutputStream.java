/*
 * Collects everything written to it in an in-memory byte buffer, so a wrapped response body can be
 * read back as bytes or as text once the servlet finishes. Writes never block, so the non-blocking
 * listener API is refused.
 */
package com.normevio.lockpoint;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Keeps track of the output it's given
 */
public final class ByteArrayServletOutputStream extends ServletOutputStream {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void write(int character) {
        buffer.write(character);
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset; getBytes gives the exact bytes when the
        // encoding matters.
        return buffer.toString();
    }

    public byte[] getBytes() {
        return buffer.toByteArray();
    }

    /** The buffer never blocks. */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        throw new UnsupportedOperationException("writes to memory do not block");
    }
}
