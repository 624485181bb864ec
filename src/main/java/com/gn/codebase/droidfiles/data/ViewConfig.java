package com.gn.codebase.droidfiles.data;

/**
 * One entry of an action menu: its action id (-1 for a separator), icon and title.
 */
public class ViewConfig {
    public int id;
    public int iconId;
    public int titleId;
    public boolean enabled;

    /**
     * Every new config starts enabled.
     */
    public ViewConfig(int id, int iconId, int titleId) {
        this.id = id;
        this.iconId = iconId;
        this.titleId = titleId;
        enabled = true;
    }
}
