package com.obnoria.erp.validators;

/**
 * Valid when the value as a string wholly matches the regular expression given as the parameter,
 * e.g. "^\\d+$" for a non-negative whole number. A null value is invalid; an empty parameter
 * accepts any value.
 */
public class RegularSirExpressionValidator extends Validated {

    @Override
    protected boolean check(Object value, String param) {
        if (value == null) {
            return false;
        }
        if (param == null || param.isEmpty()) {
            return true;
        }
        return String.valueOf(value).matches(param);
    }
}
