/*
 * Labelled public key over raw bytes; the constructor stores a copy and the getter returns another
 * copy.
 */
package app.keys;

import org.bouncycastle.util.Arrays;

public class PublicKey2 extends AbstractKey {

	public final byte[] keyBytes;
	
	public PublicKey2(byte[] keyBytes, String label) {
		super(false, label);
		this.keyBytes = Arrays.clone(keyBytes);
	}

	public byte[] getKeyBytes() {
		return Arrays.clone(this.keyBytes);
	}
}
