/*
 * Kinds of metadata entry; Document and Reference pass theirs to the base constructor.
 */
package com.obnoria.erp.metadata;

public enum MetadataType {
    REFERENCE,
    DOCUMENT,
    JOURNAL,
    CUSTOM_TABLE
}
