package net.dorrilin.common;

/**
 * Filtering of the app's lists
 */
public class PLFilter {

    /**
     * Something that a list can be filtered on, by the string it gives
     */
    public interface PLFilterable {
        /**
         * This is the text that list filtering matches against; SentBatch gives its name.
         */
        String getFilterString();
    }
}
