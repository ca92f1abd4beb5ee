/*
 * Declares record protection keyed by sequence number and content type, with a fixed tag length
 * and operations over byte ranges.
 */
package tls.cipher;

public interface AeadCipher {
	int getTagLength();

	byte[] decrypt(
			long seqNo, short type, byte[] ciphertext,
			int ciphertextOffset, int ciphertextLength,
			int plaintextLength,
			byte[] additionalDataBuf
	);
	byte[] encrypt(
			long seqNo, short type, byte[] plaintext,
			int plaintextOffset, int plaintextLength
	);
}
