/*
 * An AppInfo that also carries a list of strings, stored as given and null until setItems is
 * called.
 */
package com.gn.codebase.trashcleaner.whitelist;

import com.gn.clean.codebase.model.AppInfo;

import java.util.ArrayList;

public class StringListItem extends AppInfo {

	private ArrayList<String> items;
	
	public void setItems(ArrayList<String> items) {
		this.items = items;
	}
	
	public ArrayList<String> getItems() {
		return this.items;
	}
}
