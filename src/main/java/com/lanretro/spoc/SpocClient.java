package com.lanretro.spoc;

import android.content.Context;

/**
 * An implementation may keep one registration at a time, and a later register call replaces the
 * earlier one.
 */
public  interface SpocClient  {

    /**
     * In SpocClientImpl, true lets the server revision be saved and the retry count reset. False
     * increments the shared retry count, and the change is offered again on a later /register
     * response while the count allows.
     */
    interface MessageCallback {
        /**
         * The callback function to be called when a new
         * change to the registered entity is detected.
         * @param entityId the unique id of this entity.
         * @param channelId the channel id of this entity.
         * @param revision the revision number of this entity.
         * @return if the calling policy wants to report back to the SPoC server,
         * it should return true if the value has been saved into the local storage;
         * otherwise return false.
         * If returning false, SpocClient will try to reach out the SPoC server to get the value again.
         * The max retry time is limited to 3. If the client tried 3 times and still
         * returns false, SPoC server won't be called to get any further results until the retry
         * count is reset.
         */
        boolean onMessagePending(String entityId, int channelId, int revision);
    }

    /**
     * This interface helps to keep track of which callbacks
     * have registered with SPoC client for which entities.
     * Internally, whenever there's a change in the entity being tracked,
     * appropriate callbacks are looped over and
     * onMessagePending methods are invoked
     *    @param callback callback to receive calls from SPoC client
     * @param channelId Channel ID
     * @param entityId Entity ID.
     * @param context  context
     */
    void register(MessageCallback callback, int channelId, String entityId, int revision, Context context);

    /**
     * Unregisters the specific callback from SPoC client.
     *  @param callback callback that needs to be unregistered from SPoC client
     * @param channelId Channel ID
     * @param entityId Entity ID
     */
    void unregister(MessageCallback callback, int channelId, String entityId);

    /**
     * Submit a request to SPoC server to get information regarding an entity.
     * @param channelId  the channel id for the entity.
     * @param entityId  the unique id for the entity.
     * @param context
     * @return  true if successfully completed this request.
     */
    boolean poll(int channelId, String entityId, Context context);


}
