/*
 * A checked exception that carries a BillingResult. Every constructor ends in the last one, which
 * takes the exception message from the result.
 */
package com.gn.droidoptimizer.receiver2;

public class AppException extends Exception {

  /**
   * The result object that the message was taken from; getError hands it back to callers.
   */
  BillingResult error;

  public AppException(int response, String message) {
    this(new BillingResult(response, message));
  }

  public AppException(int response, String message, Exception cause) {
    this(new BillingResult(response, message), cause);
  }

  public AppException(BillingResult r) {
    this(r, null);
  }

  public AppException(BillingResult r, Exception cause) {
    super(r.getMessage(), cause);
    error = r;
  }

  public BillingResult getError() {
    return error;
  }
}
