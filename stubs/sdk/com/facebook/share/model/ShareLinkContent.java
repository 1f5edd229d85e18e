// Stand-in for the Facebook share SDK's ShareLinkContent: a link with a title, made by its
// Builder.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Only a title and URL are kept here, while the SDK's class also carries a description and an
 * image.
 */
public class ShareLinkContent {
    private String contentTitle;
    private Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        contentTitle = builder.contentTitle;
        contentUrl = builder.contentUrl;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static class Builder {
        private String contentTitle;
        private Uri contentUrl;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
