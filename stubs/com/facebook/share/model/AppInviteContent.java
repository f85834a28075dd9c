// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK.
package com.facebook.share.model;

public final class AppInviteContent {

    private final String applinkUrl;
    private final String previewImageUrl;

    private AppInviteContent(Builder b) {
        applinkUrl = b.applinkUrl;
        previewImageUrl = b.previewImageUrl;
    }

    public String getApplinkUrl() { return applinkUrl; }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String url) { applinkUrl = url; return this; }

        public Builder setPreviewImageUrl(String url) { previewImageUrl = url; return this; }

        public AppInviteContent build() { return new AppInviteContent(this); }
    }
}
