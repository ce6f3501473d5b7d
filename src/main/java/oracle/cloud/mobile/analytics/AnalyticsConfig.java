/*
 * Reads the analytics switch and the upload batch size from the backend config's parser, keeping
 * the base config. UploadTask uses this batch size to split events into separate requests.
 */
package oracle.cloud.mobile.analytics;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

class AnalyticsConfig implements IConfig {
    private boolean mServiceEnabled;
    private int mBatchSize;
    private BaseConfig mBaseConfig;

    public AnalyticsConfig(BaseConfig baseConfig) {
        mBaseConfig = baseConfig;
        mServiceEnabled = baseConfig.getParser().getBoolean("enableAnalytics");
        // UploadTask divides by this value to count batches.
        mBatchSize = baseConfig.getParser().getInteger("batchSize");
    }

    public Boolean isServiceEnabled() {
        return mServiceEnabled;
    }

    public int getBatchSize() {
        return mBatchSize;
    }

    @Override
    public BaseConfig getBaseConfig(){
        return mBaseConfig;
    }
}
