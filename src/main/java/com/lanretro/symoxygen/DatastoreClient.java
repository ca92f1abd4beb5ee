package com.lanretro.symoxygen;

import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Class To Automatically Handle All The Complexities Of Datastore Requests And Return Required Response
 */
public class DatastoreClient {

  /**
   * Set by initializeSession, and read and write throw IllegalStateException until then.
   * handleResponse writes the ETag and auth cookie back into it.
   */
  private Session mSession;

  private Logger logger;


  /**
   * This also sets the logger inside the static ServiceGenerator, which every client shares.
   */
  public DatastoreClient() {
    setLogger(Logger.DEFAULT);
  }

  /**
   * Method To Parse And Store Schema Validation Error Messages From Response
   * As It Cannot Be Mapped To Protobuf
   * @param response Response From Oxygen Server
   * @param oxygenResponse {@link OxygenResponse}
   * @param <T> {@link com.lanretro.oxygen.datastore.v2.messages.DataStoreV2.NodeList}
   */
  private <T> void collectSchemaError(Response<T> response, OxygenResponse<T> oxygenResponse) {
    String schemaErrorsHeader = response.headers().get(Constants.HEADER_SCHEMA_ERRORS);
    if (schemaErrorsHeader != null && !schemaErrorsHeader.isEmpty()) {
      try {
        // Double spaces are stripped before Base64 decoding. Any parse failure is only logged and
        // leaves schemaError unset.
        DataStoreV2.InvalidNodeList invalidNodeList = DataStoreV2.InvalidNodeList
            .parseFrom(Base64Helper.decode(schemaErrorsHeader.replace("  ", "")));
        List<DataStoreV2.InvalidNode> invalidNodes = invalidNodeList.getNodesList();
        StringBuilder stringBuilder = new StringBuilder();
        Iterator iterator = invalidNodes.iterator();
        while (iterator.hasNext()) {
          DataStoreV2.InvalidNode invalidNode = (DataStoreV2.InvalidNode) iterator.next();
          // Entries are appended with no separator between them.
          stringBuilder.append("path: ").append(invalidNode.getPath()).append(" reason: ")
              .append(invalidNode.getReason());
        }
        oxygenResponse.setSchemaError(stringBuilder.toString());
      } catch (Exception e) {
        logger.d("Exception While Parsing Node List: " + e.getMessage());
      }
    }
  }

  /**
   * Common Code Block For Handling Response
   * @param response Response From Oxygen Server
   * @param <T> {@link com.lanretro.oxygen.datastore.v2.messages.DataStoreV2.NodeList}
   * @return Cleaned/Parsed/Simplified {@link OxygenResponse}
   * @throws IOException It Thrown When An Abnormal I/O Exception Is Thrown
   */
  private <T> OxygenResponse<T> handleResponse(Response<T> response) throws IOException {
    // A null response yields code 0 and only an error message.
    OxygenResponse oxygenResponse = new OxygenResponse<>();
    if (response == null) {
      oxygenResponse.setErrorMessage("No Response returned from Server");
    } else {
      oxygenResponse.setCode(response.code());
      if (response.headers() != null) {
        // The ETag is replaced on every response with headers, and a missing one clears it, so the
        // next request sends no Range header.
        String eTag = response.headers().get(Constants.HEADER_E_TAG);
        if (eTag != null && !eTag.isEmpty()) {
          mSession.setETag(eTag);
        } else {
          mSession.setETag(null);
        }
        List<String> cookies = response.headers().values(Constants.HEADER_SET_COOKIE);
        String authCookie = null;
        if (cookies != null) {
          for (String cookie : cookies) {
            // Only the first Set-Cookie value containing DatastoreToken is kept, and it is stored
            // whole.
            if (cookie != null && cookie.contains("DatastoreToken")) {
              authCookie = cookie;
              break;
            }
          }
        }
        // A stored cookie survives responses that bring no new one.
        if (authCookie != null && !authCookie.isEmpty()) {
          mSession.setAuthCookie(authCookie);
        }
        DataStoreV2.ChallengeList challengeList = null;
        String challengeResponse = response.headers().get(Constants.HEADER_X_SYMC_CHALLENGES);
        if (challengeResponse != null && !challengeResponse.isEmpty()) {
          try {
            // If conversion fails, null is stored, the same as when the header is absent.
            // Challenges go to the response only, not back into the session.
            challengeList = Util.convertHeaderToChallenge(challengeResponse);
          } catch (Exception e) {
            logger.d("Exception While Converting Challenge: " + e.getMessage());
          }
          oxygenResponse.setChallengeList(challengeList);
        }
        String requestId = response.headers().get(Constants.HEADER_X_SYMC_REQUEST_ID);
        if (requestId != null && !requestId.isEmpty()) {
          oxygenResponse.setRequestId(requestId);
        }
      }
      DataStoreV2.NodeList nodeList = null;
      // Error bodies are parsed as NodeList too. Schema errors are read only for failed responses.
      if (!response.isSuccessful()) {

        ResponseBody responseBody = response.errorBody();
        if (responseBody != null) {
          try {
            nodeList = DataStoreV2.NodeList.parseFrom(responseBody.bytes());
          } catch (Exception e) {
            logger.d("Exception While Parsing Node List: " + e.getMessage());
          }
        }
        if (nodeList != null) {
          oxygenResponse.setBody(nodeList);
        }
        collectSchemaError(response, oxygenResponse);
      } else if (response.isSuccessful()) {
        // The cast holds because every DatastoreService call returns NodeList.
        nodeList = (DataStoreV2.NodeList) response.body();
        if (nodeList != null) {
          oxygenResponse.setBody(nodeList);
        }
      }
    }
    return oxygenResponse;
  }

