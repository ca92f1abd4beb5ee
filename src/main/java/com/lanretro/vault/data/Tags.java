/*
 * Represents a tag: an encrypted name stored under column "2000" and a list of TagItem children.
 * addTagItem, setTagItem and resolveTagItemConflicts keep at most one child per concrete TagItem
 * class. TagsBuilder creates the Tags, with init() called when no guid is given, attaches one tag
 * item per VaultDataType through newTagItemBuilder and encrypts the name with a key it requires.
 * getTagItemClass and newTagItemBuilder map the same seven VaultDataType values to TagItem
 * subclasses, and a type missing from either is silently skipped. Removing a guid is passed on to
 * every child item.
 */
package com.lanretro.vault.data;

import com.lanretro.helper.VaultsLoader.VaultDataType;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.annotations.ChildNode;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Represent the Tags related information
 */
@Entity
@Table(name = "/32/IDSC/15")
@DisableColumn(columns = "3")
public class Tags extends IdscObject implements Serializable {

    private static final long serialVersionUID = 5010207836558803822L;

    public static class TagsBuilder {
        public SecureBinary key;
        public Tags tags = null;
        public String guid = "";
        /**
         * Groups the tagged guids by vault data type, so build makes one tag item per type.
         */
        public Map<VaultDataType, Set<String>> tagItemGuidsByType = null;
        public SecureString tagName = null;

        public TagsBuilder() {
        }

        public TagsBuilder(SecureBinary key) {
            this.key = key;
        }

        /**
         * @param tagItemGuid for the TagItem's vault object guid
         * @param type to specify which type the setting tagItem belonged
         * @return TagsBuilder for this tagItem built.
         */
        public TagsBuilder setTagItem(String tagItemGuid, VaultDataType type) {
            if (tagItemGuidsByType == null) {
                tagItemGuidsByType = new HashMap<>();
            }

            // A newly created set has to be put back into the map, which the put below does for
            // both new and existing sets.
            Set<String> tagItemGuids = tagItemGuidsByType.get(type);
            if (tagItemGuids == null) {
                tagItemGuids = new HashSet<>();
            }

            tagItemGuids.add(tagItemGuid);
            tagItemGuidsByType.put(type, tagItemGuids);
            return this;
        }

        public TagsBuilder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public TagsBuilder setTagName(SecureString tagName) {
            this.tagName = tagName;
            return this;
        }

        /**
         * Builds the Tags object; throws InvalidKeyException when no key was given.
         */
        public Tags build()
                throws IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException,
                NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException,
                UnsupportedEncodingException
        {
            // init() runs only for a new Tags without a given guid.
            if (guid.equals("") == true) {
                tags = new Tags();
                tags.init();
            } else {
                tags = new Tags(guid);
            }

            // The key is checked after the Tags is created, so the tags field holds the unfinished
            // object even when this exception is thrown.
            if (key == null) {
                throw new InvalidKeyException("Encrytpion key is empty!");
            }

            if (tagItemGuidsByType != null) {
                for (VaultDataType type: tagItemGuidsByType.keySet()) {
                    TagItem.TagItemBuilder builder = createTagItemBuilder(tags, type);
                    // Types without a tag item class give a null builder and are skipped.
                    if (builder == null) {
                        continue;
                    }
                    // Each tag item takes the tag's own id as its guid.
                    builder.setGuid(tags.getId());
                    builder.setTagItemGuid(tagItemGuidsByType.get(type));
                    // Replaces any tag item of the same class already on the tag.
                    tags.setTagItem(builder.build());
                }
            }

            // Without a name, tagName stays null.
            if (tagName != null) {
                tags.encryptTagName(key, tagName);
            }

            return tags;
        }
    }

    public Tags() {
        super();
        mType = VaultObjectType.TAGS;
    }

    public Tags(String guid) {
        super(guid);
        mType = VaultObjectType.TAGS;
    }

    public static Class<? extends TagItem> getTagItemClass(VaultDataType type)
    {
        // There is no default branch, so every VaultDataType not listed gives null.
        Class<? extends TagItem> clazz = null;
        switch (type)
        {
            case LOGINS:
                clazz = LoginTagItem.class;
                break;
            case IDENTITY:
                clazz = IdentityTagItem.class;
                break;
            case ADDRESSES:
                clazz = AddressTagItem.class;
                break;
            case WALLET_CREDIT_CARD:
                clazz = CreditCardTagItem.class;
                break;
            case NOTES:
                clazz = NoteTagItem.class;
                break;
            case WALLET_BANK:
                clazz = BankAccountTagItem.class;
                break;
            case ONLINE_PAYMENT:
                clazz = OnlinePaymentTagItem.class;
                break;
        }

        return clazz;
    }

    public static TagItem.TagItemBuilder createTagItemBuilder(Tags parent, VaultDataType type) {
        return parent.newTagItemBuilder(type);
    }

    /* to store the tag's name */
    protected byte[] tagName;
    /* tag items, one per item type */
    private List<TagItem> tagItem;

