/*
 * Shows DbInfo entries in a ListView and tracks one highlighted row. The adapter keeps its own
 * items list, with an optional filteredItems list updated in parallel, and the overridden add,
 * remove, getItem and getCount work on items rather than ArrayAdapter's internal storage. getView
 * renders each entry as name, id and IP on three lines and highlights selectedPosition. It also
 * forwards taps on the icon or the label to the ListView as item clicks.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DbInfoAdapter  extends ArrayAdapter<DbInfo> implements Filterable {        
    public int selectedColor = Color.argb(255, 149, 226, 255);
    public int normalColor = Color.argb(255, 218, 218, 218);        
    /**
     * Index of the highlighted row. The constructor sets it to -1, meaning none, the same value as
     * unsetPosition.
     */
    public int selectedPosition;  
    public int unsetPosition = -1;
    private int maxItems = 100;    
    private ArrayList<DbInfo> items = null;
    private ArrayList<DbInfo> filteredItems = null; 

    @Override
    public void add(DbInfo item) {
        addItem(item);
    }

    @Override
    public DbInfo getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public void remove(DbInfo item) {
        removeItem(item);
    }

    public DbInfoAdapter(Context context, int maxItems, ArrayList<DbInfo> items) {
        // The layout passed to super is only ArrayAdapter's default; getView inflates its own
        // row_vt layout.
        super(context, R.layout.row);
        this.items = items;
        this.maxItems = maxItems;
        selectedPosition = -1;
    }

    public void addItem(DbInfo item) {
        try {
            this.items.add(item);
            // filteredItems is kept in step only when it already exists; nothing in this class
            // creates it.
            if (filteredItems != null) {
                filteredItems.add(item);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    public void insertItem(int pos, DbInfo item) {
        try {
            // Clamps pos into the list: a negative value becomes 0, and a value at or past the end
            // becomes size - 1. With 3 items, pos 5 inserts at index 2, ahead of the last entry.
            // An empty list gives -1, which the second check raises to 0.
            if (pos < 0) {
                pos = 0;
            } else {
                if (pos >= this.items.size()) {
                    pos = items.size() - 1;
                }
            }
            if (pos < 0) {
                pos = 0;
            }
            this.items.add(pos, item);
            if (filteredItems != null) {
                filteredItems.add(pos, item);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    public void removeItem(DbInfo item) {
        try {
            this.items.remove(item);
            if (filteredItems != null) {
                filteredItems.remove(item);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
        }
    }

    public boolean removeItemAt(int index) {
        try {
            // Bounds are checked against items only; filteredItems is assumed to share its indexes
            // and loses the same index.
            if (index < 0 || index >= items.size()) {
                return false;
            }
            this.items.remove(index);
            if (filteredItems != null) {
                filteredItems.remove(index);
            }
            return true;
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
            return false;
        }
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        try {
            DbInfo di = getItemAt(position);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = (Gravity.CENTER_VERTICAL);
            ViewHolder viewHolder;
            // A recycled row already carries the ViewHolder that the inflate branch stored in its
            // tag; its child views are looked up again from the row.
            if(row!=null) {
                viewHolder = (ViewHolder) row.getTag();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.labelView = (TextView)convertView.findViewById(R.id.text);
            }
            else {
                LayoutInflater inflater = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(R.layout.row_vt, parent, false);
                viewHolder = new ViewHolder();
                row.setTag(viewHolder);
                viewHolder.iconView = (ImageView) row.findViewById(R.id.img);
                // If the layout lacks the ids, detached views are created so the later setText and
                // setImageResource calls still have a target.
                if (viewHolder.iconView == null) {
                    viewHolder.iconView = new ImageView( this.getContext());
                    viewHolder.iconView.setLayoutParams(lp);
                }
                else {
                    viewHolder.iconView.setLayoutParams(lp);
                }
                viewHolder.labelView = (TextView) row.findViewById(R.id.text);
                if (viewHolder.labelView == null) {
                    viewHolder.labelView = new TextView( this.getContext());
                    viewHolder.labelView.setTypeface(viewHolder.labelView.getTypeface(), Typeface.NORMAL);
                }
            }

            // The system line separator puts the name, database id and IP on separate lines.
            viewHolder.labelView.setText(String.format("%s%s%s%s%s", di.getDbName(), System.getProperty("line.separator"),
                    di.getDbGuid(), System.getProperty("line.separator"),
                    di.getIp()));            
            viewHolder.iconView.setImageResource(R.drawable.ic_destination_ubuntu_48dp);
            // The highlight is shown by text colour only: white for selectedPosition, light gray
            // for every other row.
            if (position == selectedPosition) {
                viewHolder.labelView.setTextColor(Color.WHITE);
            }
            else {
                viewHolder.labelView.setTextColor(Color.LTGRAY);
            }

            // A click listener makes these child views take the tap themselves. Both listeners
            // therefore record the selection, set the ListView's tag to false, and redraw to move
            // the highlight. They then call performItemClick so the list's item listener runs as
            // if the row had been tapped.
            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    try {
                        ListView lv = (ListView) parent;
                        selectedPosition = position;
                        lv.setTag(false);
                        DbInfoAdapter.this.notifyDataSetChanged();

                        lv.performItemClick(lv, position, lv.getItemIdAtPosition(position));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            viewHolder.labelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                try {
                    ListView lv = (ListView) parent;
                    selectedPosition = position;
                    lv.setTag(false);
                    DbInfoAdapter.this.notifyDataSetChanged();
                    lv.performItemClick(lv, position, lv.getItemIdAtPosition(position));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        }
        catch (Exception ex) {
        }
        // Exceptions while binding are swallowed, and the row is returned as far as it was
        // prepared.
        return row;
    }    
    
    public int getCount() {
        return items.size();
    }

    public DbInfo getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Clears ArrayAdapter's storage and also empties the previous list object itself, so any other
     * holder of that list sees it emptied. It then drops filteredItems and adopts the caller's
     * list without copying it.
     */
    public void setItems(ArrayList<DbInfo> items) {
        super.clear();
        if (this.items != null) {
            this.items.clear();
        }
        if (filteredItems != null) {
            filteredItems.clear();
            filteredItems = null;
        }
        this.items = items;
    }    

    static class ViewHolder {
        protected ImageView iconView;
        protected TextView labelView;
    }

}
