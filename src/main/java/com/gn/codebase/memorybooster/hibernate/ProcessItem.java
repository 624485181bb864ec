/*
 * Adds idle time, GCM use and an icon to an AppItem.
 */
package com.gn.codebase.memorybooster.hibernate;

import android.graphics.drawable.Drawable;

/**
 * Monitored process
 */
public class ProcessItem extends AppItem{
    public long idleSeconds;
    public boolean usesGcm;
    public Drawable icon;
}
