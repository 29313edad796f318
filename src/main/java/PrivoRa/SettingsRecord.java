package PrivoRa;

/**
 * Record whose fields are stored by index in <code>RecordBase</code>.
 */
class SettingsRecord extends RecordBase {
  /**
   * Long value at index 1.
   */
  public long getFirstLong() {
    // A missing element reads as 0, the fallback passed to asLong; the flag getter below falls
    // back to false the same way.
    return asLong(getElement(1), 0L);
  }
  
  /**
   * Long value at index 2.
   */
  public long getSecondLong() {
    return asLong(getElement(2), 0L);
  }
  
  /**
   * Flag at index 3.
   */
  public boolean getFirstFlag() {
    return asBoolean(getElement(3), false);
  }
  
  /**
   * Nested record loaded from index 4.
   */
  public NestedRecord getNestedRecord() {
    NestedRecord nested = new NestedRecord();
    nested.load(getElement(4));
    return nested;
  }
  
  /**
   * Whether the element at index 2 is present.
   */
  public boolean hasSecondField() {
    return hasElement(2);
  }
  
  /**
   * Index 0 and index 5 have setters only, while index 2 has a getter only.
   */
  public void setLeadingFlag(boolean value) {
    setElement(encodeBoolean(value), 0);
  }
  
  public void setFirstLong(long value) {
    setElement(encodeLong(value), 1);
  }
  
  public void setFirstFlag(boolean value) {
    setElement(encodeBoolean(value), 3);
  }
  
  public void setNestedRecord(NestedRecord nested) {
    setElement(nested, 4);
  }
  
  public void setTrailingFlag(boolean value) {
    setElement(encodeBoolean(value), 5);
  }
  
  /**
   * Creates a default instance.
   */
  public SettingsRecord() {
    setType(createType(21L));
    setTag(0xC0);

    // Every new record therefore starts with element 5 set to true.
    setTrailingFlag(true);
  }
}
