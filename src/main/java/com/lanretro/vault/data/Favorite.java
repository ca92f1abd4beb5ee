/*
 * Holds one favorite entry as plain getter and setter pairs, each getter naming the column it is
 * stored under in its table. No method here encrypts or decrypts anything; the url is kept as raw
 * bytes and set as given. The Boolean and Long fields use wrapper types, so each stays null until
 * it is set.
 */
package com.lanretro.vault.data;

import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectType;

import java.io.Serializable;

@Entity
@Table(name = "/32/IDSC/10")
public class Favorite extends IdscObject implements Serializable {

	private static final long serialVersionUID = 2L;
	protected String description;
	protected String ffKeyword;
	/**
	 * The wrapper type here, as in the other Boolean and Long fields, lets an unset value remain
	 * null where a primitive would default to false or 0.
	 */
	protected Boolean ffSideBar;
	protected String ffTag;
	protected Boolean ieFavoritesBar;
	protected String ieNote;
	protected Long ieRating;
	protected String name;
	protected Boolean toolbar;
	/**
	 * The getter returns this same array and the setter stores the reference it is given. Changes
	 * made to the array through either one therefore show up in the object.
	 */
	protected byte[] url;

	/**
	 * Like the guid constructor, this one sets mType.
	 */
	public Favorite() {
		mType = VaultObjectType.FAVOURITE;
	}

	public Favorite(String guid) {
		super(guid);
		mType = VaultObjectType.FAVOURITE;
	}

	@Column(name = "Description")
	public String getDescription() {
		return description;
	}

	@Column(name = "FF_Keyword")
	public String getFfKeyword() {
		return ffKeyword;
	}

	@Column(name = "FF_Sidebar")
	public Boolean getFfSideBar() {
		return ffSideBar;
	}

	@Column(name = "FF_Tags")
	public String getFfTag() {
		return ffTag;
	}

	@Column(name = "IE_FavoritesBar")
	public Boolean getIeFavoritesBar() {
		return ieFavoritesBar;
	}

	@Column(name = "IE_Notes")
	public String getIeNote() {
		return ieNote;
	}

	@Column(name = "IE_Rating")
	public Long getIeRating() {
		return ieRating;
	}

	@Column(name = "Name")
	public String getName() {
		return name;
	}

	@Column(name = "Toolbar")
	public Boolean getToolbar() {
		return toolbar;
	}

	@Column(name = "URL")
	public byte[] getUrl() {
		return url;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFfKeyword(String ffKeyword) {
		this.ffKeyword = ffKeyword;
	}

	public void setFfSideBar(Boolean ffsidebar) {
		this.ffSideBar = ffsidebar;
	}

	public void setFfTag(String fftag) {
		this.ffTag = fftag;
	}

	public void setIeFavoritesBar(Boolean iefavoritesbar) {
		this.ieFavoritesBar = iefavoritesbar;
	}

	public void setIeNote(String ienote) {
		this.ieNote = ienote;
	}

	public void setIeRating(Long ierating) {
		this.ieRating = ierating;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setToolbar(Boolean toolbar) {
		this.toolbar = toolbar;
	}

	public void setUrl(byte[] url) {
		this.url = url;
	}
	

}
