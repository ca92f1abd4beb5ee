package app.keys;

import cryptobase.AbstractFlaggedBase;

/**
 * Base for key holders; the flag passed up is true only for private keys.
 */
public class AbstractKey extends AbstractFlaggedBase {

	public final String label;
	
	public AbstractKey(boolean isPrivate, String label) {
		super(isPrivate);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