    public SecureString decryptTagName(SecureBinary key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException
    {
        // Uses the same "2000" label and null second argument as encryptTagName, which a round
        // trip of the name needs.
        return decryptString(key, null, getTagName(), "2000");
    }

    public void encryptTagName(SecureBinary key, SecureString tagName)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException
    {
        setTagName(encryptSecureString(key, null, tagName, "2000"));
    }

    /**
     *  Update the status of cached TagItem in local Tag Item to delete.
     */
    public void removeTagItemGuid(String tagItemGuid) {
        // With no tag items there is nothing to mark.
        if (this.tagItem == null) {
            return;
        }
        for (TagItem tagItem: this.tagItem) {
            // Each item marks the guid only if it already holds it.
            tagItem.removeTagItemGuid(tagItemGuid);
        }
    }

    @ChildNode
    public List<TagItem> getTagItem() {
        // Returns the live list, so callers' changes affect this tag.
        return tagItem;
    }

    @Override
    public Tags reEncryptedCopy(SecureBinary key, SecureBinary iv) {
        // The copy is built from an empty guid and carries only the name, re-encrypted with the
        // given key, not the tag items.
        TagsBuilder builder = new TagsBuilder(key);

        try {
            builder.setTagName(decryptTagName(key));
            return builder.build();
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public synchronized  <T extends IdscObject> void resolveConflicts(T cObj) {
        // The base merge runs first, and the cast throws ClassCastException for any object that is
        // not a Tags.
        super.resolveConflicts(cObj);
        Tags cloudTag = (Tags) cObj;
        // local values win; missing ones are taken from the cloud copy
        if(tagName == null){
            // Local values win. Only a missing name or item list is taken from the cloud, and the
            // list is shared by reference with the cloud object.
            tagName = cloudTag.tagName;
        }
        if(tagItem == null){
            tagItem = cloudTag.tagItem;
        }
    }

    public void resolveTagItemConflicts(TagItem cloudTagItem) {
        if (tagItem == null) {
            tagItem = new ArrayList<>();
        }
        for (TagItem tagItem: tagItem) {
            // Items are matched by exact class. A match is merged in place, and otherwise the
            // cloud item itself is appended, so cloudTagItem must not be null.
            if (tagItem.getClass() == cloudTagItem.getClass()) {
                tagItem.resolveConflicts(cloudTagItem);
                return;
            }
        }
        tagItem.add(cloudTagItem);
    }

    @Column(name = "2000")
    public byte[] getTagName() {
        return tagName;
    }

    public void setTagName(byte[] tagName) {
        this.tagName = tagName;
    }


    /**
     * Adds the guid of a tagged vault object to the tag item of its type.
     * @param tagItemGuid is the vault object's guid which has been tagged.
     * @param type is the type of vault object which has been tagged.
     */
    public void addTagItem(String tagItemGuid, VaultDataType type) {
        if (tagItem == null) {
            tagItem = new ArrayList<>();
        }
        // For an unmapped type this returns, leaving the list created above empty but non-null.
        Class<? extends TagItem> clazz = getTagItemClass(type);
        if (clazz == null){
            return;
        }
        for (TagItem tagItem: tagItem) {
            // An existing item of that class records the guid as added locally.
            if (clazz == tagItem.getClass()) {
                tagItem.addTagItemGuid(tagItemGuid);
                return;
            }
        }

        // Otherwise a new item is built with the tag's id and this single guid.
        TagItem.TagItemBuilder builder = newTagItemBuilder(type);
        if (builder == null) {
            return;
        }
        builder.setGuid(getId());
        builder.setTagItemGuid(tagItemGuid);
        tagItem.add(builder.build());
    }

    /**
     * Replaces the whole list with no check for duplicate classes.
     */
    public void setTagItem(List<TagItem> tagItem) {
        this.tagItem = tagItem;
    }

    public void setTagItem(TagItem tagItem) {
        if (this.tagItem == null) {
            this.tagItem = new ArrayList<>();
        }
        Iterator<TagItem> it = this.tagItem.iterator();
        while(it.hasNext()) {
            TagItem item = it.next();
            // Removes the first item of the same class, so after the add the new item is last in
            // the list.
            if (item.getClass() == tagItem.getClass()) {
                it.remove();
                break;
            }
        }
        this.tagItem.add(tagItem);
    }

    public final TagItem.TagItemBuilder newTagItemBuilder(VaultDataType type)
    {
        TagItem.TagItemBuilder tagItemBuilder = null;

        // Follows the same seven types as getTagItemClass, and returns null for any other type.
        switch (type)
        {
            case LOGINS:
                tagItemBuilder = new LoginTagItem.LoginTagItemBuilder();
            break;
            case IDENTITY:
                tagItemBuilder = new IdentityTagItem.IdentityTagItemBuilder();
                break;
            case ADDRESSES:
                tagItemBuilder = new AddressTagItem.AddressTagItemBuilder();
                break;
            case WALLET_CREDIT_CARD:
                tagItemBuilder = new CreditCardTagItem.CreditCardTagItemBuilder();
                break;
            case NOTES:
                tagItemBuilder = new NoteTagItem.NoteTagItemBuilder();
                break;
            case WALLET_BANK:
                tagItemBuilder = new BankAccountTagItem.BankAccountTagItemBuilder();
                break;
            case ONLINE_PAYMENT:
                tagItemBuilder = new OnlinePaymentTagItem.OnlinePaymentTagItemBuilder();
                break;
        }

        return tagItemBuilder;
    }
}
