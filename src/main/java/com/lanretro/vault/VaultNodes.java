/*
 * Converts vault model objects to and from data-store nodes through reflection tables that are
 * built from annotations on each entity class. At class load, registerEntityClass fills static
 * maps of column names to bean property names and method names to Methods. parseObject, packValues
 * and packProperties then read and write node values through those getters and setters. Incoming
 * lists flow from applyChangeList to applyVaultNode, which routes each node by path to a typed
 * parse, a reference-list update, vault or IDSC settings, or tag collection, and then links tags
 * and removes deleted objects. Outgoing builders produce either DataStore nodes with properties or
 * DataStoreV2 nodes with values.
 */
package com.lanretro.vault;

import app.security.ByteArrays;
import app.security.IdsafeUtils;

import com.google.protobuf.ByteString;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.lanretro.vault.data.Address;
import com.lanretro.vault.data.AddressTagItem;
import com.lanretro.vault.data.AssociatedUrl;
import com.lanretro.vault.data.Authenticator;
import com.lanretro.vault.data.BankAccount;
import com.lanretro.vault.data.BankAccountTagItem;
import com.lanretro.vault.data.CreditCard;
import com.lanretro.vault.data.CreditCardTagItem;
import com.lanretro.vault.data.DeletedUnknownBreach;
import com.lanretro.vault.data.Favorite;
import com.lanretro.vault.data.File;
import com.lanretro.vault.data.Folder;
import com.lanretro.vault.data.Identity;
import com.lanretro.vault.data.IdentityTagItem;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Login;
import com.lanretro.vault.data.LoginHistory;
import com.lanretro.vault.data.LoginIgnoredBreaches;
import com.lanretro.vault.data.LoginTagItem;
import com.lanretro.vault.data.Note;
import com.lanretro.vault.data.NoteTagItem;
import com.lanretro.vault.data.OnlinePaymentService;
import com.lanretro.vault.data.OnlinePaymentTagItem;
import com.lanretro.vault.data.PasswordBreaches;
import com.lanretro.vault.data.Profile;
import com.lanretro.vault.data.TagItem;
import com.lanretro.vault.data.Tags;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.data.annotations.ChildNode;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.ColumnKey;
import com.lanretro.vault.data.annotations.DisableColumn;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectStatus;
import com.lanretro.vault.exception.VaultException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VaultNodes provides static methods to convert vault objects from and to data store nodes and node lists.
 */
public class VaultNodes {
	// static variables
	public static Map<Class<?>, HashMap<String, String>> columnProperties = new HashMap<Class<?>, HashMap<String, String>>();
	/**
	 * Per registered class, every public method keyed by its name, including setters and
	 * unannotated methods; it sits beside columnProperties, which maps column name to property
	 * name. parseObject and packValues build "set"+property and "get"+property and look them up
	 * here, and overloads sharing a name keep only one entry.
	 */
	public static Map<Class<?>, HashMap<String, Method>> methodsByClass = new HashMap<Class<?>, HashMap<String, Method>>();
	/**
	 * Per class, the ColumnKey methods keyed by method name; packValues checks this map before
	 * methodMap so a key getter's strings become value names.
	 */
	public static Map<Class<?>, HashMap<String, Method>> columnKeyMethodsByClass = new HashMap<Class<?>, HashMap<String, Method>>();
	/**
	 * Per class, the ChildNode getters whose results toNodeList emits as extra nodes right after
	 * the parent's node.
	 */
	public static Map<Class<?>, List<Method>> childNodeMethodsByClass = new HashMap<>();
	/**
	 * Tags parsed from the change list being applied, keyed by object key and filled by
	 * collectTagItemNode; being static, it is shared by every caller and is cleared at the start
	 * of each applyChangeList.
	 */
	public static Map<String, Tags> tagsByKey = new HashMap<>();
	/**
	 * Tag items collected in the same pass, matched to tagsByKey by linkTagItems only after every
	 * node of the list has been applied.
	 */
	public static List<TagItem> tagItems = new ArrayList<>();
	static {
		// Each model class is registered once when this class loads, so the maps are filled before
		// any parse or pack call; a listed class lacking Entity or Table gets no map entries.
		registerEntityClass(Address.class);
		registerEntityClass(Identity.class);
		registerEntityClass(CreditCard.class);
		registerEntityClass(Favorite.class);
		registerEntityClass(Folder.class);
		registerEntityClass(Login.class);
		registerEntityClass(Note.class);
		registerEntityClass(Vault.class);
		registerEntityClass(Profile.class);
		registerEntityClass(BankAccount.class);
		registerEntityClass(OnlinePaymentService.class);
		registerEntityClass(AssociatedUrl.class);
		registerEntityClass(LoginHistory.class);
		registerEntityClass(Authenticator.class);
		registerEntityClass(File.class);
		registerEntityClass(DeletedUnknownBreach.class);
		registerEntityClass(PasswordBreaches.class);
		registerEntityClass(LoginIgnoredBreaches.class);
		registerEntityClass(Tags.class);
		registerEntityClass(LoginTagItem.class);
		registerEntityClass(AddressTagItem.class);
		registerEntityClass(CreditCardTagItem.class);
		registerEntityClass(IdentityTagItem.class);
		registerEntityClass(NoteTagItem.class);
		registerEntityClass(BankAccountTagItem.class);
		registerEntityClass(OnlinePaymentTagItem.class);
	}
	
	/** 
	 * Register an entity class based on annotations DisableColumn, Column, ColumnKey and ChildNode.
	 * Entity and Table annotations are required for registration. 
	 */
	public static void registerEntityClass(Class<?> clazz) {
		// Only classes carrying both Entity and Table are registered; any other class returns here
		// without touching the maps.
		if (!clazz.isAnnotationPresent(Entity.class)) {
			return;
		}
		if (!clazz.isAnnotationPresent(Table.class)) {
			return;
		}
		// Column names listed by DisableColumn are kept out of columnMap, so they are neither
		// parsed nor packed even though their getters carry Column.
		List<String> ignoredColumns = new ArrayList<>();
		if (clazz.isAnnotationPresent(DisableColumn.class)) {
			DisableColumn annotation = clazz.getAnnotation(DisableColumn.class);
			ignoredColumns = Arrays.asList(annotation.columns());
		}
		HashMap<String, String> columnMap = new HashMap<>();
		HashMap<String, Method> methodMap = new HashMap<>();
		HashMap<String, Method> columnKeyMethodMap = new HashMap<>();
	    List<Method> childNodeList = new ArrayList<>();
		// getMethods returns public methods including inherited ones, so Column getters declared
		// on a superclass are picked up too.
		for (Method method: clazz.getMethods()) {
			if (method.isAnnotationPresent(Column.class)) {
				String columnName = method.getAnnotation(Column.class).name();
				if (ignoredColumns.contains(columnName)) {
					continue;
				}
				// Only Column methods whose names start with "get" are mapped, to the property
				// name after the prefix; e.g. getTitle annotated with column name "X" maps "X" to
				// "Title", and parseObject later looks for setTitle and getTitle.
				if (method.getName().startsWith("get")) {
					columnMap.put(columnName, method.getName().substring(3));
				}
			}
			// A ColumnKey method maps its own property name to itself, e.g. getLabels gives
			// "Labels" to "Labels"; substring(3) is taken whatever the method's prefix.
			if (method.isAnnotationPresent(ColumnKey.class)) {
				String columnName = method.getName().substring(3);
				columnMap.put(columnName, method.getName().substring(3));
				columnKeyMethodMap.put(method.getName(), method);
			}
			if(method.isAnnotationPresent(ChildNode.class)) {
				childNodeList.add(method);
			}
			// Every public method is recorded, annotated or not, so getters and setters can later
			// be reached by their built names.
			methodMap.put(method.getName(), method);
        }
		// Registering a class again replaces its earlier entries in all four maps.
		columnProperties.put(clazz, columnMap);
		methodsByClass.put(clazz, methodMap);
		columnKeyMethodsByClass.put(clazz, columnKeyMethodMap);
	    childNodeMethodsByClass.put(clazz, childNodeList);
    }
	
