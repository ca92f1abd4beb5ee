/*
 * Keeps one registration with a change-notification server and runs a background loop that posts
 * it to /register, turning returned revisions into callback notifications, while poll makes a
 * one-shot POST to /poll and saves returned revisions directly. register stores the registration
 * and context, then start runs this object on a fresh single-thread executor whose thread factory
 * records the thread in pollThread. run loops only while running is true and pollThread is the
 * current thread, so stop or a newer thread ends an old loop. Register responses in flight sit on
 * pendingResponses under responseLock so stop can close them, and sleepLock lets stop wake the
 * backoff wait. retryCount is static, counts callbacks that returned false, and stops revision
 * processing once it passes 3.
 */
package com.lanretro.spoc;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.lanretro.idsc.IdscProperties;
import com.lanretro.idsc.rest.client.ClientResponse;
import com.lanretro.idsc.rest.client.DefaultClientConfig;
import com.lanretro.idsc.rest.client.WebResource;
import com.lanretro.spoc.messages.Spoc.SpocPoll;
import com.lanretro.spoc.messages.Spoc.SpocPollArray;
import com.lanretro.spoc.messages.Spoc.SpocRegistration;
import com.lanretro.spoc.messages.Spoc.SpocRegistrationArray;
import com.lanretro.util.ErrorLogger;
import com.lanretro.util.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.security.IdsafeUtils;
import app.security.RateLimiter;
import storage.RevisionStore;

public class SpocClientImpl implements SpocClient, Runnable {

    /**
     * volatile so the poll thread sees stop clearing it without taking the instance lock.
     */
    public volatile boolean running;
    /**
     * Only one registration is held; register replaces it and removeRegistration clears it on an
     * exact match.
     */
    public Registration registration;
    /**
     * Responses still in flight, so stop and start can close them; pushed and popped only while
     * holding responseLock.
     */
    public final Stack<ClientResponse> pendingResponses = new Stack<>();
    /**
     * Monitor for the backoff wait in run and the notify in stop.
     */
    public final Object sleepLock = new Object();
    public final Object responseLock = new Object();
    /**
     * Window of 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour; sendRegisterRequest resets the limit
     * from properties before each attempt.
     */
    public RateLimiter rateLimiter = new RateLimiter(1 * 60 * 60 * 1000, IdscProperties.getSpocMaxSyncsPerHour());
    /**
     * Set by the thread factory from newPollExecutor and cleared by stop; run compares it with the
     * current thread to know it is still the active loop.
     */
    public Thread pollThread;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static, so every instance shares it; sendRegisterRequest and processRevision both test
     * retryCount <= 3, so four false callbacks in a row (0, 1, 2, 3 then 4) block further
     * processing until start or run resets it to 0.
     */
    public static int retryCount = 0;
    /**
     * Set by register, or by poll when still null; RevisionStore calls read it.
     */
    public Context context;

    public static class Registration {
        public MessageCallback callback;
        public int channel;
        public int revision;
        public String entity;

        public Registration(MessageCallback callback, int channel, int revision, String entity) {
            this.callback = callback;
            this.channel = channel;
            this.revision = revision;
            this.entity = entity;
        }
    }
    /**
     * How processRevision hands on a changed revision: poll saves it directly, while the register
     * path asks the callback first.
     */
    public interface RevisionListener {
        void onRevisionChanged(String entity, int channel, int revision);
    }
    /**
     * Selects which protobuf array parseResponse reads from the body.
     */
    public enum Spoc {
        Poll,
        Register;
    }

    /**
     * Both null checks run before any state changes, so a rejected call leaves the previous
     * registration and context in place; entityId is not checked.
     */
    @Override
    public synchronized void register(MessageCallback callback, int channelId, String entityId, int revision, Context context) {
        if (callback == null) {
            throw new NullPointerException("Spoc callback must not be null!");
        }
        if (context == null) {
            throw new NullPointerException("context must not be null!");
        }
        this.context = context;
        registration = new Registration(callback, channelId, revision, entityId);
        // If the poll thread is still alive, start returns early, and that loop picks up the new
        // registration on its next request.
        start();
    }

    @Override
    public synchronized void unregister(MessageCallback callback, int channelId, String entityId) {
        // Delegates to removeRegistration, which stops the loop and shuts down the executor even
        // when the arguments do not match.
        removeRegistration(callback, channelId, entityId);
    }

