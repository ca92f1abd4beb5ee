/*
 * Holds the active backend endpoints as static fields: an SSL base URL, a website URL, a v2 API
 * URL and certificate pins. The fields start with staging values and can be replaced all at once
 * by setEnvironment, applyConfig or setUrls. EndpointConfig groups the four values; prodConfig and
 * stagingConfig are the two predefined sets.
 */
package com.brarilia.common.backend;

public class BackendEnvironment {

    /**
     * The SSL backend URL
     */
    public static String sslBaseUrl = "https://ssl.preview.example/android/v2/";

    /**
     * The website URL
     */
    public static String webUrl = "https://staging.example";

    /**
     * The backend v2 URL
     */
    public static String apiV2Url = "https://api.staging.example/v2/";

    private static final String prodApiUrl = "https://api.prod.example/android/v2/";
    private static final String prodWebUrl = "https://prod.example";
    private static final String prodApiV2Url  = "https://api.prod.example/v2/";
    private static final String[] prodCertificatePins =
        {
            "5d23c8bbbb5cc9521b950d38c54c14b3ab5fb486",
            "8f6fb615ce13fc9cc6740db87b1825695fab663f",
            "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e",
            "4f9c7d21799cad0ed8b90c579f1a0299e790f387"
        };
    /**
     * Its API URL is what applyConfig writes into sslBaseUrl.
     */
    public static final EndpointConfig prodConfig = new EndpointConfig( prodApiUrl, prodWebUrl, prodApiV2Url, prodCertificatePins );

    private static final String stagingApiUrl = "https://api.staging.example/android/v2/";
    private static final String stagingWebUrl = "https://staging.example";
    private static final String stagingApiV2Url  = "https://api.staging.example/v2/";
    private static final String[] stagingCertificatePins =
        {
            "f0ccf098ce26984691b0e189dac816e2713d0682",
            "497c6868e484ccf0ba0601a6c40b7f10072c6a3c",
            "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e",
            "4F9C7D21799CAD0ED8B90C579F1A0299E790F387"
        };
    public static final EndpointConfig stagingConfig = new EndpointConfig( stagingApiUrl, stagingWebUrl, stagingApiV2Url, stagingCertificatePins );

    /**
     * Starts as the staging pins to match the staging URLs above, until a config is applied.
     */
    public static String[] certificatePins = stagingCertificatePins;

    public static void applyConfig( EndpointConfig config ) {
        // The config's apiUrl is written to sslBaseUrl.
        setUrls( config.apiUrl, config.webUrl, config.apiV2Url, config.certificatePins );
    }

    public static void setEnvironment( String env ) {
        // A null env throws NullPointerException, because a switch on a String calls its hashCode.
        switch (env){
            case "prod":{
                applyConfig( prodConfig );
                break;
            }

            case "stag":
            case "dev":
            // "stag", "dev" and any unknown name, such as "prod " with a trailing space, all
            // select staging.
            default:{
                applyConfig( stagingConfig );
                break;
            }
        }
    }

    public static void setUrls( String sslBaseUrl, String webUrl, String apiV2Url, String[] pins ) {
        BackendEnvironment.sslBaseUrl = sslBaseUrl;
        BackendEnvironment.webUrl = webUrl;
        BackendEnvironment.apiV2Url = apiV2Url;
        // The array is stored by reference, so the active pins are the same array object the
        // config holds.
        BackendEnvironment.certificatePins = pins;
    }

    public static class EndpointConfig {
        public String apiUrl;
        public String webUrl;
        public String apiV2Url;
        public String[] certificatePins;

        public EndpointConfig(String apiUrl, String webUrl, String apiV2Url, String[] certificatePins) {
            this.apiUrl = apiUrl;
            this.webUrl = webUrl;
            this.apiV2Url = apiV2Url;
            this.certificatePins = certificatePins;
        }
    }
}
