/*
 * isTrusted gets the package's signing certificates from PackageManager, parses each as X.509 and
 * compares its encoded public key byte for byte with each trusted key, stopping at the first
 * match. A null package name or key list, a package that is not installed, or any parsing failure
 * gives false.
 */
package messaging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;

/**
 * Trusts a calling package when one of its signing certificates' public keys is among the
 * trusted keys. With the check disabled every package is trusted.
 */
public class TrustChecker {
    private final Context context;
    private final List<byte[]> trustedKeys;
    private final boolean enabled;

    public TrustChecker(Context context, List<byte[]> trustedKeys, boolean enabled) {
        this.context = context;
        this.trustedKeys = trustedKeys;
        this.enabled = enabled;
    }

    public boolean isTrusted(String packageName) {
        if (!enabled) {
            return true;
        }
        if (packageName == null || trustedKeys == null) {
            return false;
        }
        try {
            // GET_SIGNATURES gives the installed package's signing certificates; for a package
            // that is not installed this call throws, and the catch below returns false.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                // Public keys are compared rather than whole certificates, so a different
                // certificate carrying the same key also matches.
                byte[] key = factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()))
                        .getPublicKey().getEncoded();
                for (byte[] trusted : trustedKeys) {
                    // Arrays.equals compares contents; == would compare array identity and never
                    // match a freshly encoded key.
                    if (Arrays.equals(trusted, key)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
