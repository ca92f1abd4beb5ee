/*
 * Drives an accessibility-based autofill flow. onAccessibilityEvent filters events by two time
 * windows and by node type, then finds the window root, or a WebView inside it for known browsers,
 * and passes it to onWindowChanged. When that node differs from the cached fieldNode, all session
 * state is reset, the URL bar is read by parseUrl and a FormScanner builds the provider.
 * scheduleStateCheck then posts requestSuggestions to the main-thread handler, which gathers
 * domains from the page URL or from the app's signature mapping and opens an unlock, accounts or
 * one-time-code overlay. fillAfterDelay and runAfterDelay fill after a Timer delay, switch back to
 * the main thread and call dismiss(true), which resets the session and starts a three-second quiet
 * window.
 */
package autofill;

import kotlin.Unit;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.account.VaultAccount;
import app.authenticator.model.Authenticator2;
import app.autofill.form.FormFields;
import app.autofill.form.FormScanner;
import app.autofill.form.LoginForm;
import app.autofill.form.OtpForm;
import app.di.AppComponentHolder;
import app.net.DomainNormalizer;
import app.net.EditableFieldChecker;
import app.net.HostExtractor;
import app.signature.SignatureHasher;
import app.sort.KeyComparator;
import totp.TotpEntry;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.accessibilityservice.dialog.AccountsDialog;
import com.brarilia.passwordmanager.accessibilityservice.dialog.OtpDialog;
import com.brarilia.passwordmanager.accessibilityservice.dialog.UnlockDialog;
import com.brarilia.passwordmanager.accessibilityservice.standout.StandOutWindowService;
import com.brarilia.passwordmanager.autofill.AutofillFieldFilter;
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo;
import com.brarilia.passwordmanager.data.vault.VaultHelper;
import com.brarilia.passwordmanager.utils.ClipboardHelper;
import com.brarilia.passwordmanager.utils.LockUtils;
import com.brarilia.passwordmanager.utils.PackageFilters;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds a single autofill session in its fields; getInstance creates one shared instance on first
 * call and returns it afterwards.
 */
public class AutofillMonitor {
    /**
     * Caps how many parent steps findRootNode takes; after 100 steps it returns null.
     */
    private static final int MAX_DELETE_ATTEMPTS = 100;
    /**
     * Delay before runAfterDelay fills a one-time code.
     */
    private static final long COPY_DELAY = 500;
    /**
     * Delay before fillAfterDelay fills an account.
     */
    private static final long FILL_DELAY = 1000;
    /**
     * Events arriving within this many milliseconds of the last text-input event are dropped, for
     * example an event 800 ms after one at time 0.
     */
    private static final long ACCESSIBILITY_EVENT_THRESHOLD_MS = 1000;
    /**
     * Events are dropped for this long after dismiss(true) records lastDismissTime.
     */
    private static final long DISMISS_EVENT_THRESHOLD_MS = 3000;

    public static AutofillMonitor instance;
    public final PManagerApplication app = PManagerApplication.Companion.getInstance();

    /**
     * Form found by FormScanner; its type, LoginForm or OtpForm, picks the dialog, and null means
     * nothing is offered.
     */
    public FormFields provider;
    /**
     * Last scanned node, either the window root or a WebView; hasUIChanged compares it by hashCode
     * to decide whether to rescan.
     */
    public AccessibilityNodeInfo fieldNode;

    public String currentPackage;
    public String currentUrl;
    /**
     * Set by dismiss and cleared by resetState; while true, onWindowChanged schedules no
     * suggestions.
     */
    public AtomicBoolean dismissed = new AtomicBoolean(false);
    /**
     * Main-looper handler; dismissDialogs clears every pending callback on it, which also cancels
     * a queued scheduleStateCheck.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Recomputed from PackageFilters for each text-input event; when true, scanning starts at a
     * WebView if one is found.
     */
    public boolean browserDetected;
    /**
     * True when a WebView was scanned; hasUIChanged then also treats a fieldNode that has lost its
     * parent as a change.
     */
    public boolean webViewFound;
    /**
     * URL bar node found by findUrlNode; an event whose view id matches it closes overlays instead
     * of triggering a rescan.
     */
    public AccessibilityNodeInfo urlNode;
    public long lastClickTime;
    public long lastDismissTime;
    public String currentDomain;

