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
@Table(name = "/32/IDSC/18")
public class Authenticator extends IdscObject implements
		Serializable
{
	
	private static final long serialVersionUID = 8349549411316543417L;
	
	protected long createdAt;
	
	/**
	 * Ciphertext of the authenticator key, exposed through getAuthenticatorKey and
	 * setAuthenticatorKey rather than a getKey/setKey pair.
	 */
	protected byte[] key;
	
	protected long lastUsedAt;
	
	protected byte[] service;
	
	protected byte[] username;
	/**
	 * Tags the record AUTHENTICATOR; the guid constructor repeats this after super(guid) so both
	 * paths agree.
	 */
	public Authenticator()
	{
		mType = VaultObjectType.AUTHENTICATOR;
	}
	
	public SecureString decryptKey(SecureBinary encryptionKey,
			SecureBinary obfuscationKey) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException, InvalidAlgorithmParameterException,
			NoSuchProviderException
	{
		// Mirrors encryptKey's arguments, both keys and label "5022"; keep the two methods in step
		// when either changes.
		return decryptString(encryptionKey, obfuscationKey, getAuthenticatorKey(),
				"5022");
	}
	
	public SecureString decryptService(SecureBinary encryptionKey)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException
	{
		// Only encryptionKey is used, matching encryptService's null second key.
		return decryptString(encryptionKey, null, getService(), "5021");
	}
	
	public SecureString decryptUsername(SecureBinary encryptionKey,
			SecureBinary obfuscationKey) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException, InvalidAlgorithmParameterException,
			NoSuchProviderException
	{
		// Label "100" matches the username column; BankAccount's owner-name methods use the same
		// label.
		return decryptString(encryptionKey, obfuscationKey, getUsername(),
				"100");
	}
	
	public void encryptKey(SecureBinary encryptionKey,
			SecureBinary obfuscationKey, SecureString key)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException
	{
		// Encrypts with both keys and label "5022", the counterpart of decryptKey.
		this.setAuthenticatorKey(encryptString(encryptionKey, obfuscationKey, key,
				"5022"));
	}
	
	public void encryptService(SecureBinary encryptionKey, SecureString service)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException
	{
		this.setService(encryptString(encryptionKey, null, service, "5021"));
	}
	
	public void encryptUsername(SecureBinary encryptionKey,
			SecureBinary obfuscationKey, SecureString username)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException
	{
		this.setUsername(encryptString(encryptionKey, obfuscationKey, username,
				"100"));
	}
	
	@Column(name = "5022")
	public byte[] getAuthenticatorKey()
	{
		return key;
	}
	
	@Column(name = "5005")
	public long getCreatedAt()
	{
		return createdAt;
	}
	
	@Column(name = "5006")
	public long getLastUsedAt()
	{
		return lastUsedAt;
	}
	
	@Column(name = "5021")
	public byte[] getService()
	{
		return service;
	}
	
	@Column(name = "100")
	public byte[] getUsername()
	{
		return username;
	}
	
	public void setAuthenticatorKey(byte[] key)
	{
		this.key = key;
	}
	
	public void setCreatedAt(long createdAt)
	{
		this.createdAt = createdAt;
	}
	
	public void setLastUsedAt(long lastUsedAt)
	{
		this.lastUsedAt = lastUsedAt;
	}
	
	public void setService(byte[] service)
	{
		this.service = service;
	}
	
	public void setUsername(byte[] username)
	{
		this.username = username;
	}
	
	public Authenticator(String guid)
	{
		super(guid);
		mType = VaultObjectType.AUTHENTICATOR;
	}
	
	@Override
	public Authenticator reEncryptedCopy( SecureBinary encryptionKey, SecureBinary obfuscationKey )throws InvalidVaultPasswordException, VaultException
	{
		
		// The builder receives the caller's keys, and the decrypt calls below use the same pair,
		// so the copy's fields come out encrypted again under those keys.
		AuthenticatorBuilder c_builderAuthenticator = new AuthenticatorBuilder(
				encryptionKey, obfuscationKey );
		Authenticator _returnObject = null;
		try {
			// Fields decrypt in chain order, service then username then key, before build runs; no
			// guid is copied, so build makes a new record through init().
			_returnObject = c_builderAuthenticator
					.setService(this.decryptService(encryptionKey))
						
					.setUsername(this.decryptUsername(encryptionKey, obfuscationKey))
					
					.setKey(this.decryptKey(encryptionKey, obfuscationKey))
					
					.setCreatedAt( this.getCreatedAt())
					
					.setLastUsedAt(this.getLastUsedAt())
					.build();

		} catch (Exception e) {

		}
		return _returnObject;
	}
	
	/**
	 * Plaintext sits in public fields; build writes only those that are non-null, or non-zero for
	 * the two times.
	 */
	public static class AuthenticatorBuilder
	{
		
		/**
		 * Reassigned on each build and left pointing at the last record produced.
		 */
		public Authenticator result = null;
		
		/**
		 * Empty means build creates a new record; set it to reuse an existing guid.
		 */
		public String guid = "";
		
		public SecureString service;
		
		public SecureString username;
		
		public SecureString key;
		
		public long createdAt;
		
		public long lastUsedAt;
		
		/**
		 * build requires both keys; service is encrypted with encryptionKey alone, username and
		 * key with both.
		 */
		public SecureBinary encryptionKey = null;
		
		public SecureBinary obfuscationKey = null;
		
		/**
		 * Authenticator created time setter.
		 * 
		 * @param createdAt
		 *            createdAt
		 * @return Current builder instance
		 */
		public AuthenticatorBuilder setCreatedAt(long createdAt)
		{
			this.createdAt = createdAt;
			return this;
		}
		
		/**
		 * Guid to indicate you want to update the corresponding Authenticator instance.
		 * 
		 * @param guid
		 *            Guid
		 * @return Current builder instance
		 */
		public AuthenticatorBuilder setGuid(String guid)
		{
			this.guid = guid;
			return this;
		}
		
		/**
		 * Authenticator key setter.
		 * 
		 * @param key
		 *            key
		 * @return Current builder instance
		 */
		public AuthenticatorBuilder setKey(SecureString key)
		{
			this.key = key;
			return this;
		}
		
		/**
		 * Authenticator last used time setter.
		 * 
		 * @param lastUsedAt
		 *            lastUsedAt
		 * @return Current builder instance
		 */
		public AuthenticatorBuilder setLastUsedAt(long lastUsedAt)
		{
			this.lastUsedAt = lastUsedAt;
			return this;
		}
		
		/**
		 * 
		 * Authenticator service setter.
		 * 
		 * @param service
		 *            service
		 * @return Current builder instance
		 */
		public AuthenticatorBuilder setService(SecureString service)
		{
			this.service = service;
			return this;
		}
		
		/**
		 * 
		 * Authenticator username setter.
		 * 
		 * @param username
		 *            username
		 * @return Current builder instance
		 */
		public AuthenticatorBuilder setUsername(SecureString username)
		{
			this.username = username;
			return this;
		}
		
		/**
		 * Keys given here are the only ones build uses; they are not checked until build.
		 */
		public AuthenticatorBuilder(SecureBinary encryptionKey,
				SecureBinary obfuscationKey)
		{
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}
		public Authenticator build() throws IllegalBlockSizeException,
				NoSuchProviderException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchPaddingException,
				BadPaddingException, InvalidAlgorithmParameterException,
				UnsupportedEncodingException
		{
			// Empty guid: no-argument constructor plus init(); otherwise the guid constructor, not
			// followed by init().
			if (guid.equals(""))
			{
				result = new Authenticator();
				result.init();
			} else
			{
				result = new Authenticator(guid);
			}
			// Thrown before any field is written whenever either key is null, even if only service
			// was supplied.
			if(encryptionKey == null || obfuscationKey == null)
		    {
		        throw new InvalidKeyException( "Encrytpion key and obfuscation key is empty!" ); 
		    }
			// A null field is skipped, leaving that byte field as construction left it.
			if (service != null)
			{
				result.encryptService(encryptionKey, service);
			}
			if (username != null)
			{
				result.encryptUsername(encryptionKey, obfuscationKey, username);
			}
			if (key != null)
			{
				result.encryptKey(encryptionKey, obfuscationKey, key);
			}
			// Zero marks an unset time: setCreatedAt(0) on the builder means the record's setter
			// is never called and createdAt keeps its constructed value.
			if (0 != createdAt)
			{
				result.setCreatedAt(createdAt);
			}
			if (0 != lastUsedAt)
			{
				result.setLastUsedAt(lastUsedAt);
			}
			return result;
		}
	}
}
