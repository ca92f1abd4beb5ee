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
@Table(name = "/32/IDSC/22")
public class LoginIgnoredBreaches extends IdscObject implements Serializable {
	private static final long serialVersionUID = 8349549411316543417L;
	
	/**
	 * Plain string, never encrypted; it is stored under column 5016, the same column name
	 * LoginHistory uses for its associated login id.
	 */
	protected String associatedLoginId;
	/**
	 * Ciphertext from encryptBreachId; setBreachId stores the bytes it receives as they are, and
	 * setBreachIgnoreType does the same.
	 */
	protected byte[] breachId;
	protected byte[] breachIgnoreType;
	protected long createdAt;
	protected long lastUsedAt;
	
	public LoginIgnoredBreaches() {
		super();
		mType = VaultObjectType.LOGIN_IGNORED_BREACHES;
	}
	
	public LoginIgnoredBreaches(String guid) {
		super(guid);
		mType = VaultObjectType.LOGIN_IGNORED_BREACHES;
	}
	
	public static class LoginIgnoredBreachesBuilder {
		public LoginIgnoredBreaches ignoredBreaches = null;

		/**
		 * Empty means a new identity: build() uses the no-argument constructor plus init(). A null
		 * guid throws NullPointerException in build().
		 */
		public String guid = "";
		public SecureBinary encryptionKey = null;
		public SecureBinary obfuscationKey = null;
		
		public String associatedLoginId = null;
		public SecureString breachIgnoreType = null;
		public SecureString breachId = null;
		/**
		 * Zero counts as unset for both timestamps; build() skips it, which leaves the entity
		 * field at its default 0, so the result is the same.
		 */
		public long createdAt = 0;
		public long lastUsedAt = 0;
		
		public LoginIgnoredBreachesBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey) {
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}
		
		public LoginIgnoredBreachesBuilder setAssociatedLoginId(String associatedLoginId) {
			this.associatedLoginId = associatedLoginId;
			return this;
		}
		
		public LoginIgnoredBreachesBuilder setBreachIgnoreType(SecureString breachIgnoreType) {
			this.breachIgnoreType = breachIgnoreType;
			return this;
		}
		
		public LoginIgnoredBreachesBuilder setBreachId(SecureString breachId) {
			this.breachId = breachId;
			return this;
		}
		
		public LoginIgnoredBreachesBuilder setCreatedAt(long createdAt){
			this.createdAt = createdAt;
			return this;
		}
		
		public LoginIgnoredBreachesBuilder setLastUsedAt(long lastUsedAt){
			this.lastUsedAt = lastUsedAt;
			return this;
		}
		
		
		public LoginIgnoredBreachesBuilder setGuid(String guid) {
			this.guid = guid;
			return this;
		}
		
		public LoginIgnoredBreaches build() throws IllegalBlockSizeException, NoSuchProviderException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, 
			BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
			if (guid.equals("")) {
				ignoredBreaches = new LoginIgnoredBreaches();
				ignoredBreaches.init();
			}
			else {
				ignoredBreaches = new LoginIgnoredBreaches(guid);
			}
			
			if ((encryptionKey != null) && (obfuscationKey != null)) {

				if (null != associatedLoginId) {
					ignoredBreaches.setAssociatedLoginId(associatedLoginId);
				}
				
				if (null != breachIgnoreType) {
					// Only the encryption key is handed over; the encrypt method supplies null for
					// the second key itself.
					ignoredBreaches.encryptBreachIgnoreType(this.encryptionKey, this.breachIgnoreType);
				}
				
				if (null != breachId) {
					ignoredBreaches.encryptBreachId(this.encryptionKey, this.breachId);
				}
				
				if (0 != createdAt) {
					ignoredBreaches.setCreatedAt(createdAt);
				}
				
				if (0 != lastUsedAt) {
					ignoredBreaches.setLastUsedAt(lastUsedAt);
				}
				return ignoredBreaches;
			}
			else {
				throw new InvalidKeyException("Encrytpion key and obfuscation key is empty!");
			}
		}
	}

	@Column(name = "5016")
	public String getAssociatedLoginId() {
		return associatedLoginId;
	}
	
	public void setAssociatedLoginId(String loginInfoId) {
		this.associatedLoginId = loginInfoId;
	}
	
	@Column(name = "5017")
	public byte[] getBreachIgnoreType() {
		return breachIgnoreType;
	}
	
	public void setBreachIgnoreType(byte[] breachIgnoreType) {
		this.breachIgnoreType = breachIgnoreType;
	}
	
	@Column(name = "5027")
	public byte[] getBreachId() {
		return breachId;
	}
	
	public void setBreachId(byte[] breachId) {
		this.breachId = breachId;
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

	public void encryptBreachIgnoreType(SecureBinary encryptionKey, SecureString breachIgnoreType)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {

		// The second key argument is null, so this ciphertext depends on the encryption key alone.
		// decryptBreachIgnoreType uses the same key, null and "5017", and the two calls must stay
		// in step.
		setBreachIgnoreType(encryptSecureString(encryptionKey, null, breachIgnoreType, "5017"));
	}

	public void encryptBreachId(SecureBinary encryptionKey, SecureString breachId)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {

		// Same single-key scheme as the ignore type, tied to column name "5027", which
		// decryptBreachId repeats.
		setBreachId(encryptSecureString(encryptionKey, null, breachId, "5027"));
	}
	
	public SecureString decryptBreachIgnoreType(SecureBinary encryptionKey)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {
		return decryptString(encryptionKey, null, this.getBreachIgnoreType(), "5017");
	}

	public SecureString decryptBreachId(SecureBinary encryptionKey)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
		IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
		InvalidAlgorithmParameterException, NoSuchProviderException {
		return decryptString(encryptionKey, null, this.getBreachId(), "5027");
	}
	
	// Rebuilds this entry from its decrypted values; returns null if any step fails.
	@Override
	public LoginIgnoredBreaches reEncryptedCopy(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		throws InvalidVaultPasswordException, VaultException {
		LoginIgnoredBreachesBuilder builder = new LoginIgnoredBreachesBuilder(encryptionKey, obfuscationKey);
		try {
			// Decryption uses only the encryption key, mirroring how build() encrypted the two
			// fields. The login id and both timestamps are copied unchanged, and a zero timestamp
			// simply stays zero in the copy.
			return builder.setAssociatedLoginId(getAssociatedLoginId())
				.setBreachIgnoreType(decryptBreachIgnoreType(encryptionKey))
				.setBreachId(decryptBreachId(encryptionKey))
				.setCreatedAt(getCreatedAt()).setLastUsedAt(getLastUsedAt()).build();
		} catch (Exception e) {
			return null;
		}
	}
}
