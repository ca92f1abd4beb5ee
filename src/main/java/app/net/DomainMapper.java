/*
 * Keeps an in-memory map from app package names to web domains, stores it as JSON in app
 * preferences, and restores it when the class first loads. Lookups run both ways: package to
 * domain, and domain or URL back to package. Without a mapping, names are converted by reversing
 * their dot-separated parts, so "com.example" and "example.com" stand for each other.
 */
package app.net;

import android.text.TextUtils;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class DomainMapper {
    /**
     * Shared by every static method; as a HashMap, its iteration order is unspecified.
     */
    public static Map<String, String> mappings = new HashMap<>();

    static {
        // Runs once on class load, so stored mappings are present before any lookup.
        DomainMapper.loadMappings();
    }

    public DomainMapper() {
    }

    public static void addMapping(String packageName, String domain) {
        mappings.put(packageName, domain);
        Gson gson = new Gson();
        // The whole map is written back on each call, so preferences hold the full set.
        String json = gson.toJson(mappings);
        AppPreferences.setLocalDomainMappings(PManagerApplication.Companion.getInstance(), json);
    }

    public static String getDomainForPackage(String packageName) {
        // Unmapped packages fall back to the reversed name, e.g. "com.example.app" gives
        // "app.example.com".
        return mappings.containsKey(packageName) ? mappings.get(packageName) : DomainMapper.reverseDomain(packageName);
    }

    public static String findPackageForDomain(String domain) {
        // Case-insensitive linear scan; if several packages share a domain, HashMap order picks
        // the one returned.
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(domain)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static String getPackageForUrl(String url) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }

        String packageNameFromDomain = DomainMapper.findPackageForDomain(AppUtils.normalizeDomain(url));
        if(!TextUtils.isEmpty(packageNameFromDomain)) {
            return packageNameFromDomain;
        }

        String packageName = "";
        if(url.startsWith("https://")) {
            packageName = "https://";
        }
        else if(url.startsWith("http://")) {
            packageName = "http://";
        }
        String domain = url.substring(packageName.length()).split("[/:?#]", 2)[0];
        packageNameFromDomain = DomainMapper.reverseDomain(domain);
        return packageNameFromDomain;
    }

    // Reverses the dot-separated parts, e.g. "a.b.c" becomes "c.b.a".
    public static String reverseDomain(String domain) {
        if(!TextUtils.isEmpty(domain) && domain.contains(".")) {
            StringBuilder reversed = new StringBuilder();
            String[] parts = domain.split("\\.");
            for (int i = parts.length - 1; i >= 0; i--) {
                reversed.append(parts[i]);
                reversed.append(".");
            }

            reversed.deleteCharAt(reversed.length() - 1);
            return reversed.toString();
        }
        return domain;
    }

    public static void loadMappings() {
        String jsonMappings = AppPreferences.getLocalDomainMappings(PManagerApplication
                .Companion.getInstance());
        if(!TextUtils.isEmpty(jsonMappings)) {
            mappings.clear();

            try {
                Map<?, ?> parsed = (Map<?, ?>) new Gson().fromJson(jsonMappings, Object.class);
                for (Map.Entry<?, ?> entry : parsed.entrySet()) {
                    mappings.put((String) entry.getKey(), (String) entry.getValue());
                }
            } catch (JsonSyntaxException e) {
                // The map is already cleared here, so it stays empty along with the stored value.
                AppPreferences.clearLocalDomainMappings(PManagerApplication.Companion.getInstance());
            }
        }
    }
}
