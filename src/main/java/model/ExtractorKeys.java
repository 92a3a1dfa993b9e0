package model;

/**
 * Keys of an extractor's pattern values (UrlPattern.getValues()). The app server's pattern JSON
 * overwrites the values of keys an extractor has seeded (ClaVideoExtractor.updatePatternInfo).
 * Each extractor seeds its enable flag, "NO", under KEY_FLAG, FLAG, COUNTRY_CODE or NONE, and
 * isEnable() reads it under ENABLE, so these name the one key the server sets to "YES".
 */
public class ExtractorKeys {
    public static final String ENABLE = "enable";
    public static final String KEY_FLAG = ENABLE;
    public static final String FLAG = ENABLE;
    public static final String COUNTRY_CODE = ENABLE;
    public static final String NONE = ENABLE;

    public static final String PATTERN = "pattern";
    public static final String API_URL = "api_url";
    public static final String MEDIA_URL = "media_url";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String TOKEN_URL = "token_url";
    public static final String GRAPHQL_URL = "graphql_url";
    public static final String METADATA_URL = "metadata_url";
    public static final String VIDEO_URL_REGEX = "video_url_regex";
    public static final String API_URL_FORMAT = "api_url_format";
    public static final String WATCH_PAGE_URL = "watch_page_url";
    public static final String API_DATA_REGEX = "api_data_regex";
    public static final String TITLE_REGEX = "title_regex";
    public static final String VIDEO = "video";
    public static final String NEXT_DATA = "next_data";
    public static final String KEY_HOST_PATTERN = "host_pattern";
    public static final String KEY_ID_PATTERN = "id_pattern";
    public static final String KEY_VIDEO_VARIANT_TAG = "video_variant_tag";
    public static final String KEY_API_URL = "key_api_url";
}
