/*
 * Holds one login-history record whose password, email and username are kept only as encrypted
 * byte arrays, while the associated login id and creation time stay in plain form. Callers fill a
 * LoginHistoryBuilder with plain SecureString values and the two keys. build() then creates the
 * entity and sends each secret value through its matching encrypt method, which passes it to the
 * inherited encryptSecureString along with the column name it is stored under. The decrypt methods
 * reverse this with the same keys and column names, and reEncryptedCopy chains both directions to
 * produce a new entity from the current one.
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
@Table(name = "/32/IDSC/17")
public class LoginHistory extends IdscObject implements Serializable {
	private static final long serialVersionUID = 8349549411316543417L;
	
	/**
	 * Ciphertext written by encryptPassword and exposed raw for column 101; setPassword stores
	 * whatever bytes it is given without encrypting them, and the same holds for email and
	 * username.
	 */
	protected byte[] password;
	protected String associatedLoginId;
	protected byte[] email;
	protected byte[] username;
	protected long createdAt;
	
	public LoginHistory() {
		super();
		mType = VaultObjectType.LOGIN_HISTORY;
	}
	
	public LoginHistory(String guid) {
		super(guid);
		mType = VaultObjectType.LOGIN_HISTORY;
	}
	
	/**
	 * Gathers plain values in public fields; nothing is encrypted until build() runs, and that is
	 * the only point where the key objects given to the constructor are used.
	 */
	public static class LoginHistoryBuilder {
		public LoginHistory history = null;

		/**
		 * An empty string means no identity was chosen, so build() uses the no-argument
		 * constructor and calls init() instead of reusing a guid; a null guid makes build() throw
		 * NullPointerException at guid.equals.
		 */
		public String guid = "";
		public SecureString password = null;
		public String associatedLoginId = null;
		public SecureString email = null;
		public SecureString username = null;
		/**
		 * Zero doubles as "not set": build() skips it, which leaves the entity's own field at its
		 * default of 0 either way.
		 */
		public long createdAt = 0;
		public SecureBinary encryptionKey = null;
		public SecureBinary obfuscationKey = null;
		
		public LoginHistoryBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey){
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}
		
		public LoginHistoryBuilder setPassword(SecureString password) {
			this.password = password;
			return this;
		}
		
		public LoginHistoryBuilder setAssociatedLoginId(String associatedLoginId) {
			this.associatedLoginId = associatedLoginId;
			return this;
		}
		
		public LoginHistoryBuilder setEmail(SecureString email) {
			this.email = email;
			return this;
		}
		
		public LoginHistoryBuilder setUsername(SecureString username){
			this.username = username;
			return this;
		}
		
		public LoginHistoryBuilder setCreatedAt(long createdAt){
			this.createdAt = createdAt;
			return this;
		}
		
		public LoginHistoryBuilder setGuid(String guid) {
			this.guid = guid;
			return this;
		}
		
		public LoginHistory build() throws IllegalBlockSizeException, NoSuchProviderException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, 
			BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
			if (guid.equals("")) {
				history = new LoginHistory();
				history.init();
			}
			else {
				history = new LoginHistory(guid);
			}
			
			// The keys are checked only after the entity has been created, so if either key is
			// null that object is dropped and InvalidKeyException is thrown instead.
			if ((encryptionKey != null) && (obfuscationKey != null)) {
				// Each optional value is applied only when it was set; an unset secret leaves the
				// entity's byte array null.
				if (null != password) {
					history.encryptPassword(encryptionKey, obfuscationKey, password);
				}
				
				if (null != associatedLoginId) {
					history.setAssociatedLoginId(associatedLoginId);
				}
				
				if (null != email) {
					history.encryptEmail(encryptionKey, obfuscationKey, email);
				}
				
				if (null != username) {
					history.encryptUsername(encryptionKey, obfuscationKey, username);
				}
				
				if (0 != createdAt) {
					history.setCreatedAt(createdAt);
				}
				
				return history;
			}
			else {
				throw new InvalidKeyException("Encrytpion key and obfuscation key is empty!");
			}
		}
	}
	
	@Column(name = "101")
	public byte[] getPassword() {
		return password;
	}
	
	public void setPassword(byte[] password) {
		this.password = password;
	}
	
	@Column(name = "5016")
	public String getAssociatedLoginId() {
		return associatedLoginId;
	}
	
	public void setAssociatedLoginId(String loginInfoId) {
		this.associatedLoginId = loginInfoId;
	}
	
	@Column(name = "5001")
	public byte[] getEmail() {
		return email;
	}
	
	public void setEmail(byte[] email) {
		this.email = email;
	}
	
	@Column(name = "100")
	public byte[] getUsername() {
		return username;
	}
	
	public void setUsername(byte[] username) {
		this.username = username;
	}
	
	@Column(name = "5005")
	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	
	public void encryptPassword(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString password)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, 
		InvalidAlgorithmParameterException, NoSuchProviderException {
		
		// The column name goes in as the last argument, and decryptPassword passes the same "101",
		// so the two strings must stay in step.
		setPassword(encryptSecureString(encryptionKey, obfuscationKey, password, "101"));
	}

	public void encryptEmail(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString email)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {

		setEmail(encryptSecureString(encryptionKey, obfuscationKey, email, "5001"));
	}
	
	public void encryptUsername(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString username)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {

		setUsername(encryptSecureString(encryptionKey, obfuscationKey, username, "100"));
	}
	
	public SecureString decryptPassword(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {
		// Reads the stored bytes through getPassword and decrypts them with the caller's two keys
		// and the same column name used when encrypting.
		return decryptString(encryptionKey, obfuscationKey, this.getPassword(), "101");
	}
	
	public SecureString decryptEmail(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {
		return decryptString(encryptionKey, obfuscationKey, this.getEmail(), "5001");
	}
	
	public SecureString decryptUsername(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {
		return decryptString(encryptionKey, obfuscationKey, this.getUsername(), "100");
	}
	
	// Rebuilds this entry from its decrypted values; returns null if any step fails.
	@Override
	public LoginHistory reEncryptedCopy(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		throws InvalidVaultPasswordException, VaultException {
		// The builder gets the same keys used for decrypting, so the copy is re-encrypted under
		// them. Its guid stays empty, so build() goes through the no-argument constructor and
		// init() rather than keeping this entry's guid.
		LoginHistoryBuilder builder = new LoginHistoryBuilder(encryptionKey, obfuscationKey);
		try {
			// All three secrets are decrypted while the chain is evaluated, before build()
			// encrypts them again; the login id and createdAt are copied as stored. Any exception,
			// including the InvalidKeyException that build() throws for a null key, ends in the
			// catch below.
			return builder.setPassword(decryptPassword(encryptionKey, obfuscationKey))
				.setAssociatedLoginId(getAssociatedLoginId())
				.setEmail(decryptEmail(encryptionKey, obfuscationKey))
				.setUsername(decryptUsername(encryptionKey, obfuscationKey))
				.setCreatedAt(getCreatedAt()).build();
		} catch (Exception e) {
			return null;
		}
	}
}
