/*
 * Has a single value, so only drawing under the rows can be requested.
 */
package com.gn.codebase.customview.header;

/**
 * Where SectionDecoration draws its headers relative to the rows.
 */
public enum DecorationPosition {
    UnderItems
}
