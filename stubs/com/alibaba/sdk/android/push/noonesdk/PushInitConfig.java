// Stands in for Aliyun push's PushInitConfig (not served).
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

public class PushInitConfig {
    final Application application;

    PushInitConfig(Application application) {
        this.application = application;
    }

    public static class Builder {
        private Application application;

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public Builder disableChannelProcess(boolean disable) {
            // there is no channel process here
            return this;
        }

        /**
         * The flag is ignored, as in disableChannelProcess.
         */
        public Builder disableChannelProcessheartbeat(boolean disable) {
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig(application);
        }
    }
}