	/**
	 * Copies the vault-level values of a "/32" node into the vault, matching each value by name;
	 * values with other names leave the vault unchanged.
	 */
	public static void applyVaultValues(Vault vault, DataStoreV2.Node node) {
		for (DataStoreV2.Value value: node.getValuesList()) {
			String globalGuid = value.getName();
			if (globalGuid.equalsIgnoreCase("challengeIV")) {
				// Challenge IV and salt are stored with the 4-byte checksum suffix that
				// appendChecksum adds, so the stored bytes go through
				// Vault.extractValueFromCRCSignature before being set.
				byte[] challengeIV = Vault.extractValueFromCRCSignature(value.getDataBinary().toByteArray());
				vault.setChallengeIV(challengeIV);
			} else if (globalGuid.equalsIgnoreCase("challengeSalt")) {
				byte[] challengeSalt = Vault.extractValueFromCRCSignature(value.getDataBinary().toByteArray());
				vault.setChallengeSalt(challengeSalt);
			} else if (globalGuid.equalsIgnoreCase("Version")) {
				vault.setProfileVersion(value.getDataUint32());
			} else if (globalGuid.equalsIgnoreCase("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")) {
				vault.setPasswordHint(value.getDataString());
			} else if (globalGuid.equals("0")) {
				vault.setProfileId(value.getDataString());
			} else if (globalGuid.equals("{791EB356-C2C2-4668-8A71-7F2F01F3CF6D}")) {
				if (value.getDataString() != null) {
					try {
						// The value is a JSON object whose "keyGeneration" member holds
						// "algorithm" and "md" strings, the same shape that createValueNodeList
						// writes.
						JSONObject root = new JSONObject(value.getDataString());
						JSONObject kdfObject = root.getJSONObject("keyGeneration");
						String algorithm = kdfObject.getString("algorithm");
						String md = kdfObject.getString("md");
						// Both strings are read before either preference is set, so a missing
						// member throws JSONException and leaves both preferences as they were.
						IdscPreference.setNaVaultCryptoAlg(algorithm);
						IdscPreference.setNAVaultMD(md);
					} catch (JSONException e) {
					}
				}
			} else {
				String.format("  ignore unknown property name: %s", globalGuid);
			}
		}
	}
	
	/**
	 * Applies only the "/32" and "/32/IDSC" nodes of a list, reading vault settings without
	 * parsing any objects.
	 */
	public static void applyVaultNodes(Vault vault, DataStoreV2.NodeList nodeList) {
		for (DataStoreV2.Node node: nodeList.getNodesList()) {
			if (node.getPath().equals("/32")) {
				applyVaultValues(vault, node);
			} else if (node.getPath().equals("/32/IDSC")) {
				applyIdscValues(vault, node);
			}
		}
	}
	
	/**
	 * Attaches each collected tag item to the Tags with the same key, then pushes every collected
	 * Tags into the vault, including Tags that matched no item. This needs all nodes of the list
	 * collected first, which applyChangeList ensures.
	 */
	public static void linkTagItems(Vault vault) {
		// link tags to tagItems
		for (TagItem tagItem : tagItems) {
			// Items whose key matches no collected Tags are dropped.
			if (tagsByKey.containsKey(tagItem.getKey())) {
				Tags tags = tagsByKey.get(tagItem.getKey());
				tags.setTagItem(tagItem);
			}
		}
		// update tags to vault
		for (Tags tag : tagsByKey.values()) {
			vault.updateObject(tag);
		}
	}
	
	/**
	 * Handles nodes under "/32/IDSC/15". Paths ending in one of the numeric suffixes below become
	 * tag items of the matching kind, and other deeper paths become Tags. Results go to the static
	 * tagItems and tagsByKey rather than straight into the vault. The plain "/32/IDSC/15" parent
	 * passes the guard but fits neither branch, so it adds nothing.
	 */
	public static void collectTagItemNode(DataStoreV2.Node node) throws VaultException {
		String nodePath = node.getPath();
		if (!nodePath.contains("/32/IDSC/15")) {
			return;
		}
		TagItem.TagItemBuilder tagItemBuilder = null;
		// Suffixes are tested in order on the whole path; e.g. "/32/IDSC/15/abc/13" fails "/1" and
		// "/3" because the character before its final digit is "1", not "/", and so it reaches the
		// "/13" branch.
		if (nodePath.endsWith("/1")) {
			tagItemBuilder = new LoginTagItem.LoginTagItemBuilder(true);
		} else if (nodePath.endsWith("/2")) {
			tagItemBuilder = new IdentityTagItem.IdentityTagItemBuilder(true);
		} else if (nodePath.endsWith("/3")) {
			tagItemBuilder = new AddressTagItem.AddressTagItemBuilder(true);
		} else if (nodePath.endsWith("/4")) {
			tagItemBuilder = new CreditCardTagItem.CreditCardTagItemBuilder(true);
		} else if (nodePath.endsWith("/6")) {
			tagItemBuilder = new NoteTagItem.NoteTagItemBuilder(true);
		} else if (nodePath.endsWith("/13")) {
			tagItemBuilder = new BankAccountTagItem.BankAccountTagItemBuilder(true);
		} else if (nodePath.endsWith("/14")) {
			tagItemBuilder = new OnlinePaymentTagItem.OnlinePaymentTagItemBuilder(true);
		}
		if (tagItemBuilder != null) {
			// create tag item and add to tag item list
			String objKey = getGuidFromPath(node.getPath());
			tagItemBuilder.setGuid(objKey);
			for (DataStoreV2.Value value: node.getValuesList()) {
				String key = value.getName();
				String tagKey = key;
				// Each value's name is passed to setTagItemGuid in node order; the values' data is
				// never read.
				tagItemBuilder.setTagItemGuid(tagKey);
			}
			tagItems.add(tagItemBuilder.build());
		} else if (nodePath.contains("/32/IDSC/15/")) {
			// create Tags and put into tags map
			Tags tag = parseObject(node, Tags.class);
			tagsByKey.put(tag.getKey(), tag);
		}
		
	}

