/*
 * Keeps a rectangle of movable column and row divider lines over a parent area, lets callers
 * select, drag, add and remove those lines, draws the grid, and cuts it into TextBlock cells.
 * initialize sets the outer boundsRect and an inset gridRect, after which splitEvenly, setColumns
 * or setRows lay out evenly spaced lines. The canDragSide, canDragSideFree and canSpan checks only
 * report and never change state, while translateSide and resizeSide apply moves without checking
 * limits. Selection is a column index and a row index, with -1 meaning none. save and load persist
 * only the two rectangles and the handle size, and resetIfResized decides whether a loaded state
 * survives.
 */
package com.brivetia.skanapp;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class GridOverlay {
    /**
     * Inner area holding the dividers; bounds for all line coordinates and the origin passed to
     * every TextBlock.
     */
    public android.graphics.Rect gridRect = new android.graphics.Rect();
    /**
     * Full parent area recorded by initialize; drag checks keep gridRect inside it, and
     * resetIfResized compares its size with the new parent size.
     */
    public android.graphics.Rect boundsRect = new android.graphics.Rect();
    /**
     * Radius of the corner circles and the hit margin around lines; initialize sets it to 75% of
     * the inset.
     */
    private int handleSize = 0;
    private int rowCount = 0;
    private int columnCount = 0;
    private ArrayList<GridLine> columnLines = new ArrayList<GridLine>();
    private ArrayList<GridLine> rowLines = new ArrayList<GridLine>();
    /**
     * Sentinel for "nothing selected" in selectedColumn and selectedRow.
     */
    private final int initialIndex = -1;
    private int selectedColumn = initialIndex;
    private int selectedRow = initialIndex;
    private final String prefsKey = "SettingGrid2OCR";
    private final String fieldSeparator = ";";
    /**
     * Set only by a successful deserialize and cleared by the next resetIfResized, so a loaded
     * state is honoured for one resize check.
     */
    private boolean loaded = false;
    private int separatorCode = 44;

    public boolean hasLines() {
        return (columnLines.size() > 0 || rowLines.size() > 0);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Multiplies before halving, so an odd handleSize rounds differently from canSpanColumns.
     * Example: handleSize 15 and 3 columns gives an inset of 30 here but (4) * 7 = 28 there.
     */
    public boolean canSpanCells(int columns, int rows) {
        int columnInset = (int)((handleSize * (columns + 1))/2);
        int rowInset = (int)((handleSize * (rows + 1))/2);
        return (gridRect.left < (gridRect.right - columnInset) &&
                gridRect.top < (gridRect.bottom - rowInset));
    }

    public void setSeparatorCode(int separatorCode) {
        this.separatorCode = separatorCode;
    }
    public int getSeparatorCode() {
        return  separatorCode;
    }

    public boolean canSpanColumns(int columns) {
        int inset = (columns + 1) * (handleSize / 2);
        return gridRect.left < (gridRect.right - inset);
    }

    public boolean canSpanRows(int rows) {
        int inset = (rows + 1) * (handleSize / 2);
        return gridRect.top < (gridRect.bottom - inset);
    }

    /**
     * Walks rows top to bottom and columns left to right, so it yields (rowLines + 1) *
     * (columnLines + 1) cells. Example: 1 row line and 2 column lines give 2 rows of 3 cells. It
     * relies on both lists being ordered by position, which the layout methods produce and
     * moveSelected keeps by refusing to pass a neighbour.
     */
    public ArrayList<TextBlock> buildCells(float zoomLevel) {
        ArrayList<TextBlock> cells = new ArrayList<TextBlock>();
        int startX = gridRect.left;
        int startY = gridRect.top;
        int endX = gridRect.right;
        int endY = gridRect.bottom;
        int rowNumber = 0;
        for(GridLine row : rowLines) {
            endY = row.endY;
            for(GridLine column: columnLines) {
                endX = column.endX;
                cells.add(new TextBlock(startX, startY, endX, endY,
                        gridRect.left, gridRect.top, rowNumber));
                startX = endX;
            }
            // Closes each row with the cell between the last column line and the right edge; with
            // no column lines this is the whole row.
            cells.add(new TextBlock(startX, startY, gridRect.right, endY,
                    gridRect.left, gridRect.top, rowNumber));
            startX = gridRect.left;
            startY = endY;
            rowNumber++;
        }
        // last row runs from the last row line (or the top) to the bottom edge
        startX = gridRect.left;
        for(GridLine column: columnLines) {
            endX = column.endX;
            cells.add(new TextBlock(startX, startY, endX, gridRect.bottom,
                    gridRect.left, gridRect.top, rowNumber));
            startX = endX;
        }
        cells.add(new TextBlock(startX, startY, gridRect.right, gridRect.bottom,
                gridRect.left, gridRect.top, rowNumber));

        // Scaling happens only after all edges are collected in screen units, so every cell uses
        // the same unscaled grid.
        for (TextBlock gridCell : cells) {
            gridCell.scale(zoomLevel);
        }
        return cells;
    }

    public boolean save(SharedPreferences.Editor settings) {
        boolean success = true;
        settings.putString(prefsKey, serialize());
        return success;
    }

    public boolean load(SharedPreferences settings) {
        String settingsValue = settings.getString(prefsKey, "");
        return deserialize(settingsValue);
    }

    /**
     * Produces "left:top:right:bottom;left:top:right:bottom;handle;" for gridRect, boundsRect and
     * handleSize. Line positions and counts are not included, so a restored grid has no dividers
     * until they are laid out again.
     */
    private String serialize() {
        String output = "";
        try {
            output = String.format("%d:%d:%d:%d%s", gridRect.left, gridRect.top,
                    gridRect.right, gridRect.bottom, fieldSeparator);
            output += String.format("%d:%d:%d:%d%s", boundsRect.left, boundsRect.top,
                    boundsRect.right, boundsRect.bottom, fieldSeparator);
            output += String.format("%d%s", handleSize, fieldSeparator);
        } catch(Exception ex) {
            output = "";
        }
        return output;
    }

    /**
     * An empty or one-field string parses nothing yet still sets loaded and returns true. A field
     * with other than 4 values is skipped. A number that fails to parse returns false with loaded
     * unchanged, but fields parsed before it stay assigned.
     */
    private boolean deserialize(String data) {
        boolean success = true;
        try {
            // split drops the trailing empty field left by the final separator, so a full value
            // gives 3 fields.
            String[] fields = data.split(fieldSeparator);
            String[] values;
            if(fields.length > 1) {
                values = fields[0].split(":");
                if(values.length == 4) {
                    gridRect.left = Integer.parseInt(values[0]);
                    gridRect.top = Integer.parseInt(values[1]);
                    gridRect.right = Integer.parseInt(values[2]);
                    gridRect.bottom = Integer.parseInt(values[3]);
                }
                values = fields[1].split(":");
                if(values.length == 4) {
                    boundsRect.left = Integer.parseInt(values[0]);
                    boundsRect.top = Integer.parseInt(values[1]);
                    boundsRect.right = Integer.parseInt(values[2]);
                    boundsRect.bottom = Integer.parseInt(values[3]);
                }
                if(fields.length > 2) {
                    handleSize = Integer.parseInt(fields[2]);
                }
            }
            loaded = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * Both selections are cleared because the line lists they index are rebuilt.
     */
    public void splitEvenly(int columns, int rows) {
        setSelection(initialIndex, initialIndex);

        columnCount = columns;
        rowCount = rows;

        int totalWidth = gridRect.width();
        int totalHeight = gridRect.height();
        // Cell size is truncated, and the spare pixels land in the last cell. Example: width 100
        // with 3 columns puts lines at left+33 and left+66, leaving 34 for the last cell. A count
        // of 0 divides as float and does not throw; the loop then adds nothing.
        int cellWidth = (int)((float)totalWidth / columnCount);
        int cellHeight = (int)((float)totalHeight / rowCount);

        columnLines.clear();
        rowLines.clear();
        int startX = gridRect.left;
        int endX = gridRect.right;
        int startY = gridRect.top;
        int endY = gridRect.bottom;
        int i = 1;
        // Adds rows - 1 lines, because the top and bottom edges close the outer cells.
        while(i < rows) {
            startY += cellHeight;
            endY = startY;
            rowLines.add(new GridLine(startX, startY, endX, endY));
            i++;
        }
        i = 1;
        startX = gridRect.left;
        startY = gridRect.top;
        endY = gridRect.bottom;
        while(i < columns) {
            startX += cellWidth;
            endX = startX;
            columnLines.add(new GridLine(startX, startY, endX, endY));
            i++;
        }
    }

    public boolean hasGrid() {
        return (columnLines.size() > 0 || rowLines.size() > 0) &&
                columnCount > 0 && rowCount > 0;
    }

    /**
     * Lays out columns only when none have been set, so an existing layout is left untouched.
     */
    public void ensureColumns(int columns) {
        if(columnCount == 0) {
            setColumns(columns);
        }
    }

    public void ensureRows(int rows) {
        if(rowCount == 0) {
            setRows(rows);
        }
    }

    /**
     * Clears only the column selection, since a selected row still indexes a valid row line. The
     * count is clamped to at least 1, so the division cannot be by zero.
     */
    public void setColumns(int columns) {
        setSelection(initialIndex, selectedRow);
        columnCount = Math.max(1, columns);
        int totalWidth = gridRect.width();
        int cellWidth = (int)((float)totalWidth / columnCount);
        columnLines.clear();
        int i = 1;
        int startX = gridRect.left;
        int endX = gridRect.right;
        int startY = gridRect.top;
        int endY = gridRect.bottom;
        while(i < columnCount) {
            startX += cellWidth;
            endX = startX;
            columnLines.add(new GridLine(startX, startY, endX, endY));
            i++;
        }
    }

    /**
     * Unlike setColumns, the row count is stored as given; any value of 1 or less adds no lines.
     */
    public void setRows(int rows) {
        setSelection(selectedColumn, initialIndex);
        rowCount = rows;
        int totalHeight = gridRect.height();
        int cellHeight = (int)((float)totalHeight / rowCount);
        rowLines.clear();
        int startX = gridRect.left;
        int endX = gridRect.right;
        int startY = gridRect.top;
        int endY = gridRect.bottom;
        int i = 1;
        while(i < rows) {
            startY += cellHeight;
            endY = startY;
            rowLines.add(new GridLine(startX, startY, endX, endY));
            i++;
        }
    }

    public boolean isRowSelected() {
        return selectedRow != initialIndex;
    }

    public boolean isColumnSelected() {
        return selectedColumn != initialIndex;
    }

    /**
     * Each line's hit box is widened by handleSize on every side. Columns are tested first, so at
     * a crossing the column wins, and within a list the first matching index wins. Setting one
     * index clears the other, so at most one line ends up selected.
     */
    public boolean selectLineAt(float x, float y) {
        boolean found = false;
        int i = 0;
        GridLine line;
        while(!found && i < columnLines.size()) {
            line = columnLines.get(i);
            if(x >= line.startX - handleSize && x <= line.endX + handleSize &&
                    y >= line.startY - handleSize && y <= line.endY + handleSize) {
                setSelection(i, initialIndex);
                found = true;
            }
            i++;
        }
        if(!found) {
            i = 0;
            while(!found && i < rowLines.size()) {
                line = rowLines.get(i);
                if(x >= line.startX - handleSize && x <= line.endX + handleSize &&
                        y >= line.startY - handleSize && y <= line.endY + handleSize) {
                    setSelection(initialIndex, i);
                    found = true;
                }
                i++;
            }
        }
        return found;
    }

    /**
     * A selected column takes precedence over a selected row. columnCount and rowCount keep their
     * old values after a line is removed.
     */
    public boolean removeSelected() {
        boolean success = true;
        if(selectedColumn != initialIndex) {
            if(selectedColumn >= 0 && selectedColumn < columnLines.size()) {
                columnLines.remove(selectedColumn);
                selectedColumn = initialIndex;
            } else {
                success = false;
            }
        } else if (selectedRow != initialIndex) {
            if(selectedRow >= 0 && selectedRow < rowLines.size()) {
                rowLines.remove(selectedRow);
                selectedRow = initialIndex;
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    public void clearSelection() {
        selectedColumn = initialIndex;
        selectedRow = initialIndex;
    }

    private void setSelection (int column, int row) {
        selectedColumn = column;
        selectedRow = row;
    }

    /**
     * Refuses the whole move rather than clamping it, so a line always stays at least handleSize
     * from its neighbour or the grid edge. Positions are integer fields, so adding a float
     * truncates toward zero. Example: startX 100 with dx 0.7 stays 100, while dx -0.7 gives 99.
     */
    public void moveSelected(float dx, float dy) {
        GridLine lineToMove;
        if(selectedColumn > -1 && selectedColumn < columnLines.size()) {
            lineToMove = columnLines.get(selectedColumn);
            if (dx > 0) {
                // check if moving it would make it collide with the next column or right edge.
                int edge = (selectedColumn + 1) < columnLines.size() ?
                        columnLines.get(selectedColumn + 1).startX : gridRect.right;
                if ((lineToMove.startX + dx > (edge - handleSize))) {
                    return;
                }
            } else {
                // check if moving it would make it collide with the previous column or left edge.
                int edge = selectedColumn > 0 ?
                        columnLines.get(selectedColumn - 1).startX : gridRect.left;
                if ((lineToMove.startX + dx - handleSize < edge)) {
                    return;
                }
            }
            lineToMove.startX += dx;
            lineToMove.endX = lineToMove.startX;
        } else if (selectedRow > -1 && selectedRow < rowLines.size()) {
            lineToMove = rowLines.get(selectedRow);
            if (dy > 0) {
                // check if moving it would make it collide with the next row or bottom edge.
                int edge = (selectedRow + 1) < rowLines.size() ?
                        rowLines.get(selectedRow + 1).startY : gridRect.bottom;
                if ((lineToMove.startY + dy + handleSize > edge)) {
                    return;
                }
            } else {
                // check if moving it would make it collide with the previous row or top edge.
                int edge = selectedRow > 0 ?
                        rowLines.get(selectedRow - 1).startY : gridRect.top;
                if ((lineToMove.startY + dy - handleSize < edge)) {
                    return;
                }
            }
            lineToMove.startY += dy;
            lineToMove.endY = lineToMove.startY;
        }
    }

    /**
     * The single dx argument is also the vertical offset for top and bottom. The minimum span is
     * half a handle per cell. Example: handleSize 20 with 2 column lines gives 3 * 10 = 30, so a
     * new left must lie at least 30 left of both the bounds' right edge and the grid's right edge.
     */
    public boolean canDragSide(SideType side, float dx) {
        boolean result;
        int inset = (int)(handleSize/2);
        int minXGridSpacing = (int)((columnLines.size() + 1) * inset);
        int minYGridSpacing = (int)((rowLines.size() + 1) * inset);
        switch(side) {
            case left:
                result = ((gridRect.left + dx) >= boundsRect.left &&
                        (gridRect.left + dx) < (boundsRect.right - minXGridSpacing) &&
                        (gridRect.left + dx) < (gridRect.right - minXGridSpacing));
                break;

            case right:
                result = ((gridRect.right + dx) >= (boundsRect.left + minXGridSpacing) &&
                        (gridRect.right + dx) <= boundsRect.right &&
                        (gridRect.right + dx) >= (gridRect.left + minXGridSpacing));
                break;

            case top:
                result = ((gridRect.top + dx) >= boundsRect.top &&
                        (gridRect.top + dx) < (boundsRect.bottom - minYGridSpacing) &&
                        (dx <=  0 || (gridRect.top + dx) < (gridRect.bottom - minYGridSpacing)));
                break;

            case bottom:
                result = ((gridRect.bottom + dx) <= boundsRect.bottom &&
                        (gridRect.bottom + dx) >= (boundsRect.top + minYGridSpacing) &&
                        (gridRect.bottom + dx) > (gridRect.top + minYGridSpacing));
                break;

            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Uses a full handle per cell and compares only against boundsRect, never the opposite grid
     * edge. It suits moves where the whole rectangle shifts together.
     */
    public boolean canDragSideFree(SideType side, float dx) {
        boolean result;
        int minXGridSpacing = (int)((columnLines.size() + 1) * handleSize);
        int minYGridSpacing = (int)((rowLines.size() + 1) * handleSize);
        switch(side) {
            case left:
                result = ((gridRect.left + dx) >= boundsRect.left &&
                        (gridRect.left + dx) < (boundsRect.right - minXGridSpacing));
                break;

            case right:
                result = ((gridRect.right + dx) >= (boundsRect.left + minXGridSpacing) &&
                        (gridRect.right + dx) <= boundsRect.right);
                break;

            case top:
                result = ((gridRect.top + dx) >= boundsRect.top &&
                        (gridRect.top + dx) < (boundsRect.bottom - minYGridSpacing));
                break;

            case bottom:
                result = ((gridRect.bottom + dx) <= boundsRect.bottom &&
                        (gridRect.bottom + dx) >= (boundsRect.top + minYGridSpacing));
                break;

            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Moves both opposite edges and every line by the same offset, so the grid keeps its size and
     * the cells keep their layout; left and right behave the same, as do top and bottom.
     */
    public void translateSide(SideType side,  float dx) {
        switch(side) {
            case left:
            case right:
                gridRect.left += dx;
                gridRect.right += dx;
                for(GridLine line : columnLines) {
                    line.startX += dx;
                    line.endX += dx;
                }
                for (GridLine line : rowLines) {
                    line.startX += dx;
                    line.endX += dx;
                }
                break;

            case top:
            case bottom:
                gridRect.top += dx;
                gridRect.bottom += dx;
                for(GridLine line : columnLines) {
                    line.startY += dx;
                    line.endY += dx;
                }
                for (GridLine line : rowLines) {
                    line.startY += dx;
                    line.endY += dx;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Moves one edge and stretches the crossing lines with it. When the edge moves inward,
     * parallel lines nearest to it are pushed along so each stays half a handle past the previous
     * one. Example: halfHandleSize 10 and a new left of 105 move a column at 110 to 115 and one at
     * 120 to 125, and stop at a column at 200.
     */
    public void resizeSide(SideType side,  float dx) {
        int halfHandleSize = (int)(handleSize/2);
        switch(side) {
            case left:
                gridRect.left += dx;
                // make sure all the row lines start from the new left
                for(GridLine line : rowLines) {
                    line.startX += dx;
                }
                // make sure the column lines don't collide with the left edge
                int prevEdge = gridRect.left;
                if(dx > 0) {
                    for(GridLine line : columnLines) {
                        // The push stops at the first line already clear, because later lines lie
                        // further from the edge and were already spaced by moveSelected.
                        int adjustedPrevEdge = prevEdge + halfHandleSize;
                        if(adjustedPrevEdge > line.startX) {
                            line.startX = adjustedPrevEdge;
                            line.endX = line.startX;
                            prevEdge = line.startX;
                        } else {
                            break;
                        }
                    }
                }
                break;

            case right:
                gridRect.right += dx;
                // make sure all the row lines extend at least to the new right edge
                for(GridLine line : rowLines) {
                    line.endX += dx;
                }
                // make sure the column lines don't collide with the right edge
                if(dx < 0) {
                    // prevEdge here is the variable declared in the left case; Java scopes it
                    // across the whole switch, and each case assigns it before use.
                    prevEdge = gridRect.right;
                    for (int i = columnLines.size() - 1; i >= 0; i--) {
                        GridLine line = columnLines.get(i);
                        int adjustedPrevEdge = prevEdge - halfHandleSize;
                        if(adjustedPrevEdge < line.startX) {
                            line.startX = adjustedPrevEdge;
                            line.endX = line.startX;
                            prevEdge = line.startX;
                        } else {
                            break;
                        }
                    }
                }
                break;

            case top:
                gridRect.top += dx;
                // make sure all the column lines extend at least to the new top
                for(GridLine line : columnLines) {
                    line.startY += dx;
                }
                // make sure the rows don't collide with the top edge
                if(dx > 0) {
                    prevEdge = gridRect.top;
                    for (GridLine line : rowLines) {
                        int adjustedPrevEdge = prevEdge + halfHandleSize;
                        if(adjustedPrevEdge < line.startY) {
                            break;
                        } else {
                            line.startY = adjustedPrevEdge;
                            line.endY = line.startY;
                            prevEdge = line.startY;
                        }
                    }
                }
                break;

            case bottom:
                gridRect.bottom += dx;
                // make sure all the column lines extend at least to the new bottom
                for(GridLine line : columnLines) {
                    line.endY += dx;
                }
                // make sure the rows don't collide with the bottom edge
                if(dx < 0) {
                    prevEdge = gridRect.bottom;
                    for (int i = rowLines.size() - 1;i >= 0; i--) {
                        GridLine line = rowLines.get(i);
                        int adjustedPrevEdge = prevEdge - halfHandleSize;
                        if(adjustedPrevEdge >= line.startY) {
                            break;
                        } else {
                            line.startY = adjustedPrevEdge;
                            line.endY = line.startY;
                            prevEdge = line.startY;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Moves only one set of lines and leaves gridRect as it is; the caller is responsible for
     * keeping the lines inside it.
     */
    public void shiftLines(SideType side, float dx) {
        switch(side) {
            case left:
            case right:
                for(GridLine line : columnLines) {
                    line.startX += dx;
                    line.endX += dx;
                }
                break;
            case top:
            case bottom:
                for(GridLine line : rowLines) {
                    line.startY += dx;
                    line.endY += dx;
                }
                break;
            default:
                break;
        }
    }

    public void resetIfResized(int oldWidth, int oldHeight, int newWidth, int newHeight) {

        // A loaded state is kept only when the new parent size equals the saved boundsRect size,
        // and only on the first call after loading, because loaded is cleared here either way.
        if(loaded) {
            // if the old dimensions of the parent match the new, it's safe to load the coordinates.
            loaded = false;
            if(newWidth == boundsRect.width() && newHeight == boundsRect.height()) {
                return;
            }
        }
        // Zeroing both rectangles makes hasArea false, and clearing the lists and counts makes
        // hasGrid false, so callers can tell that initialize must run again.
        gridRect.top = 0;
        gridRect.left = 0;
        gridRect.bottom = 0;
        gridRect.right = 0;
        boundsRect.top = 0;
        boundsRect.left = 0;
        boundsRect.bottom = 0;
        boundsRect.right = 0;
        setSelection(initialIndex, initialIndex);
        rowLines.clear();
        columnLines.clear();
        rowCount = 0;
        columnCount = 0;
    }

    /**
     * Edges stop handleSize short of each corner so they meet the rims of the corner circles.
     */
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawCircle(gridRect.left, gridRect.top, handleSize, paint);
        canvas.drawCircle(gridRect.right, gridRect.top, handleSize, paint);
        canvas.drawCircle(gridRect.left, gridRect.bottom, handleSize, paint);
        canvas.drawCircle(gridRect.right, gridRect.bottom, handleSize, paint);
        canvas.drawLine(gridRect.left + handleSize, gridRect.top,
                gridRect.right - handleSize, gridRect.top, paint);
        canvas.drawLine(gridRect.left + handleSize, gridRect.bottom,
                gridRect.right - handleSize, gridRect.bottom, paint);
        canvas.drawLine(gridRect.left, gridRect.top + handleSize,
                gridRect.left, gridRect.bottom - handleSize, paint);
        canvas.drawLine(gridRect.right, gridRect.top + handleSize,
                gridRect.right, gridRect.bottom - handleSize, paint);
        for(GridLine line : columnLines) {
            canvas.drawLine(line.startX, line.startY,
                    line.endX, line.endY, paint);
        }
        for(GridLine line : rowLines) {
            canvas.drawLine(line.startX, line.startY,
                    line.endX, line.endY, paint);
        }
        GridLine line;
        int mainColor;
        // The selected line is drawn over in blue and the paint colour restored afterwards, so the
        // caller's paint keeps its colour. The index is not range-checked here; it stays valid
        // because every method that clears a line list also resets that selection.
        if(selectedRow != initialIndex) {
            mainColor = paint.getColor();
            paint.setColor(Color.BLUE);
            line = rowLines.get(selectedRow);
            canvas.drawLine(line.startX, line.startY,
                    line.endX, line.endY, paint);
            paint.setColor(mainColor);
        } else if(selectedColumn != initialIndex) {
            mainColor = paint.getColor();
            paint.setColor(Color.BLUE);
            line = columnLines.get(selectedColumn);
            canvas.drawLine(line.startX, line.startY,
                    line.endX, line.endY, paint);
            paint.setColor(mainColor);
        }
    }

    public boolean hasArea() {
        return gridRect.width() > 0 && gridRect.height() > 0;
    }

    /**
     * handleSize is truncated from 75% of the inset. Example: inset 15 gives 11. boundsRect keeps
     * the full parent area, and gridRect is shrunk by the inset on each side, so left 0, width
     * 1000 and inset 40 give a grid from 40 to 960.
     */
    public void initialize(int left, int top, int width, int height, int inset) {
        handleSize = (int)(inset * .75f);
        gridRect.left = left;
        gridRect.right = gridRect.left + width;
        gridRect.top = top;
        gridRect.bottom = gridRect.top + height;

        // Save the original size of the parent view to verify when resizing.
        boundsRect.left = left;
        boundsRect.top = top;
        boundsRect.right = boundsRect.left + gridRect.width();
        boundsRect.bottom = boundsRect.top + gridRect.height();
        // inset before enforcing constraints.
        gridRect.left += inset;
        gridRect.right -= inset;
        gridRect.top += inset;
        gridRect.bottom -= inset;
    }

}
