/*
 * Calls account endpoints with JSON over HTTP. post serializes a request with Gson, sends it to
 * baseUrl plus a path, and maps the status to an ApiResponse. It parses the body only when a
 * result type is given. createAccount and checkAccountExists build request models that carry
 * clientId and route them through post.
 */
package sso.account;

import com.google.gson.Gson;
import com.lanretro.idsc.rest.client.ClientResponse;
import com.lanretro.idsc.rest.client.DefaultClientConfig;
import com.lanretro.idsc.rest.client.WebResource;
import com.lanretro.oxygen.rest.accounts.messages.SsoConsts;
import com.lanretro.sso.data.AccountExistModel;
import com.lanretro.sso.data.AccountModel;
import com.lanretro.sso.data.AclItem;
import com.lanretro.sso.data.BooleanModel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AccountClient {
    public String baseUrl;
    public String clientId;
    public List<AclItem> aclItems;
    public static final SsoConsts.SsoId DEFAULT_ID = SsoConsts.SsoId.newBuilder().build();

    public AccountClient(final String baseUrl, final String clientId) {
        this(baseUrl, clientId, new ArrayList<AclItem>());
    }

    public AccountClient(final String baseUrl, final String clientId, final List<AclItem> lst) {
        this.baseUrl = baseUrl;
        this.clientId = clientId;
        // A null list is replaced so that addAclItem can append. A non-null list is kept as given,
        // so the caller and this client share it.
        this.aclItems = (lst == null) ? new ArrayList<AclItem>() : lst;
    }

    public void addAclItem(AclItem item) {
        // Null items are ignored.
        if (item == null) return;
        if (aclItems == null) {
            aclItems = new ArrayList<>();
        }
        aclItems.add(item);
    }

    // Returns null on success when no response type is requested
    public final <D> ApiResponse<D> post(final Object request, final String restUrl,
                                        final Class<D> clazz) throws IOException {
        // No separator is inserted, so a baseUrl ending in "/" combined with "/accounts/create"
        // gives a double slash.
        final String fullUrl = baseUrl + restUrl;
        Gson gson = new Gson();
        WebResource resource = new WebResource(fullUrl, new DefaultClientConfig());
        String jsonString = gson.toJson(request);
        ClientResponse response = resource.type("application/json").
                accept("application/json").post(jsonString.getBytes(StandardCharsets.UTF_8));
        int status = response.getStatus();
        // Any status other than 200, including other 2xx codes, counts as failure, and the failure
        // object reports statusCode -1 instead of the real code.
        if (status != 200) {
            return new ApiResponse<D>(false);
        } else if (clazz != null) {
            // Try-with-resources closes the reader and the entity stream after parsing. A
            // malformed body makes Gson throw an unchecked exception, which propagates.
            try (final InputStreamReader reader = new InputStreamReader(response.getEntityInputStream(), StandardCharsets.UTF_8)) {
                D data = gson.fromJson(reader, clazz);
                return new ApiResponse<D>(true, data, response.getStatus());
            }
        } else {
            return null;
        }
    }
    public boolean createAccount(final String userName,
                                 final String password,
                                 final String firstName,
                                 final String middleName,
                                 final String lastName,
                                 final String primaryEmail) throws IOException {
        final String url = "/accounts/create";
        // The remaining fields get empty strings, an empty list and true.
        final AccountModel createModel = new AccountModel(clientId,
                userName, password, firstName, middleName, lastName,
                primaryEmail, "", "", "", "", new ArrayList<>(), true);
        // With no response type, post returns null only on status 200. A non-200 status gives a
        // non-null failure object, so this returns false.
        ApiResponse<Object> resp = this.post(createModel, url, null);
        return resp == null;
    }

    public ApiResponse<BooleanModel> checkAccountExists(final String userName) throws IOException {
        // On a non-200 status, data is null and success is false.
        return this.post(new AccountExistModel(userName, clientId), "/accounts/exists", BooleanModel.class);
    }
}
