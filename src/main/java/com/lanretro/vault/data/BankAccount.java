/*
 * Models a bank account vault record, a Wallet subtype, whose six stored values are all encrypted
 * bytes: owner name, routing number and account number with both keys, name and bank name with
 * encryptionKey only, and a secure flag encrypted as a boolean. Each encrypt/decrypt pair converts
 * between plaintext and its byte field using the string that names that field's column.
 * BankAccountBuilder gathers plaintext plus a favorite flag; build creates or targets a record by
 * guid, requires both keys, encrypts each supplied field and passes favorite to the inherited
 * setFavorite unencrypted.
 */
package com.lanretro.vault.data;

import app.security.IdsafeUtils;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectType;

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
@Table(name = "/32/IDSC/13")
public class BankAccount extends Wallet implements
		Serializable
{
	private static final long serialVersionUID = 4670133341701706621L;
	
	/**
	 * Ciphertext of the account number, written by encryptAccountNumber with both keys.
	 */
	protected byte[] accountNumber;
	
	protected byte[] bankName;
	
	/**
	 * Encrypted record name, distinct from bankName; each has its own label and methods.
	 */
	protected byte[] name;
	
	protected byte[] ownerName;
	
	protected byte[] routingNumber;
	
	/**
	 * The secure flag stored as encrypted bytes, not a Boolean; read and write it with
	 * decryptSecure and encryptSecure.
	 */
	protected byte[] secure;
	
	public BankAccount ( )
	{
		// Type set here and again after super(guid) in the guid constructor, so both paths tag the
		// record BANK_ACCOUNT.
		mType = VaultObjectType.BANK_ACCOUNT;
	}
	
	public SecureString decryptAccountNumber ( SecureBinary encryptionKey,
			SecureBinary obfuscationKey ) throws UnsupportedEncodingException ,
			NoSuchAlgorithmException , InvalidKeyException ,
			IllegalBlockSizeException , NoSuchPaddingException ,
			BadPaddingException , InvalidAlgorithmParameterException ,
			NoSuchProviderException
	{
		// Both keys and label "102", matching encryptAccountNumber; change the two together.
		return decryptString( encryptionKey, obfuscationKey, this.getAccountNumber( ),
				"102" );
	}
	
	public SecureString decryptBankName ( SecureBinary encryptionKey )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		// encryptionKey only, as in encryptBankName.
		return decryptString( encryptionKey, null, this.getBankName( ),
				"2002" );
	}
	
	public SecureString decryptName ( SecureBinary encryptionKey )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		// Label "2000" belongs to the name column; bank name uses "2002", so the two methods are
		// not interchangeable.
		return decryptString( encryptionKey, null, this.getName( ), "2000" );
	}
	
	public SecureString decryptOwnerName ( SecureBinary encryptionKey,
			SecureBinary obfuscationKey ) throws UnsupportedEncodingException ,
			NoSuchAlgorithmException , InvalidKeyException ,
			IllegalBlockSizeException , NoSuchPaddingException ,
			BadPaddingException , InvalidAlgorithmParameterException ,
			NoSuchProviderException
	{
		// Label "100" is also used by Authenticator for usernames; here it pairs with
		// encryptOwnerName and both keys.
		return decryptString( encryptionKey, obfuscationKey, this.getOwnerName( ),
				"100" );
	}
	
	public SecureString decryptRoutingNumber ( SecureBinary encryptionKey,
			SecureBinary obfuscationKey ) throws UnsupportedEncodingException ,
			NoSuchAlgorithmException , InvalidKeyException ,
			IllegalBlockSizeException , NoSuchPaddingException ,
			BadPaddingException , InvalidAlgorithmParameterException ,
			NoSuchProviderException
	{
		return decryptString( encryptionKey, obfuscationKey, this.getRoutingNumber( ),
				"101" );
	}
	
	public Boolean decryptSecure ( SecureBinary encryptionKey )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		// Boolean counterpart of decryptString, paired with encryptSecure's null second key and
		// label "2001".
		return decryptBoolean( encryptionKey, null, this.getSecure( ),
				"2001" );
	}
	
	public void encryptAccountNumber ( SecureBinary encryptionKey,
			SecureBinary obfuscationKey, SecureString accountNumber )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		this
				.setAccountNumber( encryptString( encryptionKey, obfuscationKey,
						accountNumber, "102" ) );
	}
	
	/**
	 * The parameter is called name but fills the bankName field under label "2002".
	 */
	public void encryptBankName ( SecureBinary encryptionKey, SecureString name )
			throws InvalidKeyException , UnsupportedEncodingException ,
			NoSuchAlgorithmException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		this.setBankName( encryptString( encryptionKey, null, name,
				"2002" ) );
	}
	
	public void encryptName ( SecureBinary encryptionKey, SecureString name )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		this.setName( encryptString( encryptionKey, null, name, "2000" ) );
	}
	
	public void encryptOwnerName ( SecureBinary encryptionKey,
			SecureBinary obfuscationKey, SecureString ownerName )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		this.setOwnerName( encryptString( encryptionKey, obfuscationKey, ownerName,
				"100" ) );
	}
	
	public void encryptRoutingNumber ( SecureBinary encryptionKey,
			SecureBinary obfuscationKey, SecureString routingNumber )
			throws UnsupportedEncodingException , NoSuchAlgorithmException ,
			InvalidKeyException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		this.setRoutingNumber( encryptString( encryptionKey, obfuscationKey, routingNumber,
				"101" ) );
	}
	
	public void encryptSecure ( SecureBinary encryptionKey, Boolean secure )
			throws InvalidKeyException , UnsupportedEncodingException ,
			NoSuchAlgorithmException , IllegalBlockSizeException ,
			NoSuchPaddingException , BadPaddingException ,
			InvalidAlgorithmParameterException , NoSuchProviderException
	{
		// The flag goes through IdsafeUtils.booleanOrFalse before encryption, the same call the
		// builder applies in setSecure and again in build.
		this.setSecure( encryptBoolean( encryptionKey, null,
				IdsafeUtils.booleanOrFalse( secure ), "2001" ) );
	}
	
	@Column(name = "102")
	public byte[] getAccountNumber ( )
	{
		return accountNumber;
	}
	
	@Column(name = "2002")
	public byte[] getBankName ( )
	{
		return bankName;
	}
	
	@Column(name = "2000")
	public byte[] getName ( )
	{
		return name;
	}
	
	@Column(name = "100")
	public byte[] getOwnerName ( )
	{
		return ownerName;
	}
	
	@Column(name = "101")
	public byte[] getRoutingNumber ( )
	{
		return routingNumber;
	}
	
	@Column(name = "2001")
	public byte[] getSecure ( )
	{
		return secure;
	}
	
	public void setAccountNumber ( byte[] accountNumber )
	{
		this.accountNumber = accountNumber;
	}
	
	public void setBankName ( byte[] bankName )
	{
		this.bankName = bankName;
	}
	
	public void setName ( byte[] name )
	{
		this.name = name;
	}
	
	public void setOwnerName ( byte[] ownerName )
	{
		this.ownerName = ownerName;
	}
	
	public void setRoutingNumber ( byte[] routingNumber )
	{
		this.routingNumber = routingNumber;
	}
	
	public void setSecure ( byte[] secure )
	{
		this.secure = secure;
	}
	
	public BankAccount ( String guid )
	{
		super( guid );
		mType = VaultObjectType.BANK_ACCOUNT;
	}
	
	/**
	 * Unlike the builders of the other records here, this one has a no-argument constructor and a
	 * favorite flag; its fields are public, so keys can also be assigned directly.
	 */
	public static class BankAccountBuilder
	{
		
		public SecureString ownerName;
		
		public SecureString routingNumber;
		
		public SecureString accountNumber;
		
		public SecureString name;
		
		public SecureString bankName;
		
		public Boolean secure;
		/**
		 * Replaced on every build and left referencing the last record built.
		 */
		public BankAccount result = null;

		/**
		 * Empty selects a new record in build; any other value goes to the guid constructor.
		 */
		public String guid = "";

		public SecureBinary encryptionKey = null;

		public SecureBinary obfuscationKey = null;
		/**
		 * Stays null until setFavorite is called, and build skips it while null.
		 */
		public Boolean favorite = null;
		
		public BankAccountBuilder()
		{
			this.encryptionKey = null;
			this.obfuscationKey = null;
			this.favorite = null;
		}
		
		/**
		 * Does not touch favorite, which keeps its null initialiser.
		 */
		public BankAccountBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey)
		{
			this.encryptionKey = encryptionKey;
			this.obfuscationKey = obfuscationKey;
		}
		/**
		 * account number setter.
		 * @param accountNumber account number
		 * @return Current builder instance
		 */
		public BankAccountBuilder setAccountNumber ( SecureString accountNumber )
		{
			this.accountNumber = accountNumber;
			return this;
		}
		
		/**
		 * Set bank name.
		 * @param name bank name
		 * @return Current builder instance
		 */
		public BankAccountBuilder setBankName ( SecureString name )
		{
			// The argument fills bankName; setName fills the separate name field.
			this.bankName = name;
			return this;
		}
		
		/**
		 * Should be true if the bank account has been set as favourite.
		 * @param favorite favorite
		 * @return Current builder instance
		 */
		public BankAccountBuilder setFavorite ( Boolean favorite )
		{
			// Normalised through booleanOrFalse here; build then hands it unchanged to the
			// record's inherited setFavorite.
			this.favorite = IdsafeUtils.booleanOrFalse( favorite );
	
			return this;
		}
		
		/**
		 * Guid to indicate you want to update the corresponding bank account instance.
		 * @param guid Guid
		 * @return Current builder instance
		 */
		public BankAccountBuilder setGuid ( String guid )
		{
			this.guid = guid;
			return this;
		}
		
		/**
		 * Set bank account name.
		 * @param name Name
		 * @return Current builder instance
		 */
		public BankAccountBuilder setName ( SecureString name )
		{
			this.name = name;
			return this;
		}
		
		/**
		 * Owner name setter.
		 * @param name owner name
		 * @return Current builder instance
		 */
		public BankAccountBuilder setOwnerName ( SecureString name )
		{
			this.ownerName = name;
			return this;
		}
		
		/**
		 * Routing number setter.
		 * @param name routing number
		 * @return Current builder instance
		 */
		public BankAccountBuilder setRoutingNumber ( SecureString name )
		{
			// The parameter is called name but is stored as the routing number.
			this.routingNumber = name;
			return this;
		}
		
		/**
		 * Secure flag setter.
		 * @param secure secure
		 * @return Current builder instance
		 */
		public BankAccountBuilder setSecure ( Boolean secure )
		{
			this.secure = IdsafeUtils.booleanOrFalse( secure );
			return this;
		}
		
		public BankAccount build ( ) throws IllegalBlockSizeException , NoSuchProviderException , InvalidKeyException , NoSuchAlgorithmException , NoSuchPaddingException , BadPaddingException , InvalidAlgorithmParameterException , UnsupportedEncodingException
		{
			// Empty guid: no-argument constructor plus init(); otherwise the guid constructor, not
			// followed by init().
			if ( guid.equals( "" ) )
			{
				result = new BankAccount( );
				result.init( );
			}
			else
			{
				result = new BankAccount( guid );
			}
			// Checked before any field is encrypted, so a builder made with the no-argument
			// constructor fails here unless keys were assigned.
			if(encryptionKey == null || obfuscationKey == null)
		    {
		        throw new InvalidKeyException( "Encrytpion key and obfuscation key is empty!" ); 
		    }
			// Owner name, routing number and account number use both keys; name and bank name
			// below use only encryptionKey.
			if ( ownerName != null )
			{
				result.encryptOwnerName( encryptionKey, obfuscationKey,
						ownerName );
			}
			
			if ( routingNumber != null )
			{
				result.encryptRoutingNumber( encryptionKey, obfuscationKey,
						routingNumber );
			}
			
			if ( accountNumber != null )
			{
				result.encryptAccountNumber( encryptionKey, obfuscationKey,
						accountNumber );
			}
			
			// Each null field is skipped, leaving that byte field as construction left it; for
			// example a builder given only keys and setName yields a record where build writes
			// only the name.
			if ( name != null )
			{
				result.encryptName( encryptionKey, name );
			}
			
			if ( bankName != null )
			{
				result.encryptBankName( encryptionKey, bankName );
			}
			// favorite is written unencrypted, unlike the six fields around it.
			if ( favorite != null )
			{
				result.setFavorite( favorite );
			}
			if ( secure != null )
			{
				// secure passes through booleanOrFalse here, in the builder setter and once more
				// inside encryptSecure.
				result.encryptSecure( encryptionKey,
						IdsafeUtils.booleanOrFalse( secure ) );
			}
			return result;
		}
	}
}
