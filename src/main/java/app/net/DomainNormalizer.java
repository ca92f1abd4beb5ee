package app.net;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DomainNormalizer {
    public static String getTopPrivateDomain(String uri) {
        try {
            String host = HostExtractor.extractHost(uri);
            if(host == null || host.isEmpty()) {
                return null;
            }

            if(InternetDomainName.isValid(host)) {
                return InternetDomainName.from(host).topPrivateDomain().toString();
            }

            // A host that is neither a valid domain name nor an IP literal gives null.
            if(!InetAddresses.isUriInetAddress(host)) {
                return null;
            }

            InetAddress inetAddress;
            try {
                inetAddress = InetAddress.getByName(host);
            } catch(UnknownHostException e) {
                inetAddress = null;
            }

            return InetAddresses.toAddrString(inetAddress);
        } catch(IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }
}
