/*
 * Computes an HMAC tag over a record. encrypt writes a header of sequence number, type, optional
 * version and length, feeds it and the data to the HMAC and cuts the result to tagLength. decrypt
 * returns that same tag, then pushes one extra block of additionalDataBuf through the HMAC for
 * each block the length difference adds, and resets the HMAC. Every call on one instance uses the
 * same HMAC and its running state.
 */
package tls.cipher;

import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.util.Arrays;

import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.TlsHMAC;
import org.bouncycastle.tls.crypto.TlsMAC;
import org.bouncycastle.tls.crypto.impl.TlsImplUtils;

public class TlsAeadCipher implements AeadCipher {

	public final TlsCryptoParameters context;
	public final TlsHMAC mac;

	public final int macLength;
	public final int ivLength;
	public final int tagLength;

	public TlsAeadCipher(TlsCryptoParameters context, TlsHMAC mac) {
		this.context = context;
		this.mac = mac;
		this.tagLength = computeTagLength(context, mac);

		// With a 64-byte block, ivLength is 64 / 8 = 8; SSL with a 20-byte MAC uses 4 instead.
		this.macLength = mac.getInternalBlockSize();
		if (TlsImplUtils.isSSL(context) && mac.getMacLength() == 20) {
			this.ivLength = 4;
		} else {
			this.ivLength  = macLength / 8;
		}
	}

	public static int computeTagLength(TlsCryptoParameters context, TlsMAC mac) {
		int length = mac.getMacLength();
		// When the handshake uses truncated HMAC, the tag is capped at 10 bytes; for example, mac.getMacLength() of 20 gives 10.
		if (!context.getSecurityParametersHandshake().isTruncatedHMac()) {
			// Without truncated HMAC, the full MAC length is used.
			return length;
		}
		final int EARLY_DATA_TAG_LENGTH = 10;
		return Math.min(length, EARLY_DATA_TAG_LENGTH);
	}

	@Override
	public int getTagLength() {
		return tagLength;
	}

	@Override
	public byte[] decrypt(
			long seqNo, short type, byte[] ciphertext,
			int ciphertextOffset, int ciphertextLength,
			int plaintextLength,
			byte[] additionalDataBuf
	) {
		// The tag covers the range given by ciphertextLength.
		byte[] plaintext = encrypt(
				seqNo, type, ciphertext, ciphertextOffset, ciphertextLength
		);

		// feed extra dummy blocks from additionalDataBuf so the MAC work covers the full length

		int macSize;
		// Header sizes match those written in encrypt: 13 bytes, or 11 when the version field is
		// left out.
		if (!TlsImplUtils.isSSL(context)) {
			macSize = 13;
		} else {
			macSize = 11;
		}

		// Block-count difference. For example, with macLength 64, ivLength 8, header 13,
		// plaintextLength 100 and ciphertextLength 40: (113 + 8) / 64 = 1 minus (53 + 8) / 64 = 0
		// gives one extra block.
		int decryptPadding = paddedLength(macSize + plaintextLength)
				- paddedLength(macSize + ciphertextLength);

		// Runs decryptPadding times and not at all when it is zero or negative; additionalDataBuf
		// must then hold at least macLength bytes.
		while (--decryptPadding >= 0) {
			mac.update(additionalDataBuf, 0, this.macLength);
		}

		// The reset drops everything fed since the tag was computed, so the next tag starts clean.
		mac.update(additionalDataBuf, 0, 1);
		mac.reset();

		return plaintext;
	}

	@Override
	public byte[] encrypt(
			long seqNo, short type,
			byte[] plaintext,
			int plaintextOffset, int plaintextLength
	) {

		ProtocolVersion version = context.getServerVersion();

		boolean isSSL = version.isSSL();
		// Layout: 8 sequence bytes, 1 type byte, 2 version bytes unless SSL, and 2 length bytes,
		// giving 13 or 11.
		final int MAC_LENGTH = isSSL ? 11 : 13;

		// header: sequence number, type, optional version, length
		byte[] additionalData = new byte[MAC_LENGTH];
		int offset = 0;
		TlsUtils.writeUint64(seqNo, additionalData, offset);
		offset += 8;
		TlsUtils.writeUint8(type, additionalData, offset);
		offset += 1;
		if (!isSSL) {
			TlsUtils.writeVersion(version, additionalData, offset);
			offset += 2;
		}
		TlsUtils.writeUint16(plaintextLength, additionalData, offset);

		this.mac.update(additionalData, 0, additionalData.length);
		this.mac.update(plaintext, plaintextOffset, plaintextLength);

		return truncateTag(this.mac.calculateMAC());
	}

	/**
	 * Returns a block count rather than a length, using integer division; for example, (113 + 8) /
	 * 64 = 1.
	 */
	public int paddedLength(int minLength) {
		return (minLength + ivLength)/ macLength;
	}

	public byte[] truncateTag(byte[] tag) {
		// Tags no longer than tagLength are returned as they are; longer ones are cut to their
		// first tagLength bytes.
		if (tag.length <= tagLength) {
			return tag;
		}
		return Arrays.copyOf(tag, tagLength);
	}
}
