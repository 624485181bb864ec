/*
 * Declares a TrashBase subtype that adds no members of its own.
 */
package com.gn.codebase.trashcleaner.whitelist.model;

public class TrashEntry extends TrashBase {

}
