package com.gn.codebase.droidfiles.data;

public class ViewConfig {
    public int count;
    public int rows;
    public int columns;
    public boolean enabled;

    /**
     * Every new config starts enabled.
     */
    public ViewConfig(int count, int rows, int columns) {
        this.count = count;
        this.rows = rows;
        this.columns = columns;
        enabled = true;
    }
}
