/*
 * Collects every byte written to it in an in-memory buffer, which is read back with getBytes or
 * toString. It reports itself always ready and ignores write listeners, so every write completes
 * immediately.
 */
package com.normevio.lockpoint;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import java.io.ByteArrayOutputStream;

public final class ByteCaptureServletOutputStream extends ServletOutputStream {

    private ByteArrayOutputStream buffer;

    public ByteCaptureServletOutputStream() {
        buffer = new ByteArrayOutputStream();
    }

    @Override
    public final void write(int b) {
        buffer.write(b);
    }

    @Override
    public final String toString() {
        // ByteArrayOutputStream.toString() decodes with the platform default charset, not the
        // response encoding.
        return buffer.toString();
    }

    public final byte[] getBytes() {
        return buffer.toByteArray();
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void setWriteListener(WriteListener listener) {

    }
}
