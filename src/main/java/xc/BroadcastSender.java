package xc;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app's own receivers that an entity of a SPoC channel has a new revision, for example
 * that the vault of a user (channel 2) was read in full from the server.
 */
public class BroadcastSender {

    public static final String ACTION = "com.lanretro.idsafe.entity.changed";

    private static final BroadcastSender INSTANCE = new BroadcastSender();

    public static BroadcastSender getInstance() {
        return INSTANCE;
    }

    public void sendBroadcast(int channelId, String entityId, Context context) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("channelId", channelId);
        intent.putExtra("entityId", entityId);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
