/*
 * Bouncy Castle asymmetric key parameter that also carries a fixed text label beside its
 * private-or-public flag.
 */
package app.keys;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class AbstractKey extends AsymmetricKeyParameter {

	public final String label;
	
	public AbstractKey(boolean isPrivate, String label) {
		super(isPrivate);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
