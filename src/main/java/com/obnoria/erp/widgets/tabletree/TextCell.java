/*
 * Draws one cell's text on a Canvas using the Paint the caller passes in. Before drawing, it sets
 * the colour, the bold/italic bits and the strike-through flag on that Paint. When wrapping is
 * requested, splitText cuts the text into two lines at a space, and drawText draws each line a
 * half line above or below the vertical centre. The cell geometry and horizontal placement (x, y,
 * width, height, padding, calcX) come from Cell.
 */
package com.obnoria.erp.widgets.tabletree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextCell extends Cell{
    /**
     * текст для отображения в ячейке
     */
    private String text;
    /**
     * An ARGB colour value, passed straight to Paint.setColor when the cell is drawn.
     */
    private int color;

    boolean shouldBeWrapped = false;
    boolean canBeWrapped = false;
    private int typeface = 0; //0 - нет, 1 - жирный, 2 - курсив, 3 - жирный+курсив
    private int addPaintFlags = 0; //0 - no flags, 16 - STRIKE_THRU_TEXT_FLAG,

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getTypeface() {
        return typeface;
    }

    public void setTypeface(int typeface) {
        this.typeface = typeface;
    }

    public int getAddPaintFlags() {
        return addPaintFlags;
    }

    public void setAddPaintFlags(int addPaintFlags) {
        this.addPaintFlags = addPaintFlags;
    }

    public TextCell(int viewType) {
        super(viewType);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // A null text draws nothing and leaves the Paint untouched.
        if (text == null) return;
        paint.setColor(this.color);
        // Bit 1 sets fake bold and bit 2 sets a -0.25 skew for italics, so typeface 3 gives both.
        // Each attribute is written in both branches because the Paint is reused between cells.
        if (typeface > 0) {
            paint.setFakeBoldText((typeface & 0x01) != 0);
            paint.setTextSkewX((typeface & 0x02) != 0 ? -0.25f : 0);
        }
        else {
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0);
        }
        if (addPaintFlags != 0) {
            if ((addPaintFlags & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                paint.setStrikeThruText(true);
            }
        }
        else {
            paint.setStrikeThruText(false);
        }
        if (shouldBeWrapped) {
            // Both lines are placed around the centre. For example, a 28 px text size gives
            // offsets -14 and +14. The second line is not split again; drawText cuts it off at the
            // cell width.
            String[] lines = splitText(text, width - padding*2, paint);
            int lineHeight = (int) (paint.getTextSize() + 0.5f);
            int yOffset = - lineHeight/2;
            for (String line : lines) {
                drawText(line, yOffset, canvas, paint);
                yOffset += lineHeight;
            }
        }
        else
            drawText(text, 0, canvas, paint);
    }

    /**
     * Разбивает переданный текст на две строки
     * @param string строка, которую надо разбить
     * @param width ширина пространства, куда строка должна поместиться
     * @param paint средство, которое используется для рисования строки на поверхности
     * @return массив, состоящий из двух строк
     */
    private String[] splitText(String string, float width, Paint paint) {
        int charCount = string.length();
        float[] widths = new float[charCount];
        // Starts at the string length, so text that fits keeps that value unless a space is found
        // below.
        int breakIndex = charCount;
        paint.getTextWidths(string, widths);
        float sumWidth = 0;
        // Sums the character widths until the total first exceeds the available width. The index
        // of that overflowing character becomes the break point.
        for (int i = 0; i < widths.length; i++) {
            sumWidth += widths[i];
            if (sumWidth > width) {
                breakIndex = i;
                break;
            }
        }
        //ищем последний пробел до точки разрыва
        int k = string.lastIndexOf(' ', breakIndex);
        // Breaks at the last space at or before the overflow point. For "Hello world" overflowing
        // at index 7, the space at index 5 gives "Hello" and "world". Without a space, the text is
        // cut at the overflowing character.
        if (k != -1) breakIndex = k;
        // Spaces at the start of the second line are skipped, so it does not begin indented.
        String line1 = string.substring(0, breakIndex);
        while (breakIndex < string.length() && string.charAt(breakIndex) == ' ') breakIndex++;
        String line2 = string.substring(breakIndex);
        return new String[] {line1, line2};
    }

    private void drawText(String text, int yOffset, Canvas canvas, Paint paint) {
        float m[] = new float[1];
        // breakText counts how many characters fit in the full cell width. m[0] receives their
        // measured width, which is then used for horizontal placement.
        int c = paint.breakText(text, true, width, m);
        int x = calcX(this.x, (int) m[0]);
        Rect bounds = new Rect();
        paint.getTextBounds("0", 0, 1, bounds);
        // The baseline is set half a digit-height below the cell centre, using the bounds of "0",
        // so digits sit vertically centred whatever the font size.
        int y = height/2 + (bounds.bottom - bounds.top)/2;
        canvas.drawText(text, 0, c, x, this.y + y + yOffset, paint);
    }
}
