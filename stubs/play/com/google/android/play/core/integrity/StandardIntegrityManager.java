// Stand-in for Play Integrity's StandardIntegrityManager, which no registry here serves; the game
// brings the real one. It asks no server and proves nothing about the device.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;

/**
 * Preparing always succeeds. A token is "standin." followed by the cloud project number and the
 * request hash that it was asked for, so the receiving side can see what it is bound to.
 */
public class StandardIntegrityManager {

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        // Done at once here; in Play Integrity, preparing runs asynchronously and can fail.
        return new Task<>(new StandardIntegrityTokenProvider(request.cloudProjectNumber));
    }

    public static class PrepareIntegrityTokenRequest {
        private final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest(cloudProjectNumber);
            }
        }
    }

    public static class StandardIntegrityTokenProvider {
        private final long cloudProjectNumber;

        private StandardIntegrityTokenProvider(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            return new Task<>(new StandardIntegrityToken("standin." + cloudProjectNumber + "." + request.requestHash));
        }
    }

    public static class StandardIntegrityTokenRequest {
        private final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static class StandardIntegrityToken {
        private final String token;

        private StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
