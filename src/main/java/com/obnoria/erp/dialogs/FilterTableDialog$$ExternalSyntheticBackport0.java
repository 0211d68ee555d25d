/*
 * An empty final class in the dialogs package, with no fields or methods.
 */
package com.obnoria.erp.dialogs;

public final class FilterTableDialog$$ExternalSyntheticBackport0 {}
