package stubs.server;

import com.lanretro.spoc.messages.Spoc;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in for the SPoC push-polling service of com.lanretro.spoc.SpocClientImpl ("spoc/register",
 * "spoc/poll", protobuf Spoc bodies). An entity is a datastore user id of {@link VaultService} and
 * its revision the revision of that user's datastore. /register is a long poll: it answers 200
 * with the current revisions as soon as one differs from the revision the client sent, else 304 Not
 * Modified after {@link #HOLD_MS}; /poll answers the current revisions at once.
 */
class SpocService extends Service {

    static final long HOLD_MS = 20_000;
    private final VaultService vault;

    SpocService(VaultService vault) {
        this.vault = vault;
    }

    @Override
    boolean handle(HttpExchange ex, String path) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) return false;
        if (path.equals("spoc/register")) register(ex);
        else if (path.equals("spoc/poll")) poll(ex);
        else return false;
        return true;
    }

    private void register(HttpExchange ex) throws IOException {
        Spoc.SpocRegistrationArray asked = Spoc.SpocRegistrationArray.parseFrom(body(ex));
        long end = System.currentTimeMillis() + HOLD_MS;
        Spoc.SpocRegistrationArray.Builder changed = Spoc.SpocRegistrationArray.newBuilder();
        for (Spoc.SpocRegistration r : asked.getRegistrationList()) {
            VaultService.Store store = vault.store(r.getEntity());
            synchronized (store) {
                try {
                    long left;
                    while (store.revision == r.getRevision() && (left = end - System.currentTimeMillis()) > 0) store.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (store.revision != r.getRevision()) changed.addRegistration(r.toBuilder().setRevision((int) store.revision));
            }
        }
        if (changed.getRegistrationCount() == 0) send(ex, 304, null, null);
        else send(ex, 200, "application/x-protobuf", changed.build().toByteArray());
    }

    private void poll(HttpExchange ex) throws IOException {
        Spoc.SpocPollArray asked = Spoc.SpocPollArray.parseFrom(body(ex));
        Spoc.SpocPollArray.Builder out = Spoc.SpocPollArray.newBuilder();
        for (Spoc.SpocPoll p : asked.getPollList()) {
            VaultService.Store store = vault.store(p.getEntity());
            synchronized (store) {
                out.addPoll(p.toBuilder().setRevision((int) store.revision));
            }
        }
        send(ex, 200, "application/x-protobuf", out.build().toByteArray());
    }
}