  /**
   * Validation check For Session
   */
  private void validateSession() {
    if (mSession == null) {
      throw new IllegalStateException("Invalid Session");
    }
  }

  /**
   * Method For Storing Session Object
   */
  public void initializeSession(Session session) {
    this.mSession = session;
  }

  /**
   * Method To Perform Read Operation From All The Exist Client Application Point
   * @param userId GUID to uniquely identify user
   * @param path Application End Point for the read Operation
   * @return OxygenResponse<NodeList> {@link OxygenResponse}
   * @throws IOException It Thrown When An Abnormal I/O Exception Is Thrown
   */
  public OxygenResponse<DataStoreV2.NodeList> read(String userId, String path) throws IOException {
    validateSession();
    // A fresh OkHttp client and service are built for every call, bound to the current session.
    DatastoreService service = ServiceGenerator.createService(DatastoreService.class, mSession);
    // The absolute URL is base URL + userId + "/" + path, so the base URL must end with "/". For
    // example, base ".../v2/", userId "u1" and path "p" give ".../v2/u1/p".
    Response<DataStoreV2.NodeList> response = service
        .read(String.format("%s%s/%s", PropertyManager.getDsBaseUrl(), userId, path)).execute();
    return handleResponse(response);
  }

  /**
   * Method To Set Logger For All Request/Response
   * @param logger {@link Logger}
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
    ServiceGenerator.setLogger(logger);
  }

  /**
   * Method To Supply Custom Properties
   * @param properties Message Property Handler
   */
  public void setProperties(Properties properties) {
    // This must run before read or write, since it creates the shared Retrofit builder. Later
    // calls replace the properties, but only the first call fixes the Retrofit base URL that write
    // uses.
    PropertyManager.init(properties);
    ServiceGenerator.initRetrofitBuilder(PropertyManager.getDsBaseUrl());
  }

  /**
   * Method To Perform Write Operation In Oxygen Server
   * @param userId GUID to uniquely identify user
   * @param node Data To Be Written Into Oxygen Server
   * @return OxygenResponse<NodeList> {@link OxygenResponse}
   * @throws IOException It Thrown When An Abnormal I/O Exception Is Thrown
   */
  public OxygenResponse<DataStoreV2.NodeList> write(String userId, DataStoreV2.NodeList node)
      throws IOException {
    validateSession();
    DatastoreService service = ServiceGenerator.createService(DatastoreService.class, mSession);
    // userId is resolved against the Retrofit base URL fixed by the first setProperties call.
    Response<DataStoreV2.NodeList> response = service.write(userId, node).execute();
    return handleResponse(response);
  }
}
