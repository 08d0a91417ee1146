package com.brivetia.skanapp;

import android.widget.TextView;

/**
 * Null entries mark cells not yet built; getView checks the first one.
 */
public  class CellViews {

    public TextView[] cells;
    private int columnCount;

    public CellViews(int cColumn){

        this.columnCount = cColumn;
        cells = new TextView[this.columnCount];

        // start with no cell views so missing cells can be detected
        for (int iChild = 0; iChild < this.columnCount; iChild++ ) {
            cells[iChild] = null;
        }

    }
}