	/**
	 * Update vault from a node. Depending on the node path, a vault object,
	 * a list of object references or vault properties are applied to the vault.
	 * @param vault Vault data model as root of all vault manager.
	 * @param node input node to be applied to vault
	 * @throws VaultException if a node cannot be parsed to a vault object
	 */
	public synchronized static void applyVaultNode(Vault vault, DataStoreV2.Node node) throws VaultException {
		// construct object by path
		String nodePath = node.getPath();
		// Paths containing the type number followed by a slash are objects and go to parseObject
		// with that model class. Exact paths without the slash, handled further down, are parent
		// nodes whose child names become reference lists. The trailing slash keeps "/32/IDSC/1/"
		// from matching "/32/IDSC/10/..." or "/32/IDSC/15/...".
		if (nodePath.contains("/32/IDSC/1/")) {
			// Nodes flagged deleted are parsed and stored here too; applyChangeList removes them
			// afterwards.
			vault.updateObject(parseObject(node, Login.class));
		} else if (nodePath.contains("/32/IDSC/2/")) {
			vault.updateObject(parseObject(node, Identity.class));
		} else if (nodePath.contains("/32/IDSC/3/")) {
			vault.updateObject(parseObject(node, Address.class));
		} else if (nodePath.contains("/32/IDSC/4/")) {
			vault.updateObject(parseObject(node, CreditCard.class));
		} else if (nodePath.contains("/32/IDSC/5/")) {
			vault.updateObject(parseObject(node, Folder.class));
		} else if (nodePath.contains("/32/IDSC/6/")) {
			vault.updateObject(parseObject(node, Note.class));
		} else if (nodePath.contains("/32/IDSC/10/")) {
			vault.updateObject(parseObject(node, Favorite.class));
		} else if (nodePath.contains("/32/IDSC/11/")) {
			vault.updateObject(parseObject(node, Profile.class));
		} else if (nodePath.contains("/32/IDSC/13/")) {
			vault.updateObject(parseObject(node, BankAccount.class));
		} else if (nodePath.contains("/32/IDSC/16/")) {
			vault.updateObject(parseObject(node, AssociatedUrl.class));
		} else if (nodePath.contains("/32/IDSC/17/")) {
			vault.updateObject(parseObject(node, LoginHistory.class));
		} else if (nodePath.contains("/32/IDSC/18/")) {
			vault.updateObject(parseObject(node, Authenticator.class));
		} else if (nodePath.contains("/32/IDSC/19/")) {
			vault.updateObject(parseObject(node, File.class));
		} else if (nodePath.contains("/32/IDSC/20/")) {
			vault.updateObject(parseObject(node, DeletedUnknownBreach.class));
		} else if (nodePath.contains("/32/IDSC/21/")) {
			vault.updateObject(parseObject(node, PasswordBreaches.class));
		} else if (nodePath.contains("/32/IDSC/22/")) {
			vault.updateObject(parseObject(node, LoginIgnoredBreaches.class));
		} else if (nodePath.contains("/32/IDSC/15")) {
			// special case for Tags sub path under IDSC/15 
			collectTagItemNode(node);
		} else if (nodePath.equals("/32/IDSC/1")) {
			// getChildNodeNames returns null when the node lists no children, so in that case the
			// vault's update method receives null rather than an empty list.
			List<String> objKeys = getChildNodeNames(node);
			vault.updateLoginRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/2")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateIdentityRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/3")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateAddressRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/4")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateCreditCardRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/5")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateFolderRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/6")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateNoteRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/10")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateFavoriteRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/11")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateProfileRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/13")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateBankAccountRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/16")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateAssociatedUrlRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/17")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateLoginHistoryRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/18")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateAuthenticatorRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/19")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateFileRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/20")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateDeletedUnknownBreachRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/21")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updatePasswordBreachesRef(objKeys);
		} else if (nodePath.equals("/32/IDSC/22")) {
			List<String> objKeys = getChildNodeNames(node);
			vault.updateLoginIgnoredBreachesRef(objKeys);
		} else if (nodePath.equals("/32")) {
			// The root and its IDSC child carry settings, not objects, and are read the same way
			// as in applyVaultNodes.
			applyVaultValues(vault, node);
		} else if (nodePath.equals("/32/IDSC")) {
			applyIdscValues(vault, node);
		}
	}

	/**
	 * Update vault from a node list. Each node is applied with applyVaultNode(vault, node),
	 * then tags are linked and deleted nodes are removed from the vault.
	 * @param vault Vault data model as root of all vault manager.
	 * @param nodeList input node list to be applied to vault
	 * @throws VaultException if a node cannot be parsed to a vault object
	 */
	public static void applyChangeList(Vault vault, DataStoreV2.NodeList nodeList) throws VaultException {
		// Both tag collections are static, so they are emptied first to keep tags from an earlier
		// list out of this one.
		tagsByKey.clear();
		tagItems.clear();
		// Every node is applied before linking, so all Tags and tag items of the list are present
		// whatever their order in the list.
		for (DataStoreV2.Node node: nodeList.getNodesList()) {
			applyVaultNode(vault, node);
		}
		linkTagItems(vault);
		// Removal runs after the update pass because applyVaultNode also stores deleted nodes;
		// removing them first would let the update pass add them back.
		for (DataStoreV2.Node node: nodeList.getNodesList()) {
			if (node.getDeleted()) {
				removeObjectByPath(vault, node.getPath());
			}
		}
	}

	/**
	 * Builds a DataStore list that marks both the "/32" root and the "/32/IDSC" node deleted.
	 */
	public static DataStore.NodeList buildDeleteAllNodeList() {
		DataStore.Node.Builder vaultNodeBuilder = DataStore.Node.newBuilder()
				.setPath("/32")
				.setDeleted(true);
		DataStore.Node.Builder idscNodeBuilder = DataStore.Node.newBuilder()
				.setPath("/32/IDSC")
				.setDeleted(true);
		DataStore.NodeList.Builder nodeListBuilder = DataStore.NodeList.newBuilder()
				.addChanges(vaultNodeBuilder)
				.addChanges(idscNodeBuilder);
		return nodeListBuilder.build();
	}

	/**
	 * Builds a DataStore node list holding one Profile with fixed default display, collection and
	 * sync settings, using keys decrypted with the password.
	 */
	public static DataStore.NodeList createProfileNodeList(Vault vault, SecureString password) {
		try {
			SecureBinary encryptionKey = vault.decryptEncryptionKey(password);
			SecureBinary obfuscationKey = vault.decryptObfuscationKey(encryptionKey);
			Profile.ProfileBuilder builder = new Profile.ProfileBuilder(encryptionKey, obfuscationKey);
			builder.setAutoCollect(true);
			builder.setDisplayCardsOnPageVisit(true);
			builder.setDisplayLoginsOnPageVisit(true);
			builder.setDisplayMultipleLoginsOnPageVisit(true);
			builder.setProfileId(vault.getProfileId());
			builder.setSyncFavorites(true);
			builder.seAutoFillSitesWithThreats(false);
			builder.setDisplaySaveLoginOnPageVisit(true);
			List<IdscObject> profileList = new LinkedList<>();
			profileList.add(builder.build());
			return createDataStoreNodeList(profileList);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the value followed by a 4-byte checksum of it, so 16 bytes in gives 20 bytes out.
	 * The checksum runs from seed 0 over the whole input and is narrowed to int before
	 * IdscObject.intToValue turns it into the 4 trailing bytes.
	 */
	public static byte[] appendChecksum(byte[] value) {
		byte[] signedValue = ByteArrays.copyOf(value, value.length + 4);
		long crc = IdscObject.calculateChecksum(0L, value, 0, value.length);
		byte[] crcBytes = IdscObject.intToValue((int) crc);
		System.arraycopy(crcBytes, 0, signedValue, signedValue.length - 4, 4);
		return signedValue;
	}

	/**
	 * Returns false only when the node holds a "challengeSalt" value whose checksum-stripped bytes
	 * differ from the given salt; a node with no such value counts as a match.
	 */
	public static boolean matchesChallengeSaltNode(byte[] challengeSalt, Vault vault, DataStoreV2.Node node) {
		for (DataStoreV2.Value value: node.getValuesList()) {
			String globalGuid = value.getName();
			if (globalGuid.equalsIgnoreCase("challengeSalt")) {
				byte[] nodeChallengeSalt = Vault.extractValueFromCRCSignature(value.getDataBinary().toByteArray());
				if (!Arrays.equals(challengeSalt, nodeChallengeSalt)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only the first "/32" node in the list is checked, and a list without one counts as a match.
	 */
	public static boolean matchesChallengeSaltList(byte[] challengeSalt, Vault vault, DataStoreV2.NodeList nodeList) {
		for (DataStoreV2.Node node: nodeList.getNodesList()) {
			if (node.getPath().equals("/32")) {
				return matchesChallengeSaltNode(challengeSalt, vault, node);
			}
		}
		return true;
	}

	/**
	 * Builds a node path as the Table name, "/", the key, then the Table's suffixPath; e.g. name
	 * "T", key "k" and an empty suffix give "T/k". Without a Table annotation the result is an
	 * empty string.
	 */
	public static <T extends IdscObject> String constructPath(T idscObject) {
		StringBuilder sb = new StringBuilder();
		Table tableAnnotation = idscObject.getClass().getAnnotation(Table.class);
		if (tableAnnotation != null) {
			sb.append(tableAnnotation.name());
			sb.append('/');
			// The key "DELETE_ALL" adds no key segment, giving "T/" plus the suffix. A null or
			// blank key becomes "-" so the path still has a key segment.
			if ("DELETE_ALL".equals(idscObject.getKey())) {
				// no key segment for the delete-all path
			} else if (idscObject.getKey() == null || idscObject.getKey().trim().length() == 0) {
				// put dummy key for constructing empty path
				sb.append('-');
			} else {
				sb.append(idscObject.getKey());
			}
			sb.append(tableAnnotation.suffixPath());
		} else {
			String.format("constructPath(" + "%s" + ") failed: annotation Table not found.", idscObject.getClass().getName());
		}
		return sb.toString();
	}

	/**
	 * Each byte array is copied into its own ByteString, so later changes to the arrays do not
	 * reach the built message.
	 */
	public static Accounts.ChallengeData createChallengeData(boolean force,
			byte[] publicKey, byte[] privateKey, byte[] challengeDecrypted, byte[] challengeSalt) {
		Accounts.ChallengeData data = Accounts.ChallengeData.newBuilder()
			.setForce(force)
			.setPrivateKey(ByteString.copyFrom(privateKey))
			.setPublicKey(ByteString.copyFrom(publicKey))
			.setSalt(ByteString.copyFrom(challengeSalt))
			.setChallengeDecrypted(ByteString.copyFrom(challengeDecrypted))
			.build();
		return data;
	}

	/**
	 * Builds one DataStore node from the object's path, deleted flag and packProperties output; a
	 * null object gives null.
	 */
	public static <T extends IdscObject> DataStore.Node toDataStoreNode(T idscObject) {
		DataStore.Node node = null;
		if (idscObject != null) {
			DataStore.Node.Builder nodeBuilder = DataStore.Node.newBuilder();
			String path = constructPath(idscObject);
			nodeBuilder.setPath(path);
			// Only status DELETE sets the deleted flag; any other status, including null, writes
			// false.
			boolean deleted = VaultObjectStatus.DELETE == idscObject.getStatus();
			nodeBuilder.setDeleted(deleted);
			List<DataStore.Property> props = packProperties(idscObject);
			nodeBuilder.addAllProperties(props);
			node = nodeBuilder.build();
		}
		return node;
	}

	/**
	 * Converts each object in list order to a DataStore node and adds it to one change list.
	 */
	public static <T extends IdscObject> DataStore.NodeList createDataStoreNodeList(List<T> voList) {
		DataStore.NodeList.Builder nodeListBuilder = DataStore.NodeList.newBuilder();
		for (T idscObject : voList) {
			DataStore.Node node = toDataStoreNode(idscObject);
			nodeListBuilder.addChanges(node);
		}
		return nodeListBuilder.build();
	}

	/**
	 * Emits each object's node followed by the nodes from its ChildNode getters, so children sit
	 * right after their parent in the list.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static <T extends IdscObject> DataStoreV2.NodeList toNodeList(List<T> voList) {
		DataStoreV2.NodeList.Builder nodeListBuilder = DataStoreV2.NodeList.newBuilder();
		for (T vo : voList) {
			DataStoreV2.Node node = toNode(vo);
			nodeListBuilder.addNodes(node);
			// Only registered classes can have child getters; a registered class with none has an
			// empty list and adds nothing here.
			if(childNodeMethodsByClass.containsKey(vo.getClass())) {
				List<Method> childNodes = childNodeMethodsByClass.get(vo.getClass());
				for(Method childNodeMethod : childNodes) {
					List<DataStoreV2.Node> children = new ArrayList<>();
					// A getter that throws or cannot be called adds no children, but the parent
					// node has already been added.
					try {
						Object object = childNodeMethod.invoke(vo, (Object[]) null);
						if (object == null) {
							continue;	
						}
						// A getter returning one IdscObject adds one node, and a Collection adds
						// one node per element; any other result adds nothing.
						if (! (object instanceof Collection) ) {
							if (object instanceof IdscObject)
								children.add(toNode((IdscObject)object));
						} else {
							Collection childVos = (Collection) object;
							for (Object item : childVos) {
								children.add(toNode((IdscObject)item));
							}
						}
						nodeListBuilder.addAllNodes(children);
					} catch (IllegalAccessException | InvocationTargetException e) {
						// skip child nodes that cannot be read
					}
				}
			}
		}
		return nodeListBuilder.build();
	}

	/**
	 * DataStoreV2 counterpart of toDataStoreNode; the node's values come from packValues.
	 */
	public static <T extends IdscObject> DataStoreV2.Node toNode(T idscObject) {
		DataStoreV2.Node node = null;
		if (idscObject != null) {
			DataStoreV2.Node.Builder nodeBuilder = DataStoreV2.Node.newBuilder();
			String path = constructPath(idscObject);
			nodeBuilder.setPath(path);
			boolean deleted = VaultObjectStatus.DELETE == idscObject.getStatus();
			nodeBuilder.setDeleted(deleted);
			List<DataStoreV2.Value> values = packValues(idscObject);
			nodeBuilder.addAllValues(values);
			node = nodeBuilder.build();
		}
		return node;
	}

	/**
	 * Reads every mapped column through its "get"+property getter and encodes it as a DataStore
	 * property typed by the value's runtime class. Null results are skipped.
	 */
	public static <T extends IdscObject> List<DataStore.Property> packProperties(T idscObject) {
		List<DataStore.Property> properties = new LinkedList<>();
		Class<?> clazz = idscObject.getClass();
		HashMap<String, Method> methodMap = methodsByClass.get(clazz);
		for (Map.Entry<String, String> entry : columnProperties.get(clazz).entrySet()) {
			String columnName = entry.getKey();
			String key = entry.getValue();
			String methodName = "get" + key;
			Method method = methodMap.get(methodName);
			// Columns whose getter is not in methodMap are skipped.
			if (method == null) {
				continue;
			}
			try {
				Object value = method.invoke(idscObject, (Object[])null);
				if (value == null) {
					continue;
				}
				DataStore.Property.Builder builder = DataStore.Property.newBuilder().setName(columnName);
				Class<?> type = value.getClass();
				// A Boolean is sent as one binary byte, 1 for true and 0 for false, and
				// parseObject turns it back into a Boolean by testing that byte.
				if (type.isAssignableFrom(Boolean.class)) {
					byte[] byteValue = new byte[1];
					byteValue[0] = ((Boolean)value).booleanValue()?(byte)1:(byte)0;
					builder.setType(DataStore.Property.DataTypeID.TID_BINARY)
						.setDataBinary(ByteString.copyFrom(byteValue));
				} else if (type.isAssignableFrom(String.class)) {
					builder.setType(DataStore.Property.DataTypeID.TID_STRING)
						.setDataString((String)value);
				} else if (type.isAssignableFrom(Integer.class)) {
					builder.setType(DataStore.Property.DataTypeID.TID_UINT32)
						.setDataUint32((int)value);
				} else if (type.isAssignableFrom(Long.class)) {
					builder.setType(DataStore.Property.DataTypeID.TID_UINT64)
						.setDataUint64((long)value);
				} else if (type.isAssignableFrom(byte[].class)) {
					builder.setType(DataStore.Property.DataTypeID.TID_BINARY)
						.setDataBinary(ByteString.copyFrom((byte[])value));
				}
				properties.add(builder.build());
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return properties;
	}

	public static DataStore.NodeList createPropertyNodeList(Vault vault) {
		DataStore.Property.Builder passwordHintProp = DataStore.Property.newBuilder()
			.setName("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")
			.setType(DataStore.Property.DataTypeID.TID_STRING)
			.setDataString(vault.getPasswordHint());
		DataStore.Property.Builder profileIdProp = DataStore.Property.newBuilder()
			.setName("0")
			.setType(DataStore.Property.DataTypeID.TID_STRING)
			.setDataString(vault.getProfileId());
		DataStore.Property.Builder versionProp = DataStore.Property.newBuilder()
			.setName("Version")
			.setType(DataStore.Property.DataTypeID.TID_UINT32)
			.setDataUint32(vault.getProfileVersion());
		// IV and salt are written with appendChecksum's suffix, which is why the readers pass them
		// through Vault.extractValueFromCRCSignature.
		DataStore.Property.Builder challengeIVProp = DataStore.Property.newBuilder()
			.setName("challengeIV")
			.setType(DataStore.Property.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(appendChecksum(vault.getChallengeIV())));
		DataStore.Property.Builder challengeSaltProp = DataStore.Property.newBuilder()
			.setName("challengeSalt")
			.setType(DataStore.Property.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(appendChecksum(vault.getChallengeSalt())));
		// Both version stamps hold the current time in seconds from IdsafeUtils, taken when the
		// list is built.
		DataStore.Property.Builder versionStampProp = DataStore.Property.newBuilder()
			.setName("1")
			.setType(DataStore.Property.DataTypeID.TID_UINT64)
			.setDataUint64(IdsafeUtils.currentTimeSeconds());
	
		DataStore.Node.Builder vaultNodeBuilder = DataStore.Node.newBuilder()
			.setPath("/32")
			.addProperties(passwordHintProp)
			.addProperties(profileIdProp)
			.addProperties(versionProp)
			.addProperties(challengeIVProp)
			.addProperties(challengeSaltProp)
			.addProperties(versionStampProp);
		DataStore.Property.Builder encryptionKeyProp = DataStore.Property.newBuilder()
			.setName("{204DC88E-7D86-4565-AE26-889634D5DC34}")
			.setType(DataStore.Property.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(vault.getEncryptionKey()));
		DataStore.Property.Builder obfuscationKeyProp = DataStore.Property.newBuilder()
			.setName("{D835F5EF-C3E4-4e46-90D2-32BF15B925F0}")
			.setType(DataStore.Property.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(vault.getObfuscationKey()));
		DataStore.Property.Builder pdkSaltProp = DataStore.Property.newBuilder()
			.setName("{E2DDC45B-1125-498d-9D8A-A16EF91E6BA2}")
			.setType(DataStore.Property.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(vault.getPdkSalt()));
		DataStore.Property.Builder idscVersionStampProp = DataStore.Property.newBuilder()
			.setName("1")
			.setType(DataStore.Property.DataTypeID.TID_UINT64)
			.setDataUint64(IdsafeUtils.currentTimeSeconds());
		DataStore.Property.Builder idscCognitoIdentityIdProp = DataStore.Property.newBuilder()
			.setName("{2B3521D6-170B-43EE-92DB-190851C7E69D}")
			.setType(DataStore.Property.DataTypeID.TID_STRING)
			.setDataString(vault.getCognitoIdentityId());
		DataStore.Node.Builder idscNodeBuilder = DataStore.Node.newBuilder()
			.setPath("/32/IDSC")
			.addProperties(encryptionKeyProp)
			.addProperties(obfuscationKeyProp)
			.addProperties(pdkSaltProp)
			.addProperties(idscCognitoIdentityIdProp)
			.addProperties(idscVersionStampProp);
		
		DataStore.NodeList.Builder nodeListBuilder = DataStore.NodeList.newBuilder()
			.addChanges(vaultNodeBuilder)
			.addChanges(idscNodeBuilder);
		return nodeListBuilder.build();
    }
	/**
	 * DataStoreV2 counterpart of createPropertyNodeList. It adds the key-generation JSON value to
	 * the "/32" node and has no cognito identity id on "/32/IDSC".
	 */
	public static DataStoreV2.NodeList createValueNodeList(Vault vault) {
		DataStoreV2.Value.Builder passwordHintProp = DataStoreV2.Value.newBuilder()
			.setName("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")
			.setType(DataStoreV2.Value.DataTypeID.TID_STRING)
			.setDataString(vault.getPasswordHint());
		DataStoreV2.Value.Builder profileIdProp = DataStoreV2.Value.newBuilder()
			.setName("0")
			.setType(DataStoreV2.Value.DataTypeID.TID_STRING)
			.setDataString(vault.getProfileId());
		DataStoreV2.Value.Builder versionProp = DataStoreV2.Value.newBuilder()
			.setName("Version")
			.setType(DataStoreV2.Value.DataTypeID.TID_UINT32)
			.setDataUint32(vault.getProfileVersion());
		DataStoreV2.Value.Builder challengeIVProp = DataStoreV2.Value.newBuilder()
			.setName("challengeIV")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(appendChecksum(vault.getChallengeIV())));
		DataStoreV2.Value.Builder challengeSaltProp = DataStoreV2.Value.newBuilder()
			.setName("challengeSalt")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(appendChecksum(vault.getChallengeSalt())));
		DataStoreV2.Value.Builder versionStampProp = DataStoreV2.Value.newBuilder()
			.setName("1")
			.setType(DataStoreV2.Value.DataTypeID.TID_UINT64)
			.setDataUint64(IdsafeUtils.currentTimeSeconds());
		// The JSON written is {"keyGeneration":{"algorithm":"pbkdf2","md":"sha256"}}, the shape
		// applyVaultValues reads back. The same two strings are stored in IdscPreference, so the
		// local setting matches what is sent.
		JSONObject root = new JSONObject();
		JSONObject kgenObject = new JSONObject();
		try {
			kgenObject.put("algorithm", "pbkdf2");
			kgenObject.put("md", "sha256");
			root.put("keyGeneration", kgenObject);
			IdscPreference.setNaVaultCryptoAlg("pbkdf2");
			IdscPreference.setNAVaultMD("sha256");
		} catch (JSONException e) {
		}
		DataStoreV2.Value.Builder kdfProp = DataStoreV2.Value.newBuilder()
				.setName("{791EB356-C2C2-4668-8A71-7F2F01F3CF6D}")
				.setType(DataStoreV2.Value.DataTypeID.TID_STRING)
				.setDataString(root.toString());
		DataStoreV2.Node.Builder vaultNodeBuilder = DataStoreV2.Node.newBuilder()
			.setPath("/32")
			.addValues(passwordHintProp)
			.addValues(profileIdProp)
			.addValues(versionProp)
			.addValues(challengeIVProp)
			.addValues(challengeSaltProp)
			.addValues(kdfProp)
			.addValues(versionStampProp);

		DataStoreV2.Value.Builder encryptionKeyProp = DataStoreV2.Value.newBuilder()
			.setName("{204DC88E-7D86-4565-AE26-889634D5DC34}")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(vault.getEncryptionKey()));
		DataStoreV2.Value.Builder obfuscationKeyProp = DataStoreV2.Value.newBuilder()
			.setName("{D835F5EF-C3E4-4e46-90D2-32BF15B925F0}")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(vault.getObfuscationKey()));
		DataStoreV2.Value.Builder pdkSaltProp = DataStoreV2.Value.newBuilder()
			.setName("{E2DDC45B-1125-498d-9D8A-A16EF91E6BA2}")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(vault.getPdkSalt()));
		DataStoreV2.Value.Builder idscVersionStampProp = DataStoreV2.Value.newBuilder()
			.setName("1")
			.setType(DataStoreV2.Value.DataTypeID.TID_UINT64)
			.setDataUint64(IdsafeUtils.currentTimeSeconds());
		DataStoreV2.Node.Builder idscNodeBuilder = DataStoreV2.Node.newBuilder()
			.setPath("/32/IDSC")
			.addValues(encryptionKeyProp)
			.addValues(obfuscationKeyProp)
			.addValues(pdkSaltProp)
			.addValues(idscVersionStampProp);
		
		DataStoreV2.NodeList.Builder nodeListBuilder = DataStoreV2.NodeList.newBuilder()
			.addNodes(vaultNodeBuilder)
			.addNodes(idscNodeBuilder);
		return nodeListBuilder.build();
    }

	public static DataStoreV2.NodeList createValueNodeListWithKeys(Vault vault, byte[] encryptionKey, byte[] obfuscationKey) {
		DataStoreV2.Value.Builder passwordHintProp = DataStoreV2.Value.newBuilder()
			.setName("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")
			.setType(DataStoreV2.Value.DataTypeID.TID_STRING)
			.setDataString(vault.getPasswordHint());
		DataStoreV2.Value.Builder profileIdProp = DataStoreV2.Value.newBuilder()
			.setName("0")
			.setType(DataStoreV2.Value.DataTypeID.TID_STRING)
			.setDataString(vault.getProfileId());
		DataStoreV2.Value.Builder versionProp = DataStoreV2.Value.newBuilder()
			.setName("Version")
			.setType(DataStoreV2.Value.DataTypeID.TID_UINT32)
			.setDataUint32(vault.getProfileVersion());
		DataStoreV2.Value.Builder challengeIVProp = DataStoreV2.Value.newBuilder()
			.setName("challengeIV")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(appendChecksum(vault.getChallengeIV())));
		DataStoreV2.Value.Builder challengeSaltProp = DataStoreV2.Value.newBuilder()
			.setName("challengeSalt")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(appendChecksum(vault.getChallengeSalt())));
		DataStoreV2.Value.Builder versionStampProp = DataStoreV2.Value.newBuilder()
			.setName("1")
			.setType(DataStoreV2.Value.DataTypeID.TID_UINT64)
			.setDataUint64(IdsafeUtils.currentTimeSeconds());
		JSONObject root = new JSONObject();
		JSONObject kgenObject = new JSONObject();
		try {
			kgenObject.put("algorithm", "pbkdf2");
			kgenObject.put("md", "sha256");
			root.put("keyGeneration", kgenObject);
			IdscPreference.setNaVaultCryptoAlg("pbkdf2");
			IdscPreference.setNAVaultMD("sha256");
		} catch (JSONException e) {
		}
		DataStoreV2.Value.Builder kdfProp = DataStoreV2.Value.newBuilder()
				.setName("{791EB356-C2C2-4668-8A71-7F2F01F3CF6D}")
				.setType(DataStoreV2.Value.DataTypeID.TID_STRING)
				.setDataString(root.toString());
		DataStoreV2.Node.Builder vaultNodeBuilder = DataStoreV2.Node.newBuilder()
			.setPath("/32")
			.addValues(passwordHintProp)
			.addValues(profileIdProp)
			.addValues(versionProp)
			.addValues(challengeIVProp)
			.addValues(challengeSaltProp)
			.addValues(kdfProp)
			.addValues(versionStampProp);

		DataStoreV2.Value.Builder encryptionKeyProp = DataStoreV2.Value.newBuilder()
			.setName("{204DC88E-7D86-4565-AE26-889634D5DC34}")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(encryptionKey));
		DataStoreV2.Value.Builder obfuscationKeyProp = DataStoreV2.Value.newBuilder()
			.setName("{D835F5EF-C3E4-4e46-90D2-32BF15B925F0}")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(obfuscationKey));
		DataStoreV2.Value.Builder pdkSaltProp = DataStoreV2.Value.newBuilder()
			.setName("{E2DDC45B-1125-498d-9D8A-A16EF91E6BA2}")
			.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
			.setDataBinary(ByteString.copyFrom(vault.getPdkSalt()));
		DataStoreV2.Value.Builder idscVersionStampProp = DataStoreV2.Value.newBuilder()
			.setName("1")
			.setType(DataStoreV2.Value.DataTypeID.TID_UINT64)
			.setDataUint64(IdsafeUtils.currentTimeSeconds());
		DataStoreV2.Node.Builder idscNodeBuilder = DataStoreV2.Node.newBuilder()
			.setPath("/32/IDSC")
			.addValues(encryptionKeyProp)
			.addValues(obfuscationKeyProp)
			.addValues(pdkSaltProp)
			.addValues(idscVersionStampProp);
		
		DataStoreV2.NodeList.Builder nodeListBuilder = DataStoreV2.NodeList.newBuilder()
			.addNodes(vaultNodeBuilder)
			.addNodes(idscNodeBuilder);
		return nodeListBuilder.build();
    }

	/**
	 * DataStore counterpart of createChallengeData with the same fields; each array is copied into
	 * a ByteString.
	 */
	public static DataStore.SecureDataRequest createSecureDataRequest(boolean force,
			byte[] publicKey, byte[] privateKey, byte[] challengeDecrypted, byte[] challengeSalt) {
		DataStore.SecureDataRequest request = DataStore.SecureDataRequest.newBuilder()
			.setForce(force)
			.setPrivateKey(ByteString.copyFrom(privateKey))
			.setPublicKey(ByteString.copyFrom(publicKey))
			.setSalt(ByteString.copyFrom(challengeSalt))
			.setChallengeDecrypted(ByteString.copyFrom(challengeDecrypted))
			.build();
		return request;
	}

	/**
	 * Encodes every mapped column as a DataStoreV2 value. A ColumnKey property becomes one value
	 * per key string, named by that string, with data 0 typed by the annotation's valueType. E.g.
	 * a key getter returning {"a","b"} with valueType Integer gives two TID_UINT32 values named
	 * "a" and "b", each 0. Other properties go under their column name, typed by the value's
	 * runtime class.
	 */
	public static <T extends IdscObject> List<DataStoreV2.Value> packValues(T idscObject) {
		List<DataStoreV2.Value> values = new LinkedList<DataStoreV2.Value>();
		Class<?> clazz = idscObject.getClass();
		HashMap<String, Method> methodMap = methodsByClass.get(clazz);
		HashMap<String, Method> methodMapForKeys = columnKeyMethodsByClass.get(clazz);
		for (Map.Entry<String, String> entry : columnProperties.get(clazz).entrySet()) {
			String columnName = entry.getKey();
			String key = entry.getValue();
			try {
				// The key map is checked first because key getters are also in methodMap; in the
				// other order a key property would be written as a single value under its property
				// name.
				if (methodMapForKeys.containsKey("get" + key)) {
					Method method = methodMapForKeys.get("get" + key);
					Object columnKeyValue = method.invoke(idscObject, (Object[])null);
					if (columnKeyValue instanceof String) {
						Class<?> valueType = method.getAnnotation(ColumnKey.class).valueType();
						String valueName = (String) columnKeyValue;
						values.add(createValue(valueName, 0, valueType));
					} else if (columnKeyValue instanceof Set<?>) {
						Set<?> valueSet = (Set<?>) columnKeyValue;
						if (!valueSet.isEmpty()) {
							Iterator<?> iter = valueSet.iterator();
							while (iter.hasNext()) {
								Object value = iter.next();
								Class<?> valueType = method.getAnnotation(ColumnKey.class).valueType();
								values.add(createValue((String) value, 0, valueType));
							}
						}
					}
				} else if (methodMap.containsKey("get" + key)) {
					Method method = methodMap.get("get" + key);
					Object value = method.invoke(idscObject, (Object[])null);
					// Null getter results are skipped, so no value is written for them.
					if (value == null) {
						continue;
					}
					values.add(createValue(columnName, value, value.getClass()));
				} else {
					String.format("  Ignore unknown property %s for %s", columnName, clazz.getName());
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return values;
	}

	/**
	 * Removes the object at a five-part path such as "/32/IDSC/1/abc" by passing the vault a new
	 * object of the matching class with only key "abc" set. Paths of any other length are ignored.
	 */
	public static void removeObjectByPath(Vault vault, String path) {
		String objKey = getKeyFromPath(path);
		if (objKey == null) {
			return;
		}
		// Each pattern ends in a slash, so "/1/" cannot match "/10/" through "/19/".
		if (path.contains("/32/IDSC/1/")) {
			vault.removeObject(new Login(objKey));
		} else if (path.contains("/32/IDSC/2/")) {
			vault.removeObject(new Identity(objKey));
		} else if (path.contains("/32/IDSC/3/")) {
			vault.removeObject(new Address(objKey));
		} else if (path.contains("/32/IDSC/4/")) {
			vault.removeObject(new CreditCard(objKey));
		} else if (path.contains("/32/IDSC/5/")) {
			vault.removeObject(new Folder(objKey));
		} else if (path.contains("/32/IDSC/6/")) {
			vault.removeObject(new Note(objKey));
		} else if (path.contains("/32/IDSC/10/")) {
			vault.removeObject(new Favorite(objKey));
		} else if (path.contains("/32/IDSC/11/")) {
			vault.removeObject(new Profile(objKey));
		} else if (path.contains("/32/IDSC/13/")) {
			vault.removeObject(new BankAccount(objKey));
		} else if (path.contains("/32/IDSC/15/")) {
			vault.removeObject(new Tags(objKey));
		} else if (path.contains("/32/IDSC/16/")) {
			vault.removeObject(new AssociatedUrl(objKey));
		} else if (path.contains("/32/IDSC/17/")) {
			vault.removeObject(new LoginHistory(objKey));
		} else if (path.contains("/32/IDSC/18/")) {
			vault.removeObject(new Authenticator(objKey));
		} else if (path.contains("/32/IDSC/19/")) {
			vault.removeObject(new File(objKey));
		} else if (path.contains("/32/IDSC/20/")) {
			vault.removeObject(new DeletedUnknownBreach(objKey));
		} else if (path.contains("/32/IDSC/21/")) {
			vault.removeObject(new PasswordBreaches(objKey));
		} else if (path.contains("/32/IDSC/22/")) {
			vault.removeObject(new LoginIgnoredBreaches(objKey));
		}
	}

	/**
	 * Find key from path of IdscObject
	 * @param path path of IdscObject
	 * @return key of IdscObject
	 */
	public static String getKeyFromPath(String path) {
		// Accepts only paths that split into exactly five parts, counting the empty part before
		// the leading slash. "/32/IDSC/1/abc" splits into "", "32", "IDSC", "1", "abc" and yields
		// "abc", while "/32/IDSC/1" (four parts) and "/32/IDSC/15/abc/1" (six parts) yield null.
		String[] items = path.split("/");
		if (items.length == 5) {
			return items[4];
		}
		return null;
	}

	/**
	 * Get node names from a node.
	 * @param node node whose child node names are collected
	 * @return a list of node names, or null if the node has no child nodes
	 */
	public static List<String> getChildNodeNames(DataStoreV2.Node node) {
		// The list is created only when children exist, so a node without children returns null,
		// not an empty list.
		List<String> objKeys = null;
		if (!node.getChildNodesList().isEmpty()) {
			objKeys = new LinkedList<>();
		}
		for (DataStoreV2.ChildNodeMeta childNode : node.getChildNodesList()) {
			objKeys.add(childNode.getNodeName());
		}
		return objKeys;
	}

	/**
	 * Find GUID from path of IdscObject
	 * @param path path of IdscObject
	 * @return GUID part in path of IdscObject
	 */
	public static String getGuidFromPath(String path) {
		// Accepts only six-part paths and returns the fifth part; e.g. "/32/IDSC/15/abc/1" gives
		// "abc", the key of the Tags that a tag-item node sits under.
		String[] items = path.split("/");
		if (items.length == 6) {
			return items[4];
		}
		return null;
	}

	/**
	 * The wire type is chosen from clazz rather than from the value, which lets packValues type
	 * key values by the annotation while passing data 0. A clazz matching none of the branches
	 * yields a value with only its name set.
	 */
	public static DataStoreV2.Value createValue(String name, Object value, Class<?> clazz) {
		DataStoreV2.Value.Builder valueBuilder = DataStoreV2.Value.newBuilder()
			.setName(name);
		if (clazz.isAssignableFrom(Boolean.class)) {
			byte[] byteValue = new byte[1];
			byteValue[0] = ((Boolean)value).booleanValue()?(byte)1:(byte)0;
			valueBuilder.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
				.setDataBinary(ByteString.copyFrom(byteValue));
		} else if (clazz.isAssignableFrom(String.class)) {
			valueBuilder.setType(DataStoreV2.Value.DataTypeID.TID_STRING)
				.setDataString((String)value);
		} else if (clazz.isAssignableFrom(Integer.class)) {
			// For Integer a null value sets only the type, so the data field keeps its protobuf
			// default of 0.
			valueBuilder.setType(DataStoreV2.Value.DataTypeID.TID_UINT32);
			if (value != null)
				valueBuilder.setDataUint32((int)value);
		} else if (clazz.isAssignableFrom(Long.class)) {
			valueBuilder.setType(DataStoreV2.Value.DataTypeID.TID_UINT64)
				.setDataUint64((long)value);
		} else if (clazz.isAssignableFrom(byte[].class)) {
			valueBuilder.setType(DataStoreV2.Value.DataTypeID.TID_BINARY)
				.setDataBinary(ByteString.copyFrom((byte[])value));
		}
		return valueBuilder.build();
	}

	/**
	 * Maps a DataStoreV2 value to a Java object by its declared type. TID_UINT32 gives an Integer,
	 * TID_UINT64 a Long, TID_BINARY a byte[] copy, and TID_BOOL true when the data is above zero;
	 * any other type gives null. createValue writes booleans as TID_BINARY, so they arrive here as
	 * byte[].
	 */
	public static Object getValueObject(DataStoreV2.Value value) {
		Object valueObject = null;
		switch (value.getType()) {
		case TID_BOOL:
			valueObject = (value.getDataBool() > 0)?true:false;
			break;
		case TID_STRING:
			valueObject = value.getDataString();
			break;
		case TID_UINT32:
			valueObject = value.getDataUint32();
			break;
		case TID_UINT64:
			valueObject = value.getDataUint64();
			break;
		case TID_BINARY:
			valueObject = value.getDataBinary().toByteArray();
			break;
		default:
		}
		return valueObject;
	}

	/**
	 * Parse node to IdscObject with JavaBean style. IdscObject model must have JavaBean
	 * getter and setter methods for its columns.
	 * 
	 * @param node node to be parsed
	 * @param type class of the model object to be created
	 * @return a model object inherited from IdscObject
	 * @throws VaultException if a setter for a known property is missing
	 */
	public static synchronized <T extends IdscObject> T parseObject(DataStoreV2.Node node, Class<T> type)
			throws VaultException {
		// Creates the object through its no-argument constructor, sets its key when the path has
		// five parts, then passes each value to the setter of its column's property.
		String path = node.getPath();
		HashMap<String, Method> methodMap = methodsByClass.get(type);
		HashMap<String, String> columnMap = columnProperties.get(type);
		T obj = null;
		try {
			obj = type.newInstance();
			String objKey = getKeyFromPath(path);
			if (objKey != null)
				obj.setKey(objKey);
			for (DataStoreV2.Value value: node.getValuesList()) {
				Object valueObject = getValueObject(value);
				String columnName = value.getName();
				// A value name missing from columnMap gives key null and method names "setnull"
				// and "getnull"; no registered getter has that name, so the value is skipped
				// below.
				String key = columnMap.get(columnName);
				String setMethodName = "set" + key;
				Method setMethod = methodMap.get(setMethodName);
				String getMethodName = "get" + key;
				Method getMethod = methodMap.get(getMethodName);
				// Values whose property has no getter are skipped, while a getter without a
				// matching setter raises VaultException.
				if (getMethod == null) {
					continue;
				}
				if (setMethod == null) {
					throw new VaultException(type.getName() + "." + setMethodName + "() not found");
				} else if (valueObject != null) {
					Class<?> clazz = getMethod.getReturnType();
					// The target type comes from the getter's return type. E.g. a stored byte[]
					// {1} for a Boolean getter becomes true by testing its first byte, and a
					// string for a SecureString getter is wrapped in a new SecureString.
					if (clazz.isAssignableFrom(SecureString.class)) {
						try {
							valueObject = new SecureString(valueObject.toString());
						} catch (UnsupportedEncodingException e) {
						}
					} else if (clazz.isAssignableFrom(Boolean.class)) {
						byte[] byteValue = (byte[])valueObject;
						valueObject = (byteValue[0] > 0)?true:false;
					}
				}
				// A null value object, from an unrecognised value type, is passed to the setter as
				// null.
				setMethod.invoke(obj, valueObject);
			}
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (InstantiationException e) {
		}
		// If a reflection call fails, the loop stops and whatever obj holds is returned; that is
		// null when construction itself failed.
		return obj;
	}

	public static void applyIdscValues(Vault vault, DataStoreV2.Node node) {
		for (DataStoreV2.Value value: node.getValuesList()) {
			String globalGuid = value.getName();
			if (globalGuid.equals("{204DC88E-7D86-4565-AE26-889634D5DC34}")) {
				vault.setEncryptionKey(value.getDataBinary().toByteArray());
			} else if (globalGuid.equals("{D835F5EF-C3E4-4e46-90D2-32BF15B925F0}")) {
				vault.setObfuscationKey(value.getDataBinary().toByteArray());
			} else if (globalGuid.equals("{E2DDC45B-1125-498d-9D8A-A16EF91E6BA2}")) {
				vault.setPdkSalt(value.getDataBinary().toByteArray());
			} else if (globalGuid.equals("{2B3521D6-170B-43EE-92DB-190851C7E69D}")) {
				vault.setCognitoIdentityId(value.getDataString());
			} else if (globalGuid.equals("{ABC83D37-5EAB-4345-A0F1-7FB6BDE64E89}")) {
				vault.setFileEncryptionKey(value.getDataBinary().toByteArray());
			} else {
				String.format("  ignore unknown property name: %s", globalGuid);
			}
		}
	}
}
