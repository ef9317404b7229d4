/*
 * Reads the whole request body into memory once, at construction, and then serves fresh streams
 * over that copy, so the body can be read more than once. Each getInputStream call starts a new
 * stream at byte zero, getReader decodes the same bytes, and getCachedBody returns the raw array.
 */
package com.normevio.lockpoint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

public final class CachingRequestWrapper extends HttpServletRequestWrapper {

    private byte[] cachedBody;

    /**
     * Stream over the in-memory copy; mark and reset are refused, and isFinished reports the end
     * of data once no bytes remain available.
     */
    final class CachedServletInputStream extends ServletInputStream {
        private InputStream delegate;
        public CachedServletInputStream(InputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException {
            return delegate.read();
        }
        @Override
        public boolean markSupported() {
            return false;
        }
        @Override
        public synchronized void mark(int readLimit) {
            throw new RuntimeException("Not supported");
        }
        @Override
        public synchronized void reset() throws IOException {
            throw new IOException("Not supported");
        }

        /** The cached body is read from memory and never blocks. */
        @Override
        public boolean isFinished() {
            try {
                // For a ByteArrayInputStream, available() is the count of unread bytes, so zero
                // means the cached body is used up; an empty body counts as finished at once.
                return delegate.available() == 0;
            } catch (IOException e) {
                // An error from available() is treated as the end of input.
                return true;
            }
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            throw new UnsupportedOperationException("reads from memory do not block");
        }
    }

    public CachingRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Let the container parse form parameters before the body is consumed.
        request.getParameterMap();
        // Uses super because getInputStream is overridden here and would read the still-empty
        // cache. After this the original stream is drained, so every later read must go through
        // the cache.
        cachedBody = IOUtils.toByteArray(super.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream per call lets two readers each see the full body; a 10-byte body can be
        // read twice, ten bytes each time.
        return new CachedServletInputStream(new ByteArrayInputStream(cachedBody));
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String enc = getCharacterEncoding();
        // Falls back to UTF-8 when the request declares no charset, rather than to the platform
        // default.
        if (enc == null) enc = "UTF-8";
        return new BufferedReader(new InputStreamReader(getInputStream(), enc));
    }

    public byte[] getCachedBody() {
        // Returns the internal array, not a copy; ByteArrayInputStream wraps it without copying,
        // so changes by a caller show up in later streams.
        return cachedBody;
    }
}
