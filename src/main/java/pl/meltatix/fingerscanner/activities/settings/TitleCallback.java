package pl.meltatix.fingerscanner.activities.settings;

/**
 * Callback interface used to set ActionBarTitles
 */
public interface TitleCallback {

    /**
     * Sets the action bar title.
     *
     * @param title the new action bar title
     */
    void setActionBarTitle(String title);
}