    @Override
    public boolean poll(int channelId, String entityId, Context context) {
        //expect to construct this poll message
        //POST https://<servername>/poll
        //X-Symc-Request-Id: <GUID>
        // <SpocPollArray>
        //   <SpocPoll>
        //     <Entity></Entity>
        //     <Channel></Channel>
        // </SpocPollArray>

        ClientResponse response = null;
        // Builds a new client on every call, with default config and no explicit connection or
        // read timeouts.
        URI uri = URI.create(IdscProperties.getSpocURL() + "/poll");
        DefaultClientConfig config = new DefaultClientConfig();
        WebResource client = new WebResource(uri.toString(), config);

        SpocPoll pollEntity = SpocPoll.newBuilder()
                .setEntity(entityId)
                .setChannel(channelId)
                .build();

        SpocPollArray pollEntityArray = SpocPollArray.newBuilder()
                .addPoll(pollEntity)
                .build();

        try {
            // One SpocPoll entry is sent as a protobuf body, with the client id reused as the
            // request id header.
            response = client.header(
                    "User-Agent", IdsafeUtils.getUserAgent())
                    .header("X-Symc-Request-Id", IdsafeUtils.getClientId())
                    .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                    .header("Content-Type", "application/x-protobuf")
                    .header("Connection", "Keep-Alive")
                    .post(pollEntityArray.toByteArray());
            if (response != null) {
                int statusCode = response.getStatus();
                // Only 200 is parsed; other statuses are logged through reportHttpError, and a
                // null response or an IOException ends in false with nothing logged.
                if (statusCode == 200) {
                    // poll can run before register, so the first context seen is kept for
                    // RevisionStore.
                    if (this.context == null) {
                        this.context = context;
                    }
                    // For poll results the listener saves the revision straight to RevisionStore
                    // without calling the registered callback.
                    parseResponse(response, Spoc.Poll, new RevisionListener() {
                        @Override
                        public void onRevisionChanged(String entity, int channel,
                                                      int revision) {
                            RevisionStore.saveRevision(entity, channel, revision, getContext(SpocClientImpl.this));
                        }
                    });
                    return true;
                } else {
                    reportHttpError("/poll", statusCode);
                }
            }
        } catch (IOException ex) {
        } finally {
            if (response != null) {
                // Closed on every path, including when parseResponse throws.
                response.close();
            }
        }
        return false;
    }

    /**
     * These static helpers let the anonymous listeners reach instance state through
     * SpocClientImpl.this.
     */
    public static Context getContext(SpocClientImpl spocClientImpl) {
        return spocClientImpl.context;
    }

    public static boolean notifyChange(SpocClientImpl spocClientImpl, String entityId) {
        return spocClientImpl.fireChangeNotification(entityId);
    }

