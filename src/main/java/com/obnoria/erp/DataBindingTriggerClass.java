/*
 * Empty public class in the app package with no fields or methods.
 */
package com.obnoria.erp;

public class DataBindingTriggerClass {
}
