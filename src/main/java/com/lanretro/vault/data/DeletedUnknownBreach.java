/*
 * Persists one entry holding an encrypted breach key and two long timestamps as columns of its
 * table. The breach key is kept only as cipher bytes. encryptBreachKey turns a SecureString into
 * those bytes through the inherited encryptSecureString, and decryptBreachKey reverses it with the
 * same two keys and column name. The nested builder collects plain values, requires both keys, and
 * encrypts while building. reEncryptedCopy feeds the values decrypted from this object into a new
 * builder.
 */
package com.lanretro.vault.data;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectType;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@Entity
@Table(name = "/32/IDSC/20")
public class DeletedUnknownBreach extends IdscObject implements Serializable {

	private static final long serialVersionUID = 8349549411316543417L;
	/**
	 * Holds the cipher bytes produced by encryptBreachKey; its getter maps it to column "5026",
	 * the same name passed to the encrypt and decrypt calls.
	 */
	protected byte[] breachKey;
	protected long createdAt;
	protected long lastUsedAt;

	public DeletedUnknownBreach() {
		mType = VaultObjectType.DELETED_UNKNOWN_BREACH;
	}

	public DeletedUnknownBreach(String guid) {
		super(guid);
		mType = VaultObjectType.DELETED_UNKNOWN_BREACH;
	}

	/**
	 * Returns the plain breach key by decrypting the stored bytes with both keys, using the same
	 * column name as encryptBreachKey.
	 */
	public SecureString decryptBreachKey(SecureBinary ek, SecureBinary ok)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		return this.decryptString(ek, ok, getBreachKey(),
				"5026");
	}

	/**
	 * Encrypts the given plain key with both keys and then replaces the stored bytes. If
	 * encryption throws, setBreachKey is never reached and the old bytes stay.
	 */
	public void encryptBreachKey(SecureBinary ek, SecureBinary ok,
			SecureString secureBreachKey) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException, InvalidAlgorithmParameterException,
			NoSuchProviderException {
		this.setBreachKey(this.encryptSecureString(ek, ok, secureBreachKey,
				"5026"));
	}

	@Column(name = "5026")
	public byte[] getBreachKey() {
		return breachKey;
	}

	@Column(name = "5005")
	public long getCreatedAt() {
		return createdAt;
	}

	@Column(name = "5006")
	public long getLastUsedAt() {
		return lastUsedAt;
	}

	public void setBreachKey(byte[] breachKey) {
		this.breachKey = breachKey;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setLastUsedAt(long lastUsedAt) {
		this.lastUsedAt = lastUsedAt;
	}

	public static class DeletedUnknownBreachBuilder {
		/**
		 * Holds the last object made by build(); each call replaces it with a new instance.
		 */
		public DeletedUnknownBreach built = null;
		/**
		 * If left empty, build() makes an object with no guid and calls init() on it.
		 */
		public String guid = "";
		public SecureString breachKey = null;
		public long createdAt = 0;
		public long lastUsedAt = 0;
		public SecureBinary encryptionKey = null;
		public SecureBinary obfuscationKey = null;

		public DeletedUnknownBreachBuilder(SecureBinary encryptionKey,
				SecureBinary obfuscationKey) {
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}

		/**
		 * Creates the object first, then copies only the values that were set; a null breach key
		 * and zero timestamps are skipped. Both keys must be non-null, or InvalidKeyException is
		 * thrown after the object has already been made and stored in built.
		 */
		public DeletedUnknownBreach build() throws IllegalBlockSizeException,
				NoSuchProviderException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchPaddingException,
				BadPaddingException, InvalidAlgorithmParameterException,
				UnsupportedEncodingException {
			if (guid.equals("")) {
				built = new DeletedUnknownBreach();
				built.init();
			} else {
				built = new DeletedUnknownBreach(guid);
			}

			if (encryptionKey != null && obfuscationKey != null) {
				if (breachKey != null) {
					built.encryptBreachKey(encryptionKey, obfuscationKey,
							breachKey);
				}
				// Zero counts as unset, so a timestamp of exactly 0 is never copied. The field
				// default is also 0, so the result is the same.
				if (0 != createdAt) {
					built.setCreatedAt(createdAt);
				}
				if (0 != lastUsedAt) {
					built.setLastUsedAt(lastUsedAt);
				}
			} else {
				throw new InvalidKeyException(
						"Encrytpion key and obfuscation key is empty!");
			}
			return built;
		}

		public DeletedUnknownBreachBuilder setBreachKey(SecureString breachKey) {
			this.breachKey = breachKey;
			return this;
		}

		public DeletedUnknownBreachBuilder setCreatedAt(long createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public DeletedUnknownBreachBuilder setGuid(String guid) {
			this.guid = guid;
			return this;
		}

		public DeletedUnknownBreachBuilder setLastUsedAt(long lastUsedAt) {
			this.lastUsedAt = lastUsedAt;
			return this;
		}
	}

	/**
	 * Decrypts the breach key with the given keys, reads both timestamps, and passes them to a new
	 * builder that encrypts the key again with the same keys. No guid is set, so the copy goes
	 * through the init() path. Any exception, from decrypting, null keys or building, is caught,
	 * and the method returns null.
	 */
	@Override
	public DeletedUnknownBreach reEncryptedCopy(SecureBinary encryptionKey, SecureBinary obfuscationKey) throws InvalidVaultPasswordException, VaultException {
		DeletedUnknownBreachBuilder builder = new DeletedUnknownBreachBuilder(encryptionKey, obfuscationKey);
		try {
			return builder
					.setBreachKey(decryptBreachKey(encryptionKey, obfuscationKey))
					.setCreatedAt(getCreatedAt())
					.setLastUsedAt(getLastUsedAt())
					.build();
		} catch (Exception e) {
			return null;
		}
	}
}