    public static boolean isRunning(SpocClientImpl spocClientImpl) {
        return spocClientImpl.running;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static int setRetryCount(int retryCount) {
        SpocClientImpl.retryCount = retryCount;
        return retryCount;
    }

    /**
     * Returns the value before the increment, as retryCount++ would.
     */
    public static int incrementRetryCount() {
        int retryCount_snapshot = SpocClientImpl.retryCount;
        SpocClientImpl.retryCount++;
        return retryCount_snapshot;
    }

    /**
     * The revision sent is read from RevisionStore, not from registration.revision, so the server
     * sees the last revision saved locally; registration must be non-null.
     */
    public final SpocRegistrationArray buildRegistrationArray() {
        String entity = registration.entity;
        int channel = registration.channel;
        int revision = RevisionStore.getRevision(entity, channel, context);
        SpocRegistration sr = SpocRegistration.newBuilder()
                .setEntity(entity)
                .setChannel(channel)
                .setRevision(revision)
                .build();
        SpocRegistrationArray sra = SpocRegistrationArray.newBuilder()
                .addRegistration(sr)
                .build();
        return sra;
    }

    /**
     * entityId is ignored; the callback receives the entity, channel and revision stored at
     * register time.
     */
    public final boolean fireChangeNotification(String entityId) {
        if ((registration != null) && (registration.callback != null)) {
            return registration.callback.onMessagePending(registration.entity, registration.channel, registration.revision);
        } else
            new StringBuilder().append("Null pointer? mCallback: ").append(registration == null);
        return false;
    }

    /**
     * With a payload containing IdsafeUtils.randomUuid(), the server revision is saved at once.
     * Otherwise the stored revision is compared with the server's: stored 5, server 7, retryCount
     * 0 calls the listener with 7, while stored 7 does nothing.
     */
    public final void processRevision(String entityId, int channel, int oldRevision, boolean hasPayload, ByteString byteString, RevisionListener listener) {
        if (hasPayload && byteString.toStringUtf8().contains(IdsafeUtils.randomUuid())) {
            RevisionStore.saveRevision(entityId,channel,oldRevision, context);
        } else {
            long newRevision = RevisionStore.getRevision(entityId, channel,context);
            if (newRevision != oldRevision && retryCount <= 3) {
                listener.onRevisionChanged(entityId, channel, oldRevision);
            } else {
                String dubPoll = "The local revision %d is already the latest revision.";
                String.format(dubPoll, newRevision);
            }
        }
    }

    /**
     * The stream belongs to the response, which the callers close.
     */
    public final void parseResponse(ClientResponse response, Spoc type, RevisionListener listener) throws IOException {
        InputStream entityInStream = response.getEntityInputStream();

        if (type == Spoc.Register) {
            SpocRegistrationArray spocRegistrationArray = SpocRegistrationArray.parseFrom(entityInStream);
            for (int index = 0; index < spocRegistrationArray.getRegistrationCount(); index++) {
                SpocRegistration spocRegistration = spocRegistrationArray.getRegistration(index);
                String entity = spocRegistration.getEntity();
                int channel = spocRegistration.getChannel();
                int oldRevision = spocRegistration.getRevision();
                boolean hasPayload = spocRegistration.hasPayload();
                ByteString byteString = spocRegistration.getPayload();
                processRevision(entity, channel, oldRevision, hasPayload, byteString, listener);
            }
        } else if (type == Spoc.Poll) {
            SpocPollArray spocPollArray = SpocPollArray.parseFrom(entityInStream);
            for (int index = 0; index < spocPollArray.getPollCount(); index++) {
                SpocPoll pollItem = spocPollArray.getPoll(index);
                String entity = pollItem.getEntity();
                int channel = pollItem.getChannel();
                int oldRevision = pollItem.getRevision();
                // Poll entries carry no payload, so processRevision's && short-circuits before
                // touching the null byteString.
                boolean hasPayload = false;
                ByteString byteString = null;
                processRevision(entity, channel, oldRevision, hasPayload, byteString, listener);
            }
        }
    }

    public final void reportHttpError(String message, int status) {
        ErrorLogger.logException(getClass().getName(), RestRequest.SPOC.getType(), message, status, null );
    }


    /**
     * Steps run in order: build the array, sleep the initial delay, consult the rate limiter, then
     * post with timeouts. Returns true after a 200 is processed or once running turns false, and
     * false on a null response, a non-200 status or retryCount above 3; an IOException propagates
     * to run.
     */
    public final boolean sendRegisterRequest() throws IOException, SecurityException {
        SpocRegistrationArray sra;
        ClientResponse response;

        int initSleep = IdscProperties.getSpocInitialDelay();
        int rateLimitSleep = IdscProperties.getSpocRateLimitSleep();
        int maxSyncRate = IdscProperties.getSpocMaxSyncsPerHour();

        sra = buildRegistrationArray();

        // initial delay before contacting the server
        try {
            // An interrupt is swallowed and only ends the sleep early.
            Thread.sleep(initSleep);
        } catch (InterruptedException e) {

        }
        rateLimiter.setLimit(maxSyncRate);
        // Without a permit the thread sleeps rateLimitSleep once and then sends anyway.
        if (!rateLimiter.tryAcquire()) {
            try {
                Thread.sleep(rateLimitSleep);
            } catch (InterruptedException e) {

            }
        }

        URI uri = URI.create(IdscProperties.getSpocURL() + "/register");
        DefaultClientConfig config = new DefaultClientConfig();
        config.setConnectionTimeout(IdscProperties.getSpocConnectionTimeout());
        config.setSocketReadTimeout(IdscProperties.getSpocSocketReadTimeout());
        WebResource client = new WebResource(uri.toString(), config);
        response = client.header(
                "User-Agent", IdsafeUtils.getUserAgent())
                .header("X-Symc-Request-Id", IdsafeUtils.getClientId())
                .header("X-NLOK-Tenant-ID", IdscProperties.getTenantId())
                .header("Connection", "Keep-Alive")
                .header("X-Symc-Expect", "304 Not Modified")
                .accept("application/x-protobuf")
                .type("application/x-protobuf")
                .post(sra.toByteArray());

        // Pushed before getStatus so stop can close it while this thread blocks reading the
        // response.
        if (response != null) {
            synchronized (responseLock) {
                pendingResponses.push(response);
            }
            // running is rechecked after each blocking step so a stop during the request returns
            // quietly and run's loop condition then exits.
            if (!this.running) return true;
            int statusCode = response.getStatus();
            if (!this.running) return true;
            synchronized (responseLock) {
                if (!pendingResponses.empty()) {
                    pendingResponses.pop();
                }
            }
            try {
                if (statusCode == 200) {
                    if (!this.running) return true;
                    // Once retryCount exceeds 3, a 200 response is discarded and false sends run
                    // into its backoff, which resets the count.
                    if (retryCount <= 3) {
                        parseResponse(response, Spoc.Register, new RevisionListener() {
                            @Override
                            public void onRevisionChanged(String entityId, int channel, int oldRevision) {
                                // A true callback saves the revision (only while still running)
                                // and resets the count to 0; a false one increments it.
                                if (notifyChange(SpocClientImpl.this, entityId)) {
                                    if (!isRunning(SpocClientImpl.this)) return;
                                    RevisionStore.saveRevision(entityId,channel,oldRevision, getContext(SpocClientImpl.this));
                                    setRetryCount(0);
                                } else {
                                    incrementRetryCount();
                                }
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    reportHttpError("/register", statusCode);
                }
            } finally {
                // Closed whether parsing succeeds or throws.
                response.close();
            }
        }
        return false;
    }

    @Override
    public void run() {
        boolean success;
        int delay = IdscProperties.getSpocRetryDelay();
        while (this.running && pollThread == Thread.currentThread()) {
            try {
                success = sendRegisterRequest();
                if (success) {
                    continue;
                }
                try {
                    synchronized ( sleepLock ) {
                        // stop's notify can cut the wait short, and the running check after it
                        // then ends the loop.
                        sleepLock.wait(delay);
                    }
                    if (!this.running) return;
                    delay *= 2;
                    if (delay > IdscProperties.getSpocMaxRetryDelay()) {
                        delay = IdscProperties.getSpocMaxRetryDelay();
                    }
                    // Every completed backoff resets the shared count, letting responses be
                    // processed again.
                    retryCount = 0;
                } catch (InterruptedException e) {
                    // woken early; the loop retries
                }
            } catch (SocketTimeoutException ex2) {
                // timed out; the loop retries
            } catch (IOException ex) {
            } catch (SecurityException secEx) {
            }
        }
    }

    /**
     * running is set and retryCount reset before the alive check, so calling start again while the
     * old thread lives reuses that thread. Otherwise leftover responses are closed, the current
     * executor is shut down and replaced, and this object is run on the new one.
     */
    public final synchronized void start() {
        this.running = true;
        retryCount = 0;
        // before starting a poll being, check to see if still active from previous invocation
        if (pollThread != null && pollThread.isAlive()) return;

        synchronized (responseLock) {
            while(!pendingResponses.empty()) {
                pendingResponses.pop().close();
            }
        }
        if (executor.isShutdown()) {
            executor = newPollExecutor();
        } else {
            executor.shutdown();
            executor = newPollExecutor();
        }
        executor.execute(this);
    }

    /**
     * The factory records each created thread in pollThread, which is how run recognises that it
     * is the active loop.
     */
    private ExecutorService newPollExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                pollThread = new Thread(r);
                return pollThread;
            }
        });
    }

    /**
     * Closing pending responses unblocks a thread reading one, the notify wakes a backoff wait,
     * and clearing pollThread makes run's loop condition fail.
     */
    public final synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        synchronized (responseLock) {
            while(!pendingResponses.empty()) {
                pendingResponses.pop().close();
            }
        }
        synchronized (sleepLock) {
            sleepLock.notify();
        }
        pollThread = null;
    }

    /**
     * The loop is stopped and the executor shut down before the comparison, so they end even when
     * the arguments do not match. registration is cleared only when the callback is the same
     * object and the channel and entity match, with Objects.equals allowing a null entity.
     */
    public final boolean removeRegistration(MessageCallback callback,int channelId,String entityId) {

        if (callback == null) {
            throw new NullPointerException("Spoc callback must not null!");
        }
        stop();
        this.executor.shutdown();
        if (registration != null) {
            if (registration.callback == callback &&
                    registration.channel == channelId && Objects.equals(registration.entity, entityId)) {
                registration = null;
                return true;
            }
        }

        return false;
    }
}
