// Stand-in for Firebase Remote Config's settings (see RemoteConfig): holds the minimum fetch
// interval in seconds.
package remoteconfig;

public class BaseDataHolder {
    private final long minimumFetchInterval;

    private BaseDataHolder(long minimumFetchInterval) {
        this.minimumFetchInterval = minimumFetchInterval;
    }

    public long getMinimumFetchInterval() {
        return minimumFetchInterval;
    }

    public static class Builder {
        private long minimumFetchInterval = 43200L;

        public Builder setMinimumFetchInterval(long seconds) {
            minimumFetchInterval = seconds;
            return this;
        }

        public BaseDataHolder build() {
            return new BaseDataHolder(minimumFetchInterval);
        }
    }
}
