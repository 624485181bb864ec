package com.gn.codebase.droidfiles.operation;

/**
 * Has no fields or methods, so every instance carries no state.
 */
public class EmptyHolder {
}
