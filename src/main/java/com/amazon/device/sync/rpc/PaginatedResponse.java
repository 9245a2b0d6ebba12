package com.amazon.device.sync.rpc;

import com.amazon.whispersync.GetDirectoryLinks;
import com.amazon.whispersync.GetRecordsLinks;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Wrapper class for a paginated response between sync client and Whispersync. Holds the items from the current page
 * and provides a convenience method for getting the next page.
 */
public abstract class PaginatedResponse<T, L> {

    /**
     * The current page of this response.
     */
    private Page<T, L> mCurrentPage;

    /**
     * Creates a new paginated response.
     *
     * @param firstPageUri The URI to get the first page of this wrapper.
     */
    PaginatedResponse(final String firstPageUri) {
        mCurrentPage = new Page<T, L>(firstPageUri);
    }

    public String getNextPageUri() {
        return mCurrentPage.getNextPageUri();
    }

    public String getUpdatesUri() {
        return mCurrentPage.getUpdatesUri();
    }

    public String getSubscriptionUri() {
        return mCurrentPage.getSubscriptionUri();
    }

    public boolean hasNext() {
        return mCurrentPage.hasNext();
    }

    public List<T> next() throws IOException {
        if (!mCurrentPage.hasNext()) {
            throw new NoSuchElementException();
        }

        final String nextPageUri = getNextPageUri();
        mCurrentPage = createNextPage(nextPageUri);

        return mCurrentPage.get();
    }

    /**
     * Gets the links of the current page.
     * @return links for this page, or null before the first page was fetched.
     */
    public L getLinks() {
        return mCurrentPage.getLinks();
    }

    /**
     * Creates the next page for this response.
     *
     * @param nextPageUri Non-null URI of the next page to return.
     */
    protected abstract Page<T, L> createNextPage(final String nextPageUri) throws IOException;

    /**
     * Represents a single page in this paginated response.
     */
    protected class Page<T, L> {

        /**
         * The results for this page.
         */
        private final List<T> mResults;

        /**
         * Flag to indicate whether or not there is a next page given this one.
         */
        private boolean mHasNext;

        /**
         * The next pagination URI for this page. If {@code mHasNext} is {@code false} then this
         * holds the future (updates) URI.
         */
        private String mNextUri;

        /**
         * Links for the dataset if any.
         */
        private L mLinks;

        /**
         * Link to the create subscription URI
         */
        private String mSubscriptionUri;

        public Page(final List<T> results, final GetDirectoryLinks links) {
            mResults = results;
            setNextLinks(links.getNext(), links.getFuture());
            mLinks = (L) links;
            mSubscriptionUri = links.getSubscriptions();
        }

        public Page(final List<T> results, final GetRecordsLinks links) {
            mResults = results;
            setNextLinks(links.getNext(), links.getFuture());
            mLinks = (L) links;
            mSubscriptionUri = null;
        }

        /**
         * Creates an empty page, used only for an initial page.
         *
         * @param nextUri The next URI to get the first page for this response. Must be non-null.
         */
        public Page(final String nextUri) {
            mNextUri = nextUri;
            mResults = Collections.emptyList();
            mHasNext = true;
            mLinks = null;
            mSubscriptionUri = null;
        }

        private void setNextLinks(final String next, final String future) {
            if (next != null) {
                mNextUri = next;
                mHasNext = true;
            } else if (future != null) {
                mNextUri = future;
                mHasNext = false;
            } else {
                throw new IllegalArgumentException("Both next and future uri cannot be null.");
            }
        }

        /**
         * Gets just the results for this page.
         *
         * @return Unmodifiable list of the result for this page.
         */
        public List<T> get() {
            return Collections.unmodifiableList(mResults);
        }

        /**
         * Returns true if there is another page from this one.
         *
         * @return Whether or not there is another page for ths paginated response.
         */
        public boolean hasNext() {
            return mHasNext;
        }

        /**
         * Returns the next **pagination** URI for this page. On the last page this is the URI that
         * will get requested for future updates.
         *
         * @return The next pagination URI for this page, or null if it is empty.
         */
        public String getNextPageUri() {
            return mNextUri == null || mNextUri.isEmpty() ? null : mNextUri;
        }

        /**
         * Returns the same URL as {@link #getNextPageUri()}.
         * 
         * @return the next URI to get updates for changes on this dataset
         */
        public String getUpdatesUri() {
            return getNextPageUri();
        }

        public String getSubscriptionUri() {
            return mSubscriptionUri;
        }

        /**
         * Returns the links object for this dataset/page.
         *
         * @return the links for this page/dataset.
         */
        public L getLinks() {
            return mLinks;
        }
    }
}
