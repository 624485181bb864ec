/*
 * Supplies two comparators that sort lists largest first: CleanItem by size and StringListItem by
 * how many items it holds. Each breaks ties by case-insensitive name or label. Both constructors
 * are private, so instances come only from the factory methods.
 */
package com.gn.codebase.trashcleaner.util;

import com.gn.codebase.trashcleaner.whitelist.StringListItem;
import com.gn.codebase.trashcleaner.whitelist.model.CleanItem;

import java.util.Comparator;

public class Comparators {
	
	public static FileComparator newFileComparator() {
		return new FileComparator();
	}
	
	public static ItemComparator newItemComparator() {
		return new ItemComparator();
	}
	
	public static class FileComparator implements Comparator<Object> {
		private FileComparator() {}

		/**
		 * Sizes 10 and 5 return -1, which puts the larger file first; equal sizes fall back to
		 * name order.
		 */
		public int compareFiles(CleanItem file1, CleanItem file2) {
			if (file1.size > file2.size) {
				return -1;
			} else if (file1.size < file2.size) {
				return 1; 
			} else {
				return file1.name.compareToIgnoreCase(file2.name);
			}
		}
		
		/**
		 * Takes Object to fit Comparator<Object>; anything but a CleanItem throws
		 * ClassCastException.
		 */
		public int compare(Object obj1, Object obj2) {
			return compareFiles((CleanItem)obj1, (CleanItem)obj2);
		}
	}
	
	public static class ItemComparator implements Comparator<Object> {
		private ItemComparator() {}

		public int compareItems(StringListItem item1, StringListItem item2) {
			if (item1.getItems().size() > item2.getItems().size()) {
				return -1;
			} else if (item1.getItems().size() < item2.getItems().size()) {
				return 1;
			} else {
			    return item1.getLabel().compareToIgnoreCase(item2.getLabel());
			}
		}
		
		public int compare(Object obj1, Object obj2) {
			return compareItems((StringListItem)obj1, (StringListItem)obj2);
		}	
	}

}
