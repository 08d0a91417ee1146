/*
 * Backs a ListView of FileNode rows, each showing a checkbox, an icon chosen by the name's prefix,
 * and the name joined with the text of the RecognizedLine held in the node's data. The adapter
 * keeps its own items list instead of ArrayAdapter's storage, so add, remove, getItem and getCount
 * are overridden to use it, and mirrorItems, when non-null, gets the same changes. Clicks on the
 * checkbox, icon or label are forwarded to the parent ListView's performItemClick. Before
 * forwarding, the ListView's tag is set to true for a checkbox toggle and to false for a row
 * selection. selectedPosition marks the one row drawn in white.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class DocumentListAdapter extends ArrayAdapter implements Filterable {
    private int itemSize = 100;
    private ArrayList<FileNode> items= null;
    private ArrayList<FileNode> mirrorItems= null;
    private HashSet<String> uniqueItems = new HashSet<String>();

    public int highlightColor = Color.argb(255, 149, 226, 255);
    public int normalColor = Color.argb(255, 218, 218, 218);

    public int activePosition = -1;
    private boolean showCheckboxes = true;

    /**
     * -1 means no row is selected. The icon and label listeners set it, and getView paints the
     * matching row white and every other row light grey.
     */
    public int selectedPosition; // for touch item (not checkbox)

    /**
     * super gets no list, so ArrayAdapter's internal list stays empty. docs is kept by reference,
     * so edits made through this adapter show up in the caller's list.
     */
    public DocumentListAdapter(Context ctx, int itemSize, ArrayList<FileNode> docs) {
        super(ctx, R.layout.row);

        this.items = docs;
        this.itemSize = itemSize;
        this.selectedPosition = -1; // not selected
    }

    public void setCheckboxesVisible(boolean value) {
        this.showCheckboxes = value;
    }

    /**
     * Any exception, such as a null entry in items, is swallowed and leaves the earlier nodes
     * already changed; notifyDataSetChanged then does not run.
     */
    public void setAllChecked(boolean value) {
        try {
            for (FileNode item : this.items) {
                item.setChecked(value);
            }

            notifyDataSetChanged();

        } catch (Exception ex) {

        }
    }


    /**
     * A non-FileNode argument fails the cast with ClassCastException.
     */
    @Override
    public void add(Object object) {
        addItem((FileNode)object);
    }

    @Override
    public Object getItem(int index) {
        return getItemAt(index);
    }

    @Override
    public void remove(Object object) {
        removeItem((FileNode)object);
    }

    /**
     * Appends to both lists without calling notifyDataSetChanged, so the caller must refresh the
     * list. Failures are only logged.
     */
    public void addItem(FileNode item) {
        try {
            this.items.add(item);
            if (this.mirrorItems != null) {
                this.mirrorItems.add(item);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Out-of-range positions are clamped, not appended. With size 3, pos 5 becomes 2, so the new
     * item lands at index 2 and the old last item moves to 3. On an empty list size-1 is -1, and
     * the second check resets it to 0.
     */
    public void insertItem(int pos, FileNode item) {
        try {
            if (pos < 0) {
                pos = 0;
            }
            else if (pos >= this.items.size()) {
                pos = this.items.size() - 1;
            }

            if (pos < 0) {
                pos = 0;
            }
            this.items.add(pos, item);
            if (this.mirrorItems != null) {
                this.mirrorItems.add(pos, item);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * List.remove(Object) drops only the first element equal to item; an absent item leaves both
     * lists unchanged.
     */
    public void removeItem(FileNode item) {
        try {
            this.items.remove(item);
            if (this.mirrorItems != null) {
                this.mirrorItems.remove(item);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Returns true only for an index inside items. mirrorItems is trimmed at the same index, which
     * keeps the two lists aligned only if they started aligned.
     */
    public boolean removeItemAt(int pos) {
        try {
            if ((pos >= 0) && (pos < this.items.size())) {
                this.items.remove(pos);
                if (this.mirrorItems != null) {
                    this.mirrorItems.remove(pos);
                }

                return true;
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
        }

        return false;
    }


    /**
     * Opens the Uri read-only through the content resolver, decodes it and closes the descriptor.
     * BitmapFactory returns null for data it cannot decode.
     */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContext().getContentResolver().openFileDescriptor(uri, "r");

        Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
        parcelFileDescriptor.close();

        return image;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row;
        FileNode item;
        String name;
        String s;
        RecognizedLine line;
        RowHolder holder;

        try {
            item = getItemAt(position);

            name = item.getName();
            line = (RecognizedLine)item.data;
            s = line.getText();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;

            // A recycled row already carries its holder as its tag; its child views are looked up
            // again from the row.
            if (convertView != null) {
                holder = (RowHolder)convertView.getTag();

                holder.checkBox = (CheckBox)convertView.findViewById(R.id.chk);
                holder.icon = (ImageView)convertView.findViewById(R.id.img);
                holder.label = (TextView)convertView.findViewById(R.id.text);
                row = convertView;
            }
            else {
                // attachToRoot is false because the ListView adds the returned row itself.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row, parent, false);

                try {
                    holder = new RowHolder();
                    row.setTag(holder);

                    holder.checkBox = (CheckBox)row.findViewById(R.id.chk);
                    // A view missing from the layout is replaced by a standalone one, so the later
                    // calls on the holder do not hit null.
                    if (holder.checkBox == null) {
                        holder.checkBox = new CheckBox(this.getContext());
                    }

                    holder.checkBox.setPadding(20, 20, 20, 20);

                    holder.icon = (ImageView)row.findViewById(R.id.img);
                    if (holder.icon == null) {
                        holder.icon = new ImageView(getContext());
                        holder.icon.setLayoutParams(params);
                    }
                    else {
                        holder.icon.setLayoutParams(params);
                    }

                    holder.label = (TextView)row.findViewById(R.id.text);
                    if (holder.label == null) {
                        holder.label = new TextView(this.getContext());
                        holder.label.setTypeface(holder.label.getTypeface(), Typeface.NORMAL);
                    }
                } catch (Exception ex) {
                    // If holder setup fails, the freshly inflated row is returned without being
                    // bound.
                    return row;
                }
            }
        } catch (Exception ex) {
            return convertView;
        }

        // The second stage binds the data. An exception here leaves the row partly bound, but it
        // is still returned.
        try {
            if (this.showCheckboxes) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.checkBox.setChecked(item.isChecked());

            // The label is the name, a line separator if the name is not empty, then the text.
            // Name "Scan1" with text "Hello" gives "Scan1 " + separator + "Hello"; an empty name
            // gives " Hello".
            if (s != null) {
                if (!s.isEmpty()) {
                    holder.label.setText(String.format(
                            "%s %s%s", name, name.isEmpty() ? "" : System.getProperty("line.separator"), s));
                }
                else {
                    holder.label.setText(name);
                }
            } else {
                holder.label.setText(name);
            }

            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
            holder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);

            if (position == this.selectedPosition) {
                holder.label.setTextColor(Color.WHITE);
            }
            else {
                holder.label.setTextColor(Color.LTGRAY);
            }

            // The listeners are rebuilt on every bind so that each captures this call's position
            // and not a recycled row's old one. The checkbox listener writes the new state into
            // the node before forwarding the click.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ListView li = (ListView)parent;
                        CheckBox cb = (CheckBox)v;

                        FileNode node = (FileNode)li.getItemAtPosition(position);
                        if (node != null) {
                            node.setChecked(cb.isChecked());
                        }

                        // A true tag tells the item-click handler that this click is a checkbox
                        // toggle and not a selection.
                        li.setTag(true);

                        li.performItemClick(
                                li,
                                position,
                                li.getItemIdAtPosition(position));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ListView li = (ListView) parent;

                        // Records the selection and tags the click as a selection. It refreshes
                        // before forwarding so the white and grey colours move to the new row.
                        selectedPosition = position;
                        li.setTag(false);

                        notifyDataSetChanged();

                        li.performItemClick(
                                li,
                                position,
                                li.getItemIdAtPosition(position));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ListView li = (ListView) parent;

                        selectedPosition = position;
                        li.setTag(false);

                        notifyDataSetChanged();

                        li.performItemClick(
                                li,
                                position,
                                li.getItemIdAtPosition(position));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // "Computer_" and "Ubuntu_" share the desktop icon; any other name gets the generic
            // document icon.
            if (name.startsWith("Email_")) {
                holder.icon.setImageResource(R.drawable.ic_mail_outline_white_24dp);
            }
            else if (name.startsWith("SDCard_")) {
                holder.icon.setImageResource(R.drawable.ic_sd_card_white_24dp);
            }
            else if (name.startsWith("Computer_")) {
                holder.icon.setImageResource(R.drawable.ic_desktop_windows_white_24dp);
            }
            else if (name.startsWith("Ubuntu_")) {
                holder.icon.setImageResource(R.drawable.ic_desktop_windows_white_24dp);
            } else if (name.startsWith("Smartphone_")) {
                holder.icon.setImageResource(R.drawable.ic_phone_android_white_24dp);
            }
            else {
                holder.icon.setImageResource(R.drawable.ic_description_white_24dp);
            }
        } catch (Exception ex) {

        }

        return(row);
    }



    @Override
    public int getCount() {
        return(items.size());
    }

    public FileNode getItemAt(int position) {
        return(items.get(position));
    }

    /**
     * Caches a row's three child views on its tag so recycled rows skip the lookups.
     */
    static class RowHolder {
        protected TextView label;
        protected ImageView icon;
        protected CheckBox checkBox;
    }

    /**
     * super.clear only empties ArrayAdapter's internal list, which this adapter never fills.
     * items.clear() empties the list handed in earlier, which is also the caller's list.
     * mirrorItems is dropped, and placedPieces is then adopted by reference.
     */
    public void replaceItems(ArrayList<FileNode> placedPieces) {
        super.clear();
        if (this.items != null) {
            this.items.clear();
        }

        if (this.mirrorItems != null) {
            this.mirrorItems.clear();
            this.mirrorItems = null;
        }

        this.items = placedPieces;
    }
}
