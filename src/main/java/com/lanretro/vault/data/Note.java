/*
 * Holds a note whose title, information, secure flag and colour are stored encrypted, with
 * creation and last-use times in plain form and the favourite flag passed to an inherited setter.
 * NoteBuilder takes plain values and the two keys. Its build() encrypts title and information with
 * both keys, but the secure flag and colour with the encryption key alone, each tied to its column
 * name. The decrypt methods read the stored bytes back, and reEncryptedCopy decrypts every value
 * and rebuilds a new note through the builder.
 */
package com.lanretro.vault.data;

import util.TagCache;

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
@Table(name = "/32/IDSC/6")
public class Note extends IdscObject implements Serializable {
	private static final long serialVersionUID = 8349549411316543417L;
	
	protected byte[] category;
	protected byte[] title;
	protected byte[] information;
	/**
	 * Encrypted form of a Boolean, unlike the SecureString-backed fields; encryptSecure writes it
	 * and decryptSecure turns it back into a Boolean.
	 */
	protected byte[] secure;
	protected byte[] color;
	protected long createdAt;
	protected long lastUsedAt;
	
	public Note() {
		super();
		mType = VaultObjectType.NOTE;
	}
	
	public Note(String guid) {
		super(guid);
		mType = VaultObjectType.NOTE;
	}
	
	public static class NoteBuilder {
		public Note note = null;
		
		public String guid = "";
		public SecureBinary encryptionKey = null;
		public SecureBinary obfuscationKey = null;
		
		public SecureString 	title = null;
		/**
		 * Boolean wrappers, so null can mean unset. The setters pass their argument through
		 * TagCache.booleanOrFalse before storing it, and build() applies a flag only when the
		 * stored value is non-null.
		 */
		public Boolean 		favorite = null;
		public SecureString 	information = null;
		public Boolean 		secure = null;
		public SecureString	color = null;
		public long createdAt = 0;
		public long lastUsedAt = 0;
		
		/**
		 * Leaves both keys null, so build() on a builder made this way throws InvalidKeyException
		 * unless the public key fields are assigned first.
		 */
		public NoteBuilder() {
		}
		
		public NoteBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey) {
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}
		
		public Note build() throws IllegalBlockSizeException, NoSuchProviderException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, 
			BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
			// With an empty guid a new note is created and init() is called; otherwise the given
			// guid is reused and init() is not called.
			if (guid.equals("")) {
				note = new Note();
				note.init();
			}
			else {
				note = new Note(guid);
			}
			
