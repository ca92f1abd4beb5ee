package tls.cipher;

import org.bouncycastle.tls.h3_2;
import org.bouncycastle.tls.v0_2;
import org.bouncycastle.util.a_2;

import ph.i_2;
import ph.r_2;
import ph.u_2;
import tls.cipher.h_2;

/**
 * Computes a tag over a record header plus the data. The tag is cut to tagLength bytes.
 */
public class TlsAeadCipher implements AeadCipher {

	public final i_2 context;
	public final r_2 mac;

	public final int macLength;
	public final int ivLength;
	public final int tagLength;

	public TlsAeadCipher(i_2 context, r_2 mac) {
		this.context = context;
		this.mac = mac;
		this.tagLength = computeTagLength(context, mac);

		this.macLength = mac.e();
		// Otherwise ivLength is macLength / 8, so a macLength of 64 gives 8.
		if (h_2.c(context) && mac.d() == 20) {
			this.ivLength = 4;
		} else {
			this.ivLength  = macLength / 8;
		}
	}

	public static int computeTagLength(i_2 context, u_2 mac) {
		int length = mac.d();
		// When R() holds, the tag is capped at 10 bytes; for example, mac.d() of 20 gives 10.
		if (!context.d().R()) {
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
		byte[] plaintext = encrypt(
				seqNo, type, ciphertext, ciphertextOffset, ciphertextLength
		);

		// feed extra dummy blocks from additionalDataBuf so the MAC work covers the full length

		int macSize;
		if (!h_2.c(context)) {
			macSize = 13;
		} else {
			macSize = 11;
		}

		// This is the count of extra macLength-sized blocks to feed. With macLength 64, ivLength 8
		// and macSize 13, lengths 200 and 100 give (221/64) - (121/64) = 3 - 1 = 2. A zero or
		// negative count feeds nothing.
		int decryptPadding = paddedLength(macSize + plaintextLength)
				- paddedLength(macSize + ciphertextLength);

		while (--decryptPadding >= 0) {
			mac.b(additionalDataBuf, 0, this.macLength);
		}

		mac.b(additionalDataBuf, 0, 1);
		mac.reset();

		return plaintext;
	}

	@Override
	public byte[] encrypt(
			long seqNo, short type,
			byte[] plaintext,
			int plaintextOffset, int plaintextLength
	) {

		v0_2 version = context.e();

		boolean isTls13 = version.t();
		// The header is 8 bytes of sequence, 1 of type, 2 of version and 2 of length, giving 13.
		// Without the version it is 11.
		final int MAC_LENGTH = isTls13 ? 11 : 13;

		// header: sequence number, type, optional version, length
		byte[] additionalData = new byte[MAC_LENGTH];
		int offset = 0;
		h3_2.l3(seqNo, additionalData, offset);
		offset += 8;
		h3_2.p3(type, additionalData, offset);
		offset += 1;
		if (!isTls13) {
			h3_2.v3(version, additionalData, offset);
			offset += 2;
		}
		h3_2.d3(plaintextLength, additionalData, offset);

		this.mac.b(additionalData, 0, additionalData.length);
		this.mac.b(plaintext, plaintextOffset, plaintextLength);

		return truncateTag(this.mac.c());
	}

	public int paddedLength(int minLength) {
		// This uses integer division, so the result rounds down.
		return (minLength + ivLength)/ macLength;
	}

	public byte[] truncateTag(byte[] tag) {
		// A tag no longer than tagLength is returned as the same array.
		if (tag.length <= tagLength) {
			return tag;
		}
		return a_2.s(tag, tagLength);
	}
}
