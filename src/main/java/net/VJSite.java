package net;

/**
 * Single place for every URL that points at the project website.
 */
public final class VJSite {

    private VJSite() {}

    /** Site root, no trailing slash, no path. The system property vj.site overrides it (e.g. a local stand-in). */
    public static final String BASE_URL = System.getProperty("vj.site", "https://portal.example");

    /** PHP API root. */
    public static final String API_BASE = BASE_URL + "/api";

    /** Full URLs to each PHP endpoint, derived from API_BASE above. */
    public static final String AUTH_API    = API_BASE + "/auth.php";
    /**
     * Every endpoint is built from API_BASE, so changing BASE_URL moves all API URLs at once.
     */
    public static final String PLUGINS_API = API_BASE + "/plugins.php";
    public static final String TEAMS_API   = API_BASE + "/teams.php";

    /** Pages opened in the user's browser rather than called via the API. */
    public static final String AUTH_PAGE       = BASE_URL + "/auth.html";
    /**
     * Pages are built from BASE_URL directly, not from API_BASE.
     */
    public static final String EXTENSIONS_URL  = BASE_URL + "/extensions.html";
}
