/*
 * Backs a ListView of MenuItemX rows, each showing the item's image resource. getCount and getItem
 * read the caller's mItems list rather than ArrayAdapter storage. add and remove edit mItems and
 * also a non-null mOrgItems. Tapping a row's image records SelectedPosition, tags the ListView,
 * refreshes, then fires the list's item click. Exceptions in these methods are swallowed.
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

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class ImagesAdapter extends ArrayAdapter<MenuItemX> {

	public static String TAG = "ImagesAdapter";
	static class ViewHolder {
		protected ImageView iv;
		protected CheckBox cb;
		protected TextView tv;
	}
	
	private int mIconWidth = 100;
	private ArrayList<MenuItemX> mItems = null;
	private int mImageClickedTag;
	private ArrayList<MenuItemX> mOrgItems = null;	
	/**
	 * Index of the last tapped image; -1 until a tap happens.
	 */
	public int SelectedPosition;
	private boolean mShowCheckBoxes = false;
	
	/**
	 * The only mutator here that calls notifyDataSetChanged; after add or remove, the caller must
	 * refresh the list.
	 */
	public void selectUnselectAll(boolean select) {
		try {
			for (MenuItemX m : mItems) {
				m.setSelected(select);
			}
			notifyDataSetChanged();
		}  catch (Exception ex) { }				
	}
	
	@Override
	public void add(MenuItemX m) {
		try {
			mItems.add(m);
			if (mOrgItems != null) {
				mOrgItems.add(m);
			}
		}  catch (Exception ex) { }
	}
	
	/**
	 * Clamps location into 0..size-1 before inserting, so an item can never be appended at the
	 * end. With 3 items, location 5 becomes 2 and the new item lands before the old last one. On
	 * an empty list size-1 is -1, which the second check raises to 0.
	 */
	public void add(int location, MenuItemX m) {
		try {
			if (location < 0)
				location = 0;
			else if (location >= mItems.size())
				location = mItems.size() - 1;

			if (location < 0)
				location = 0;
			
			mItems.add(location, m);
			if (mOrgItems != null) {
				mOrgItems.add(location, m);
			}
		}  catch (Exception ex) { }
	}
	
	@Override
	public void remove(MenuItemX m) {
		try {
			mItems.remove(m);
			if (mOrgItems != null) {
				mOrgItems.remove(m);
			}
		}  catch (Exception ex) { }
	}

	public boolean remove(int position) {
		try {
			// Bounds are checked against mItems only; mOrgItems loses the item at the same index.
			if (position >= 0 && position < mItems.size()) {
				mItems.remove(position);
				if (mOrgItems != null) {
					mOrgItems.remove(position);
				}
				return true;
			}
		}  catch (Exception ex) { }
		return false;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MenuItemX getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Decodes the full image from a read-only descriptor opened through the ContentResolver, then
	 * closes the descriptor. An IOException from opening propagates to the caller.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor =
				getContext().getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}

	public ImagesAdapter(Context context, int iconWidth, int imageClickedTag, ArrayList<MenuItemX> menuItems, boolean showCheckBoxes) {		
		// Passes no list to ArrayAdapter, so the overridden getCount and getItem supply all rows.
		super(context, R.layout.row);
		mItems = menuItems;
		mIconWidth = iconWidth;
		mImageClickedTag = imageClickedTag;
		SelectedPosition = -1;
		mShowCheckBoxes = showCheckBoxes;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;
		try {
			final MenuItemX m = getItem(position);
			LinearLayout.LayoutParams ImgView_rentedParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ImgView_rentedParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			ImgView_rentedParams.setMargins(0, 0, 0, 0);
			ImgView_rentedParams.weight=1.0f;
										
			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.menu_row, parent, false);
				viewHolder = new ViewHolder();
				rowView.setTag(viewHolder);
				viewHolder.iv = (ImageView) rowView.findViewById(R.id.img);
				if (viewHolder.iv == null) {
					viewHolder.iv = new ImageView(getContext());
					viewHolder.iv.setLayoutParams(ImgView_rentedParams);
					viewHolder.iv.setAdjustViewBounds(true);
				} else {
					viewHolder.iv.setLayoutParams(ImgView_rentedParams);
				}
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
				viewHolder.iv = (ImageView) rowView.findViewById(R.id.img);
			}
			
			final int selPosition = SelectedPosition;
			
										
			// A new listener is set on every bind, so it always captures the row's current
			// position.
			viewHolder.iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {	
					try {						
						ListView list = (ListView) parent;
						SelectedPosition = position;
                    	// The tag must be set before performItemClick so the item-click handler
                    	// can read it during that call.
                    	list.setTag(mImageClickedTag);
						notifyDataSetChanged();
                    	// This is what really generates the call back
                    	list.performItemClick(list, position, list.getItemIdAtPosition(position));
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
			});

			viewHolder.iv.setImageResource(m.getImageId());

		} catch (Exception ex) {
		}

		return rowView;
	}
}
