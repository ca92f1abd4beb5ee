/*
 * Persists one file record whose name, file type and entity type are held only as encrypted bytes,
 * alongside a plain entity id and two long timestamps. Each encrypt method turns a SecureString
 * into bytes with the inherited encryptSecureString and stores them through a setter. The matching
 * decrypt method reads the bytes back through the getter with the same column name. All six pass
 * null as the second key and use only the first. FileBuilder gathers plain values, checks that
 * both keys are present, and encrypts while building; reEncryptedCopy drives a builder with values
 * decrypted from this object.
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
@Table(name = "/32/IDSC/19")
public class File extends IdscObject implements Serializable {

	private static final long serialVersionUID = 8349549411316543417L;
	protected byte[] name;
	/**
	 * The field is named type but is exposed through getFileType and setFileType. The getter maps
	 * it to column "5024", the name used by encryptType and decryptType.
	 */
	protected byte[] type;
	/**
	 * Kept in plain text; the builder copies it as is when it is non-null.
	 */
	protected String entityID;
	protected long createdAt;
	protected long lastUsedAt;
	protected byte[] entityType;

	public File() {
		mType = VaultObjectType.FILE;
	}

	public File(String guid) {
		super(guid);
		mType = VaultObjectType.FILE;
	}

	/**
	 * Decrypts the stored entity type with the first key only, using the same column name as
	 * encryptEntityType.
	 */
	public SecureString decryptEntityType(SecureBinary ek)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		return this.decryptString(ek, null, getEntityType(),
				"5025");
	}

	public SecureString decryptName(SecureBinary ek)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		return this.decryptString(ek, null, getName(), "5023");
	}

	public SecureString decryptType(SecureBinary ek)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		// Reads the bytes through getFileType, the getter for the type field.
		return this.decryptString(ek, null, getFileType(), "5024");
	}

	/**
	 * Encrypts with the first key only and then stores the result. If encryption throws, the
	 * setter is not reached and the old bytes stay.
	 */
	public void encryptEntityType(SecureBinary ek, SecureString secureEntityType)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		this.setEntityType(this.encryptSecureString(ek, null, secureEntityType,
				"5025"));
	}

	public void encryptName(SecureBinary ek, SecureString secureName)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		this.setName(this.encryptSecureString(ek, null, secureName,
				"5023"));
	}

	public void encryptType(SecureBinary ek, SecureString secureType)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		this.setFileType(this.encryptSecureString(ek, null, secureType,
				"5024"));
	}

	@Column(name = "5005")
	public long getCreatedAt() {
		return createdAt;
	}

	@Column(name = "5016")
	public String getEntityID() {
		return entityID;
	}

	@Column(name = "5025")
	public byte[] getEntityType() {
		return entityType;
	}

	@Column(name = "5024")
	public byte[] getFileType() {
		return type;
	}

	@Column(name = "5006")
	public long getLastUsedAt() {
		return lastUsedAt;
	}

	@Column(name = "5023")
	public byte[] getName() {
		return name;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	public void setEntityType(byte[] entityType) {
		this.entityType = entityType;
	}

	public void setFileType(byte[] type) {
		this.type = type;
	}

	public void setLastUsedAt(long lastUsedAt) {
		this.lastUsedAt = lastUsedAt;
	}

	public void setName(byte[] name) {
		this.name = name;
	}

	public static class FileBuilder {
		public File built = null;
		public String guid = "";
		public SecureString name = null;
		public SecureString type = null;
		public String entityId = null;
		public long createdAt = 0;
		public long lastUsedAt = 0;
		public SecureString entityType = null;
		public SecureBinary encryptionKey = null;
		public SecureBinary obfuscationKey = null;

		public FileBuilder(SecureBinary encryptionKey,
				SecureBinary obfuscationKey) {
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}

		/**
		 * Builds the File, then sets each value that was given, skipping nulls and zero
		 * timestamps. Both keys must be non-null even though the encryption calls use only
		 * encryptionKey. Otherwise InvalidKeyException is thrown after the File has been made and
		 * stored in built. If an encryption throws partway through, built keeps only the fields
		 * set before it.
		 */
		public File build() throws IllegalBlockSizeException,
				NoSuchProviderException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchPaddingException,
				BadPaddingException, InvalidAlgorithmParameterException,
				UnsupportedEncodingException {
			// With an empty guid the File is made fresh and init() is called on it; a given guid
			// goes to the constructor instead.
			if (guid.equals("")) {
				built = new File();
				built.init();
			} else {
				built = new File(guid);
			}
			if (encryptionKey != null && obfuscationKey != null) {
				if (name != null) {
					built.encryptName(encryptionKey, name);
				}
				if (type != null) {
					built.encryptType(encryptionKey, type);
				}
				if (entityId != null) {
					built.setEntityID(entityId);
				}
				// A timestamp of 0 is treated as unset and left at the field default, which is
				// also 0.
				if (0 != createdAt) {
					built.setCreatedAt(createdAt);
				}
				if (0 != lastUsedAt) {
					built.setLastUsedAt(lastUsedAt);
				}
				if (entityType != null) {
					built.encryptEntityType(encryptionKey, entityType);
				}
			} else {
				throw new InvalidKeyException(
						"Encrytpion key and obfuscation key is empty!");
			}
			return built;
		}

		public FileBuilder setCreatedAt(long createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public FileBuilder setEntityID(String entityId) {
			this.entityId = entityId;
			return this;
		}

		public FileBuilder setEntityType(SecureString entityType) {
			this.entityType = entityType;
			return this;
		}

		public FileBuilder setGuid(String guid) {
			this.guid = guid;
			return this;
		}

		public FileBuilder setLastUsedAt(long lastUsedAt) {
			this.lastUsedAt = lastUsedAt;
			return this;
		}

		public FileBuilder setName(SecureString name) {
			this.name = name;
			return this;
		}

		public FileBuilder setType(SecureString type) {
			this.type = type;
			return this;
		}
	}
	
	/**
	 * Decrypts name, type and entity type with the given encryption key and copies the entity id
	 * and timestamps. It hands them to a new builder that encrypts again with the same key. No
	 * guid is passed, so the copy takes the init() path. Any exception from decrypting or building
	 * is caught, and null is returned.
	 */
	@Override
	public File reEncryptedCopy(SecureBinary encryptionKey, SecureBinary obfuscationKey) throws InvalidVaultPasswordException, VaultException {
		FileBuilder builder = new FileBuilder(encryptionKey, obfuscationKey);
		try {
			return builder
					.setName(decryptName(encryptionKey))
					.setType(decryptType(encryptionKey))
					.setEntityID(entityID)
					.setCreatedAt(getCreatedAt())
					.setLastUsedAt(getLastUsedAt())
					.setEntityType(decryptEntityType(encryptionKey))
					.build();
		} catch (Exception e) {
			return null;
		}
	}
}
