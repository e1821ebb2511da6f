// Stand-in for Firebase's FirebaseOptions (not served by the registries here): the app's Firebase
// identifiers, built as the project builds them.
package com.google.firebase;

public final class FirebaseOptions {
    public final String applicationId;
    public final String apiKey;
    public final String projectId;
    public final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * No check here, unlike Firebase's FirebaseOptions, which rejects an unset or blank
         * application id.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
