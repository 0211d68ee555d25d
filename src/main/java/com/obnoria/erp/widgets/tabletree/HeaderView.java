/*
 * Header row of the table tree. It builds a HeaderCell for each column, highlights the touched
 * cell while a finger is down, and shows the sort arrow in exactly one cell. setTheme must run
 * before cells are created, because newCell hands the current text colour and arrow drawables to
 * each cell. Touches go to a GestureDetector: a down event selects the cell under the finger, taps
 * and long presses become performClick and performLongClick, and an up or cancel event clears the
 * highlight. Because the detector runs before that clearing, click handlers can still read
 * getSelection().
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.liteerp.R;

public class HeaderView extends RowView {
  /**
   * Background of the highlighted cell before selection, restored by clearSelection.
   */
  int prevCellBackground;
  private Cell selectedCell;
  private int selectBgColor;
  private int textColor;
  private String sortColumn;
  private boolean ascSortDirection;
  private Drawable upArrow;
  private Drawable downArrow;
  private HeaderCell sortedCell;

  public HeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClickable(true);
    setLongClickable(true);
    initTouchListener(this);
  }

  public void setTheme(int resourceId) {
    // Colours missing from the style default to 0, and missing arrow drawables come back null.
    try (TypedArray arr = getContext().obtainStyledAttributes(resourceId, R.styleable.TableTree)) {
      textColor = arr.getColor(R.styleable.TableTree_headerTextColor, 0);
      int bgColor = arr.getColor(
          R.styleable.TableTree_headerBackground, 0);
      selectBgColor =
          arr.getColor(R.styleable.TableTree_headerSelectBackground, 0);
      setDefaultBackgroundColor(bgColor);

      upArrow =
          arr.getDrawable(R.styleable.TableTree_headerUpArrow);
      downArrow = arr.getDrawable(
          R.styleable.TableTree_headerDownArrow);
    }
  }

  @Override
  protected Cell newCell(ColumnSettings settings) {
    // The cell id is the column's cursor index, the same key setSortColumn later passes to
    // findCellById.
    HeaderCell cell =
        new HeaderCell(
            columnsCursor.getColumnIndex(settings.getColumnName()),
            getContext(), upArrow, downArrow);
    setBasicCellAttributes(cell, settings);
    cell.setText(settings.getDisplayName());
    cell.setColor(textColor);
    cell.setTag(settings.getColumnName());
    cell.align = Align.CENTER;
    return cell;
  }

  private void initTouchListener(View listener) {
    final GestureDetector gdt =
        new GestureDetector(
            getContext(),
            new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onDown(MotionEvent e) {
                // Raw screen coordinates are used, so the lookup works in absolute position rather
                // than view-local position.
                Cell cell = getCellByAbsCoords(e.getRawX(), e.getRawY());
                setSelection(cell);
                return true;
              }

              @Override
              public boolean onSingleTapUp(MotionEvent motionEvent) {
                return performClick();
              }

              @Override
              public void onLongPress(MotionEvent e) {
                performLongClick();
              }
            });
    listener.setOnTouchListener(
        (v, event) -> {
          boolean result = gdt.onTouchEvent(event);
          int action = event.getAction();
          // Up and cancel are always consumed and always end the highlight, whatever the detector
          // returned.
          if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            clearSelection(true);
            return true;
          }
          return result;
        });
  }

  public void clearSelection(boolean updateView) {
    if (selectedCell == null) return;
    selectedCell.setBackgroundColor(prevCellBackground);
    // setSelection passes false because it repaints the new cell itself.
    if (updateView) invalidate(selectedCell);
    selectedCell = null;
  }

  public void setSelection(Cell cell) {
    // Reselecting the same cell is skipped; otherwise prevCellBackground would record the
    // highlight colour and clearing could not restore the original.
    if (selectedCell == cell) return;
    if (selectedCell != null) {
      clearSelection(false);
    }
    prevCellBackground = cell.getBackgroundColor();
    cell.setBackgroundColor(selectBgColor);
    selectedCell = cell;
    invalidate(cell);
  }

  public Cell getSelection() {
    return selectedCell;
  }

  public void setSortColumn(String sortColumn, boolean ascSortDirection) {
    this.sortColumn = sortColumn;
    this.ascSortDirection = ascSortDirection;

    // A null column removes the arrow from the previously sorted cell, if any.
    if (sortColumn == null) {
      if (sortedCell != null) {
        sortedCell.setSortColumn(null, true);
        sortedCell = null;
      }
    } else {
      HeaderCell cell =
          (HeaderCell)
              findCellById(columnsCursor.getColumnIndex(sortColumn));
      // The old cell loses its arrow only when the sort moves to a different column.
      if (sortedCell != cell && sortedCell != null)
        sortedCell.setSortColumn(null, true);

      sortedCell = cell;
      sortedCell.setSortColumn(sortColumn, ascSortDirection);
    }
  }

  public String getSortColumn() {
    return sortColumn;
  }

  public boolean isAscSortDirection() {
    return ascSortDirection;
  }
}
