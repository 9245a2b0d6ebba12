/*
 * Wraps a connection so the request body the caller writes is gzip-compressed, and adds a gzip
 * Content-Encoding header when execution is requested. One compressed stream is built over the
 * wrapper's output stream and handed out on every call. It is finished once, either when the
 * caller closes it or when execution results are requested, whichever happens first. If finishing
 * fails, the inner connection is swapped for a failed one built with the logger.
 */
package com.amazon.dcp.framework.iuc;

import com.amazon.dcp.framework.StreamHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/** Class {@link ConnectionWithCompression} supports compressed uploading */
class ConnectionWithCompression extends ConnectionWrapper {

    public ConnectionWithCompression(URL anUrl, final ConnectionLogger aLogger) {
        super(anUrl);
        this.mLogger = aLogger;
    }

    @Override
    protected void onExecutionRequested() {
        this.setRequestProperty("Content-Encoding", "gzip");
        super.onExecutionRequested();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream original = null;
        // If the wrapper's stream or the gzip wrapper throws, the finally block closes the raw
        // stream, so it is not left open.
        boolean passed = false;
        try {
            original = super.getOutputStream();
            if (this.mCompressedStream == null) {
                this.mCompressedStream = createCompressedStream(original);
            }
            passed = true;
            return this.mCompressedStream;
        }
        finally {
            if (!passed) {
                StreamHelpers.closeStream(original);
            }
        }
    }

    private GZIPOutputStream createCompressedStream(OutputStream original) throws IOException {
        // Closing finishes through flushCompressedStream first, so a later results request sees
        // the flag and does not finish again.
        return new GZIPOutputStream(original) {
            @Override
            public void close() throws IOException {
                ConnectionWithCompression.this.flushCompressedStream();
                super.close();
            }
        };
    }

    @Override
    protected void onExecutionResultsRequested() {
        this.flushCompressedStream();
        super.onExecutionResultsRequested();
    }

    private void flushCompressedStream() {
        // The flag is set before the work so that a re-entrant close does not repeat it;
        // getOutputStream makes sure the stream exists even if nothing was written, so an empty
        // body still gets its gzip trailer.
        if (!this.mFlushed) {
            this.mFlushed = true;
            try {
                this.getOutputStream();
                this.mCompressedStream.finish();
            }
            catch (IOException e) {
                // The error is not thrown; it is stored as a failed inner connection, which takes
                // its place.
                this.putInnerConnection(FailedConnection.create(this.getInnerConnection(), e, this.mLogger));
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // The compressed stream is closed after the wrapper disconnects.
        StreamHelpers.closeStream(this.mCompressedStream);
    }

    private GZIPOutputStream mCompressedStream;
    private final ConnectionLogger mLogger;
    private boolean mFlushed = false;
}
