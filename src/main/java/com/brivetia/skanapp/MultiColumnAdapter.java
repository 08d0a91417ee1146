/*
 * Shows a list of CsvRow objects as a grid of cells: each list item is a LinearLayout of
 * TextViews, each followed by a gray divider, and a header row is built once and placed above the
 * list in the container. getView either restores cell references from ids saved in a recycled
 * row's tags or builds the row, its listeners and, the first time, the header, and then copies
 * header widths and row text into the cells. Touching a data cell selects it alone and loads its
 * text into the editor, whose watcher writes edits back into rows, and pressing Done exports every
 * row as delimited text to the output field. Dragging a selected header cell resizes that column
 * in the header, the list and every visible row while the parent LockableScrollView is locked.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * getCount, getItem and getView are overridden to read from rows rather than from items held by
 * ArrayAdapter itself.
 */
public class MultiColumnAdapter extends ArrayAdapter {

    /**
     * Shared with the caller by reference; edits from the editor are written straight into these
     * CsvRow objects, and exports read them back.
     */
    private ArrayList<CsvRow> rows = null;
    /**
     * Clamped to at least 1 in the constructor; every cell array and id list built here is sized
     * by it.
     */
    private int columnCount;
    /**
     * Holds the data ListView and, once created, the header row at index 0; its parent is cast to
     * LockableScrollView for scrolling and locking.
     */
    private LinearLayout container;
    /**
     * Layout shared by every divider view: as wide as the divider width, full row height, centred
     * vertically.
     */
    private LinearLayout.LayoutParams cellParams = null;
    private float textSize = 12;
    /**
     * Divider width in pixels; cell widths subtract it, cell padding is five times it and the
     * minimum column width is fifty times it.
     */
    private int columnWidth =1;
    /**
     * Background given to the selected header cell.
     */
    private int selectedColor =0;
    private String selectionMarker = "|| ";
    /**
     * X position of the last processed drag event on a header cell, so each move applies only the
     * change since the previous one.
     */
    private float lastTouchX =0;

    /**
     * Value stored in activePointerId when no header drag is active; findPointerIndex then returns
     * a negative index and moves are ignored.
     */
    private int invalidPointerId = -1;
    private int activePointerId  = invalidPointerId;
    /**
     * Visible width of the table; column widths derive from it, and growth of the last column
     * beyond it scrolls the view.
     */
    private int tableWidth = -1;
    /**
     * Smallest width a column may be dragged to; times the column count it is also the smallest
     * width of the whole header row.
     */
    private int minColumnWidth =0;
    /**
     * Receives the exported delimited text when the editor reports Done.
     */
    private EditText outputText;
    /**
     * Positions inside container once the header is inserted: header first, data list second;
     * before that the list sits at index 0.
     */
    private int headerIndex = 0;
    private int dataListIndex = 1;
    /**
     * Background of selected data cells; unselected ones are white.
     */
    private final int selectedBackground = Color.argb(255, 238, 232, 170);
    /**
     * Selected data cells keyed by view id; touch handling keeps at most one entry, and the editor
     * watcher writes only when exactly one is present.
     */
    private Hashtable <Integer, TextView> selectedCells ;
    /**
     * Shared editor for the selected cell's text; each newly built data row re-registers its
     * watcher and Done handler on it.
     */
    private EditText editor;
    /**
     * Delimiter kept both as a one-character string, used for quoting tests, and as a char code,
     * used for export.
     */
    private String separator = ",";
    private int delimiter = ',';
    private ImageButton toolButton;

    /**
     * Returns the CsvRow itself; a position outside rows throws from the list.
     */
    @Override
    public Object getItem(int position) {
        return getRow(position);
    }


