package config;

/**
 * Default values of the app config.
 */
public class ConstantValue {

    /** Online service page, used until the server sends its own link. */
    public static final String ONLINE_SERVICE = "https://api.service.example/online/service";
}
