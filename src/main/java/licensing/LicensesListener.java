package licensing;

import com.brarilia.common.licensing.models.restful.License;

import java.util.List;

/**
 * Receives the result of a license query: onLicenses on success, otherwise onError with a status
 * code and message.
 */
public interface LicensesListener {

    /**
     * This method is to be called whenever there was a positive server's response to licensing query
     */
    void onLicenses(List<License> licenses);

    /**
     * This method is to be called whenever an error arises while performing query
     */
    void onError(int statusCode, String errorMessage);
}
