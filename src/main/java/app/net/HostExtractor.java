package app.net;

import android.text.TextUtils;

import java.net.URI;

public class HostExtractor {
    public static String extractHost(String uri) {
        String host;
        if(TextUtils.isEmpty(uri)) {
            return uri;
        }

        if(uri.indexOf("http") != 0) {
            uri = "http://" + uri;
        }

        // Drop query/fragment and any non-printable ASCII characters
        String cleanedUri = uri.replaceAll("[\\?#].+", "");
        cleanedUri = cleanedUri.replaceAll("[^\\x20-\\x7e]", "");
        try {
            host = URI.create(cleanedUri).getHost();
            if(TextUtils.isEmpty(host)) {
                // With no parsable host, the cleaned string is returned instead of null, scheme
                // prefix included.
                return cleanedUri;
            }

            if(host.startsWith("m.")) {
                host = host.substring(2, host.length());
            }

            if(host.startsWith("www.")) {
                host = host.substring(4, host.length());
            }

            return host;
        }
        catch(IllegalArgumentException e) {
            return uri;
        }
    }
}
