package patterns;

import java.util.Map;

/**
 * The pattern values of one extractor's site (keys in model.ExtractorKeys), for its domain.
 */
public class UrlPattern {

    private final String domain;
    private Map<String, String> values;
    private final int type;

    public UrlPattern(String domain, Map<String, String> values, int type) {
        this.domain = domain;
        this.values = values;
        this.type = type;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
