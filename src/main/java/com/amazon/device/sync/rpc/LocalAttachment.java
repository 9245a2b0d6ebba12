package com.amazon.device.sync.rpc;

import java.io.File;

/**
 * Represents an attachment stored locally on the device that must be uploaded or may be downloaded to the device.
 */
public final class LocalAttachment {
    private final File mFile;
    private final String mContentType;

    public LocalAttachment(final File file, final String contentType) {
        mFile = file;
        mContentType = contentType;
    }

    public File getFile() {
        return mFile;
    }

    public String getContentType() {
        return mContentType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LocalAttachment that = (LocalAttachment) o;

        return mContentType.equals(that.mContentType) && mFile.equals(that.mFile);
    }

    @Override
    public int hashCode() {
        int result = mFile.hashCode();
        result = 31 * result + mContentType.hashCode();
        return result;
    }
}
