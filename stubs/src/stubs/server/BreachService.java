package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in for the breach services of HibpApiClient / UsernameBreachesClient: the breach list
 * ("api/v2/breaches", optionally "?domain="), the pwned-passwords range ("range/{first five hex
 * digits of the SHA-1}": lines "SUFFIX:COUNT") and the breaches of one user name ("{username}",
 * 404 when none). Every answer is computed from the data file breaches.json it ships.
 */
public class BreachService extends Service {

    /** The data file: {"breaches":[{name, domain, breach_date, ..., accounts:[..]}], "passwords":{SHA1: count}}. */
    public final JsonObject data;

    BreachService(Path dataDir) throws IOException {
        data = JsonParser.parseString(AppApiService.read(dataDir, "breaches.json")).getAsJsonObject();
    }

    @Override
    boolean handle(HttpExchange ex, String p) throws IOException {
        if (p.equals("api/v2/breaches") || p.equals("breaches")) breaches(ex, query(ex).get("domain"), null);
        else if (p.startsWith("range/")) range(ex, p.substring(6));
        else if (p.startsWith("breached-users/")) breaches(ex, null, decode(p.substring(15)));
        else return false;
        return true;
    }

    /** Breaches, all or of one domain or of the ones listing an account name, in the HIBP shape. */
    private void breaches(HttpExchange ex, String domain, String account) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("breaches")) {
            JsonObject b = e.getAsJsonObject();
            if (domain != null && !domain.equalsIgnoreCase(str(b, "domain"))) continue;
            if (account != null && !listed(b, account)) continue;
            list.add(hibp(b));
        }
        if (account != null && list.size() == 0) send(ex, 404, null, null);
        else sendJson(ex, 200, list);
    }

    private static boolean listed(JsonObject breach, String account) {
        for (JsonElement a : breach.getAsJsonArray("accounts")) {
            if (a.getAsString().equalsIgnoreCase(account.trim())) return true;
        }
        return false;
    }

    /** HIBP's documented field names, plus lower-case id/domain/date/breachDate/description. */
    private static JsonObject hibp(JsonObject b) {
        JsonObject o = new JsonObject();
        o.addProperty("Name", str(b, "name"));
        o.addProperty("Title", str(b, "title"));
        o.addProperty("Domain", str(b, "domain"));
        o.addProperty("BreachDate", str(b, "breach_date"));
        o.addProperty("AddedDate", str(b, "added_date"));
        o.add("PwnCount", b.get("pwn_count"));
        o.addProperty("Description", str(b, "description"));
        o.add("DataClasses", b.get("data_classes"));
        o.addProperty("IsVerified", true);
        o.addProperty("id", str(b, "name"));
        o.addProperty("domain", str(b, "domain"));
        o.addProperty("date", str(b, "breach_date"));
        o.addProperty("breachDate", str(b, "breach_date"));
        o.addProperty("description", str(b, "description"));
        return o;
    }

    private void range(HttpExchange ex, String prefix) throws IOException {
        if (!prefix.matches("[0-9A-Fa-f]{5}")) { sendText(ex, 400, "The hash prefix was not in a valid format"); return; }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("passwords").entrySet()) {
            String hash = e.getKey().toUpperCase();
            if (hash.startsWith(prefix.toUpperCase())) {
                out.append(hash.substring(5)).append(':').append(e.getValue().getAsLong()).append("\r\n");
            }
        }
        sendText(ex, 200, out.toString());
    }
}
