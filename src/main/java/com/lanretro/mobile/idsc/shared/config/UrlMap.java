package com.lanretro.mobile.idsc.shared.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UrlMap {
    public static final String BLANK_PAGE = "about:blank";
    private static final String BLANK_PAGE_FILE = "phone_blank_page.html";
    /**
     * Equals BLANK_PAGE, and the tablet login and private names equal their phone ones too, so a
     * name alone does not tell phone from tablet.
     */
    public static final String BLANK_PAGE_TABLET = "about:blank";
    private static final String BLANK_PAGE_TABLET_FILE = "tablet_blank_page.html";
    public static String BLANK_PAGE_TABLET_URL = null;
    public static String BLANK_PAGE_URL = null;
    public static final String BOOKMARK_PAGE = "about:bookmark";
    private static final String BOOKMARK_PAGE_FILE = "add_bookmark.html";
    public static String BOOKMARK_URL = null;
    public static final String ERROR_PAGE = "about:error";
    private static final String ERROR_PAGE_FILE = "error_page.html";
    public static String ERROR_PAGE_URL = null;
    public static final String HOME_PAGE = "about:homepage";
    public static String HOME_PAGE_URL = null;
    public static final String LOGIN_PAGE = "about:login";
    private static final String LOGIN_PAGE_FILE = "phone_login_page.html";
    public static final String LOGIN_PAGE_TABLET = "about:login";
    private static final String LOGIN_PAGE_TABLET_FILE = "tablet_login_page.html";
    public static String LOGIN_PAGE_TABLET_URL = null;
    public static String LOGIN_PAGE_URL = null;
    public static final String PRIVATE_START_PAGE = "about:private";
    private static final String PRIVATE_START_PAGE_FILE = "phone_private_browsing_page.html";
    public static final String PRIVATE_START_PAGE_TABLET = "about:private";
    private static final String PRIVATE_START_PAGE_TABLET_FILE = "tablet_private_browsing_page.html";
    public static String PRIVATE_START_TABLET_URL = null;
    public static String PRIVATE_START_URL = null;
    public static final String SAFETY_MINDER_HOME_URL = "file:///data/data/com.lanretro.familysafety/files/blank.html?go=home";
    public static final String SAFETY_MINDER_WARN_REAL_URL = "file:///data/data/com.lanretro.familysafety/files/warn.html";
    public static final String SAFETY_MINDER_WARN_URL = "file:///data/data/com.lanretro.familysafety/files/blank.html?go=warn";
    public static String WANRING_PAGE_URL = null;
    public static String WANRING_PAGE_URL_END = null;
    public static String WANRING_PAGE_URL_POUND = null;
    public static String WANRING_PAGE_URL_POUND_END = null;
    public static final String WARNING_PAGE = "about:warning";
    private static final String WARNING_PAGE_FILE = "malicious_waring.html";
    public static final String WELCOME_PAGE = "about:welcome";
    private static final String WELCOME_PAGE_FILE = "welcome_page.html";
    public static String WELCOME_URL = null;
    private static Context mContext = null;
    private static String pkgName = null;
    /**
     * Static and never cleared. A repeated setContext overwrites entries with equal keys but keeps
     * nameMap keys built from an earlier package name.
     */
    public static final Map<String, String> urlMap = new HashMap<>();
    public static final Map<String, String> nameMap = new HashMap<>();

    /**
     * Stores the application context rather than the one passed in, so the static field does not
     * keep a shorter-lived context such as an Activity alive. initUrls must run before initMaps,
     * because the maps copy the URL fields.
     */
    public static void setContext(Context context) {
        mContext = context.getApplicationContext();
        pkgName = mContext.getPackageName();
        initUrls();
        initMaps();
    }

    public static void initUrls() {
        LOGIN_PAGE_URL = "file:///data/data/" + pkgName + "/files/phone_login_page.html";
        PRIVATE_START_URL = "file:///data/data/" + pkgName + "/files/phone_private_browsing_page.html";
        ERROR_PAGE_URL = "file:///data/data/" + pkgName + "/files/error_page.html";
        WANRING_PAGE_URL = "file:///data/data/" + pkgName + "/files/malicious_waring.html";
        WANRING_PAGE_URL_POUND = WANRING_PAGE_URL + "#";
        BLANK_PAGE_URL = "file:///data/data/" + pkgName + "/files/phone_blank_page.html";
        WELCOME_URL = "file:///data/data/" + pkgName + "/files/welcome_page.html";
        BOOKMARK_URL = "file:///data/data/" + pkgName + "/files/add_bookmark.html";
        LOGIN_PAGE_TABLET_URL = "file:///data/data/" + pkgName + "/files/tablet_login_page.html";
        PRIVATE_START_TABLET_URL = "file:///data/data/" + pkgName + "/files/tablet_private_browsing_page.html";
        BLANK_PAGE_TABLET_URL = "file:///data/data/" + pkgName + "/files/tablet_blank_page.html";
        // The home page is a fixed https address rather than a local file.
        HOME_PAGE_URL = "https://search.norton.com";
        WANRING_PAGE_URL_END = pkgName + "/files/malicious_waring.html";
        WANRING_PAGE_URL_POUND_END = WANRING_PAGE_URL_END + "#";
    }

    /**
     * "about:error" and "about:warning" get no urlMap entry; they appear only in nameMap.
     */
    public static void initMaps() {
        urlMap.put("about:login", LOGIN_PAGE_URL);
        urlMap.put("about:private", PRIVATE_START_URL);
        urlMap.put("about:blank", BLANK_PAGE_URL);
        urlMap.put("about:welcome", WELCOME_URL);
        urlMap.put("about:bookmark", BOOKMARK_URL);
        // These puts reuse keys put just above, so the HashMap replaces the phone URLs. urlMap
        // ends up sending "about:login", "about:private" and "about:blank" to the tablet files.
        urlMap.put("about:login", LOGIN_PAGE_TABLET_URL);
        urlMap.put("about:private", PRIVATE_START_TABLET_URL);
        urlMap.put("about:blank", BLANK_PAGE_TABLET_URL);
        urlMap.put("about:homepage", HOME_PAGE_URL);
        nameMap.put(LOGIN_PAGE_URL, "about:login");
        nameMap.put(PRIVATE_START_URL, "about:private");
        nameMap.put(BLANK_PAGE_URL, "about:blank");
        nameMap.put(WELCOME_URL, "about:welcome");
        nameMap.put(BOOKMARK_URL, "about:bookmark");
        // The warning page is registered both bare and with a trailing "#", so either form maps
        // back to "about:warning".
        nameMap.put(WANRING_PAGE_URL, "about:warning");
        nameMap.put(WANRING_PAGE_URL_POUND, "about:warning");
        nameMap.put(ERROR_PAGE_URL, "about:error");
        nameMap.put(LOGIN_PAGE_TABLET_URL, "about:login");
        nameMap.put(PRIVATE_START_TABLET_URL, "about:private");
        nameMap.put(BLANK_PAGE_TABLET_URL, "about:blank");
        nameMap.put(HOME_PAGE_URL, "about:homepage");
    }
}
