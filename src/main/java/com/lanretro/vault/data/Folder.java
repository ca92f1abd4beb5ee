/*
 * Persists a folder whose only own field is its name, kept as encrypted bytes. encryptName turns a
 * SecureString into those bytes using the first key and the inherited encryptSecureString, and
 * decryptName reverses it. Both pass null as the second key and use the same column name as the
 * getter's annotation.
 */
package com.lanretro.vault.data;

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
@Table(name = "/32/IDSC/5")
public class Folder extends IdscObject implements Serializable {

	private static final long serialVersionUID = 2L;
	/**
	 * Holds only cipher bytes; read it through decryptName to get the plain name.
	 */
	protected byte[] name;

	/**
	 * Like the guid constructor, this one sets mType to FOLDER.
	 */
	public Folder() {
		mType = VaultObjectType.FOLDER;
	}

	public Folder(String guid) {
		super(guid);
		mType = VaultObjectType.FOLDER;
	}

	/**
	 * Reads the bytes through getName, so whatever was last stored with setName or encryptName is
	 * what gets decrypted.
	 */
	public SecureString decryptName(SecureBinary ek)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		return this.decryptString(ek, null, getName(),
				"2000");
	}

	/**
	 * Replaces the stored bytes only after encryption returns, so a thrown exception leaves the
	 * old name in place.
	 */
	public void encryptName(SecureBinary ek, SecureString secureName)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException,
			InvalidAlgorithmParameterException, NoSuchProviderException {
		this.setName(this.encryptSecureString(ek, null, secureName,
				"2000"));
	}

	@Column(name = "2000")
	public byte[] getName() {
		return name;
	}

	public void setName(byte[] name) {
		this.name = name;
	}
	
}