    public DomainMappingRepo domainMappings = AppComponentHolder.INSTANCE.getAppComponent().getDomainMappingRepo();

    public static AutofillMonitor getInstance() {
        if (AutofillMonitor.instance == null) {
            AutofillMonitor.instance = new AutofillMonitor();
        }
        return AutofillMonitor.instance;
    }

    public Context getContext() {
        return app;
    }

    public FormFields getProvider() {
        return provider;
    }

    @Nullable
    public String getCurrentPackage() {
        return currentPackage;
    }

    public void onAccessibilityEvent(@NonNull AccessibilityEvent event) {

        // A missing package name becomes an empty string so the equals check in hasUIChanged never
        // sees null.
        String packageName;
        if (event.getPackageName() != null) {
            packageName = String.valueOf(event.getPackageName());
        } else {
            packageName = "";
        }

        AccessibilityNodeInfo accessibilityNodeInfo;
        // getSource can throw; such events are dropped.
        try {
            accessibilityNodeInfo = event.getSource();
            if (accessibilityNodeInfo == null) {
                return;
            }
        } catch (NullPointerException | IllegalStateException ignored) {
            return;
        }
        // Both quiet windows apply to every event type, including the content-change check below.
        long now = System.currentTimeMillis();
        if (now - lastClickTime <= ACCESSIBILITY_EVENT_THRESHOLD_MS)
            return;

        if (now - lastDismissTime <= DISMISS_EVENT_THRESHOLD_MS)
            return;

        int eventType = event.getEventType();
        // Content-change events are only checked for the marker string, which closes overlays, and
        // never lead to a scan.
        if (eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            if (EditableFieldChecker.toSafeString(accessibilityNodeInfo.getContentDescription()).equals("Blur: auto-fill done")
                    || EditableFieldChecker.toSafeString(accessibilityNodeInfo.getText()).equals("Blur: auto-fill done")) {
                dismissDialogs();
            }
            return;
        }

        // browserDetected still holds the value from the previous text-input event here; any
        // change of window or WebView closes open overlays before the node type is checked.
        AccessibilityNodeInfo eventRoot = findRootNode(accessibilityNodeInfo);
        AccessibilityNodeInfo eventNode = browserDetected && eventRoot != null ? findWebView(eventRoot, 0) : null;
        if (eventNode == null) {
            eventNode = eventRoot;
        }
        if (hasUIChanged(packageName, eventNode)) {
            dismissDialogs();
        }

        // Only text inputs go on to scanning, and each one restarts the one-second quiet window.
        if (EditableFieldChecker.isTextInput(accessibilityNodeInfo)) {
            lastClickTime = now;
        } else {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
                    && hasUIChanged(packageName, eventNode)) {
                dismissDialogs();
            }
            return;
        }

        // Focus on the browser's own URL bar is treated as leaving the form.
        if (urlNode != null
                && urlNode.getViewIdResourceName() != null
                && urlNode.getViewIdResourceName().equals(accessibilityNodeInfo.getViewIdResourceName())) {
            dismissDialogs();
            return;
        }

        // Must be set before onWindowChanged, which uses it to decide whether to look for a
        // WebView.
        this.browserDetected = PackageFilters.INSTANCE.isKnownBrowser(packageName);

        AccessibilityNodeInfo root = findRootNode(accessibilityNodeInfo);
        if (root == null) {
            return;
        }

