package app.config;

/**
 * Fixed values shared by several screens. The urls use the same placeholder backend as the rest
 * of the app.
 */
public class AppConstants {

    /** Key of the request token cipher (DES3, 24 bytes); the code holds no other key. */
    public static final String DES3_KEY = "placeholder-des3-key-24b";

    /** Name of the downloaded address (city) data file. */
    public static final String CITY_DOWNLOAD_NAME = "city_address.json";

    /** Version of the bundled "<language>_city.json" address data. */
    public static final int DEFAULT_ADDRESS_VERSION = 1;

    /** Country id of the bundled address data. */
    public static final int DEFAULT_COUNTRY_ID = 1;

    public static final String DEFAULT_HELP_URL = "https://api.service.example/help";

    public static final String DEFAULT_IM_URL = "https://api.service.example/im";

    public static final String DEFAULT_SERVICE_URL = "https://api.service.example/service";
}
