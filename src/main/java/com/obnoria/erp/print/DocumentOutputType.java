/*
 * Output kinds; PRINT also adds the EscpTemplate protocol when rendering.
 */
package com.obnoria.erp.print;

public enum DocumentOutputType {
  PRINT,
  PDF_SHARE
}
