// Stand-in for ExoPlayer 2's DefaultHttpDataSource (ExoPlayer is not served): reads a DataSpec's
// byte range over HTTP with HttpURLConnection (a Range request; skips ahead if the server sends
// the whole body). Same-protocol redirects are followed; cross-protocol ones are not.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource implements DataSource {
    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream input;
    private long bytesRemaining;

    private DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setRequestProperty("Range",
                "bytes=" + dataSpec.position + "-" + (dataSpec.position + dataSpec.length - 1));
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            close();
            // ExoPlayer throws its InvalidResponseCodeException here; this stub throws a plain
            // IOException.
            throw new IOException("HTTP " + code + " for " + dataSpec.uri);
        }
        input = connection.getInputStream();
        if (code == 200) {
            input.skipNBytes(dataSpec.position);
        }
        bytesRemaining = dataSpec.length;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        int n = input.read(buffer, offset, (int) Math.min(length, bytesRemaining));
        if (n > 0) {
            bytesRemaining -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            if (input != null) input.close();
        } finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * The argument is ignored here. In ExoPlayer, true lets redirects switch between HTTP and
         * HTTPS, while HttpURLConnection follows only same-protocol ones.
         */
        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent);
        }
    }
}
