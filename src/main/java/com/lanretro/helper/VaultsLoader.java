/*
 * Loads vault entries by type on a background HandlerThread and delivers them to listeners and
 * callbacks on the main thread. A caller invokes load or reloadCurrent on the shared INSTANCE.
 * load records the type in currentType, drops any pending request of the same kind and posts a
 * message to the worker, whose handleMessage turns it into runLoad. runLoad fills a list through
 * loadType, hands it to every VaultDataListener, then loads each registered LoadCallback's type
 * once per run and sends it to mainHandler, which passes it on only if that callback is still
 * registered. currentType is written from both threads and is read by reloadCurrent to repeat the
 * last requested load.
 */
package com.lanretro.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanretro.mobile.idsc.shared.util.AsyncHandler;
import com.lanretro.mobile.idsc.shared.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VaultsLoader implements Handler.Callback{

    /**
     * Message codes for the worker handler. load posts only the LOAD_ codes; the DO_ codes are
     * accepted by LoaderThread.handleMessage but do nothing.
     */
    public static final class WorkHandlerMsg {
        public static final int LOAD_LOGINS = 1;
        public static final int LOAD_NOTES = 2;
        public static final int LOAD_ADDRESSES = 3;
        public static final int LOAD_CREDIT_CARDS = 4;
        public static final int LOAD_FAVORITES = 5;
        public static final int DO_DEL_ENTRY = 8;
        public static final int DO_REPLACE_ENTRY = 9;
        public static final int DO_ADD_ENTRY = 10;
        public static final int DO_MODIFY_ENTRY = 11;
        public static final int DO_MODIFY_GROUP_ENTRY = 12;
        public static final int LOAD_ASSOCIATED_URLS = 13;
        public static final int LOAD_AUTHENTICATORS = 14;
        public static final int LOAD_FILES = 15;
        public static final int LOAD_DELETED_BREACHES = 16;
        public static final int LOAD_PASSWORD_BREACHES = 17;
        public static final int LOAD_LOGIN_HISTORY = 23;
        public static final int LOAD_TAGS = 24;
    }

    /**
     * Codes handled by mainHandler: WORKER_NOTIFY carries a LoadRequest with the load result in
     * arg1, and CACHE_ITEMS_COMPLETE carries an ArrayList of entries.
     */
    public static final class MainHandlerMsg {
        public static final int WORKER_NOTIFY = 7;
        public static final int CACHE_ITEMS_COMPLETE = 6;
    }

    /**
     * runLoad calls getType on every run to choose what to load for this callback; onLoaded runs
     * on the main thread, with res true only when that load returned 1.
     */
    public interface LoadCallback {
        void onLoaded(boolean res, VaultEntry[] items);
        VaultDataType getType();
    }

    public enum VaultDataType {
        LOGINS, NOTES, IDENTITY, ADDRESSES, WALLET_CREDIT_CARD, WALLET_BANK,
        ONLINE_PAYMENT, FAVORITES, ASSOCIATED_URL, AUTHENTICATOR, FILE,
        DELETED_UNKNOWN_BREACH, PASSWORD_BREACHES, LOGIN_HISTORY, LOGIN_IGNORED_BREACHES, TAGS;

        /**
         * Builds a new array on each call holding all 16 constants in declaration order, so a
         * caller may change it without affecting anyone else.
         */
        public static VaultDataType[] allTypes() {
            return new VaultDataType[] {
                    LOGINS, NOTES, IDENTITY, ADDRESSES, WALLET_CREDIT_CARD,
                    WALLET_BANK, ONLINE_PAYMENT, FAVORITES, ASSOCIATED_URL,
                    AUTHENTICATOR, FILE, DELETED_UNKNOWN_BREACH, PASSWORD_BREACHES,LOGIN_HISTORY, LOGIN_IGNORED_BREACHES, TAGS
            };
        }
    }

    private static final String WORKER_THREAD_NAME = "work_thread_name";

    /**
     * Typed template for toArray: for a non-empty list, toArray allocates a new array of the right
     * size, and for an empty list it returns this same instance.
     */
    public static final VaultEntry[] EMPTY_ITEMS = new VaultEntry[0];
    /**
     * Created when the class initializes, which also builds mainHandler on the main looper; the
     * worker thread does not start until the first load.
     */
    public static final VaultsLoader INSTANCE = newInstance();
    /**
     * The request being delivered on the main thread; it is cleared after delivery, so it then
     * holds neither a callback nor items.
     */
    public LoadRequest currentRequest;
    /**
     * Set only by CACHE_ITEMS_COMPLETE messages on the main thread.
     */
    public ArrayList<VaultEntry> cachedItems;
    /**
     * Volatile because load sets it on the caller's thread while the loaders and runLoad set it on
     * the worker thread.
     */
    public volatile VaultsLoader.VaultDataType currentType;
    public LoaderThread workThread;
    public Handler workHandler;
    /**
     * Bound to the main looper with this object as its callback, so the outer handleMessage always
     * runs on the main thread, whichever thread first touches the class.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * runLoad iterates this list while holding its lock. handleMessage checks that a callback is
     * still in the list, so one removed while its load was in flight gets no result.
     */
    public List<LoadCallback> callbacks = new ArrayList();
    /**
     * Per-run cache from type to loaded entries: runLoad replaces it at the start and sets it to
     * null at the end, and only the worker thread uses it.
     */
    public HashMap<VaultDataType, ArrayList<VaultEntry>> itemsByType;

    /**
     * Read on the main thread by the Runnable that notifyListeners posts.
     */
    public ArrayList<VaultDataListener> listeners = new ArrayList();

    public static VaultsLoader newInstance() {
        return new VaultsLoader();
    }

    public static VaultsLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Pairs one callback with its entries for a single WORKER_NOTIFY message; callbacks of the
     * same type in one run share the same list instance.
     */
    public class LoadRequest {
        public LoadCallback callback;
        public ArrayList<VaultEntry> items;

        public void clear() {
            callback = null;
            items = null;
        }

        public LoadCallback getCallback() {
            return callback;
        }

        public ArrayList<VaultEntry> getItems() {
            return items;
        }

        public void setCallback(LoadCallback callback) {
            this.callback = callback;
        }

        public void setItems(ArrayList<VaultEntry> items) {
            this.items = items;
        }
    }

    /**
     * ensureWorkThread builds workHandler on this thread's looper with this object as the
     * callback, so every runLoad runs one at a time on this thread.
     */
    public class LoaderThread extends HandlerThread implements Handler.Callback {
        public LoaderThread() {
            super(WORKER_THREAD_NAME);
        }

        /**
         * Appends entries of the given type that match searchText to entries, and returns 1 on
         * success or 0 on failure. Types with no case here (IDENTITY and ONLINE_PAYMENT) and
         * LOGIN_IGNORED_BREACHES return 0 and load nothing. Most cases first refresh only their
         * own type through IDSCManager.
         */
        public final synchronized int loadType(List<VaultEntry> entries,
                                          VaultsLoader.VaultDataType type, String searchText) {
            int result = 0;
            IDSCManager mgr = IDSCManager.getInstance();
            switch (type) {
                case LOGINS:
                    mgr.refreshType(type);
                    result = loadLogins(entries, searchText, mgr);
                    break;
                case FILE:
                    mgr.refreshType(type);
                    result = loadFiles(entries, searchText, mgr);
                    break;
                case LOGIN_HISTORY:
                    mgr.refreshType(type);
                    result = loadLoginHistory(entries, searchText, mgr);
                    break;
                case LOGIN_IGNORED_BREACHES:
                    break;
                case ADDRESSES:
                    mgr.refreshType(type);
                    result = loadAddresses(entries, searchText, mgr);
                    break;
                case NOTES:
                    mgr.refreshType(type);
                    result = loadNotes(entries, searchText, mgr);
                    break;
                case WALLET_CREDIT_CARD:
                // Both wallet types load credit cards and then bank accounts into the same list;
                // the bank step runs only if the card step returned a nonzero result.
                case WALLET_BANK:
                    mgr.refreshType(type);
                    result = loadWalletCreditCards(entries, searchText, mgr);
                    if (result != 0){
                        result = loadWalletBank(entries, searchText, mgr);
                    }

                    break;
                case FAVORITES:
                    // load all data and filter the favorite data
                    mgr.refreshAll();
                    // For example, searchText "visa" gives "fav:true&visa", while a null or empty
                    // searchText leaves just "fav:true".
                    String favText = "fav:true";
                    if (!TextUtils.isEmpty(searchText)) {
                        favText = favText + "&" + searchText;
                    }

                    // Each later step runs only while the previous one returned nonzero, so a 0
                    // from addresses skips the rest and returns 0, and entries from earlier steps
                    // stay in the list.
                    result = loadAddresses(entries, favText, mgr);

                    if (result != 0) {
                        result = loadWalletCreditCards(entries, favText, mgr);
                    }

                    if (result != 0) {
                        result = loadWalletBank(entries, favText, mgr);
                    }

                    if (result != 0) {
                        result = loadLogins(entries, favText, mgr);
                    }

                    if (result != 0) {
                        result = loadNotes(entries, favText, mgr);
                    }
                    break;
                case ASSOCIATED_URL :
                    mgr.refreshType(type);
                    result = loadAssociatedUrls(entries, searchText, mgr);
                    break;
                case AUTHENTICATOR:
                    mgr.refreshType(type);
                    result = loadAuthenticators(entries,searchText,mgr);
                    break;
                case DELETED_UNKNOWN_BREACH:
                    mgr.refreshType(type);
                    result = loadDeletedBreaches(entries,searchText,mgr);
                    break;
                case PASSWORD_BREACHES:
                    mgr.refreshType(type);
                    result = loadPasswordBreaches(entries,searchText,mgr);
                    break;
                case TAGS:
                    mgr.refreshType(type);
                    result = loadTags(entries,searchText,mgr);
                default:
                    break;
            }

            return result;
        }

        public final void runLoad(final VaultsLoader.VaultDataType type,
                             final String searchText) {
            // Replaced at the start of every run, so callbacks never reuse entries from an earlier
            // run.
            VaultsLoader.this.itemsByType = new HashMap();
            final ArrayList<VaultEntry> entries = new ArrayList();
            int result = loadType(entries, type, searchText);
            // Listeners get the requested type's entries before any callback gets its own.
            notifyListeners(entries,type);
            if (VaultsLoader.this.callbacks != null) {
                List synchronizedCallbacks;
                synchronizedCallbacks = VaultsLoader.this.callbacks;
                // The lock is held across the whole loop, including every loadType call made for
                // callbacks.
                synchronized (synchronizedCallbacks) {
                    HashMap<VaultDataType, Integer> resultsByType = new HashMap();
                    for (int i = 0; i < VaultsLoader.this.callbacks.size(); i++) {
                        // Only the first callback of each type triggers a load; later callbacks
                        // reuse that list and result. For example, callbacks asking for NOTES,
                        // NOTES and LOGINS cause two loads. The run's own list is not stored in
                        // this map, so a callback of the requested type loads it again.
                        if ( !VaultsLoader.this.itemsByType.containsKey(VaultsLoader.this.callbacks.get(i).getType()) ) {
                            ArrayList<VaultEntry> typeBasedEntries = new ArrayList();
                            result = loadType(typeBasedEntries, VaultsLoader.this.callbacks.get(i).getType(), searchText);
                            VaultsLoader.this.itemsByType.put(VaultsLoader.this.callbacks.get(i).getType(), typeBasedEntries);
                            resultsByType.put(VaultsLoader.this.callbacks.get(i).getType(), result);
                        }
                        LoadRequest request = new LoadRequest();
                        request.setCallback(VaultsLoader.this.callbacks.get(i));
                        request.setItems(VaultsLoader.this.itemsByType.get(VaultsLoader.this.callbacks.get(i).getType()));
                        Message msg = VaultsLoader.this.mainHandler.obtainMessage(MainHandlerMsg.WORKER_NOTIFY, request);
                        // The result comes from the loadType call made for this callback's type
                        // in this run.
                        msg.arg1 = resultsByType.get(VaultsLoader.this.callbacks.get(i).getType());
                        msg.sendToTarget();
                    }

                }
            }
            // The lists stay reachable through the LoadRequests already sent to mainHandler.
            VaultsLoader.this.itemsByType = null;
            // The loaders above set the type of each part they load; the run's own type is put
            // back, so reloadCurrent reloads what was asked for.
            setCurrentType(type);
        }

        /**
         * Maps each LOAD_ code to runLoad with a null search text, so the only filter applied from
         * here is the favourites flag. LOAD_CREDIT_CARDS covers both wallet types, the DO_ codes
         * are consumed without effect, and unknown codes return false.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WorkHandlerMsg.LOAD_ADDRESSES:
                    runLoad(VaultDataType.ADDRESSES, null);
                    break;
                case WorkHandlerMsg.LOAD_CREDIT_CARDS:
                    runLoad(VaultDataType.WALLET_CREDIT_CARD, null);
                    break;
                case WorkHandlerMsg.LOAD_LOGIN_HISTORY:
                    runLoad(VaultDataType.LOGIN_HISTORY, null);
                    break;
                case WorkHandlerMsg.LOAD_LOGINS:
                    runLoad(VaultDataType.LOGINS, null);
                    break;
                case WorkHandlerMsg.LOAD_NOTES:
                    runLoad(VaultDataType.NOTES, null);
                    break;
                case WorkHandlerMsg.LOAD_FAVORITES:
                    runLoad(VaultDataType.FAVORITES, null);
                    break;
                case WorkHandlerMsg.LOAD_ASSOCIATED_URLS:
                    runLoad(VaultDataType.ASSOCIATED_URL, null);
                    break;
                case WorkHandlerMsg.LOAD_AUTHENTICATORS:
                    runLoad(VaultDataType.AUTHENTICATOR, null);
                    break;
                case WorkHandlerMsg.LOAD_FILES:
                    runLoad(VaultDataType.FILE,null);
                    break;
                case WorkHandlerMsg.LOAD_DELETED_BREACHES:
                    runLoad(VaultDataType.DELETED_UNKNOWN_BREACH, null);
                    break;
                case WorkHandlerMsg.LOAD_PASSWORD_BREACHES:
                    runLoad(VaultDataType.PASSWORD_BREACHES, null);
                    break;
                case WorkHandlerMsg.LOAD_TAGS:
                    runLoad(VaultDataType.TAGS, null);
                    break;
                case WorkHandlerMsg.DO_DEL_ENTRY:
                    break;
                case WorkHandlerMsg.DO_ADD_ENTRY:
                    break;
                case WorkHandlerMsg.DO_MODIFY_ENTRY:
                    break;
                case WorkHandlerMsg.DO_MODIFY_GROUP_ENTRY:
                    break;
                case WorkHandlerMsg.DO_REPLACE_ENTRY:
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Reads two text fields per tag, which become the entry's label and title, and returns 1
     * unless IDSCManager throws IllegalStateException.
     */
    public int loadTags(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        int count = idscManager.countTags();

        for ( int i = 0; i < count; i++ ) {

            try {
                String id = idscManager.getItemText(i,
                        2,
                        VaultDataType.TAGS);
                String tagsName = idscManager
                        .getItemText(
                                i,
                                1,
                                VaultDataType.TAGS);
                Map<String, String> attributes = new HashMap();
                attributes.put("tagsName", tagsName);
                VaultEntry ve = new VaultEntry();
                ve.setLabel(id);
                ve.setTitle(tagsName);
                ve.setDataType(VaultDataType.TAGS);
                // A null filter adds every tag. Any other filter, even an empty string, goes to
                // Utils.getSearchResult, which matches it against the single tagsName attribute.
                if (filterText == null) {
                    items.add(ve);
                } else {
                    boolean isMatch = Utils.getSearchResult(
                            attributes, filterText);

                    if (isMatch) {
                        items.add(ve);
                    }
                }
            } catch (IllegalStateException e) {
                // One failing tag aborts the whole load with 0, and the entries already added stay
                // in the list.
                return 0;
            }

        }
        // Returns 1 even when there are no tags and nothing was added.
        return 1;
    }

    /**
     * Each loader sets currentType from the worker thread; runLoad puts its own type back at the
     * end, so after a FAVORITES run reloadCurrent reloads the favourites.
     */
    public int loadAddresses(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.ADDRESSES);
        return 1;
    }

    public int loadLoginHistory(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.LOGIN_HISTORY);
        return 1;
    }

    public int loadNotes(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.NOTES);
        return 1;
    }

    public int loadLogins(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.LOGINS);
        return 1;
    }

    /**
     * The wallet and favourites cases in loadType depend on this nonzero return to go on to the
     * next step.
     */
    public int loadWalletCreditCards(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.WALLET_CREDIT_CARD);
        return 1;
    }

    public int loadFiles(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.FILE);
        return 1;
    }

    public int loadWalletBank(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.WALLET_BANK);
        return 1;
    }

    public int loadAssociatedUrls(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.ASSOCIATED_URL);
        return 1;
    }
    public int loadAuthenticators(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.AUTHENTICATOR);
        return 1;
    }

    public int loadDeletedBreaches(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.DELETED_UNKNOWN_BREACH);
        return 1;
    }

    public int loadPasswordBreaches(List<VaultEntry> items, String filterText, IDSCManager idscManager){
        setCurrentType(VaultDataType.PASSWORD_BREACHES);
        return 1;
    }

    /**
     * Synchronized so concurrent first calls start only one looper thread.
     */
    public final synchronized void ensureWorkThread() {
        if (workThread == null) {
            workThread = new LoaderThread();
            workThread.start();
            // HandlerThread.getLooper blocks until the started thread has prepared its looper, so
            // the handler is never built on a null looper.
            workHandler = new Handler(workThread.getLooper(), workThread);
        }
    }

    /**
     * With no type recorded yet, the load falls back to LOGINS.
     */
    public void reloadCurrent() {
        if (currentType == null) {
            load(VaultDataType.LOGINS);
        } else {
            load(currentType);
        }
    }

    /**
     * Records the type and posts the matching LOAD_ message to the worker; the work itself happens
     * later in runLoad.
     */
    public void load(VaultDataType type) {
        ensureWorkThread();
        Message msg = null;
        switch (type) {
            case LOGINS:
                setCurrentType(VaultDataType.LOGINS);
                // Removing the queued message of the same code collapses rapid repeat requests
                // into one; a load that is already running is not affected.
                workHandler.removeMessages(WorkHandlerMsg.LOAD_LOGINS);
                msg = workHandler.obtainMessage(WorkHandlerMsg.LOAD_LOGINS);
                break;
            case NOTES:
                setCurrentType(VaultDataType.NOTES);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_NOTES);
                msg = workHandler.obtainMessage(WorkHandlerMsg.LOAD_NOTES);
                break;
            case ADDRESSES:
                setCurrentType(VaultDataType.ADDRESSES);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_ADDRESSES);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_ADDRESSES);
                break;
            case WALLET_BANK:
            // WALLET_BANK is recorded and sent as WALLET_CREDIT_CARD, whose run loads both cards
            // and bank accounts.
            case WALLET_CREDIT_CARD:
                setCurrentType(VaultDataType.WALLET_CREDIT_CARD);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_CREDIT_CARDS);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_CREDIT_CARDS);
                break;
            case ASSOCIATED_URL:
                setCurrentType(VaultDataType.ASSOCIATED_URL);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_ASSOCIATED_URLS);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_ASSOCIATED_URLS);
                break;
            case AUTHENTICATOR:
                setCurrentType(VaultDataType.AUTHENTICATOR);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_AUTHENTICATORS);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_AUTHENTICATORS);
                break;
            case FILE:
                setCurrentType(VaultDataType.FILE);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_FILES);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_FILES);
                break;
            case DELETED_UNKNOWN_BREACH:
                setCurrentType(VaultDataType.DELETED_UNKNOWN_BREACH);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_DELETED_BREACHES);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_DELETED_BREACHES);
                break;
            case PASSWORD_BREACHES:
                setCurrentType(VaultDataType.PASSWORD_BREACHES);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_PASSWORD_BREACHES);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_PASSWORD_BREACHES);
                break;
            case FAVORITES:
                setCurrentType(VaultDataType.FAVORITES);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_FAVORITES);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_FAVORITES);
                break;
            case LOGIN_HISTORY:
                setCurrentType(VaultDataType.LOGIN_HISTORY);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_LOGIN_HISTORY);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_LOGIN_HISTORY);
                break;
            // For this type and for IDENTITY and ONLINE_PAYMENT, msg stays null, so nothing is
            // posted and currentType is left unchanged.
            case LOGIN_IGNORED_BREACHES:
                break;
            case TAGS:
                setCurrentType(VaultDataType.TAGS);
                workHandler.removeMessages(WorkHandlerMsg.LOAD_TAGS);
                msg = workHandler
                        .obtainMessage(WorkHandlerMsg.LOAD_TAGS);
            default:
                break;
        }
        if (msg != null) {
            msg.sendToTarget();
        }
    }

    public void notifyListeners(final List<VaultEntry> entries, final VaultDataType type) {
        // The loop runs when the posted Runnable executes, so it sees the listeners registered at
        // that moment, not at the time of the call.
        AsyncHandler.postInMainThread(new Runnable() {
            @Override
            public void run() {
                for (VaultDataListener listener : listeners) {
                    listener.onVaultChanged(entries, type);
                }
            }
        });

    }

    public void addListener(VaultDataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VaultDataListener listener) {
        listeners.remove(listener);
    }

    public void setCurrentType(VaultDataType type) {
        currentType = type;
    }

    /**
     * Runs on the main thread through mainHandler and returns true for every code, including ones
     * it does not handle.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MainHandlerMsg.CACHE_ITEMS_COMPLETE:
                cachedItems = (ArrayList<VaultEntry>) msg.obj;
                break;
            case MainHandlerMsg.WORKER_NOTIFY:
                currentRequest = (LoadRequest) msg.obj;
                // Only a result of exactly 1 counts as complete, matching the 1 or 0 returned by
                // loadType.
                boolean isComplete = msg.arg1 == 1 ? true : false;
                if ( currentRequest != null ) {
                    LoadCallback callback = currentRequest.getCallback();
                    ArrayList<VaultEntry> entries = currentRequest.getItems();
                    // The callback is invoked only if it is still registered and the entries are
                    // present.
                    if ((callback != null) && (callbacks != null) && (entries != null ) && (callbacks.contains(callback)) ) {
                        callback.onLoaded(isComplete, entries.toArray(EMPTY_ITEMS));
                    }
                    // Clearing drops the references to the callback and the list once delivery is
                    // done.
                    currentRequest.clear();
                }
                break;
        }
        return true;
    }

}
