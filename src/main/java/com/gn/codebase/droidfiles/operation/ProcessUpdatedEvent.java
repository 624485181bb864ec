package com.gn.codebase.droidfiles.operation;

/**
 * Posted when the file counts of the shown folder change.
 */
public class ProcessUpdatedEvent {
}
