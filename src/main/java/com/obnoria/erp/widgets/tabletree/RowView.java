/*
 * Draws one table row as a custom view whose cells, built from the visible column settings, sit on
 * one or two lines. initViews must come first: it stores the settings and cursor, fetches the
 * stretch scales and builds the cells. onMeasure then sums the line widths and picks the row
 * height, and onDraw places each cell, records its x and y and draws the grid lines. Hit-testing
 * and per-cell invalidation read those recorded positions, so they reflect the last draw.
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.obnoria.erp.data.ColumnSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RowView extends View {
	protected boolean showDynamicColumnItems = false;
	/**
	 * Counts dynamic cells made by the current fill; the next one gets id FIRST_DYNAMIC_ID plus
	 * this count.
	 */
	protected int dynamicCount = 0;
	private static final int borderWidthPixels = 1;
	/**
	 * Set by initViews and setDataChanged; tells calcMeasures to recompute the row height and wrap
	 * flags on the next measure.
	 */
	private boolean dataChanged;
	private int totalWidth, rowHeight, totalRows;
	private List<Cell> cells;
	private SparseArray<Cell> id2Cell;
	protected Cursor columnsCursor;
	/**
	 * Dynamic cells take ids from here up, while text cells use their cursor column index, so ids
	 * below this mean a cursor column.
	 */
	protected static final int FIRST_DYNAMIC_ID = 1000;

	protected TableColumnSettings columnsSettings;
	protected boolean drawHorizontalLines = true;
	protected boolean drawSemiHorizontalLines = true;
	protected boolean drawVerticalLines = true;
	protected TableTreeStyle style;


	float stretchScale0 = 1, stretchScale1 = 1; //scale for stretchable column wrap after 1st and 2nd line
	
	/**
	 * The value -2 means no default background, and onDraw then skips the fill; cell backgrounds
	 * use the same value for none.
	 */
	private int defaultBackground = -2;
	
	private static final int MAX_LINES = 2;
	
    public RowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.style = new TableTreeStyle(getContext());
        initCells();
    }
    
    public RowView(Context context, TableTreeStyle style) {
        super(context);
        this.style = style;
        initCells();
    }

    private void initCells() {
        cells = new ArrayList<Cell>();
        id2Cell = new SparseArray<Cell>();
    }

    public void showDynamicColumns() {
        showDynamicColumnItems = true;
    }
	
	public void initViews(TableColumnSettings columnsSettings, Cursor columnsCursor) {
		// Zeroing the width makes the next calcMeasures redo the width and row count for the new
		// columns.
		totalWidth = 0;
		this.columnsSettings = columnsSettings;
        this.columnsCursor = columnsCursor;
		dataChanged = true;
		stretchScale0 = columnsSettings.getStretchScale(0, getContext(), 1);
		stretchScale1 = columnsSettings.getStretchScale(1, getContext(), 1);
		
		fillWithData();
	}

	protected void fillWithData() {
	    // The id counter is reset too, so dynamic ids restart at FIRST_DYNAMIC_ID on every fill
	    // and match getDynamicCell indexes in column order.
	    cells.clear();
	    id2Cell.clear();
	    dynamicCount = 0;
	    List<ColumnSettings> settingsColumns = columnsSettings.getColumnsList();
        if(settingsColumns != null) {
            for (ColumnSettings s: settingsColumns) {
                if(s.isVisible()) {
                    Cell c = newCell(s);
                    if(c != null) {
                        cells.add(c);
                        id2Cell.put(c.id, c);
                    }
                }
            }
        }
	}

	@Override
    protected void onDraw(Canvas canvas) {
		int totalHeight = getTotalHeight();

		if (drawVerticalLines) {
			canvas.drawLine(0, 0, 0, totalHeight, style.getLineViewPaint());
		}
		
		int t = 0;
		// With horizontal lines each row is one pixel taller to hold its bottom line, matching
		// getTotalHeight.
		int border = drawHorizontalLines ? borderWidthPixels :0;
		Paint backgroundPaint = style.getDynamicBgPaint();
		Paint textPaint = style.getDynamicTextPaint();

		if(defaultBackground != -2) {
			backgroundPaint.setColor(defaultBackground);
			canvas.drawRect(0, 0, totalWidth, totalHeight, backgroundPaint);
		}

		for(int row = 0; row < totalRows; row++) {
			int l = 1;//for vertical line
			for(Cell cell: cells) {
				if(cell.row != row) {
					continue;
				}
				
				if(cell.getBackgroundColor() != -2) {
					backgroundPaint.setColor(cell.getBackgroundColor());
					// The fill covers the cell plus the one-pixel gap after it where the vertical
					// line goes.
					canvas.drawRect(l, t, l + cell.width + 1, t + rowHeight + border, backgroundPaint);
				}

				cell.x = l;
				cell.y = t;

				cell.draw(canvas, textPaint);
				l += cell.width;
				if (drawVerticalLines) {
					canvas.drawLine(l, t, l, t + rowHeight + border, style.getLineCellPaint());
				}
				l++;
			}
			
			t += rowHeight;
			if (drawHorizontalLines) {
				// The last row's bottom line uses the outer view paint, inner rows the cell paint.
				Paint horiPaint = (row == totalRows - 1) ? style.getLineViewPaint() : style.getLineCellPaint();
				canvas.drawLine(0, t, totalWidth, t, horiPaint);
			}
			t += border;
		}
		// After the loop t is the full height, so t/2 lands at the start of the second row.
		if (totalRows == 2 && drawSemiHorizontalLines) {
			canvas.drawLine(0, t/2, totalWidth, t/2, style.getLineCellPaint());
		}
		if(drawVerticalLines) {
			canvas.drawLine(totalWidth - 1, 0, totalWidth - 1, totalHeight, style.getLineViewPaint());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		calcMeasures();
		
		int viewHeight = getTotalHeight();
		setMeasuredDimension(totalWidth, viewHeight);
		setMinimumWidth(totalWidth);
		setMinimumHeight(viewHeight);
	}

    private void calcMeasures() {
		// Each line starts at the stroke width and adds every cell's width plus one stroke, e.g.
		// stroke 1 with cells of 100 and 50 gives 1 + 101 + 51 = 153; the wider line sets
		// totalWidth.
		if(totalWidth == 0) {
			totalRows = 1;//up to MAX_LINES. 1 for calculation
			int slw = (int) style.getLineCellPaint().getStrokeWidth();
			int[] fc = new int[MAX_LINES];
			Arrays.fill(fc, slw);
			
			for(Cell c: cells) {
				// setBasicCellAttributes sets row to 0 or 1, which fits the MAX_LINES slots of fc.
				fc[c.row] += c.width + slw;
				if(c.row == 1  &&  totalRows == 1) {
					totalRows = 2;
				}
			}
			
			for(int i = 0; i < MAX_LINES; i++) {
				int fc_i = fc[i];
				if(fc_i > totalWidth) {
					totalWidth = fc_i;
				}
			}
		}
		if(dataChanged) {
			// Two lines share the minimum height: with minimum 60 and row height 24 each line gets
			// max(24, 30) = 30.
			rowHeight = totalRows == 1 ? style.getMinRowHeight() : Math.max(style.getRowHeight(), style.getMinRowHeight() / totalRows);
			boolean shouldBeWrapped = false;
			for(Cell c: cells) {
				if((c instanceof TextCell) && ((TextCell) c).canBeWrapped) {
					String cellText = ((TextCell) c).getText();
					if(cellText != null) {
						// A wrappable text wider than its cell is marked to wrap, and any such
						// cell adds one rounded text size to the height of every cell.
						int textWidth = (int) style.getDynamicTextPaint().measureText(cellText);
						if(textWidth > c.width) {
							((TextCell) c).shouldBeWrapped = true;
							shouldBeWrapped = true;
						} else {
							((TextCell) c).shouldBeWrapped = false;
						}
					}
				}
			}
			if(shouldBeWrapped) {
				rowHeight += (int) (style.getDynamicTextPaint().getTextSize() + 0.5f);
			}
            for (Cell cell : cells) {
				cell.height = rowHeight;
			}
			dataChanged = false;
		}
	}

	protected int getTotalHeight() {
		// Example: two rows of 30 with horizontal lines give 2 * 31 = 62.
		return totalRows * (rowHeight + (drawHorizontalLines ? borderWidthPixels : 0));
	}
	
	protected int getRowHeight() {
		return rowHeight;
	}

    private int calcWidth(ColumnSettings s) {
		// Scales the configured width and rounds, then multiplies stretchable columns by their
		// line's stretch scale: width 100 at scale 1.5 is 150, and with stretch 1.2 becomes 180.
		int w = (int) (style.getScale() * s.getWidth() + 0.5f);
		if(s.isStretchable()) {
			return (int) ((s.isFromNewLine()? w * stretchScale1 : w * stretchScale0) + 0.5f);
		} else {
			return w;
		}
	}

	protected Cell newCell(ColumnSettings s) {
	    Cell cell;
	    // Dynamic columns become widget cells with sequential ids; any other widget type throws.
	    if(s.isDynamic()) {
	        switch(s.getWidgetType()) {
	            case 11: { // checkbox
	                cell = new CheckBoxCell(FIRST_DYNAMIC_ID + dynamicCount++);
	                break;
	            }
	            case 12: { // image
	            	cell = new ImageCell(FIRST_DYNAMIC_ID + dynamicCount++);
	            	break;
	            }
	            default:
	                throw new UnsupportedOperationException("Widget isn't supported: " + s.getWidgetType());
	        }
	    } else {
	        // Text cells take the cursor column index as id, which getColumnIndex hands back.
	        cell = new TextCell(columnsCursor.getColumnIndex(s.getColumnName()));
            ((TextCell)cell).canBeWrapped = s.isWrapText();
        }
	    setBasicCellAttributes(cell, s);
	    cell.align = Align.getAlign(s.getAlign(), Align.LEFT);
	    cell.setPadding(style.getTextPadding());
	    return cell;
    }

    protected void setBasicCellAttributes(Cell cell, ColumnSettings s) {
        cell.width = calcWidth(s);
        if(s.isFromNewLine()) {
            cell.row = 1;
        }
    }

    public int getDynamicWidgetCount() {
        return dynamicCount;
    }

    public Cell getDynamicCell(int index) {
        if(index >= dynamicCount) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // Indexes follow the creation order of dynamic cells in the current fill.
        return findCellById(FIRST_DYNAMIC_ID + index);
    }

    public Cell getCellByAbsCoords(float x, float y) {
        int[] location = new int[2];
        // Converts screen coordinates to view-local ones and tests exclusive bounds against
        // positions stored by the last onDraw.
        getLocationOnScreen(location);
        x -= location[0];
        y -= location[1];
        for(Cell c: cells) {
            if(x > c.x && x < (c.x + c.width) && y > c.y && y < (c.y + rowHeight)) {
                return c;
            }
        }
        return null;
    }

    public Cell findCellById(int id) {
        return id2Cell.get(id);
    }

    protected List<Cell> getCells() {
        return cells;
    }

	public static int getColumnIndex(Cell c) {
		if(c.id < FIRST_DYNAMIC_ID) {
			return c.id;
		} else {
			return -1;
		}
	}
	
	public void setDefaultBackgroundColor(int color) {
		defaultBackground = color;
	}

	public void invalidate(Cell cell) {
		// Bounds come from the position recorded in the last draw.
		invalidate(cell.x, cell.y, cell.x + cell.width, cell.y + getRowHeight());
	}

    public void setDataChanged() {
	    dataChanged = true;
    }

    protected TableTreeStyle getStyle() {
        return style;
    }
}
