package com.gn.codebase.droidfiles.operation;

/**
 * Posted when a history or bookmark entry is tapped, so the main screen closes its drawers.
 */
public class DrawerCloseEvent {
}
