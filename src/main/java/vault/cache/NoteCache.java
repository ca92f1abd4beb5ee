/*
 * Gives VaultCache the client's notes as its objects, and stores new notes through create. create
 * fills a builder made from the two keys the client returns, builds the note and hands it to
 * client.create, returning null when the vault refuses it.
 */
package vault.cache;

import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.Note;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;

import java.util.List;

public class NoteCache extends VaultCache {
    public NoteCache(IdscClient client) {
        super(client);
    }

    @Override
    public List<Note> objects() {
        return client.getNotes();
    }

    /**
     * Builds a note under the vault keys and stores it; null when the vault refuses it. guid is
     * the note's id ("" for a new one).
     */
    public Note create(SecureString title, SecureString content, Boolean disabled, Boolean hasRTF, SecureString favorite, long createTime, long lastModifiedTime, String guid) throws InvalidVaultPasswordException, VaultException {
        try {
            // A null guid becomes "", and disabled is passed through as given, null included.
            // favorite counts only when its text is "true" in any case, so null or "no" give
            // false.
            Note note = new Note.NoteBuilder(client.getKey(), client.getObfuscationKey(client.getKey()))
                    .setGuid(guid == null ? "" : guid)
                    .setTitle(title)
                    .setInfo(content)
                    .setSecure(disabled)
                    .setFavirote(favorite != null && Boolean.parseBoolean(favorite.toString()))
                    .setCreatedAt(createTime)
                    .setLastUsedAt(lastModifiedTime)
                    .build();
            // When client.create returns false, the note is built but not stored, and the caller
            // gets null.
            return client.create(note) ? note : null;
        } catch (InvalidVaultPasswordException | VaultException e) {
            throw e;
        } catch (Exception e) {
            // Failures other than vault exceptions become a VaultException that keeps only the
            // message.
            throw new VaultException(e.getMessage());
        }
    }
}
