/*
 * Wraps an HTTP request so its body can be read more than once: the constructor drains the
 * original stream into a byte array, and each getInputStream or getReader call builds a fresh
 * stream over that array. The inner stream reads from memory, so it reports itself always ready
 * and finished once no bytes remain, and it refuses mark and reset. Checked IOExceptions are
 * rethrown unchecked through sneakyThrow, so the overrides need not declare them.
 */
package com.normevio.lockpoint;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class CachedBodyRequest extends HttpServletRequestWrapper {
    private byte[] body;

    final class CachedBodyServletInputStream extends ServletInputStream {
        private InputStream inputStream;

        @Override
        public final int read() {
            try {
                return inputStream.read();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        @Override
        public final boolean markSupported() { return false; }

        @Override
        synchronized public final void mark(int readLimit) {
            throw new RuntimeException("Not supported");
        }

        @Override
        synchronized public final void reset() {
            try {
                throw new IOException("Not supported");
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        public CachedBodyServletInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public final boolean isFinished() {
            try {
                // For a ByteArrayInputStream, available() counts the unread bytes, so this turns
                // true once the cached body is consumed, and at once for an empty body.
                return inputStream.available() == 0;
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        public final boolean isReady() { return true; }
        public final void setReadListener(ReadListener listener) { }
    }

    public final ServletInputStream getInputStream() {
        return new CachedBodyServletInputStream(new ByteArrayInputStream(body));
    }

    public final BufferedReader getReader() {
        try {
            // Without a request encoding, the body bytes are decoded as UTF-8.
            String encoding = getCharacterEncoding();
            if (encoding == null) {
                encoding = "UTF-8";
            }
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public CachedBodyRequest(HttpServletRequest request) {
        super(request);
        try {
            InputStream inputStream = request.getInputStream();
            // This consumes the wrapped request's own stream, so later reads must go through this
            // wrapper; the whole body is held in memory.
            body = inputStream.readAllBytes();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
