/*
 * Plain holder for one privacy row. Only type is set by the constructor; the other fields start as
 * 0 or null.
 */
package com.gn.codebase.trashcleaner.whitelist;

/**
 * One row of the automatic privacy list: its section type, label and icon resources and the
 * summary shown under the label.
 */
public class TrashItem {
	public int type;
	public int labelId;
	public int iconId;
	public String summary;

	public TrashItem(int type) {
		this.type = type;
	}
}
