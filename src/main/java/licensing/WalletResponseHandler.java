/*
 * Receives the wallet subscription response, starts a license sync when the backend marks the
 * purchase processed, and passes the outcome to a WalletCallback.
 */
package licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.VolleyErrors;
import sync.LicenseSync;
import wallet.WalletResponse;

public class WalletResponseHandler implements Response.Listener<WalletResponse>, Response.ErrorListener {

    public Context context;
    public String accessToken;
    public WalletCallback callback;

    public WalletResponseHandler(Context context, String accessToken, WalletCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        this.context = context;
        this.accessToken = accessToken;
        this.callback = callback;
    }

    @Override
    public void onResponse(WalletResponse response) {
        if (response.isSuccess() && response.getData() != null) {
            boolean success = response.getData().isProcessed();
            // LicenseSync.sync is called before onResult, so the sync has already started when the
            // caller learns of success; an unprocessed purchase gets onResult(false) and no sync.
            if (success) {
                LicenseSync.sync(context, accessToken);
            }
            callback.onResult(success);
        } else {
            // An unsuccessful response or missing data becomes onFailure, with the status code
            // also put in front of the message, for example status 402 with "denied" gives "[402]
            // denied".
            callback.onFailure(response.getStatusCode(), String.format("[%d] %s", response.getStatusCode(), response.getMessage()));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        callback.onFailure(VolleyErrors.getStatusCode(error), VolleyErrors.getErrorMessage(error));
    }
}
