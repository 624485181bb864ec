/*
 * Sorts FileItem lists by folder-first name, type, size or date, in either direction through the
 * ascending flag. Each factory only calls a package-private constructor. The comparators are raw
 * Comparators that cast both arguments to FileItem, so passing any other type throws
 * ClassCastException.
 */
package com.gn.codebase.droidfiles.util;

import com.gn.codebase.droidfiles.data.FileItem;

import java.util.Comparator;

public class FileComparators {




	public static FolderFirstComparator createFolderFirstComparator(boolean ascending) {
		return new FolderFirstComparator(ascending);
	}

	public static TypeComparator createTypeComparator(boolean ascending) {
		return new TypeComparator(ascending);
	}

	public static SizeComparator createSizeComparator(boolean ascending) {
		return new SizeComparator(ascending);
	}

	public static DateComparator createDateComparator(boolean ascending) {
		return new DateComparator(ascending);
	}




	/**
	 * Orders by lastModified alone, newest first when descending; equal times compare as 0 with no
	 * name tie-break.
	 */
	public static  class DateComparator implements Comparator {
		private boolean ascending = false;

		DateComparator(boolean ascending) {
			this.ascending = ascending;
		}

		public int compareDate( FileItem f1, FileItem f2 ) {

			// With ascending true, a newer f1 returns 1 and sorts after f2.
			if ( f1.lastModified > f2.lastModified ){
				return ascending ? 1 : -1;
			}else if ( f1.lastModified < f2.lastModified ){
				return ascending ? -1 : 1;
			}

			return 0;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareDate((FileItem) o1, (FileItem) o2);
		}

	}
	public static class FolderFirstComparator implements Comparator {

		private boolean ascending = false;

		FolderFirstComparator(boolean ascending) {
			this.ascending = ascending;
		}

		public int compareFolderFirst( FileItem f1, FileItem f2 ) {

			// Folders come before files in both directions; the ascending flag only flips the name
			// order inside each group.
			if ( f1.directory && ! f2.directory){
				return -1;
			} else if ( ! f1.directory && f2.directory){
				return 1;
			}

			// Case-insensitive, so "apple" precedes "Banana" when ascending; multiplying by -1
			// reverses it.
			return ascending ?
					f1.name.compareToIgnoreCase  (f2.name) :
					f1.name.compareToIgnoreCase  (f2.name) * -1;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareFolderFirst((FileItem) o1, (FileItem) o2);
		}

	}
	public static  class SizeComparator implements Comparator {
		private boolean ascending = false;

		SizeComparator(boolean ascending) {
			this.ascending = ascending;
		}

		public int compareSize(FileItem f1, FileItem f2 ) {

			if ( f1.size > f2.size ){
				return ascending ? 1 : -1;
			}else if ( f1.size < f2.size ){
				return ascending ? -1 : 1;
			}

			// Equal sizes fall back to name order, in the same direction as the size order.
			return ascending ? f1.name.compareToIgnoreCase(f2.name) : f1.name.compareToIgnoreCase(f2.name) * -1;

		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareSize ((FileItem) o1, (FileItem) o2);
		}

	}

	public static  class TypeComparator implements Comparator {
		private boolean ascending = false;

		TypeComparator(boolean ascending) {
			this.ascending = ascending;
		}

		public int compareType( FileItem f1, FileItem f2 ) {

			// Ascending puts files before folders, descending puts folders first. With f1 a
			// folder, f2 a file and ascending true, firstIsFolder is false, so 1 is returned.
			if ( f1.directory != f2.directory ){
				boolean firstIsFolder = ascending ? ! f1.directory : f1.directory;
				return firstIsFolder  ? -1 :  1;
			}

			// The name order is always ascending here; the flag has no effect on it.
			return f1.name.compareToIgnoreCase(f2.name);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareType ( (FileItem) o1, (FileItem) o2);
		}

	}

}
