/*
 * Backs a ListView of FileNode rows from a caller-supplied list held by reference rather than from
 * ArrayAdapter's own store, so getCount and getItem read mItems, and the add and remove overrides
 * edit mItems and, when set, mOrgItems together. getView binds each row's checkbox, icon and text
 * through a ViewHolder kept in the row's tag. Its click listeners write the checked state or
 * SelectedPosition back before forwarding the click to the ListView, marked with a Boolean tag.
 * getView reads SelectedPosition to color the selected row's text white.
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

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class ListAdapter  extends ArrayAdapter<FileNode> implements Filterable {
    public int SelectedPosition;
    public int SelectedColor = Color.argb(255, 149, 226, 255);
    public int BgColor = Color.argb(255, 218, 218, 218);
    public int ParentPosition = -1;
    private int mIconWidth = 100;
    private ArrayList<FileNode> mItems = null;
    private ArrayList<FileNode> mOrgItems = null;
    public ListAdapter(Context context, int iconWidth, ArrayList<FileNode> items){
        // The superclass gets no items, so its internal list stays empty and every read must go
        // through the overridden getCount and getItem.
        super(context, R.layout.row);
        // The caller's list is kept by reference, not copied, so setList later empties that same
        // object in place.
        mItems = items;
        mIconWidth = iconWidth;
        SelectedPosition = -1;
    }

    private HashSet<String> mHSThumbs = new HashSet<String>();
    private boolean mShowCheckBoxes = true;

    public void setShowCheckBoxes(boolean b) {
        mShowCheckBoxes = b;
    }
    /**
     * Sets every item in mItems to the same checked state and refreshes the rows; any exception,
     * such as a null list, is ignored.
     */
    public void selectUnselectAll(boolean select) {
        try {
            for(FileNode fn : mItems) fn.setChecked(select);
            notifyDataSetChanged();
        }
        catch(Exception ex) {
        }
    }
    @Override
    public void add(FileNode item) {
        // Appends to both lists so mOrgItems stays aligned with mItems; the view is not refreshed
        // here.
        try {
            mItems.add(item);
            if(mOrgItems != null) mOrgItems.add(item);
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }
    public void add(int index, FileNode item) {
        try {
            // Clamps the index into the current range, so an index at or past the end inserts
            // before the last item instead of appending: with 3 items, index 5 becomes 2.
            if(index < 0) index = 0;
            else if(index >= mItems.size()) index = mItems.size()-1;
            // Needed for an empty list: size 0 turns index 0 into -1 in the branch above, and this
            // brings it back to 0.
            if(index < 0) index = 0;

            mItems.add(index, item);
            if(mOrgItems != null) mOrgItems.add(index, item);
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }
    @Override
    public void remove(FileNode item) {
        try {
            mItems.remove(item);
            if(mOrgItems != null) mOrgItems.remove(item);
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
        }
    }
    public boolean remove(int item) {
        try {
            // Out-of-range positions return false without touching either list; the same position
            // is also removed from mOrgItems when that list exists.
            if(item< 0 || item >= mItems.size()) return false;
            mItems.remove(item);
            if(mOrgItems != null) mOrgItems.remove(item);
            return true;
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
            return false;
        }
    }


    /**
     * Opens the content URI read-only through the content resolver, decodes the whole image from
     * the descriptor, then closes it; BitmapFactory returns null when the data cannot be decoded.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContext().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent){
        try {
            // TAG must hold a CloudError; any exception in this body is swallowed and the view is
            // returned as it stands.
            FileNode fn = getItem(position);
            String filePath = fn.getName();
            String message = ((CloudError) fn.TAG).getMessage();

            final LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.gravity = Gravity.CENTER_VERTICAL;

            ViewHolder viewHolder;
            if(view != null) {
                viewHolder= (ViewHolder) view.getTag();
                viewHolder.cb = (CheckBox)view.findViewById(R.id.chk);
                viewHolder.iv = (ImageView)view.findViewById(R.id.img);
                viewHolder.tv = (TextView)view.findViewById(R.id.text);
            }
            else {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row, parent, false);
                viewHolder = new ViewHolder();
                view.setTag(viewHolder);

                viewHolder.cb = (CheckBox)view.findViewById(R.id.chk);
                // Falls back to fresh widgets when the row layout lacks an id, so the setters
                // below never hit null.
                if(viewHolder.cb == null) viewHolder.cb = new CheckBox(getContext());
                viewHolder.cb.setPadding(20, 20, 20, 20);

                viewHolder.iv = (ImageView) view.findViewById(R.id.img);
                if(viewHolder.iv == null) {
                    viewHolder.iv = new ImageView(getContext());
                    viewHolder.iv.setLayoutParams(lp);
                }
                else viewHolder.iv.setLayoutParams(lp);

                viewHolder.tv = (TextView)view.findViewById(R.id.text);
                if(viewHolder.tv == null) {
                    viewHolder.tv = new TextView(getContext());
                    viewHolder.tv.setTypeface(viewHolder.tv.getTypeface(), Typeface.BOLD);
                }
            }

            viewHolder.cb.setVisibility(mShowCheckBoxes ? View.VISIBLE : View.GONE);
            viewHolder.cb.setChecked(fn.isChecked());
            // Without error text the row shows only the name; otherwise the format gives name, a
            // space, a line break (skipped when the name is empty) and the message, so "Doc" and
            // "Timeout" become "Doc " on one line and "Timeout" on the next.
            viewHolder.tv.setText(message == null || message.isEmpty() ? filePath :
                    String.format("%s %s%s", filePath , filePath.isEmpty() ? "" : System.getProperty("line.separator"), message));
            // Only the row at SelectedPosition gets white text, so a change of selection needs
            // notifyDataSetChanged to repaint the previously selected row as well.
            if (position == SelectedPosition)  viewHolder.tv.setTextColor(Color.WHITE);
            else viewHolder.tv.setTextColor(Color.LTGRAY);

            // Listeners are replaced on every bind so they capture this row's current position,
            // not that of the item the recycled view showed before.
            viewHolder.cb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ListView lv = (ListView) parent;
                        CheckBox cb1 = (CheckBox) v;
                        FileNode itm = (FileNode) lv.getItemAtPosition(position);
                        if(itm != null) itm.setChecked(cb1.isChecked());

                        // The true tag lets the list's item-click listener tell a checkbox toggle
                        // from a row selection, which the icon and text listeners mark with false;
                        // it is set before performItemClick so the listener sees it.
                        lv.setTag(true);
                        lv.performItemClick(lv, position, lv.getItemIdAtPosition(position));
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            viewHolder.iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ListView lv = (ListView) parent;
                        SelectedPosition = position;

                        lv.setTag(false);
                        notifyDataSetChanged();
                        lv.performItemClick(lv, position, lv.getItemIdAtPosition(position));

                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            viewHolder.tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ListView lv = (ListView)parent;
                        SelectedPosition = position;

                        lv.setTag(false);
                        notifyDataSetChanged();
                        lv.performItemClick(lv, position, lv.getItemIdAtPosition(position));
                    }
                    catch(Exception ex) { ex.printStackTrace(); }
                }
            });

            // Picks the icon by the name's prefix, checked in this order; any other name gets the
            // document icon.
            if (filePath.startsWith("Email_")) viewHolder.iv.setImageResource(R.drawable.ic_mail_outline_white_24dp);
            else if (filePath.startsWith("SDCard_")) viewHolder.iv.setImageResource(R.drawable.ic_sd_card_white_24dp);
            else if (filePath.startsWith("Computer_")) viewHolder.iv.setImageResource(R.drawable.ic_desktop_windows_white_24dp);
            else if (filePath.startsWith("Smartphone_")) viewHolder.iv.setImageResource(R.drawable.ic_phone_android_white_24dp);
            else viewHolder.iv.setImageResource(R.drawable.ic_description_white_24dp);

        }
        catch(Exception ex) { }
        return view;
    }

    /**
     * Holds the row's three child views and is stored in the row's tag so a recycled row can be
     * rebound without inflating again.
     */
    static class ViewHolder {
        protected CheckBox cb;
        protected ImageView iv;
        protected TextView tv;
    }
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public FileNode getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Clears ArrayAdapter's own store, empties the previous list in place and drops mOrgItems
     * before adopting the new list; passing the list already in use therefore leaves it empty.
     */
    public void setList(ArrayList<FileNode> items) {
        super.clear();
        if(mItems != null) mItems.clear();
        if(mOrgItems != null) { mOrgItems.clear(); mOrgItems = null; }
        mItems = items;
    }
}
