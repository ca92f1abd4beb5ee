/*
 * Builds Retrofit service proxies whose OkHttp client adds headers to every request: protobuf
 * accept and content types, tenant and trace ids, and headers taken from the session. The session
 * headers cover auth, challenge or range, user agent, request id and origin. initRetrofitBuilder
 * must run before createService, which dereferences the shared builder. Each createService call
 * builds a new OkHttp client, but the Session is read inside the interceptor at request time.
 * Changes made to the session after creation, such as a stored ETag or auth cookie, therefore show
 * up on later requests.
 */
package com.lanretro.symoxygen;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * A Generator To Generate A Service From Provided Class And Session Object
 */
class ServiceGenerator {
  private static final String HOST_TO_ADD_CERTIFICATE_TRANSPARENCY = "*.vendor.example";
  private static final String BRARILIA_HOST = "*.partner.example";
  /**
   * Null until initRetrofitBuilder, then shared by every service, with only its client swapped per
   * createService call.
   */
  private static Retrofit.Builder retrofitBuilder;
  /**
   * The logging callback reads this static field on each message, so replacing it also redirects
   * logs of clients built earlier.
   */
  private static Logger logger = Logger.DEFAULT;

  /**
   * Method To Create Service From The Provided API Interface
   *
   * @param serviceClass API Interface Object
   * @param session      {@link Session}
   * @param <T>          Provided API Interface Object Type And Returned Service
   *                     Object Type
   * @return Service
   */
  public static synchronized <T> T createService(Class<T> serviceClass,
      final Session session) {
    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    logger.d(String.format("Generating Service for %s", serviceClass
        .getSimpleName()));
    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(
        new HttpLoggingInterceptor.Logger() {
          @Override
          public void log(String message) {
            logger.d(message);
          }
        });
    // BASIC logs only request and response lines, not headers or bodies.
    interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
    httpClient.addInterceptor(interceptor);
    // header() replaces any existing value of the same name, so these headers override any that
    // the service interface sets.
    httpClient.addInterceptor(new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder()
            .header(Constants.HEADER_ACCEPT, Constants.TYPE_PROTOBUF)
            .header(Constants.HEADER_CONTENT_TYPE, Constants.TYPE_PROTOBUF)
            .header(Constants.HEADER_X_NLOK_TENANT_ID,
                PropertyManager.getTenantId())
            .header(Constants.HEADER_TRACE_ID_NLOK,
                PropertyManager.geTraceIDPrefix() + UUID.randomUUID().toString())
            .method(original.method(), original.body());
        if (session != null) {
          // The cookie takes priority: when a non-empty auth cookie is stored, no Authorization
          // header is sent even if a token exists.
          if (session.getAuthCookie() != null &&
              !session.getAuthCookie().isEmpty()) {
            requestBuilder.header(Constants.HEADER_COOKIE,
                session.getAuthCookie());
          } else if (session.getAuthToken() != null &&
              !session.getAuthToken().isEmpty()) {
            requestBuilder.header(Constants.HEADER_AUTHORIZATION,
                session.getAuthToken());
          }

          if (session.getUpdateChallengeHeaderString() != null &&
              !session.getUpdateChallengeHeaderString().isEmpty()) {
            requestBuilder.header(Constants.HEADER_CHALLENGE_UPDATE,
                session.getUpdateChallengeHeaderString());
          }
          // Either The Challenge Header Or The Range Header Is Sent, Never Both
          if (session.getChallengeList() != null) {
            requestBuilder.header(Constants.HEADER_X_SYMC_CHALLENGES,
                Util.convertChallengeToHeader(session.getChallengeList()));
            // Clearing the list makes challenges one-shot, so the next request through this
            // session falls back to the Range header when an ETag is present.
            session.setChallengeList(null);
          } else if (session.getETag() != null &&
              !session.getETag().isEmpty()) {
            // The ETag is sent as a base64 range query starting from that revision.
            requestBuilder.header(Constants.HEADER_RANGE,
                Util.convertETagToDataStoreRangeQueryHeader(session.getETag()));
          }
          if (session.getUserAgent() != null &&
              !session.getUserAgent().isEmpty()) {
            requestBuilder.header(Constants.HEADER_USER_AGENT, session.getUserAgent());
          }
          if (session.getRequestId() != null &&
              !session.getRequestId().isEmpty()) {
            requestBuilder.header(Constants.HEADER_X_SYMC_REQUEST_ID, session.getRequestId());
          }
          if(session.getSymcOrigin() != null &&
              !session.getSymcOrigin().isEmpty()){
            requestBuilder.header(Constants.HEADER_X_SYMC_ORIGIN,session.getSymcOrigin());
          }
        }
        Request request = requestBuilder.build();
        return chain.proceed(request);
      }
    });
    // client() mutates the shared builder; because both methods lock the class, concurrent calls
    // cannot build a service with another call's client.
    return retrofitBuilder.client(httpClient.build()).build().create(serviceClass);
  }

  /**
   * Init Retrofit It's Builder If Not Already Done
   *
   * @param baseUrl Url For Constructing Builder
   */
  public static synchronized void initRetrofitBuilder(String baseUrl) {
    // Only the first call takes effect, and a later call with a different base URL is silently
    // ignored.
    if (retrofitBuilder == null) {
      retrofitBuilder = new Retrofit.Builder()
          .baseUrl(baseUrl)
          .addConverterFactory(retrofit2.converter.protobuf.ProtoConverterFactory.create());
    }
  }

  /**
   * Method To Set Logger
   *
   * @param logger {@link Logger}
   */
  public static void setLogger(Logger logger) {
    ServiceGenerator.logger = logger;
  }
}