    /*************************************************************
     * Purpose : constructor with data and widgets for callbacks
     * **********************************************************/
    public MultiColumnAdapter(Context cntxt , int cColumn, ArrayList<CsvRow> rows,float textSize, int iColumnWidth,
                                LinearLayout container, int selectedColor, int tableWidth, int delimiter, EditText outputText,EditText editor, ImageButton toolButton){

        // The layout id only satisfies the ArrayAdapter constructor; getView builds its rows in
        // code and does not inflate it.
        super(cntxt, R.layout.multicolumnrow);
        // A count of 0 or less becomes 1, so every cell array has at least one slot.
        columnCount = (cColumn >= 1) ? cColumn: 1;
        this.rows = rows;
        this.textSize = textSize;
        this.columnWidth = iColumnWidth;
        this.container = container;
        this.selectedColor = selectedColor;
        this.tableWidth = tableWidth;
        // For example a divider width of 2 gives a minimum column width of 100.
        this.minColumnWidth = iColumnWidth * 50;
        this.separator = String.valueOf((char)delimiter);
        this.delimiter = delimiter;
        this.outputText = outputText;
        this.editor =  editor;
        this.toolButton = toolButton;
        this.selectedCells = new Hashtable<>();
        this.cellParams  = new LinearLayout.LayoutParams(iColumnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        cellParams.gravity = Gravity.CENTER_VERTICAL;

        // remove header from container
        if ( this.container.getChildCount() == 2) {
            // A container with two children still holds a header at index 0; removing it puts the
            // data list at index 0 and lets getView build a fresh header for this table.
            this.container.removeViewAt( headerIndex );
        }
        // as soon as table is created, always initialize table width to acceptable value,
        ((ListView)this.container.getChildAt(0)).getLayoutParams().width =  this.tableWidth;

        this.editor.clearFocus();
        this.container.requestFocus();
    }

    
    /************************************************************************
    * Purpose : Add double quotation marks to a  string if it contains separator string
     ***********************************************************************/
    private String quoteIfNeeded(String cellString, String separatorString){
        // Unlike CsvRow.toCsvLine it wraps even text that already has quotes; with a comma
        // separator a,b becomes "a,b", which toCsvLine then writes unchanged because it starts
        // with a quote.
        String cellText =cellString;
        if (cellString.contains(separatorString)) {
            cellText = String.format("\"%s\"", cellString);
        }
        return cellText;
    }

    /*************************************************************
     * Purpose : Build csv from list and export to editor
     * **********************************************************/
    private boolean exportToEditor(int delimiter){
        // Each row contributes one CRLF-terminated line, so three rows give three lines; an
        // exception while building the text leaves outputText as it was and returns false.
        try{
            StringBuilder outputString =new StringBuilder();
            for(CsvRow row : this.rows){
                    outputString.append(row.toCsvLine(delimiter));
            }
            this.outputText.setText(outputString.toString());
            return  true;
        } catch (Exception e){
            return  false;
        }
    }


    /************************************************************************
     * Purpose : Common method to mark cell selected or unselected
     ***********************************************************************/
    private void setCellSelected(TextView cell, boolean selected){
        // The Boolean tag is the selection state read by the touch handlers and the editor
        // watcher; a view with a null tag is skipped by them.
        cell.setBackgroundColor(selected ? this.selectedBackground : Color.WHITE);
        cell.setTag(selected);
    }


    /**
     * Works in two phases: first obtain a row view and its holder, either from convertView or by
     * building one, then fill the holder's cells with this position's text and the header's
     * widths; every exception is swallowed and the view as far as built is returned.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)  {

        View resultView = convertView;
        ViewHolder holder = null;
        CsvRow rowData;

        try {
            // A position outside rows throws here, and the recycled view, possibly null, is
            // returned unchanged.
            rowData = getRow(position);
        } catch (Exception e) {
            return  resultView;
        }


        // reuse the recycled row or build a new one
        try{
            if(convertView !=null ) {
                // The holder set when the row was built still supplies the CellViews, whose
                // entries are refreshed below from the saved ids.
                holder = (ViewHolder) convertView.getTag();

                // dynamically added cells lost their reference , restore row cell list from tag
                ArrayList<Integer> cellIds =  (ArrayList<Integer>) convertView.getTag(R.id.TEXT_VIEW_IDS);

                // if cell count corresponds then reference all cells according to their view id
                if ( cellIds!=null && cellIds.size() == columnCount){
                    // Runs only when the saved id list matches the current column count; otherwise
                    // the holder's existing references are kept.
                    for (int idx = 0; idx < columnCount;  idx ++){
                        holder.cells.cells[idx] = convertView.findViewById(cellIds.get(idx));
                    }
                }
            }else {  // adding new data, if all  columns wont fit device width adjust it

                    // limit maximal column count on single view to 3 and allow horizontal scrolling
                    int newcolWidth = this.tableWidth /( Math.min(this.columnCount,3)); // width to set
                    // At most three columns share the table width and the row grows beyond it:
                    // tableWidth 900 with 5 columns gives column width 300 and row width 1500,
                    // while 2 columns get 450 each and the row stays 900.
                    int rowWidth = this.tableWidth;

                    if (columnCount > 3 ){
                        rowWidth = columnCount * newcolWidth; // new with to set into the data list
                    }

                    // create data row  holding list of per cell views
                     LinearLayout datarow =  new LinearLayout(getContext());
                     // AbsListView params are used because the row is a direct child of the
                     // ListView.
                     datarow.setLayoutParams(new AbsListView.LayoutParams( rowWidth, AbsListView.LayoutParams.WRAP_CONTENT));

                    // if scrollable expand child widths, this will cause child views recalculate their width
                    if (columnCount > 3 ){
                        // Each newly built row widens the container to the row width, and the
                        // scroll view is then scrolled right by rowWidth minus tableWidth, 600 in
                        // the example above.
                        this.container.getLayoutParams().width = rowWidth;
                        this.container.requestLayout();
                    }

                    // on the first expansion widen the list view too
                    if (columnCount > 3  && this.container.getChildCount() == 1 ){
                        // Only while the header does not exist yet, the list at index 0 is widened
                        // to the row width too.
                        ListView dtLst = ((ListView)this.container.getChildAt(0));
                        dtLst.getLayoutParams().width = rowWidth;
                        dtLst.requestLayout();
                    }

                    // scroll data view to column edge
                    if (columnCount > 3 ){
                        ((LockableScrollView)this.container.getParent()).scrollBy( (rowWidth - tableWidth ),0);
                        ((LockableScrollView)this.container.getParent()).requestLayout();
                    }

                    try {
                        // The holder goes into the row's plain tag while the cell id list uses the
                        // TEXT_VIEW_IDS key, so both travel with the view when it is recycled.
                        holder = new ViewHolder();
                        holder.cells = new CellViews(columnCount);
                        datarow.setTag(holder);

                        //===== Create data cells
                        if (holder.cells.cells[0] == null) {

                            // dynamic cells loose their reference so save their ids in tag
                            ArrayList  <Integer> cellIds  = new ArrayList <> ();
                            // The list is filled as cells are created; the recycle path and the
                            // column resize read it back to find cells by id.
                            datarow.setTag(R.id.TEXT_VIEW_IDS, cellIds );

                            // leave room for the column divider
                            int cellWidth = (newcolWidth - this.columnWidth);
                            // Cell width leaves room for the divider added after it: 300 minus a
                            // divider of 2 gives 298, so cell plus divider fill the column width.
                            for (int iCol = 0; iCol < columnCount; iCol++) {
                                TextView tv = new TextView(getContext());

                                // unique view id so the cell can be found again from the row tag
                                tv.setId(View.generateViewId());

                                // set column width and inherit height
                                tv.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                                // Horizontal padding is five divider widths on each side.
                                tv.setPadding(columnWidth * 5, 0, columnWidth * 5, 0);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
                                tv.setBackgroundColor(Color.WHITE);
                                tv.setTextColor(Color.BLACK);
                                tv.setText(" ");
                                tv.setFocusableInTouchMode(true);
                                // Text stays on one line and is cut with an ellipsis at the end.
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                tv.setHorizontallyScrolling(true);
                                tv.setSelected(true);
                                tv.setSingleLine(true);
                                // False marks the cell as selectable and currently unselected.
                                tv.setTag(false);

                                // References are kept both in the holder and as ids, in the same
                                // column order.
                                holder.cells.cells[iCol] = tv;
                                cellIds.add(tv.getId());

                                // add the column cell into row and separator
                                datarow.addView(tv);

                                //=== create separator
                                TextView separatorCell = new TextView(getContext());
                                separatorCell.setLayoutParams(this.cellParams);
                                separatorCell.setBackgroundColor(Color.GRAY);
                                // Each cell is followed by a divider, so a row holds twice as many
                                // children as columns.
                                datarow.addView(separatorCell);

                                //=== touch on a cell toggles its selection
                                tv.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent e) {

                                        final int action = e.getAction();
                                        // Masking drops the pointer index bits, so
                                        // secondary-finger down and up events match the same cases
                                        // as the first finger.
                                        final int actionCode = action & MotionEvent.ACTION_MASK;

                                        switch (actionCode) {

                                            case MotionEvent.ACTION_DOWN:
                                            case MotionEvent.ACTION_POINTER_DOWN: {

                                                TextView cursenderText = ((TextView) v);

                                                // A view without a Boolean tag is not toggled.
                                                if (cursenderText.getTag() == null) {
                                                    break;
                                                }
                                                // Toggling turns a white cell selected and a
                                                // selected cell white.
                                                boolean isSelected = !((boolean) cursenderText.getTag());  // current cell  toggle select state
                                                setCellSelected(cursenderText, isSelected); // change state of current cell

                                                // Selecting unselects every cell already in the map
                                                // and empties the editor, so after the clear the map
                                                // holds only this cell.
                                                if (isSelected) { // if selecting cell

                                                    // deselect all cells and their content from the list of selected in single selection mode
                                                    for (TextView textView : selectedCells.values()) {
                                                        if (textView != null && textView.getTag() != null) {
                                                            isSelected = (boolean) textView.getTag();
                                                            if (isSelected) {
                                                                setCellSelected(textView, false);
                                                                editor.setText("");
                                                            }
                                                        }
                                                    }

                                                    selectedCells.clear(); // deselect previously selected item clear collection of selected

                                                    // add current cell as a selected one
                                                    selectedCells.put(cursenderText.getId(), cursenderText);

                                                } else {
                                                    // remove from selection
                                                    selectedCells.remove(cursenderText.getId());
                                                }

                                                // show the text of the single selected cell in the editor
                                                if (selectedCells.size() == 1) {

                                                    if (isSelected) { // toggle current cell  selection
                                                        // Setting the editor text runs the watcher, which
                                                        // writes the same text back into this cell and,
                                                        // quoted if needed, into its row value.
                                                        editor.setText((cursenderText.getText().toString())); // set contents
                                                    } else { // some cell left in selected state , show the first one
                                                        for (TextView textView : selectedCells.values()) {
                                                            if (textView != null && textView.getTag() != null) {
                                                                if ((boolean) textView.getTag()) {
                                                                    editor.setText((textView.getText().toString()));
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else { // >1 selected
                                                    // Zero or several selected cells leave the editor
                                                    // empty; the watcher run by this setText writes
                                                    // nothing because the count is not one.
                                                    editor.setText((""));
                                                }

                                            }
                                            break;
                                            // Release and cancel leave the selection as it is.
                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_POINTER_UP:
                                            case MotionEvent.ACTION_CANCEL: {
                                                TextView csenderText = ((TextView) v);
                                                // if selectable
                                                if (csenderText.getTag() == null) {
                                                    break;
                                                }

                                            }
                                            break;
                                        }
                                        // Returning false leaves the touch unconsumed, so the
                                        // view's own focus and click handling still run.
                                        return false;
                                    }
                                });

                                // long press is not consumed
                                tv.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        return false;
                                    }
                                });

                                //============== add listener to editing text
                                // the editor keeps its current watcher under this key so only one is registered
                                Object previousWatcher = editor.getTag(R.id.TEXT_VIEW_IDS);
                                // Each newly built data row removes the watcher saved on the
                                // editor before adding its own, so only the latest watcher from
                                // this adapter stays registered.
                                if (previousWatcher instanceof TextWatcher) {
                                    editor.removeTextChangedListener((TextWatcher) previousWatcher);
                                }
                                TextWatcher editorWatcher = new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                        // if more cells has been selected  dont allow text change
                                        if (selectedCells.size() != 1) {
                                            return;
                                        }

                                        for (TextView textView : selectedCells.values()) {
                                            if (textView != null && textView.getTag() != null) {
                                                if ((boolean) textView.getTag()) {

                                                    // The edit goes into the cell view, then into the
                                                    // CsvRow at the row and column indexes the fill
                                                    // phase saved on this cell.
                                                    textView.setText(s.toString());

                                                    // ensure string is softquoted in data row by reference
                                                    int rowIdx = (int) textView.getTag(R.id.TEXT_VIEW_ROW_IDX);
                                                    int columnIdx = (int) textView.getTag(R.id.TEXT_VIEW_COLUMN_IDX);
                                                    // With a comma separator, typing 3,5 stores "3,5" in
                                                    // the row while the cell shows 3,5.
                                                    rows.get(rowIdx).values[columnIdx] = quoteIfNeeded(textView.getText().toString(), separator);

                                                    // Alignment follows the new text: numbers right,
                                                    // anything else left.
                                                    if (isNumeric(textView.getText().toString())) {
                                                        textView.setGravity(Gravity.RIGHT);
                                                    } else {
                                                        textView.setGravity(Gravity.LEFT);
                                                    }

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                };
                                editor.addTextChangedListener(editorWatcher);
                                // Saved under the key the next built row reads before adding its
                                // own watcher.
                                editor.setTag(R.id.TEXT_VIEW_IDS, editorWatcher);
                            } // end of column cell creation  loop

                            // listener to return event on keyboard
                            editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                    // Only the Done action exports and is consumed; other actions
                                    // return false and go to default handling.
                                    boolean consumed = false;
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        try {

                                            consumed = true;
                                            // export datalist to editor
                                            exportToEditor(delimiter);
                                            editor.clearFocus();

                                            // hide keyboard
                                            InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                        } catch (Exception e) {
                                            // A failure while exporting or hiding the keyboard
                                            // reports the action as not handled.
                                            return false;
                                        }

                                    }

                                    return consumed;
                                }
                            });


                        }
                        //====== Create horizontal table header (column resizing is handled there)
                        if (this.container.getChildCount() == 1) {

                            // The header is built only while the container holds the list alone;
                            // once added the container has two children and this block is skipped.
                            LinearLayout headerRow = new LinearLayout(getContext());

                            int headerWidth = this.tableWidth;
                            if (columnCount > 3) {
                                // The header takes the data row width computed above, so header
                                // and data columns line up.
                                headerWidth = rowWidth;
                            }
                            headerRow.setLayoutParams(new LinearLayout.LayoutParams(headerWidth,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));

                            // dynamic cells loose their reference so save their ids in tag
                            ArrayList<Integer> cellIds = new ArrayList<>();

                            for (int iCol = 0; iCol < columnCount; iCol++) {

                                TextView tv = new TextView(getContext());
                                tv.setId(View.generateViewId());
                                // set column width and inherit height
                                tv.setLayoutParams(new LinearLayout.LayoutParams(newcolWidth - columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                                tv.setPadding(columnWidth * 5, 0, columnWidth * 5, 0);
                                tv.setGravity(Gravity.RIGHT);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
                                // Header cells share the data cell width of column width minus
                                // divider, and their text uses the same gray as the background;
                                // only selection changes the background.
                                tv.setBackgroundColor(Color.LTGRAY);
                                tv.setTextColor(Color.LTGRAY);
                                tv.setText(" ");
                                tv.setFocusableInTouchMode(true);
                                tv.setSelected(true);
                                tv.setSingleLine(true);
                                // The Boolean tag is the header's selected state, and the column
                                // index tag tells the drag handler which cell to resize in each
                                // data row.
                                tv.setTag(false);
                                tv.setTag(R.id.TEXT_VIEW_COLUMN_IDX, iCol);

                                headerRow.addView(tv);
                                cellIds.add(tv.getId());


                                // Touch down selects the column, moves resize it, and release or
                                // cancel ends the drag.
                                tv.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent e) {

                                        final int action = e.getAction();
                                        final int actionCode = action & MotionEvent.ACTION_MASK;

                                        switch (actionCode) {
                                            // select the touched column and remember the touch position
                                            case MotionEvent.ACTION_DOWN:
                                            case MotionEvent.ACTION_POINTER_DOWN: {

                                                TextView senderText = ((TextView) v);

                                                int selectedColumn = senderText.getId();

                                                // remove selection from all elements
                                                LinearLayout parentRow = (LinearLayout) v.getParent();

                                                // Uses the header id list saved on the header row to
                                                // reset every header cell to unselected gray with
                                                // blank text.
                                                ArrayList<Integer> headersIds = (ArrayList<Integer>) parentRow.getTag(R.id.TEXT_VIEW_HEADER_IDS);
                                                for (int idx = 0; idx < headersIds.size(); idx++) {
                                                    Integer headerID = headersIds.get(idx);
                                                    TextView header = (TextView) parentRow.findViewById(headerID);
                                                    if (header != null) {
                                                        boolean selected = (boolean) header.getTag();
                                                        header.setBackgroundColor(Color.LTGRAY);
                                                        header.setTag(false);
                                                        header.setText(" ");

                                                        if (selected) {
                                                            selectedColumn = headerID;
                                                        }
                                                    }
                                                }

                                                // mark column select
                                                senderText.setBackgroundColor(selectedColor);
                                                // The touched header becomes the only selected one
                                                // and shows selectionMarker.
                                                senderText.setTag(true);
                                                senderText.setText(selectionMarker);

                                                // The pointer that went down is tracked so later
                                                // moves read its own x position even with several
                                                // fingers down.
                                                activePointerId = e.getPointerId(e.getActionIndex());
                                                lastTouchX = e.getX(e.findPointerIndex(activePointerId));

                                                // prevent data screen scroll if touched on header cell to allow cell scale
                                                ((LockableScrollView) container.getParent()).setScrollable(false);
                                                // Returning true keeps the following move and up
                                                // events coming to this header cell.
                                                return true;
                                            }

                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_POINTER_UP:
                                            case MotionEvent.ACTION_CANCEL: {
                                                // Clearing the pointer makes later moves find no
                                                // pointer index and stop resizing.
                                                activePointerId = invalidPointerId;
                                                // re-enable scrolling
                                                ((LockableScrollView) container.getParent()).setScrollable(true);
                                                // Leads to returning false for release and cancel.
                                                break;
                                            }
                                            case MotionEvent.ACTION_MOVE: {

                                                // Find the index of the active pointer and fetch its position
                                                final int pointerIndex = e.findPointerIndex(activePointerId);
                                                // No tracked pointer, so the move is ignored.
                                                if (pointerIndex < 0) {
                                                    return true;
                                                }
                                                float x = e.getX(pointerIndex);

                                                // Calculate the distance moved
                                                final float dx = x - lastTouchX;
                                                TextView cColumnHeader = ((TextView) v);

                                                // allow resize only selected columns (from header) , if cell too small , resizing only to left
                                                if (!(boolean) cColumnHeader.getTag() || ((cColumnHeader.getLayoutParams().width + dx) < minColumnWidth)) {
                                                    // Unselected headers never resize, and a drag that
                                                    // would take the column below minColumnWidth is
                                                    // ignored but still advances lastTouchX: a 298-wide
                                                    // column with minimum 100 ignores a drag of -250
                                                    // because 48 is below 100.
                                                    lastTouchX = x;
                                                    return true;
                                                }

                                                // do not resize if whole table after cutting column would be too narrow
                                                LinearLayout headerRowLayout = (LinearLayout) v.getParent();
                                                // With 5 columns and a minimum of 100 the header row
                                                // stays at least 500 wide; this case returns without
                                                // advancing lastTouchX.
                                                if ((headerRowLayout.getLayoutParams().width + dx) < minColumnWidth * (columnCount)) {
                                                    return true;
                                                }

                                                // resize all cells n the same as header cell, get header id and its parent header row

                                                //====== resize the header row
                                                ViewGroup.LayoutParams headerRowParams = headerRowLayout.getLayoutParams();

                                                // change current header column width by touch delta
                                                headerRowParams.width = (int) (headerRowParams.width + dx);
                                                // Header row and header cell grow by the same dx, so
                                                // the other columns keep their widths.
                                                cColumnHeader.getLayoutParams().width = (int) (cColumnHeader.getLayoutParams().width + dx);
                                                cColumnHeader.requestLayout();

                                                // scale the whole row the same amount
                                                int newRowWidth = headerRowLayout.getLayoutParams().width;

                                                // get summary header width and its index to resize all data rows columns adequately
                                                int headerIdx = (int) cColumnHeader.getTag(R.id.TEXT_VIEW_COLUMN_IDX);


                                                // widen the data list by the same delta
                                                ListView dataListView = (ListView) container.getChildAt(dataListIndex);
                                                // The data list is at dataListIndex because the
                                                // header now occupies index 0; it grows by the same
                                                // dx as the header row.
                                                dataListView.getLayoutParams().width = (int) (dataListView.getLayoutParams().width + dx);

                                                headerRowLayout.requestLayout();
                                                dataListView.requestLayout();

                                                // traverse all rows and scale to the same
                                                for (int iChild = 0; iChild < dataListView.getChildCount(); iChild++) {
                                                    // Only row views currently attached to the list are
                                                    // resized here; rows built or recycled later copy
                                                    // the header widths in the fill phase.
                                                    LinearLayout rowLayout = (LinearLayout) dataListView.getChildAt(iChild);
                                                    rowLayout.getLayoutParams().width = newRowWidth;

                                                    rowLayout.requestLayout();

                                                    // change width of the matching column cell by the header delta
                                                    ArrayList<Integer> cellViewIds = (ArrayList<Integer>) rowLayout.getTag(R.id.TEXT_VIEW_IDS);
                                                    // The header's column index picks the matching cell
                                                    // id saved on each row.
                                                    int cellViewId = cellViewIds.get(headerIdx);

                                                    TextView cellView = (TextView) rowLayout.findViewById(cellViewId);
                                                    cellView.getLayoutParams().width = (int) (cellView.getLayoutParams().width + dx);
                                                    cellView.requestLayout();
                                                }

                                                // keep the growing last column in view
                                                if (headerIdx == (columnCount - 1) && headerRowLayout.getLayoutParams().width > tableWidth) {
                                                    ((LockableScrollView) container.getParent()).scrollBy((int)dx,0);
                                                }

                                                // Moving the reference point makes the next move
                                                // apply only its own delta.
                                                lastTouchX = x;

                                                return true;
                                            }
                                        }
                                        // Other actions return false and are left to the view.
                                        return false;
                                    }
                                });


                                // add vertical divider
                                TextView headerSeparatorCell = new TextView(getContext());
                                headerSeparatorCell.setLayoutParams(this.cellParams);
                                headerSeparatorCell.setBackgroundColor(Color.GRAY);
                                headerRow.addView(headerSeparatorCell);
                            }


                            headerRow.setTag(R.id.TEXT_VIEW_HEADER_IDS, cellIds);

                            container.addView(headerRow, this.headerIndex);

                        } // end if header has just been created and added to container
                    } catch (Exception le) {
                        resultView = datarow;
                        String s = le.getMessage();
                        return resultView;
                    }
                    resultView = datarow;
                }// if first time need to mount data row

        }catch (Exception e){
            String s = e.getMessage();
            return resultView;
        }




        // Create cells based on each column values of raw
        try {
            //======= Create ListView  row  content

            // rows take the header's current widths, which a column resize may have changed
            LinearLayout headerRowView = null;
            ArrayList<Integer> headerIds = null;
            // The header exists only when the container has two children; then the row width and
            // each cell width are copied from it, so new and recycled rows follow any column
            // resize.
            if (this.container.getChildCount() == 2) {
                headerRowView = (LinearLayout) this.container.getChildAt(headerIndex);
                headerIds = (ArrayList<Integer>) headerRowView.getTag(R.id.TEXT_VIEW_HEADER_IDS);
                resultView.getLayoutParams().width = headerRowView.getLayoutParams().width;
                resultView.requestLayout();
            }
            for (int iCol = 0; iCol < columnCount; iCol++) {
                // Widths are copied only when the header id list matches the column count.
                if (headerIds != null && headerIds.size() == columnCount) {
                    View headerCell = headerRowView.findViewById(headerIds.get(iCol));
                    holder.cells.cells[iCol].getLayoutParams().width = headerCell.getLayoutParams().width;
                }
                // a selected cell whose view now shows another row is deselected
                Object previousRow = holder.cells.cells[iCol].getTag(R.id.TEXT_VIEW_ROW_IDX);
                // A recycled cell still selected while now showing another row is removed from the
                // selection and the editor is cleared, so edits are not written into the newly
                // shown row.
                if (previousRow != null && (int) previousRow != position && Boolean.TRUE.equals(holder.cells.cells[iCol].getTag())) {
                    selectedCells.remove(holder.cells.cells[iCol].getId());
                    setCellSelected(holder.cells.cells[iCol], false);
                    editor.setText("");
                }
                String cellText = rowData.values[iCol];

                // Quotes added by quoteIfNeeded are stripped for display: "a,b" shows as a,b,
                // while "ab", which has no separator, keeps its quotes.
                if (cellText.startsWith("\"") && cellText.endsWith("\"") && cellText.contains(this.separator)) {
                    cellText = cellText.substring(1);
                    cellText = cellText.substring(0,(cellText.length() -1 ));
                }
                holder.cells.cells[iCol].setText(cellText);
                // These indexes tell the editor watcher where to store edits and let a later reuse
                // of the view detect that it shows another row.
                holder.cells.cells[iCol].setTag(R.id.TEXT_VIEW_ROW_IDX, position);  // zero based postion of row in list
                holder.cells.cells[iCol].setTag(R.id.TEXT_VIEW_COLUMN_IDX, iCol);   // zero based column ID
                if (isNumeric(cellText)) {
                    holder.cells.cells[iCol].setGravity(Gravity.RIGHT);
                } else {
                    holder.cells.cells[iCol].setGravity(Gravity.LEFT);
                }
            }
        }catch (Exception e){
            // An error while filling leaves the row partly filled, and it is still returned.
            String s = e.getMessage();
        }

        return  resultView;

    }// end of get view method


    /************************************************************************
     * Purpose : Method to check is string contains numeric value
     * *********************************************************************/
    private boolean isNumeric(String value){

        // Scans right to left accepting digits, a sign only in the first position and '.' or ','
        // separators; any other character, spaces included, fails.
        try {

            // Blank or whitespace-only text is not a number, and an exception such as one from a
            // null value also gives false.
            if (value.trim().isEmpty()) return false;

            int lastGroupingPos = -1;
            char groupingSeparator = 0;

            boolean hasGroupingSeparator = false;
            // Worked examples: 1,234.56 passes since the comma is 4 places left of the dot;
            // 1.234.567,89 passes with dots 4 and 8 places left of the comma; 1.2.3 and 1,234,567
            // fail because a later separator repeats the first kind; 12,34.5 fails because 3 is
            // not a multiple of 4.
            for(int idx = (value.length() -1); idx >=0;  idx--){

                char cChar = value.charAt(idx);
                switch (cChar){
                    case '.':
                    case ',':

                        // 1) the rightmost separator sets the separator kind and the position groups are counted from
                        if (!hasGroupingSeparator) {
                            hasGroupingSeparator = true;
                            lastGroupingPos =idx;
                            if (cChar == '.'){
                                groupingSeparator = '.';
                            }else{
                                groupingSeparator = ',';
                            }

                        }else{// 2) further separators must be the other kind and at a multiple of 4 from the first one

                            // Only the first separator's kind is compared, so separators of the
                            // other kind may repeat, as in 1.234.567,89.
                            if (groupingSeparator == cChar){
                                return false;
                            }
                            if((lastGroupingPos - idx)%4 !=0){
                                return false;
                            }
                        }
                        break;
                        case '-':
                        case '+':
                            // A sign after position 0 fails; at position 0 it falls through to the
                            // digit cases and is accepted.
                            if (idx > 0){
                                return false;
                            }
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                        case '0':
                            break;
                        default:
                            return false;
                }

            } //for
        } catch (Exception e){
            return false;
        }// try catch

        // Reaching here means every character passed.
        return  true;
    }

    // friend classes used to wrap cell TextView objects
    static class ViewHolder {
        /**
         * Holds the row's CellViews; stored as the row view's plain tag.
         */
        CellViews cells;
    }

    // mandatory overridden  to return exact amount od data rows
    @Override
    public int getCount() {
        // The size of rows decides how many positions the ListView asks getView for.
        return rows.size();
    }

    public CsvRow getRow(int postion) {
        // Throws for positions outside rows; getView catches that and returns the recycled view.
        return rows.get(postion);
    }

}