			// Both keys must be non-null even though secure and colour use only the encryption
			// key. Otherwise InvalidKeyException is thrown after the note has already been
			// created.
			if ((encryptionKey != null) && (obfuscationKey != null)) {
				if (null != title) {
					note.encryptTitle(encryptionKey, obfuscationKey, title);
				}
				
				if (null != information) {
					note.encryptInformation(encryptionKey, obfuscationKey, information);
				}
				
				// The favourite flag is not encrypted; it goes straight to the inherited setter.
				if (null != favorite) {
					note.setFavorite(favorite);
				}
				
				if (null != secure) {
					// Only the encryption key is passed; encryptSecure supplies null as the second
					// key.
					note.encryptSecure(encryptionKey, secure);
				}
				
				if (null != color) {
					note.encryptColor(encryptionKey, color);
				}
				
				// Zero timestamps are treated as unset and skipped, which leaves the note's fields
				// at their default 0.
				if (0 != createdAt) {
					note.setCreatedAt(createdAt);
				}
				
				if (0 != lastUsedAt) {
					note.setLastUsedAt(lastUsedAt);
				}
				
				return note;
			}
			else {
				throw new InvalidKeyException("Encrytpion key and obfuscation key is empty!");
			}
		}
		
		public NoteBuilder setTitle(SecureString title) {
			this.title = title;
			return this;
		}
		
		public NoteBuilder setFavirote(Boolean favorite) {
			this.favorite = TagCache.booleanOrFalse(favorite);
			return this;
		}
		
		public NoteBuilder setInfo(SecureString information) {
			this.information = information;
			return this;
		}
		
		public NoteBuilder setSecure(Boolean secure) {
			this.secure = TagCache.booleanOrFalse(secure);
			return this;
		}

		public NoteBuilder setColor(SecureString color) {
			this.color = color;
			return this;
		}

		public NoteBuilder setCreatedAt(long createdAt){
			this.createdAt = createdAt;
			return this;
		}
		
		public NoteBuilder setLastUsedAt(long lastUsedAt){
			this.lastUsedAt = lastUsedAt;
			return this;
		}
		
		public NoteBuilder setGuid(String guid) {
			this.guid = guid;
			return this;
		}
	}
	
	@Column(name = "100")
	public byte[] getTitle() {
		return title;
	}
	
	public void setTitle(byte[] title) {
		this.title = title;
	}
	
	@Column(name = "101")
	public byte[] getInformation() {
		return information;
	}
	
	public void setInformation(byte[] information) {
		this.information = information;
	}
	
	@Column(name = "2000")
	public byte[] getSecure() {
		return secure;
	}
	
	public void setSecure(byte[] secure) {
		this.secure = secure;
	}

	@Column(name = "5031")
	public byte[] getColor() {
		return color;
	}

	public void setColor(byte[] color) {
		this.color = color;
	}

	@Column(name = "5005")
	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	@Column(name = "5006")
	public long getLastUsedAt() {
		return lastUsedAt;
	}

	public void setLastUsedAt(long lastUsedAt) {
		this.lastUsedAt = lastUsedAt;
	}

	public SecureString decryptTitle(SecureBinary encryptionKey, SecureBinary obfuscationKey)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		// Decrypts with both keys and column name "100", the same arguments encryptTitle uses.
		return decryptString(encryptionKey, obfuscationKey, this.getTitle(), "100");
	}
	
	public SecureString decryptInformation(SecureBinary encryptionKey, SecureBinary obfuscationKey)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		return decryptString(encryptionKey, obfuscationKey, this.getInformation(), "101");
	}
	
	public Boolean decryptSecure(SecureBinary obfuscationKey) 
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		// The single key parameter is passed as the first key argument of decryptBoolean, with
		// null as the second and "2000" as the column name.
		return decryptBoolean(obfuscationKey, null, this.getSecure(), "2000");
	}
	
	public SecureString decryptColor(SecureBinary encryptionKey)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		// Colour is decrypted with the encryption key only and a null second key, matching the
		// arguments of encryptColor.
		return decryptString(encryptionKey ,null, this.getColor(), "5031");
	}
	
	public void encryptTitle(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString title)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, 
			InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, 
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		setTitle(encryptSecureString(encryptionKey, obfuscationKey, title, "100"));
	}
	
	public void encryptInformation(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString information)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, 
		InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, 
		BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		setInformation(encryptSecureString(encryptionKey, obfuscationKey, information, "101"));
	}
	
	public void encryptSecure(SecureBinary encryptionKey, Boolean secure)
		throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, 
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, 
		InvalidAlgorithmParameterException, NoSuchProviderException {
		// The flag goes through TagCache.booleanOrFalse here as well, so callers that skip the
		// builder get the same treatment as builder values.
		setSecure(encryptBoolean(encryptionKey, null, TagCache.booleanOrFalse(secure), "2000"));
	}
	
	public void encryptColor(SecureBinary encryptionKey, SecureString color) 
		throws UnsupportedEncodingException, NoSuchAlgorithmException, 
		InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, 
		BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		setColor(encryptSecureString(encryptionKey, null, color, "5031"));
	}
	
	// Rebuilds this note from its decrypted values; returns null if any step fails.
	@Override
	public Note reEncryptedCopy(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		throws InvalidVaultPasswordException, VaultException {
		// Both keys go to the builder so that build()'s null check passes. The guid stays empty,
		// so the copy goes through the no-argument constructor and init() instead of keeping this
		// note's guid.
		NoteBuilder builder = new NoteBuilder(encryptionKey, obfuscationKey);
		try {
			// Every secret field is decrypted while the chain is built, before build() encrypts it
			// again. The favourite flag and both timestamps are copied as stored, and any
			// exception, including the InvalidKeyException that build() throws for a null key,
			// ends in the catch below.
			return builder.setTitle(decryptTitle(encryptionKey, obfuscationKey))
				.setInfo(decryptInformation(encryptionKey, obfuscationKey))
				.setFavirote(getFavorite()).setSecure(decryptSecure(obfuscationKey))
				.setColor(decryptColor(encryptionKey))
				.setCreatedAt(getCreatedAt()).setLastUsedAt(getLastUsedAt()).build();
		} catch (Exception e) {
			return null;
		}
	}
}
