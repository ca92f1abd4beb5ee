/*
 * Gives VaultCache the client's credit cards as its objects, and stores new cards through create.
 * create fills a builder made from the two keys the client returns, builds the card and hands it
 * to client.create. Only vault exceptions leave create; every other failure is turned into a
 * VaultException.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.CreditCard;
import com.lanretro.vault.data.Wallet;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;

import java.util.List;

public class CreditCardCache extends VaultCache {
    public CreditCardCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<Wallet> objects() {
        return client.getCreditCards();
    }

    /**
     * Builds a card under the vault keys and stores it; null when the vault refuses it. guid is
     * the card's id ("" for a new one); the billing address id is the card's identity.
     */
    public CreditCard create(SecureString number, SecureString holderName, SecureString expirationDateMonth, SecureString expirationDateYear, SecureString cvv, SecureString pin, SecureString billingAddressId, SecureString phoneId, String displayName, Boolean hasCardLogo, Boolean disabled, SecureString memo, SecureString favorite, long createTime, long lastModifiedTime, SecureString additionalInfo, SecureString additionalData, String guid) throws InvalidVaultPasswordException, VaultException {
        try {
            // A null guid becomes "", and displayName is wrapped as a SecureString when present.
            // favorite counts only when its text is "true" in any case: "TRUE" gives true, while
            // "yes" or null give false.
            CreditCard.CreditCardBuilder builder = new CreditCard.CreditCardBuilder(client.getKey(), client.getObfuscationKey(client.getKey()))
                    .setGuid(guid == null ? "" : guid)
                    .setCardNumber(number)
                    .setCreditUserName(holderName)
                    .setExpirationMonth(expirationDateMonth)
                    .setExpirationYear(expirationDateYear)
                    .setVerificationCode(cvv)
                    .setCardPin(pin)
                    .setCardName(displayName == null ? null : new SecureString(displayName))
                    .setCardComments(memo)
                    .setFavorite(favorite != null && Boolean.parseBoolean(favorite.toString()))
                    .setCreatedAt(createTime)
                    .setLastUsedAt(lastModifiedTime);
            // The identity is set only when a billing address id is given; otherwise the builder
            // keeps its own value.
            if (billingAddressId != null) {
                builder.setIdentity(billingAddressId.toString());
            }
            // The secure flag is set only when disabled is non-null, whereas NoteCache passes it
            // through even when it is null.
            if (disabled != null) {
                builder.setSecure(disabled);
            }
            CreditCard card = builder.build();
            // When client.create returns false, the card is built but not stored, and the caller
            // gets null.
            return client.create(card) ? card : null;
        } catch (InvalidVaultPasswordException | VaultException e) {
            // Vault exceptions keep their own type, so callers can still tell a wrong vault
            // password from other vault errors.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a VaultException that carries only the original message.
            throw new VaultException(e.getMessage());
        }
    }
}
