// Stand-in for Firebase Remote Config, whose library isn't served and whose service can't be
// reached here: a fetch always fails, so no value is ever activated and every key reads as the
// static default ("" or false), as it does before a first successful fetch.
package remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class RemoteConfig {
    private static final RemoteConfig INSTANCE = new RemoteConfig();

    private BaseDataHolder configSettings = new BaseDataHolder.Builder().build();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(BaseDataHolder configSettings) {
        this.configSettings = configSettings;
    }

    public void setDefaults(int defaultsResId) {
    }

    public Task<Void> fetch(long minimumFetchIntervalSeconds) {
        return Tasks.forException(new IOException("remote config service unreachable"));
    }

    public boolean activate() {
        return false;
    }

    public RemoteConfig getInfo() {
        return this;
    }

    public BaseDataHolder getConfigSettings() {
        return configSettings;
    }

    public String getString(String key) {
        return "";
    }

    public boolean getBoolean(String key) {
        return false;
    }
}
