/*
 * Row events sent to the adapter by adapter position: tap, checkbox toggle, long press.
 */
package com.gn.codebase.memorybooster.hibernate;

public interface AdapterListener {
	
	public void onItemClick(int position);
	
	public void onItemCheckedChanged(int position, boolean isChecked);
	
	public void onItemLongClick(int position);

}
