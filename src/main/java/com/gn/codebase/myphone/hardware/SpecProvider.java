/*
 * Defines the row format every spec page uses and a helper that builds it. The base returns an
 * empty list, so a subclass that overrides neither method yields an empty page.
 */
package com.gn.codebase.myphone.hardware;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of every spec source. A page's rows are maps with the keys "name" and "value"; a row named
 * "header" starts a section and carries the section title as its value. A subclass overrides one
 * of the two methods: getSpecs, which the pages call, hands over getItems by default.
 */
public class SpecProvider {

    public ArrayList<HashMap<String, String>> getSpecs(Context context) {
        return getItems(context);
    }

    public ArrayList<HashMap<String, String>> getItems(Context context) {
        return new ArrayList<>();
    }

    /**
     * Appends one row per name, paired by index with values as SystemSpec and CpuInfo pair them.
     */
    protected static void addRows(ArrayList<HashMap<String, String>> items, String[] names, String[] values) {
        // names drives the loop, so values must be at least as long and extra values are ignored.
        // Each row is a new map: names {"header", "Vendor"} with two values give two rows.
        for (int i = 0; i < names.length; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", names[i]);
            item.put("value", values[i]);
            items.add(item);
        }
    }
}
