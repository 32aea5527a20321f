// Stand-in for BaseException of the outside com.ellavel.common library, which no registry serves.
// It holds only the two constructors that the code written by ExceptionHandlerProcessor calls;
// nothing reads the bundle and message keys, so they are not kept.
package com.ellavel.common.exceptions;

public class BaseException extends Exception {
  private static final long serialVersionUID = 1L;

  public BaseException(String message, String bundleKey, String messageKey) {
    super(message);
  }

  public BaseException(String message, Throwable e, String bundleKey, String messageKey) {
    super(message, e);
  }
}