        onWindowChanged(packageName, root);
    }

    /**
     * Scans a new form only when hasUIChanged reports a change; otherwise it only retries the URL
     * lookup while urlNode is still null.
     */
    public final void onWindowChanged(String packageName, AccessibilityNodeInfo activeRoot) {
        AccessibilityNodeInfo nodeToScan;

        // The assignment in the condition keeps the found WebView as nodeToScan.
        if (browserDetected && (nodeToScan = findWebView(activeRoot, 0)) != null) {
            this.webViewFound = true;
        } else {
            nodeToScan = activeRoot;
        }

        if (hasUIChanged(packageName, nodeToScan)) {
            // resetState clears currentPackage and recycles the old nodes, so the new package and
            // node must be stored after it.
            resetState();
            this.fieldNode = nodeToScan;
            currentPackage = packageName;
            parseUrl(activeRoot);
            FormScanner fieldDetector = new FormScanner(nodeToScan);
            this.provider = fieldDetector.detectForm();
        } else if (null == urlNode) {
            parseUrl(activeRoot);
        }

        // The root is recycled only when a WebView was scanned instead, because nodeToScan stays
        // cached in fieldNode.
        if (activeRoot != nodeToScan) activeRoot.recycle();
        if (null == provider) return;
        if (dismissed.get()) return;

        scheduleStateCheck();
    }

    /**
     * Does nothing while any of the three overlays is showing, so repeated posts from
     * scheduleStateCheck do not open a second dialog.
     */
    public final synchronized void requestSuggestions() {
        if (provider == null
                || StandOutWindowService.isShowing(AccountsDialog.class)
                || StandOutWindowService.isShowing(UnlockDialog.class)
                || StandOutWindowService.isShowing(OtpDialog.class)) {
            return;
        }

        collectAutofillEntries(this::showSuggestions);
    }

    /**
     * The value called unlocked is passed as uiLocked: when false the unlock overlay is shown,
     * when true the list overlay; forms other than LoginForm and OtpForm show nothing.
     */
    public final void showSuggestions(@NonNull final List<String> domains) {
        final boolean unlocked = VaultHelper.INSTANCE.isVaultOpen() && !LockUtils.Companion.getTag();

        if (!isSessionActive()) {
            return;
        }

        if (provider instanceof LoginForm) {
            showAccountsDialog(unlocked, domains);
        } else if (provider instanceof OtpForm) {
            showAuthenticatorsDialog(unlocked, domains);
        }
    }

    /**
     * Receives the domains used to filter accounts and authenticators; it may be called right away
     * or later from the repository callback.
     */
    public interface ResultListener {
        void onResult(@NonNull List<String> result);
    }

    /**
     * Calls the listener exactly once: with the page's top private domain, with an empty list when
     * the package or its signature hash is empty, or with the repository's result.
     */
    public final void collectAutofillEntries(ResultListener listener) {
        List<String> strings = new ArrayList<>();
        if (currentUrl != null) {
            // match by the page's domain
            strings.add(DomainNormalizer.getTopPrivateDomain(HostExtractor.extractHost(currentUrl)));
            listener.onResult(strings);
        } else {
            // match by the app's package
            if (TextUtils.isEmpty(currentPackage)) {
                listener.onResult(strings);
                return;
            }
            String signatureHash = SignatureHasher.getSignatureHash(getContext(), currentPackage);
            if (TextUtils.isEmpty(signatureHash)) {
                listener.onResult(strings);
                return;
            }

            domainMappings.findDomainMappingsInLocalDb(
                    currentPackage,
                    signatureHash,
                    mappedDomains -> deliverResult(listener, strings, mappedDomains));
        }
    }

    /**
     * The one-shot Timer is cancelled in run so its thread ends, and the fill is posted to the
     * main thread, where the overlays and handler live.
     */
    public void runAfterDelay(TotpEntry<Authenticator2> authenticator) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            private void fill(TotpEntry<Authenticator2> authenticator) {
                AutofillHelper.fillPassword(authenticator);
                dismiss(true);
            }

            @Override
            public void run() {
                timer.cancel();
                new Handler(Looper.getMainLooper()).post(() -> {
                    fill(authenticator);
                });
            }
        }, COPY_DELAY);
    }

    /**
     * A null account is ignored; after filling, the linked one-time code is copied and the session
     * is dismissed and reset.
     */
    public void fillAfterDelay(VaultAccount vaultAccount, List<String> requestingDomains, int position) {
        if (vaultAccount == null) {
            return;
        }
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            private void fill(VaultAccount accountWrapper, List<String> strings, int position) {
                AutofillHelper.fillAccount(accountWrapper, strings, getCurrentPackage(), null, position);
                copyCredentialFrom(accountWrapper);

                dismiss(true);
            }

            @Override
            public void run() {
                timer.cancel();
                new Handler(Looper.getMainLooper()).post(() -> {
                    fill(vaultAccount, requestingDomains, position);
                });
            }
        }, FILL_DELAY);
    }

    public final void copyCredentialFrom(@NonNull VaultAccount accountWrapper) {
        // The one-time code of the authenticator linked to the account, if there is one.
        Authenticator2 authenticator = AppComponentHolder.INSTANCE.getSessionComponent().getAuthenticatorsDataRepo()
                .getAuthenticatorForAccount(accountWrapper.getAccountId());
        // Accounts without a linked authenticator copy nothing.
        if (authenticator == null) {
            return;
        }
        ClipboardHelper.copyToClipboard(app, new TotpEntry<>(authenticator, accountWrapper).currentTotp(), app.getString(R.string.msg_entry_copied_to_clipboard));
    }

    public final void showAccountsDialog(boolean uiLocked, @NonNull List<String> domainNames) {
        while (domainNames.remove(null)) ;

        List<VaultAccount> filteredAccounts = AutofillFieldFilter.INSTANCE.findAccountsForDomains(domainNames);

        if (!uiLocked) {
            UnlockDialog.showAccounts(this, filteredAccounts, domainNames);
        } else {
            AccountsDialog.show(this, filteredAccounts, domainNames);
        }
    }

    public final void showAuthenticatorsDialog(boolean uiLocked, @NonNull List<String> domainNames) {
        List<TotpEntry<Authenticator2>> authenticatorsList =
                AutofillFieldFilter.INSTANCE.findAuthenticatorsForDomains(domainNames);
        // Authenticators are sorted with KeyComparator before either overlay shows them.
        Collections.sort(authenticatorsList, new KeyComparator());
        if (!uiLocked) {
            UnlockDialog.showAuthenticators(this, authenticatorsList);
        } else {
            OtpDialog.show(this, authenticatorsList);
        }
    }

    /**
     * Returns Unit-typed null so it can serve as the Kotlin callback; a null mapping falls back to
     * the caller's list.
     */
    public static Unit deliverResult(ResultListener listener, List<String> strings, List<String> mappedDomains) {
        if (mappedDomains == null) {
            listener.onResult(strings);
        } else {
            listener.onResult(mappedDomains);
        }
        return null;
    }

    /**
     * Nodes are recycled before their references are dropped; fieldNode is left as is because
     * onWindowChanged overwrites it right after.
     */
    public final void resetState() {
        currentPackage = null;
        currentUrl = null;
        currentDomain = null;
        dismissed.set(false);
        webViewFound = false;
        if (provider != null) {
            provider.recycleNodes();
        }
        if (urlNode != null) {
            urlNode.recycle();
        }
        urlNode = null;
        provider = null;

        dismissDialogs();
    }

    public void dismissDialogs() {
        // Passing null removes all pending callbacks and messages; exceptions while closing
        // windows are ignored so the dismiss always completes.
        handler.removeCallbacksAndMessages(null);
        try {
            StandOutWindowService.closeAll(app, AccountsDialog.class);

            StandOutWindowService.closeAll(app, UnlockDialog.class);

            StandOutWindowService.closeAll(app, OtpDialog.class);
        } catch (Exception ignored) {
        }
    }

    /**
     * Without reset, provider stays set but dismissed remains true, so no suggestions appear until
     * a UI change calls resetState; with reset, lastDismissTime starts the three-second quiet
     * window.
     */
    public void dismiss(boolean reset) {
        dismissDialogs();
        dismissed.set(true);
        if (provider != null) {
            provider.recycleNodes();
        }

        if (reset) {
            lastDismissTime = System.currentTimeMillis();
            resetState();
        }
    }

    /**
     * Climbs getParent to the top. For source, then parent A, then root B: the first step keeps
     * source, the second recycles A, and B is returned once its parent is null.
     */
    public final AccessibilityNodeInfo findRootNode(AccessibilityNodeInfo root) {
        if (null == root) return null;

        // the starting node is kept, intermediate parents are recycled
        boolean first = true;
        int remaining = MAX_DELETE_ATTEMPTS;
        AccessibilityNodeInfo parentRoot;
        for (; root != null && (parentRoot = root.getParent()) != null; root = parentRoot) {
            if (!first) {
                root.recycle();
            } else {
                first = false;
            }

            if (--remaining <= 0) return null;
        }
        return root;
    }

    @Nullable
    public final AccessibilityNodeInfo findUrlNode(final AccessibilityNodeInfo root) {
        final String currentPkg = root.getPackageName() == null ? "" : (String) root.getPackageName();
        // Only packages with a URL bar id in PackageFilters get a URL node; the first node
        // matching that id is returned.
        final String urlBarId = PackageFilters.INSTANCE.getUrlBarIds().get(currentPkg);

        if (TextUtils.isEmpty(urlBarId)) {
            return null;
        }

        // try for url bar
        List<AccessibilityNodeInfo> nodeInfoList = root.findAccessibilityNodeInfosByViewId(urlBarId);
        if (nodeInfoList != null && nodeInfoList.size() > 0) {
            return nodeInfoList.get(0);
        }
        return null;
    }

    /**
     * Depth-first search down to depth 20; children that do not lead to a WebView are recycled,
     * while the found node and the starting node are not.
     */
    public final AccessibilityNodeInfo findWebView(AccessibilityNodeInfo node, int deep) {
        if (deep > 20) {
            return null;
        }
        if (EditableFieldChecker.toSafeString(node.getClassName()).equals("android.webkit.WebView")) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); ++i) {
            AccessibilityNodeInfo childNode = node.getChild(i);
            if (null != childNode) {
                AccessibilityNodeInfo webviewNode = findWebView(childNode, deep + 1);
                if (null != webviewNode) {
                    return webviewNode;
                }
                childNode.recycle();
            }
        }
        return null;
    }

    public final void parseUrl(AccessibilityNodeInfo root) {
        // Fields are cleared first, so a missing or unparsable URL leaves currentUrl,
        // currentDomain or both null.
        currentDomain = null;
        currentUrl = null;
        urlNode = null;

        if (null == root) return;

        urlNode = findUrlNode(root);
        if (urlNode != null) {
            CharSequence accessibilityText = urlNode.getText();
            if (!TextUtils.isEmpty(accessibilityText)) {
                String urlText = accessibilityText.toString();
                if (urlText.indexOf("http") != 0) {
                    urlText = "http://" + urlText;
                }
                try {
                    if (urlText.length() > 0) {
                        currentUrl = urlText;
                        // remove query and fragment
                        urlText = urlText.replaceAll("[\\?#].+", "");

                        // parse the domain
                        URI uri = URI.create(urlText);
                        if (uri.getHost() != null) {
                            currentDomain = uri.getHost().toLowerCase();
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    // check for ui change

    public final boolean hasUIChanged(String packageName, AccessibilityNodeInfo node) {
        // A null node never counts as a change; after that, any one of a new package, a missing or
        // detached fieldNode, a different node hashCode or a missing provider counts as one.
        if (null == node) return false;

        if (!packageName.equals(currentPackage)) {
            return true;
        }

        if (fieldNode == null || (webViewFound && fieldNode.getParent() == null)) {
            return true;
        }

        if (fieldNode.hashCode() != node.hashCode()) {
            return true;
        }

        return provider == null;
    }

    /**
     * The runnable runs after the current event has been handled; for browsers it retries reading
     * the URL from fieldNode's root before requesting suggestions.
     */
    public final void scheduleStateCheck() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (browserDetected && urlNode == null && fieldNode != null) {
                    parseUrl(findRootNode(fieldNode));
                }

                requestSuggestions();
            }
        });
    }

    public final boolean isSessionActive() {
        // Without a signed-in user every dialog is blocked.
        return AppPreferences.isUserLoggedInAtOe(app);
    }
}
