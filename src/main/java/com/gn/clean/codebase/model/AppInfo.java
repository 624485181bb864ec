/*
 * Mutable holder for one app, filled field by field through setters with no checks. Memory and
 * install time each have a raw value and a separate display text; nothing keeps each pair in step,
 * so callers must set both. uid and installTimeText can be set but have no getter here.
 */
package com.gn.clean.codebase.model;

/**
 * One installed app as the lists show it: label, package, uid, memory in use with its display
 * text, checked state and install time with its display text.
 */
public class AppInfo {
	private String label;
	private String packageName;
	private int uid;
	private long memory;
	private String memoryText;
	private boolean checked;
	private long installTime;
	private String installTimeText;

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public long getMemory() {
		return this.memory;
	}

	public void setMemory(long memory) {
		this.memory = memory;
	}

	public String getMemoryText() {
		return this.memoryText;
	}

	public void setMemoryText(String memoryText) {
		this.memoryText = memoryText;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public long getInstallTime() {
		return this.installTime;
	}

	public void setInstallTime(long installTime) {
		this.installTime = installTime;
	}

	public void setInstallTimeText(String installTimeText) {
		this.installTimeText = installTimeText;
	}
}
