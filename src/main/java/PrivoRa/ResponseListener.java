package PrivoRa;

/**
 * An interface used to receive notifications for data parsed from a response.
 */
public interface ResponseListener {
  /**
   * Called with a key and its value.
   *
   * @param key The key.
   * @param value The value.
   */
  public void onAttribute(String key, String value);
  
  /**
   * Called with a binary field.
   *
   * @param docType The document type.
   * @param itemContext The item context.
   * @param key The key.
   * @param value The binary data.
   */
  public void onBinaryField(String docType, String itemContext, String key, byte[] value);
    
  /**
   * Called with a text field.
   *
   * @param docType The document type.
   * @param itemContext The item context.
   * @param key Name of the text field
   * @param value Value of the text field
   */
  public void onTextField(String docType, String itemContext, String key, String value);
  
  /**
   * Called with an error.
   * 
   * @param status The status code.
   * @param error The error information.
   */
  public void onError(int status, String error);
  
  /**
   * Called with an array of flags.
   *
   * @param docType The document type.
   * @param changeCode The associated strings.
   * @param sListId The list id.
   * @param values The flag values.
   */
  public void onFlagArray(String docType, String[] changeCode, String sListId, boolean[] values);

  /** Called when the status changes. */
  public default void onStatusChange(int status, String description) {
  }

  /** Called when a response starts. */
  public default void onStart(int direction) {
  }

  /** Called with a log message. */
  public default void onLogMessage(int level, String message) {
  }

  /** Called with a response header. */
  public default void onHeader(String field, String value) {
  }

  /** Called with the outcome of a signature check. */
  public default void onVerify(String docType, String itemContext, String key, String algorithm, String certificate, boolean valid) {
  }

  /** Called when a response is finished. */
  public default void onFinish(int direction) {
  }

  /** Called with each chunk of data read. */
  public default void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
  }
}
