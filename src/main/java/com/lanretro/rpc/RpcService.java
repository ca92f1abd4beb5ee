package com.lanretro.rpc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import logging.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messaging.MessageHelper;
import messaging.TrustChecker;

/**
 * The Handler binds to the looper of the thread that constructs the service, which for an Android
 * Service is the main thread. apiMap, activeCalls and trustChecker are therefore used without
 * synchronization.
 */
public abstract class RpcService extends Service {

    public static String logTag = "rpc.RpcService";
    public TrustChecker trustChecker;

    /**
     * An method that can be called by remote caller.
     * All API methods should be declared with this annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface ApiMethod {
        String name();
    }

    /**
     * Passed to API methods to send responses back to the remote caller.
     * Once {@link #onResponse(int, JsonElement, boolean)} returns {@code false}
     * or {@code isLastReply} is {@code true}, this listener is no longer used by {@link RpcService}.
     */
    public interface ResponseListener {
        /**
         * Sends a response to the remote caller. Must be called in main thread.
         *
         * @param statusCode  status code.
         * @param payload     payload (RPC response content), or {@code null} if no payload.
         * @param isLastReply whether this is the last reply of the call.
         * @return {@code true} on success. {@code false} if the call has been recycled or the response
         * could not be sent.
         */
        @MainThread
        boolean onResponse(int statusCode, @Nullable JsonElement payload, boolean isLastReply);
    }

    public Map<String, Pair<Object, Method>> apiMap;
    public List<RpcInvocation> activeCalls = new ArrayList<>();

    /**
     * Provides API objects which declare API methods annotated with {@link ApiMethod}.<br>
     * This method must be called in main thread.
     *
     * @return a list of objects which declares API methods
     * @see #getTrustedCertificates
     */
    @MainThread
    @NonNull
    public abstract List<Object> getApiObjects();

    /**
     * Provides certificates to verify the trustworthiness of remote App that sends requests to this service.
     * Must be in main thread.
     *
     * @see #getApiObjects
     */
    @MainThread
    @Nullable
    public abstract List<byte[]> getTrustedCertificates();

