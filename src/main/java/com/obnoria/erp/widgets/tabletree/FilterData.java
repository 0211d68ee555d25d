/*
 * Serializable description of one filter condition: a field name, an optional view name, a type
 * and a two-slot values array. A new instance is SimpleText with two empty strings.
 * setDataAsReference switches to ReferenceItem and fills slot 0 with the reference id and slot 1
 * with its name; getReferenceCode and getReferenceName read those same slots back.
 */
package com.obnoria.erp.widgets.tabletree;

import java.io.Serializable;

public class FilterData implements Serializable {
  private static final long serialVersionUID = 1;

  private String fieldName;
  /** Mandatory for reference types. */
  private String fieldView;

  private String[] values;
  private Types type;

  public String[] getFilterValues() {
    return values;
  }

  public FilterData() {
    type = Types.SimpleText;
    // Always two slots, so index 0 and 1 exist for the reference accessors.
    values = new String[] {"", ""};
  }

  public Types getType() {
    return type;
  }

  public FilterData setType(Types type) {
    this.type = type;
    return this;
  }

  public void setValues(String value1, String value2) {
    values = new String[] {value1, value2};
  }

  public String getFieldName() {
    return fieldName;
  }

  public FilterData setFieldName(String fieldName) {
    this.fieldName = fieldName;
    return this;
  }

  public void setFieldView(String fieldView) {
    this.fieldView = fieldView;
  }

  public String getFieldView() {
    return fieldView;
  }

  private void checkType(Types needType) {
    if (type != needType) {
      throw new IllegalArgumentException(
          "Type is incorrect. It is: "
              + type.toString()
              + " Should be: "
              + needType.toString());
    }
  }

  public String getReferenceName() {
    checkType(type);
    return values[1];
  }

  public String getReferenceCode() {
    checkType(type);
    return values[0];
  }

  public void setDataAsReference(
      String fieldName, String fieldView, String referenceId, String referenceName) {
    type = Types.ReferenceItem;
    this.fieldName = fieldName;
    this.fieldView = fieldView;
    // Writes into the current array in place, whereas setValues swaps in a new array.
    values[0] = referenceId;
    values[1] = referenceName;
  }

  public enum Types {
    SimpleText,
    Date,
    ReferenceItem
  }
}
