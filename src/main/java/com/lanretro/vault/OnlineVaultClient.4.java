package com.lanretro.vault;

import app.security.IdsafeUtils;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectAttemptsExceededException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.DatastoreClient;
import com.lanretro.symoxygen.OxygenResponse;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.Address;
import com.lanretro.vault.data.AssociatedUrl;
import com.lanretro.vault.data.Authenticator;
import com.lanretro.vault.data.DeletedUnknownBreach;
import com.lanretro.vault.data.File;
import com.lanretro.vault.data.Identity;
import com.lanretro.vault.data.Login;
import com.lanretro.vault.data.LoginHistory;
import com.lanretro.vault.data.LoginIgnoredBreaches;
import com.lanretro.vault.data.Note;
import com.lanretro.vault.data.PasswordBreaches;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.data.Wallet;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLException;
import oxygen.client.ApiResult;
import oxygen.client.OxygenClient;
import logging.LoggingController;

public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {
   public OxygenClient apiClient;
   public DatastoreClient datastoreClient;
   public Session session;
   public ExecutorService executor;
   public boolean vaultOpen = false;
   public final Object vaultLock = new Object();

   /**
    * @return true if a vault is found
    */
   public final boolean checkOnlineVault(Vault vault) throws IOException, AuthExpireException {
      // Returns true only when the server holds a complete vault with a non-empty profile id. A
      // challenge-salt mismatch also returns true, right after handlePasswordChange and before any
      // nodes are applied.
      this.initOxygenClient();
      
      // Gives at most two attempts. An IOException waits five seconds and tries again. An
      // unexpected status or null body is reported and tries again at once. A third pass breaks
      // out with retryTimes at 3, which the check after the loop turns into "Cannot connect".
      int retryTimes = 0;
      long userId = -1;
      Vault currentVault = this.vault;
      if (currentVault != null) {
         userId = currentVault.getUserId();
      }
      // At most two attempts; I/O errors wait and try again
      while (true) {
         ++retryTimes;
         if (retryTimes > 2) {
            break;
         }
         try {
            // With no vault loaded, the user id comes from preferences. The server is asked only
            // when the stored id is -1 or the NA GUID is blank. The result is saved so later calls
            // skip that request.
            if (-1 == userId) {
               String naId = IdscPreference.getNA();
               if (naId.length() == 0) {
                  LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault",
                          "Norton account is not set.");
                  return false;
               }

               userId = IdscPreference.getUserId();
               if(userId == -1 || IdscPreference.getNaGuid().trim().length() == 0) {
                  ApiResult<Accounts.EncryptionKey> userKey = this.apiClient.getUsersKey();
                  if (!userKey.getSuccess()) {
                     LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault",
                             "Get user id failed");
                     return false;
                  }

                  userId = userKey.getPayload().getEntityId();
                  IdscPreference.setUserId(userId);
                  IdscPreference.setNaAndUserIdPair(userId);
               }
            }

            // An auth cookie is tried once; if it fails, fall back to the auth token
            String responseCookie = getAuthCookie();
            // A value containing "DatastoreToken" is sent as a cookie, and anything else as an
            // auth token. Only the cookie path gets a second try below.
            boolean isFirstCallCookie = responseCookie.contains("DatastoreToken");
            if (isFirstCallCookie) {
               this.session.setAuthCookie(responseCookie);
            } else {
               this.session.setAuthToken(responseCookie);
            }

            // Clears any ETag left by an earlier call before the session is initialised.
            this.session.setETag(null);
            this.datastoreClient.initializeSession(this.session);
            // Increment the Oxygen call counter
            incrementOxygenCall();

            // check online vault
            OxygenResponse<DataStoreV2.NodeList> response = datastoreClient.read(String.valueOf(userId), "32");

            // if auth cookie failed, we try once again with auth token
            if (response.getCode() == 401 && response.getChallengeList() == null &&
                    isFirstCallCookie) {
               // The cookie is cleared before the token is set, so the second read carries only
               // the token.
               this.session.setAuthCookie(null);
               this.session.setETag(null);
               responseCookie = getAuthCookie();
               this.session.setAuthToken(responseCookie);
               this.datastoreClient.initializeSession(this.session);
               // Increment the Oxygen call counter
               incrementOxygenCall();
               // check online vault
               response = datastoreClient.read(String.valueOf(userId), "32");
               // Set to false so a 401 reported below records that the token, not the cookie, was
               // rejected.
               isFirstCallCookie = false;
            }
            // Any status other than 200 or 206 drops the cookie, so the next request does not
            // reuse it.
            if (response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != HttpURLConnection.HTTP_PARTIAL) {
               this.session.setAuthCookie(null);
            }

            // A 404 or 410 means the vault is gone on the server.
            if (response.getCode() == HttpURLConnection.HTTP_NOT_FOUND ||
                    response.getCode() == HttpURLConnection.HTTP_GONE) {
               handleVaultNotFound();
               return false;
            } else if (response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED && response.getChallengeList() == null) {
               this.apiClient.reportError(String.format("vault check, isAuthCookie:%b", isFirstCallCookie), response.getCode());
               throw new AuthExpireException();
            } else if (response.getCode() == 503) {
               this.apiClient.reportError("changes", response.getCode());
               throw new RatingThresholdException();
            } else if (response.getBody() == null || (response.getCode() != HttpURLConnection.HTTP_OK &&
                    response.getCode() != HttpURLConnection.HTTP_PARTIAL &&
                    response.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED &&
                    response.getCode() != HttpURLConnection.HTTP_UNAUTHORIZED)) {
               this.apiClient.reportError("changes", response.getCode());
            } else {
               LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "Get challenge succeeded, reading node list");
               // Compare the locally stored challenge salt with the server's node list
               byte[] version = this.getChallengeSaltFromLocalFile();
               if (version != null && !VaultNodes.matchesChallengeSaltList(version, vault, response.getBody())) {
                  handlePasswordChange();
                  return true;
               }

               if (response.getBody().getNodesCount() == 1) {
                  DataStoreV2.Node node = response.getBody().getNodes(0);
                  if (node.getPath().equals("/32") && node.getValuesList().isEmpty()) {
                     // Root node without values: there is no vault on the server
                     LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "No Vault on the server! Have you reseted your Vault from other IDSafe clent?");
                     handleVaultNotFound();
                     return false;
                  }
               }
               // A single deleted node is enough to treat the whole vault as not found.
               for (DataStoreV2.Node node : response.getBody().getNodesList()) {
                  if (node.getDeleted()) {
                     handleVaultNotFound();
                     return false;
                  }
               }

               // Nodes are written into the caller's vault, not this.vault. An incomplete result
               // counts as "not found" rather than a retry.
               VaultNodes.applyVaultNodes(vault, response.getBody());
               if (isVaultComplete(vault)) {
                  break;
               }

               handleVaultNotFound();
               return false;
            }
         } catch (SSLException e) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "SSL Exception. Check if device time is calibrated!");
            notifySslError();
            throw e;
         } catch (AuthExpireException e) {
            handleAuthExpired();
            throw e;
         } catch (IOException e) {
            // A missing auth challenge is not retried; it becomes AuthExpireException.
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
               LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "401 Exception. Login expired! Require user to re-login.");
               handleAuthExpired();
               throw new AuthExpireException("While checking Online Vault, auth expired is detected.");
            }
            LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "IOException(" + e.getMessage() + ") while " + (retryTimes) + " time(s) checking Online Vault.");
            // Five seconds between attempts. An interrupt ends the check as an IOException.
            try {
               Thread.sleep(5000);
            } catch (InterruptedException interrupted) {
               LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "Checking Online Vault thread is interrupted: " + interrupted.getMessage());
               throw new IOException("Checking Online Vault thread is interrupted!");
            }
         } catch (RatingThresholdException e) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "RatingThresholdException, After max retries, IDSafe still could not connect to server to detece Vault status.");
            throw new IOException("Rating Threshold reached!");
         }
      }

      // Reached with retryTimes above 2 only when both attempts ended in an I/O error or an
      // unexpected response. A complete vault breaks out with retryTimes at 1 or 2.
      if (retryTimes > 2) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "After max retries, IDSafe still could not connect to server to detece Vault status.");
         throw new IOException("Cannot connect to server!");
      }
      this.passwordHint = vault.getPasswordHint();


      LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", String.format("Profile Id property of root node(/32): %s", vault.getProfileId()));
      // An empty profile id returns false even though the nodes were applied to the vault.
      return !vault.getProfileId().equals("");
   }

   /**
    * Does nothing when no vault is loaded. Otherwise each listed field of the target is replaced
    * by what this.vault returns. Fields not listed keep their values.
    */
   public final void copyContentsTo(Vault vault) {
      if (this.vault != null) {
         vault.setLogins(this.vault.getLogins());
         vault.setNotes(this.vault.getNotes());
         vault.setCards(this.vault.getIdentities());
         vault.setCreditCards(this.vault.getCreditCards());
         vault.setBankAccounts(this.vault.getBankAccounts());
         vault.setAssociatedUrl(this.vault.getAssociatedUrl());
         vault.setAuthenticator(this.vault.getAuthenticator());
         vault.setFile(this.vault.getFile());
         vault.setPasswordBreaches(this.vault.getPasswordBreaches());
         vault.setLoginHistory(this.vault.getLoginHistory());
         vault.setLoginIgnoredBreaches(this.vault.getLoginIgnoredBreaches());
         vault.setDeletedUnknownBreach(this.vault.getDeletedUnknownBreach());
         vault.setProfileVersion(this.vault.getProfileVersion());
         vault.setTags(this.vault.getTags());
      }
   }

   /**
    * Gets the vault key, decrypting it with the vault password or the PIN if not yet set.
    */
   @Override
   public SecureBinary getKey() throws VaultException, InvalidVaultPasswordException, PINInCorrectException,
           NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException,
           RatingThresholdException, IOException, AuthExpireException {
      // The key is derived once and cached in vaultKey. The password wins over the PIN when both
      // are set. With no vault loaded, the cached value is returned as is, possibly null.
      try {
         Vault currentVault = this.vault;
         if (currentVault != null && this.vaultKey == null) {
            SecureString password = this.vaultPassword;
            // Neither credential is available, so the caller must supply one.
            if (password == null && this.pin == null) {
               LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "Vault password is null");
               throw new VaultException("Vault password is needed");
            }
            if (password != null) {
               this.vaultKey = currentVault.decryptEncryptionKey(password);
            } else {
               this.vaultKey = getVaultKey(this.pin);
            }
         }
         return this.vaultKey;
      } catch (UnsupportedEncodingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "UnsupportedEncodingException: " + e.getMessage());
         throw new VaultException("UnsupportedEncodingException: " + e.getMessage(), e);
      } catch (InvalidKeyException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "InvalidKeyException: " + e.getMessage());
         throw new VaultException("InvalidKeyException: " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "NoSuchAlgorithmException: " + e.getMessage());
         throw new VaultException("NoSuchAlgorithmException: " + e.getMessage(), e);
      } catch (IllegalBlockSizeException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "IllegalBlockSizeException: " + e.getMessage());
         throw new VaultException("IllegalBlockSizeException: " + e.getMessage(), e);
      } catch (NoSuchPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "NoSuchPaddingException: " + e.getMessage());
         throw new VaultException("NoSuchPaddingException: " + e.getMessage(), e);
      } catch (BadPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "BadPaddingException: " + e.getMessage());
         throw new VaultException("BadPaddingException: " + e.getMessage(), e);
      } catch (InvalidAlgorithmParameterException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "InvalidAlgorithmParameterException: " + e.getMessage());
         throw new VaultException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
      } catch (NoSuchProviderException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "NoSuchProviderException: " + e.getMessage());
         throw new VaultException("NoSuchProviderException: " + e.getMessage(), e);
      } catch (InvalidVaultPasswordException e) {
         vaultPassword = null;
         throw e;
      }
   }

   /**
    * Gets the obfuscation key, decrypting it with the given key if not cached yet.
    */
   @Override
   public SecureBinary getObfuscationKey(SecureBinary key) throws VaultException {
      try {
         if (this.vault != null && this.backupKey != null) {
            return this.backupKey;
         }

         // With no vault, the cached vault is restored and message 7 broadcast before decrypting.
         // If restoring leaves vault null, the result is null and nothing is cached.
         if (this.vault == null) {
            restoreCachedVault2();
            broadcastVaultMessage(7);
         }
         return this.vault != null ? this.backupKey = vault.decryptObfuscationKey(key) : null;
      } catch (UnsupportedEncodingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "UnsupportedEncodingException: " + e.getMessage());
         throw new VaultException("UnsupportedEncodingException: " + e.getMessage(), e);
      } catch (InvalidKeyException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "InvalidKeyException: " + e.getMessage());
         throw new VaultException("InvalidKeyException: " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "NoSuchAlgorithmException: " + e.getMessage());
         throw new VaultException("NoSuchAlgorithmException: " + e.getMessage(), e);
      } catch (IllegalBlockSizeException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "IllegalBlockSizeException: " + e.getMessage());
         throw new VaultException("IllegalBlockSizeException: " + e.getMessage(), e);
      } catch (NoSuchPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "NoSuchPaddingException: " + e.getMessage());
         throw new VaultException("NoSuchPaddingException: " + e.getMessage(), e);
      } catch (BadPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "BadPaddingException: " + e.getMessage());
         throw new VaultException("BadPaddingException: " + e.getMessage(), e);
      } catch (InvalidAlgorithmParameterException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "InvalidAlgorithmParameterException: " + e.getMessage());
         throw new VaultException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
      } catch (NoSuchProviderException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "NoSuchProviderException: " + e.getMessage());
         throw new VaultException("NoSuchProviderException: " + e.getMessage(), e);
      }
   }

   /**
    * Gets the device key, restoring the cached vault first when it is not open.
    */
   @Override
   public String getDeviceKey() {
      String deviceKey;
      // Returns null, never throws. Any failure while restoring or reading the key gives null.
      try {
         if (this.vaultOpen) {
            deviceKey = getDeviceKeyString();
         } else if (restoreCachedVault()) {
            restoreVaultFromCache2();
            deviceKey = getDeviceKeyString();
         } else {
            deviceKey = null;
         }
      } catch (Exception e) {
         deviceKey = null;
      }
      return deviceKey;
   }

   /**
    * Gets the Logins for the current vault.
    */
   @Override
   public List<Login> getLogins() {
      // Each getter returns null, not an empty list, while the vault is closed or not loaded, so
      // callers must check for null.
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getLogins", "Vault is not open. There's no Logins.");
         return null;
      } else {
         return this.vault != null ? this.vault.getLogins() : null;
      }
   }

   /**
    * Gets the Notes for the current vault.
    */
   @Override
   public List<Note> getNotes() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getNotes", "Vault is not open. There's no Note.");
         return null;
      } else {
         return this.vault != null ? this.vault.getNotes() : null;
      }
   }

   /**
    * Gets the Identities for the current vault.
    */
   @Override
   public List<Identity> getIdentities() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getIdentities", "Vault is not open. There's no Identities.");
         return null;
      } else {
         return this.vault != null ? this.vault.getIdentities() : null;
      }
   }

   /**
    * Gets the creditCards for the current vault.
    */
   @Override
   public List<Wallet> getCreditCards() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getCreditCards", "Vault is not open. There's no CreditCard.");
         return null;
      } else {
         return this.vault != null ? this.vault.getCreditCards() : null;
      }
   }

   @Override
   public List<Wallet> getBankAccounts() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getBankAccounts", "Vault is not open. There's no BankAccount.");
         return null;
      } else {
         return this.vault != null ? this.vault.getBankAccounts() : null;
      }
   }

   @Override
   public List<Authenticator> getAuthenticator() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getAuthenticator", "Vault is not open. There's no Authenticator.");
         return null;
      } else {
         return this.vault != null ? this.vault.getAuthenticator() : null;
      }
   }

   @Override
   public List<AssociatedUrl> getAssociatedUrl() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getAssociatedUrl", "Vault is not open. There's no AssociatedUrl.");
         return null;
      } else {
         return this.vault != null ? vault.getAssociatedUrl() : null;
      }
   }

   @Override
   public List<Address> getAddresses() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getAddresses", "Vault is not open. There's no Addresses.");
         return null;
      } else {
         return this.vault != null ? this.vault.getAddresses() : null;
      }
   }

   @Override
   public List<File> getFile() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getFile", "Vault is not open. There's no File.");
         return null;
      } else {
         return this.vault != null ? this.vault.getFile() : null;
      }
   }

   @Override
   public List<PasswordBreaches> getPasswordBreaches() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getPasswordBreaches", "Vault is not open. There's no PasswordBreaches.");
         return null;
      } else {
         return this.vault != null ? this.vault.getPasswordBreaches() : null;
      }
   }

   @Override
   public List<LoginHistory> getLoginHistory() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getLoginHistory", "Vault is not open. There's no LoginHistory.");
         return null;
      } else {
         return this.vault != null ? this.vault.getLoginHistory() : null;
      }
   }

   @Override
   public List<LoginIgnoredBreaches> getLoginIgnoredBreaches() {
      // Unlike the other getters, this one returns null here without logging.
      if (!this.vaultOpen) {

         return null;
      } else {
         return this.vault != null ? this.vault.getLoginIgnoredBreaches() : null;
      }
   }

   /**
    * Gets the Deleted Breaches of the vault.
    */
   @Override
   public List<DeletedUnknownBreach> getDeletedUnknownBreach() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getDeletedUnknownBreach", "Vault is not open. There's no DeletedUnknownBreach.");
         return null;
      } else {
         return this.vault != null ? this.vault.getDeletedUnknownBreach() : null;
      }
   }

   @Override
   public List<Wallet> getOnlinePaymentServices() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getOnlinePaymentServices", "Vault is not open. There's no PaymentService.");
         return null;
      } else {
         return this.vault != null ? this.vault.getOnlinePaymentServices() : null;
      }
   }

   /**
    * ensureChallengeKey runs first. The deviceKey field is returned afterwards, possibly null.
    */
   @Override
   public SecureBinary getChallengeDerivedkey() throws VaultException, RatingThresholdException, AuthExpireException,
           InvalidKeyException, IOException {
      ensureChallengeKey();
      return deviceKey;
   }

   public SecureBinary getChallengeKey() throws VaultException, InvalidVaultPasswordException, RatingThresholdException, IOException, AuthExpireException,
           InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
           IllegalBlockSizeException, BadPaddingException {
      long userId;
      long serverVersion = 0;
      // Version and user id are read together under vaultLock so they come from the same vault.
      // The network call runs outside the lock. With no vault, the version is 0 and the id comes
      // from preferences.
      synchronized (vaultLock) {
         serverVersion = vault == null ? 0 : vault.getServerVaultVersion();
         userId = vault == null ? IdscPreference.getUserId() : vault.getUserId();
      }

      ApiResult<DataStore.GetChangeListResponse2> res = apiClient.getChanges2(userId, serverVersion);
      // Increment the Oxygen call counter
      incrementOxygenCall();

      // Returns null when the request fails or returns no challenges.
      if (res.getSuccess() && res.getPayload().getChallengesCount() != 0) {
         // A new Vault is passed so this.vault is not handed to the decryption.
         Vault vault = new Vault();
         return new SecureBinary(decryptChallenge2(vault, res.getPayload(), vaultPassword));
      }

      return null;
   }

   public SecureBinary getChallengeKeyV2() throws VaultException, InvalidVaultPasswordException,
           RatingThresholdException, IOException, AuthExpireException, InvalidKeyException, NoSuchAlgorithmException,
           NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
      long userId;
      String serverVersion = null;
      // With no vault, the version is null and the id comes from preferences.
      synchronized (vaultLock) {
         serverVersion = vault == null ? null : vault.getServerVaultVersionV2();
         userId = vault == null ? IdscPreference.getUserId() : vault.getUserId();
      }

      // The value goes in only as an auth token, never as a cookie. The server version becomes the
      // ETag of the read.
      session.setAuthToken(getAuthCookie());
      session.setETag(serverVersion);
      datastoreClient.initializeSession(session);
      // Increment the Oxygen call counter
      incrementOxygenCall();

      OxygenResponse<DataStoreV2.NodeList> response = datastoreClient.read(String.valueOf(userId), "32");
      // Any status but 200 or 206 drops the cookie and returns null. This includes a 304 for an
      // unchanged version.
      if (response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != HttpURLConnection.HTTP_PARTIAL) {
         session.setAuthCookie(null);
         return null;
      }

      if (response.getChallengeList().getChallengesCount() != 0) {
         Vault vault = new Vault();
         return new SecureBinary(decryptChallenge3(vault, response, vaultPassword));
      }

      return null;
   }
}
