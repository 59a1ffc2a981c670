package nl.meltenor.confluence.plugins.compat.domain;

/**
 * A page found by a platform search, named by its space key and title.
 */
public class CompatSearchResult {

    private final String spaceKey;
    private final String displayTitle;

    public CompatSearchResult(String spaceKey, String displayTitle) {
        this.spaceKey = spaceKey;
        this.displayTitle = displayTitle;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }
}
