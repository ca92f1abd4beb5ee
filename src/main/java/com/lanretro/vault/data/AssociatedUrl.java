/*
 * Holds an associated-URL vault record in which the domain and login URL exist only as encrypted
 * bytes, while the login id, two timestamps and the visibility flag are kept as plain values. The
 * encrypt and decrypt methods convert between SecureString plaintext and those byte fields, each
 * passing the string that also names the field's column. AssociatedUrlBuilder collects plaintext,
 * and its build creates the record, encrypts the supplied text fields into it and copies the other
 * supplied values. reEncryptedCopy decrypts this record and feeds the plaintext back through a new
 * builder.
 */
package com.lanretro.vault.data;

import app.security.IdsafeUtils;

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
@Table(name = "/32/IDSC/16")
public class AssociatedUrl extends IdscObject implements
		Serializable
{
	private static final long serialVersionUID = 8349549411316543417L;
	
	/**
	 * Ciphertext written by encryptAssociatedDomain; read it only through decryptAssociatedDomain
	 * with the same encryptionKey.
	 */
	protected byte[] associatedDomain;
	
	protected String associatedLoginId;
	
	protected long createdAt;
	
	protected long lastUsedAt;
	
	protected byte[] loginUrl;
	
	/**
	 * Boxed Boolean; both setVisible and getVisible pass the value through
	 * IdsafeUtils.booleanOrFalse.
	 */
	protected Boolean visible;
	
	public AssociatedUrl ( )
	{
		// Each constructor sets the type itself, so records from build's no-argument path and from
		// the guid constructor are both tagged ASSOCIATED_URL.
		mType = VaultObjectType.ASSOCIATED_URL;
	}
	
	public SecureString decryptAssociatedDomain ( SecureBinary encryptionKey )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		// Passes null for the second key and the label "5018", the same string as the getter's
		// column name; encryptAssociatedDomain uses the identical pair, so change both methods
		// together.
		return decryptString( encryptionKey, null, this.getAssociatedDomain( ),
				"5018" );
	}
	
	public SecureString decryptLoginUrl ( SecureBinary encryptionKey )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		// Same scheme as the domain under label "5019", matching encryptLoginUrl.
		return decryptString( encryptionKey, null, this.getLoginUrl( ),
				"5019" );
	}
	
	public void encryptAssociatedDomain ( SecureBinary encryptionKey,
			SecureString value ) throws UnsupportedEncodingException ,
			NoSuchAlgorithmException , InvalidKeyException ,
			IllegalBlockSizeException , NoSuchPaddingException ,
			BadPaddingException , InvalidAlgorithmParameterException ,
			NoSuchProviderException
	{
		// Replaces whatever bytes the field held with the new ciphertext.
		this.setAssociatedDomain( encryptString( encryptionKey, null, value,
				"5018" ) );
	}
	
	public void encryptLoginUrl ( SecureBinary encryptionKey,
			SecureString value ) throws UnsupportedEncodingException ,
			NoSuchAlgorithmException , InvalidKeyException ,
			IllegalBlockSizeException , NoSuchPaddingException ,
			BadPaddingException , InvalidAlgorithmParameterException ,
			NoSuchProviderException
	{
		this.setLoginUrl( encryptString( encryptionKey, null, value, "5019" ) );
	}
	
	@Column(name = "5018")
	public byte[] getAssociatedDomain ( )
	{
		return associatedDomain;
	}
	
	@Column(name = "5016")
	public String getAssociatedLoginId ( )
	{
		return associatedLoginId;
	}
	
	@Column(name = "5005")
	public long getCreatedAt ( )
	{
		return createdAt;
	}
	
	@Column(name = "5006")
	public long getLastUsedAt ( )
	{
		return lastUsedAt;
	}
	
	@Column(name = "5019")
	public byte[] getLoginUrl ( )
	{
		return loginUrl;
	}
	
	@Column(name = "5020")
	public Boolean getVisible ( )
	{
		// Returns the field through the same booleanOrFalse call that setVisible applies on the
		// way in.
		return IdsafeUtils.booleanOrFalse( visible );
	}
	
	public void setAssociatedDomain ( byte[] associatedDomain )
	{
		this.associatedDomain = associatedDomain;
	}
	
	public void setAssociatedLoginId ( String associatedLoginId )
	{
		this.associatedLoginId = associatedLoginId;
	}
	
	public void setCreatedAt ( long createdAt )
	{
		this.createdAt = createdAt;
	}
	
	public void setLastUsedAt ( long lastUsedAt )
	{
		this.lastUsedAt = lastUsedAt;
	}
	
	public void setLoginUrl ( byte[] loginUrl )
	{
		this.loginUrl = loginUrl;
	}
	
	public void setVisible ( Boolean visible )
	{
		this.visible = IdsafeUtils.booleanOrFalse( visible );
	}
	
	public AssociatedUrl ( String guid )
	{
		super( guid );
		mType = VaultObjectType.ASSOCIATED_URL;
	}
	
	@Override
	public AssociatedUrl reEncryptedCopy( SecureBinary encryptionKey, SecureBinary obfuscationKey )throws InvalidVaultPasswordException, VaultException
	{
		
		// The builder gets the caller's keys, and the decrypt calls below use the same
		// encryptionKey, so the copy's text fields are encrypted again under that key.
		AssociatedUrlBuilder c_builder = new AssociatedUrlBuilder(
				encryptionKey, obfuscationKey );
		AssociatedUrl l_returnObject=null;
		try {
			// No guid is passed on, so build creates the copy as a new record via the no-argument
			// constructor and init(); a zero lastUsedAt or createdAt is handed over but skipped by
			// build.
			l_returnObject = c_builder.setAssociatedLoginId(this.getAssociatedLoginId())
					
					.setAssociatedDomain(this.decryptAssociatedDomain(encryptionKey))
			 		
					.setLoginUrl(this.decryptLoginUrl(encryptionKey))
					
					.setVisible(this.getVisible())
					
					.setLastUsedAt(this.getLastUsedAt())
					
					.setCreatedAt(this.getCreatedAt()).build();

		} catch (Exception e) {

		}
		return l_returnObject;
	}
	
	/**
	 * Plaintext values sit in public fields until build; a field left null, or 0 for the two
	 * times, is not written to the record.
	 */
	public static class AssociatedUrlBuilder
	{
		
		/**
		 * Reassigned by every build call and left pointing at the last record built.
		 */
		public AssociatedUrl result = null;
		
		/**
		 * Empty means build makes a new record; any other value is given to the guid constructor.
		 */
		public String guid = "";
		
		public String associatedLoginId;
		
		public SecureString associatedDomain;
		
		public SecureString loginUrl;
		
		public Boolean visible;
		
		public long lastUsedAt;
		
		public long createdAt;

		public SecureBinary encryptionKey = null;

		public SecureBinary obfuscationKey = null;
		
		/**
		 * Associated domain setter.
		 * @param associatedDomain associatedDomain
		 * @return Current builder instance
		 */
		public AssociatedUrlBuilder setAssociatedDomain ( SecureString associatedDomain )
		{
			this.associatedDomain = associatedDomain;
			return this;
		}
		
		/**
		 * Associated login Id setter.
		 * @param associatedLoginId associatedLoginId
		 * @return Current builder instance
		 */
		public AssociatedUrlBuilder setAssociatedLoginId ( String associatedLoginId )
		{
			this.associatedLoginId = associatedLoginId;
			return this;
		}
		
		/**
		 * Created at time.
		 * @param createdAt createdAt
		 * @return Current builder instance
		 */
		public AssociatedUrlBuilder setCreatedAt ( long createdAt )
		{
			this.createdAt = createdAt;
			return this;
		}
		
		/**
		 * Guid to indicate you want to update the corresponding associated url instance.
		 * @param guid Guid
		 * @return Current builder instance
		 */
		public AssociatedUrlBuilder setGuid ( String guid )
		{
			this.guid = guid;
			return this;
		}
		
		/**
		 * Last used time.
		 * @param lastUsedAt lastUsedAt
		 * @return Current builder instance
		 */
		public AssociatedUrlBuilder setLastUsedAt ( long lastUsedAt )
		{
			this.lastUsedAt = lastUsedAt;
			return this;
		}
		
		/**
		 * Url.
		 * @param loginUrl loginUrl
		 * @return Current builder instance
		 */
		public AssociatedUrlBuilder setLoginUrl ( SecureString loginUrl )
		{
			this.loginUrl = loginUrl;
			return this;
		}
		
		/**
		 * Set visible.
		 * @param visible visible
		 * @return Current builder instance
		 */
		public AssociatedUrlBuilder setVisible ( Boolean visible )
		{
			this.visible = IdsafeUtils.booleanOrFalse( visible );
			return this;
		}
		
		public AssociatedUrlBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		{
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}
		
		public AssociatedUrl build ( ) throws IllegalBlockSizeException , NoSuchProviderException , InvalidKeyException , NoSuchAlgorithmException , NoSuchPaddingException , BadPaddingException , InvalidAlgorithmParameterException , UnsupportedEncodingException
		{
			// Empty guid: no-argument constructor followed by init(); otherwise the guid
			// constructor, which is not followed by init().
			if ( guid.equals( "" ) )
			{
				result = new AssociatedUrl( );
				result.init( );
			}
			else
			{
				result = new AssociatedUrl( guid );
			}
			// Runs before any field is written, so a null key throws InvalidKeyException with no
			// values copied into the new record.
			if(encryptionKey == null || obfuscationKey == null)
		    {
		        throw new InvalidKeyException( "Encrytpion key and obfuscation key is empty!" ); 
		    }
			if ( associatedLoginId != null )
			{
				result.setAssociatedLoginId( associatedLoginId );
			}
			if ( associatedDomain != null )
			{
				result.encryptAssociatedDomain( this.encryptionKey,
						associatedDomain );
			}
			if ( loginUrl != null )
			{
				result.encryptLoginUrl( this.encryptionKey, loginUrl );
			}
			if ( visible != null )
			{
				result.setVisible( visible );
			}
			// Zero counts as unset: with setLastUsedAt(0) the record's setter is not called and
			// the record keeps the value construction left.
			if ( 0 != lastUsedAt )
			{
				result.setLastUsedAt( lastUsedAt );
			}
			if ( 0 != createdAt )
			{
				result.setCreatedAt( createdAt );
			}
			return result;
		}
		
	}
}
