package com.amazon.device.sync.rpc;

import com.amazon.dcp.framework.Checks;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.Blob;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An attachment that is on the whispersync cloud.
 */
public final class CloudAttachment {
    private final String mContentType;
    private final long mContentLength;
    private final String mIdentifier;
    private final String mUrl;

    /**
     * Create an attachment from a cloud blob.
     *
     * This call does not perform any operation to get attachment from the cloud, so this must be constructed
     * from a Blob object received from the cloud.
     *
     * @param from representation of the attachment.
     */
    public CloudAttachment(Blob from) {
        mUrl = from.getUrl();
        mContentType = from.getContentType();
        mContentLength = from.getContentLength();
        mIdentifier = from.getIdentifier();
    }

    /**
     * Create an attachment from the string returned by getAttachmentInfo().
     * @param from the serialized attachment information.
     */
    public CloudAttachment(String from) {
        JSONObject jo = StaticUtils.unwrapToken(from);
        mUrl = jo.optString("url");
        mIdentifier = jo.optString("id");
        mContentLength = jo.optLong("length");
        mContentType = jo.optString("ctype");
        Checks.checkNotEmpty(mUrl, IllegalArgumentException.class, "Bad attachment");
        Checks.checkNotEmpty(mIdentifier, IllegalArgumentException.class, "Bad attachment");
        Checks.checkNotNull(mContentLength, IllegalArgumentException.class, "Bad attachment");
        Checks.checkNotEmpty(mContentType, IllegalArgumentException.class, "Bad attachment");
    }

    public CloudAttachment(String url, String identifier, String contentType, long contentLength) {
        mUrl = url;
        mContentType = contentType;
        mContentLength = contentLength;
        mIdentifier = identifier;
    }

    /**
     * Get the url of this blob.
     */
    public String getUrl() {
        return mUrl;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Get the mime type of this entry.
     * @return a mime type.
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Get the length of the data of this attachment.
     *
     * @return length of the attachment in bytes.
     */
    public long getContentLength() {
        return mContentLength;
    }

    /**
     * Serializes this attachment's information into a string token so that it can be stored.
     *
     * It can be re-incarnated via calling String form CloudAttachment constructor.
     *
     * @return A internal representation of this object.
     */
    public String getAttachmentInfo() {
        try {
            return StaticUtils.wrapToken(new JSONObject()
                    .put("url", mUrl)
                    .put("id", mIdentifier)
                    .put("length", mContentLength)
                    .put("ctype", mContentType));
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Blob toBlob(String data) {
        Blob blob = new Blob();
        blob.setContentType(mContentType);
        blob.setContentLength(mContentLength);
        blob.setIdentifier(mIdentifier);
        blob.setUrl(mUrl);
        blob.setData(data);
        return blob;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudAttachment blob = (CloudAttachment) o;

        if (mContentLength != blob.mContentLength) return false;
        if (!mContentType.equals(blob.mContentType)) return false;
        if (!mIdentifier.equals(blob.mIdentifier)) return false;
        if (!mUrl.equals(blob.mUrl)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mUrl.hashCode();
        result = 31 * result + mContentType.hashCode();
        result = 31 * result + (int) (mContentLength ^ (mContentLength >>> 32));
        result = 31 * result + mIdentifier.hashCode();
        return result;
    }
}
