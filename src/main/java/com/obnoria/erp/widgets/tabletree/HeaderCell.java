/*
 * Draws one column header: a bold caption in the cell's colour and, when a sort column is set, an
 * up or down arrow at the cell's right edge. draw() calls drawText, which measures the caption
 * with breakText and truncates it to the width left over. When an arrow is shown, it also leaves a
 * square of arrowHeight pixels free for it. The horizontal start comes from calcX, and the
 * baseline is centred using the height of a "0" glyph.
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class HeaderCell extends Cell {
  private String text;
  private int color;
  private final int arrowHeight;
  private String sortColumn;
  private boolean ascSortDirection;
  private final Drawable upArrow;
  private final Drawable downArrow;

  private static final int ARROW_HEIGHT_DP = 20;

  public HeaderCell(
      final int index, final Context context, final Drawable upArrow, final Drawable downArrow) {
    super(index);
    // Converts 20 dp to pixels; at density 2.0 the arrow square is 40 px.
    arrowHeight =
        (int) (context.getResources().getDisplayMetrics().density * ARROW_HEIGHT_DP);
    this.upArrow = upArrow;
    this.downArrow = downArrow;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setSortColumn(String sortColumn, boolean ascSortDirection) {
    this.sortColumn = sortColumn;
    this.ascSortDirection = ascSortDirection;
  }

  @Override
  public void draw(Canvas canvas, Paint fontPaint) {
    if (text != null) {
      fontPaint.setColor(color);
      fontPaint.setFakeBoldText(true);
      drawText(text, 0, canvas, fontPaint);
    }
  }

  private void drawText(String text, int maxWidth, Canvas canvas, Paint fontPaint) {
    Rect rect = new Rect();
    // The digit's bounds give a text height for vertical centring: cell y 100, height 40 and glyph
    // height 20 give a baseline of 100 + 20 + 10 = 130.
    fontPaint.getTextBounds("0", 0, 1, rect);
    int height = rect.bottom - rect.top;
    int y = this.y + this.height / 2 + height / 2;

    int x;
    int width;
    if (sortColumn != null) { // reserve space for sort indicator
      float[] measuredWidths = new float[1];
      fontPaint.breakText(text, true, this.width, measuredWidths);
      x = calcX(this.x, (int) measuredWidths[0]);
      int w = x - this.x;
      int maxW = 0;
      // Text may use the width minus the arrow and the left offset: width 200, arrow 40 and offset
      // 30 leave 130 px. If the cell is not wider than the arrow, maxW stays 0 and no characters
      // are drawn.
      if (this.width > arrowHeight) maxW = this.width - (arrowHeight + w);
      width = fontPaint.breakText(text, true, maxW, measuredWidths);
    } else { // no space is reserved
      float[] measuredWidths = new float[1];
      width = fontPaint.breakText(text, true, this.width, measuredWidths);
      x = calcX(this.x, (int) measuredWidths[0]);
    }

    // maxWidth is added to the baseline; draw() passes 0.
    canvas.drawText(text, 0, width, x, y + maxWidth, fontPaint);

    if (sortColumn != null) {
      Drawable drawable;
      if (ascSortDirection) drawable = upArrow;
      else drawable = downArrow;
      int rightPos = this.x + this.width;

      int top = this.y + (this.height - arrowHeight) / 2;

      // The arrow is a square of arrowHeight pixels, flush with the right edge and vertically
      // centred in the cell.
      drawable.setBounds(rightPos - arrowHeight, top,
          rightPos, top + arrowHeight);
      drawable.draw(canvas);
    }
  }

  public int getColor() {
    return color;
  }

  public void setColor(int textColor) {
    this.color = textColor;
  }
}
