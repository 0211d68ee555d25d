package com.obnoria.erp.validators;

/**
 * Base of the field validators named in @FieldValidator: ModelDialogBuilder creates one by class
 * name, hands it the field value, the annotation's parameter and error message, calls validate()
 * and then reads isValid() and getErrorMessage().
 */
public abstract class Validated {

    private Object validationObject;
    private String validationParam;
    private String errorMessage;
    private boolean valid;

    public Object getValidationObject() {
        return validationObject;
    }

    public void setValidationObject(Object validationObject) {
        this.validationObject = validationObject;
    }

    public String getValidationParam() {
        return validationParam;
    }

    public void setValidationParam(String validationParam) {
        this.validationParam = validationParam;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Checks the validation object against the parameter and stores the outcome for isValid().
     */
    public void validate() {
        valid = check(validationObject, validationParam);
    }

    protected abstract boolean check(Object value, String param);
}