    /**
     * Only what == 1 is processed. Any other message is ignored but still reported as handled.
     */
    public final Messenger messenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String sourcePackageName = MessageHelper.getSenderPackageName(msg);
            Logger.debug(logTag, "handleMessage: what=" + msg.what + " senderPackageName=" + sourcePackageName);
            switch (msg.what) {
                case 1:
                    // Created once, on the first request. The certificates and
                    // isTrustCheckEnabled() are read only at that point.
                    if (trustChecker == null) {
                        trustChecker = new TrustChecker(getApplicationContext(), getTrustedCertificates(), isTrustCheckEnabled());
                    }
                    if (!trustChecker.isTrusted(sourcePackageName)) {
                        Logger.warn(logTag, "handleMessage: not trusted " + sourcePackageName);
                        // Untrusted senders get status -6 as a final reply and never reach
                        // handleRequest.
                        MessageHelper.sendResponse(msg, -6, null, true);
                    } else {
                        handleRequest(msg);
                    }
                    break;
            }
            return true;
        }
    }));

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(logTag, "onBind: " + this + " " + intent);
        return messenger.getBinder();
    }

    /**
     * Finds requested API method and invokes it.<br>
     * If this method does not return an immediate response, use
     * {@link ResponseListener#onResponse(int, JsonElement, boolean)} to return initial or multipart
     * response in main thread to the client.
     *
     * @param request the request message, use {@link MessageHelper} to parse relevant data
     */
    public void handleRequest(Message request) {
        // Built once, on the first trusted request. Later changes to getApiObjects() are not
        // picked up.
        if (apiMap == null) {
            apiMap = buildApiMap(getApiObjects());
        }
        RpcInvocation invocation = RpcInvocation.create(this, request);
        // A null invocation means create() has already sent a final error reply, so there is
        // nothing to track.
        if (invocation != null) {
            // The call is added before invoke() because the API method may reply synchronously and
            // remove the call inside invoke().
            activeCalls.add(invocation);
            invocation.invoke();
        }
    }

    /**
     * Maps the API method name to the above api objects.<br>
     * For sub-class who does not want to generate api map by default approach, this method can be
     * overridden to provide its own map.
     *
     * @param objects the API object
     * @return A map from api name to its java method
     */
    @NonNull
    public Map<String, Pair<Object, Method>> buildApiMap(List<Object> objects) {
        Map<String, Pair<Object, Method>> apiMap = new ArrayMap<>();
        for (Object api : objects) {
            // getDeclaredMethods() returns private methods but not inherited ones. If two methods
            // share an ApiMethod name, the later put replaces the earlier one.
            for (Method method : api.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(ApiMethod.class)) {
                    ApiMethod info = method.getAnnotation(ApiMethod.class);
                    Logger.debug(logTag, "getApiMap: name=" + info.name());
                    // Each API method is invoked with (JsonArray args, ResponseListener listener),
                    // so it must declare exactly those parameters.
                    apiMap.put(info.name(), new Pair<Object, Method>(api, method));
                }
            }
        }
        return apiMap;
    }

    @Override
    public void onCreate() {
        Logger.debug(logTag, "onCreate: " + this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy: " + this);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(logTag, "onUnbind: " + this + " " + intent);
        // Recycle all call objects, so that later onResponse() calls on their listeners return false.
        recycleAllCalls();
        return super.onUnbind(intent);
    }

    public final void recycleAllCalls() {
        // recycle() does not touch activeCalls, so this loop cannot throw
        // ConcurrentModificationException.
        for (RpcInvocation call : activeCalls) {
            call.recycle();
        }
        activeCalls.clear();
    }

    /**
     * Call this at most once per invocation. recycle() nulls message, so a second call throws
     * NullPointerException.
     */
    public final void removeCall(RpcInvocation invocation) {
        invocation.recycle();
        activeCalls.remove(invocation);
    }

    /**
     * Whether remote callers are checked for trust before their requests are handled.
     *
     * @return true if trust check will be enabled; otherwise, false.
     */
    @VisibleForTesting
    public boolean isTrustCheckEnabled() {
        // Overridable hook. It is read only when trustChecker is first created.
        return true;
    }

    /**
     * One per accepted request. It stays in activeCalls until a last reply, a failed send, an
     * invocation error, or unbind.
     */
    public static class RpcInvocation implements ResponseListener {
        public RpcService service;
        public Message message;
        public final String apiName;
        public Pair<Object, Method> handler;
        public JsonArray args;

        public static RpcInvocation create(RpcService service, Message message) {
            String apiName = MessageHelper.getApiName(message);
            // An unknown API name gets -2 and missing args get -3. Both are final replies, and no
            // invocation is created.
            Pair<Object, Method> handler = service.apiMap.get(apiName);
            if (handler == null) {
                Logger.warn(logTag, "create: api handler not found for " + apiName);
                MessageHelper.sendResponse(message, -2, null, true);
                return null;
            }

            JsonArray args = MessageHelper.getArgs(message);
            if (args == null) {
                Logger.warn(logTag, "create: args not found for " + apiName);
                MessageHelper.sendResponse(message, -3, null, true);
                return null;
            }
            return new RpcInvocation(service, message, handler, apiName, args);
        }

        public RpcInvocation(@NonNull RpcService service,
                              @NonNull Message message,
                              @NonNull Pair<Object, Method> handler,
                              @NonNull String apiName,
                              @NonNull JsonArray args) {
            this.apiName = apiName;
            this.service = service;
            // The incoming Message is copied because the Looper recycles it after handleMessage
            // returns. The copy stays valid for later replies and is released in recycle().
            this.message = Message.obtain(message);
            this.handler = handler;
            this.args = args;
        }

        @Override
        public boolean onResponse(int statusCode, @Nullable JsonElement payload, boolean isLastReply) {
            // Responses must be sent from the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("not in main thread");
            }
            // A null service means this call was recycled after its last reply, a failed send, an
            // error, or unbind.
            if (service == null) {
                Logger.warn(logTag, "onResponse: pending response has been recycled for method " + apiName);
                return false;
            }
            boolean success = MessageHelper.sendResponse(message, statusCode, payload, isLastReply);
            // The call is dropped on a failed send as well, so any later reply returns false.
            if (!success || isLastReply) {
                service.removeCall(this);
            }
            return success;
        }

        public void invoke() {
            try {
                // Arguments are passed as (args, this). The method's return value is ignored;
                // replies go only through onResponse.
                handler.second.invoke(handler.first, args, this);
            } catch (IllegalAccessException e) {
                // Access failure answers -4 and a throwing API method answers -5. Both are final,
                // and both drop the call.
                Logger.error(logTag, "invoke: failed to access method " + apiName);
                MessageHelper.sendResponse(message, -4, null, true);
                service.removeCall(this);
            } catch (InvocationTargetException e) {
                Logger.error(logTag, "invoke: failed to invoke method " + apiName + " " + e.getCause());
                if (service != null) {
                    MessageHelper.sendResponse(message, -5, null, true);
                    service.removeCall(this);
                }
            }
        }

        /**
         * Releases the message and references held by this call. Later calls to
         * {@link #onResponse(int, JsonElement, boolean)} return {@code false}.
         */
        public void recycle() {
            // Setting service to null is what marks the call as recycled for onResponse.
            service = null;
            message.recycle();
            message = null;
            handler = null;
            args = null;
        }
    }
}
