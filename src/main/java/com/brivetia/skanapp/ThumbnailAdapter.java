/*
 * Feeds a ListView in which each FileItem shows as one image, whose drawable resource id comes
 * from item.getPosition(). Like a plain list adapter it keeps its own items list, so add, remove,
 * getItem and getCount are overridden to use it, and mirrorItems, when non-null, gets the same
 * changes. Tapping an image records selectedPosition, sets the ListView's tag to this adapter's
 * tagValue, refreshes the list and forwards the tap to performItemClick. A click handler shared by
 * several lists can then read the tag to tell which adapter fired.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailAdapter extends ArrayAdapter {
    private int thumbSize = 100;
    private ArrayList<FileItem> items= null;
    private ArrayList<FileItem> mirrorItems= null;
    private int tagValue;
    private boolean enabled = false;
    public static String TAG = "ImagesAdapter";
    /**
     * -1 until an image is tapped; then it holds the tapped row's position.
     */
    public int selectedPosition;

    /**
     * docs is kept by reference, so changes through this adapter show up in the caller's list.
     * tagvalue is the value written to the ListView's tag on every tap.
     */
    public ThumbnailAdapter(Context ctx, int itemSize, int tagvalue, ArrayList<FileItem> docs, boolean enabled) {
        super(ctx, R.layout.row);

        this.items = docs;
        this.thumbSize = itemSize;
        this.tagValue = tagvalue;
        this.selectedPosition = -1; // not selected
        this.enabled = enabled;
    }

    /**
     * Exceptions are swallowed, and an early failure also skips the refresh.
     */
    public void setAllSelected(boolean value) {
        try {
            for (FileItem item : this.items) {
                item.setSelected(value);
            }

            notifyDataSetChanged();
        } catch (Exception ex) {

        }

    }


    @Override
    public void add(Object object) {
        addItem((FileItem)object);
    }

    @Override
    public Object getItem(int index) {
        return getItemAt(index);
    }

    @Override
    public void remove(Object object) {
        removeItem((FileItem)object);
    }

    /**
     * Any failure is dropped silently, and no refresh happens here.
     */
    public void addItem(FileItem item) {
        try {
            this.items.add(item);
            if (this.mirrorItems != null) {
                this.mirrorItems.add(item);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Clamps like this: with size 3, pos 5 becomes 2, so the item goes before the last one. On an
     * empty list, -1 is reset to 0.
     */
    public void insertItem(int pos, FileItem item) {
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

        }
    }

    /**
     * Removes only the first element equal to item, from both lists.
     */
    public void removeItem(FileItem item) {
        try {
            this.items.remove(item);
            if (this.mirrorItems != null) {
                this.mirrorItems.remove(item);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns true only for an in-range index; mirrorItems loses the same index.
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

        }

        return false;
    }


    /**
     * Opens the Uri read-only through the content resolver and decodes it; BitmapFactory returns
     * null for undecodable data.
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
        FileItem item;
        ThumbnailHolder holder;

        try {
            item = getItemAt(position);

            // Full-width, centred params with weight 1 stretch the image across the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                             LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.setMargins(0, 0, 0, 0);
            params.weight =1.0f;

            if (convertView != null) {
                holder = (ThumbnailHolder)convertView.getTag();

                holder.thumbnail = (ImageView)convertView.findViewById(R.id.img);
                row = convertView;
            }
            else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.menu_row, parent, false);

                try {
                    holder = new ThumbnailHolder();
                    row.setTag(holder);

                    holder.thumbnail = (ImageView)row.findViewById(R.id.img);

                    // Without an img view in the layout, a standalone ImageView is made.
                    // adjustViewBounds lets it keep the drawable's aspect ratio.
                    if (holder.thumbnail == null) {
                        holder.thumbnail = new ImageView(getContext());
                        holder.thumbnail.setLayoutParams(params);
                        holder.thumbnail.setAdjustViewBounds(true);
                    }
                    else {
                        holder.thumbnail.setLayoutParams(params);
                    }
                } catch (Exception ex) {
                    return row;
                }
            }
        } catch (Exception ex) {
            return convertView;
        }

        try {
            int lastSelectedPosition = this.selectedPosition;

            // Rebuilt on every bind so that the captured position matches this row and not an
            // earlier use of a recycled view.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                try {
                    ListView li = (ListView)parent;

                    selectedPosition = position;
                    // ThumbnailAdapter.this reaches the adapter's field from inside the anonymous
                    // listener.
                    li.setTag(ThumbnailAdapter.this.tagValue);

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

            // The item's position value is used directly as a drawable resource id, so it must
            // name a drawable.
            holder.thumbnail.setImageResource(item.getPosition());
        } catch (Exception ex) {

        }

        return(row);
    }

    @Override
    public int getCount() {
        return(items.size());
    }

    public FileItem getItemAt(int position) {
        return(items.get(position));
    }

    /**
     * Cached on the row's tag; this adapter fills in only thumbnail.
     */
    static class ThumbnailHolder {
        protected ImageView thumbnail;
        protected TextView label;
        protected CheckBox checkBox;
    }
}
