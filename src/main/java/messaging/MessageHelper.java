package messaging;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.brarilia.passwordmanager.PManagerApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Reads RPC requests from and writes replies to Messenger messages. A request carries the API
 * name under "api" and its arguments as a JSON array under "args"; its sender is the uid the
 * binder recorded. A reply (what 2) carries
 * "status", "payload" (JSON, may be absent) and "last".
 */
public class MessageHelper {
    /**
     * The app that sent the message: the package of the uid the binder recorded (sendingUid),
     * not a name the message carries. Null when the sender is unknown.
     */
    public static String getSenderPackageName(Message message) {
        String[] packages = PManagerApplication.Companion.getInstance().getPackageManager().getPackagesForUid(message.sendingUid);
        return packages == null || packages.length == 0 ? null : packages[0];
    }

    public static String getApiName(Message message) {
        return message.getData().getString("api");
    }

    /**
     * Null when the arguments are missing or are not a JSON array.
     */
    public static JsonArray getArgs(Message message) {
        String args = message.getData().getString("args");
        if (args == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(args);
            return element.isJsonArray() ? element.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * False when the request has no reply address or the reply cannot be delivered.
     */
    public static boolean sendResponse(Message request, int statusCode, JsonElement payload, boolean isLastReply) {
        if (request.replyTo == null) {
            return false;
        }
        Message reply = Message.obtain(null, 2);
        Bundle data = new Bundle();
        data.putInt("status", statusCode);
        if (payload != null) {
            data.putString("payload", payload.toString());
        }
        data.putBoolean("last", isLastReply);
        reply.setData(data);
        try {
            request.replyTo.send(reply);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }
}
