/*
 * Feeds a RecyclerView with square thumbnails of page images held in a caller-owned list of
 * DragDropItem objects, and marks at most one row as selected. onBindViewHolder loads each item's
 * bitmap lazily through loadImage. loadImage reads a cached ".thumb" file from the thumbnail
 * folder, or asks AppSettings to create one, then draws it scaled and centred onto a grey square.
 * A tap clears the selection and a long press sets it, and both forward the event to the
 * ItemClickListener. The list is shared by reference, so getItems, clear and setItemAt change the
 * caller's data, and only addItem notifies the view.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private List<DragDropItem> mItems;
    private LayoutInflater mInflater;
    private int mAccentColor;
    private int mThumbnailWidth;
    private int mPenWidth;
    /**
     * Adapter position of the highlighted row; -1 means no row is selected.
     */
    private int mSelectedPosition = -1;
    /**
     * After construction this always ends with the path separator, so getThumbPath and loadImage
     * can append a file name directly.
     */
    private String mThumbFolder = "";
    private ItemClickListener mClickListener;
    private Paint mPaint = null;
    private Matrix mMatrix = new Matrix();
    private float mScale = 1f;
    // data is passed into the constructor

    RecyclerViewAdapter(Context context, List<DragDropItem> data, int accentColor, int thumbnailSize, int penWidth, String thumbFolder) {
        this.mInflater = LayoutInflater.from(context);
        this.mItems = data;
        this.mAccentColor = accentColor;
        this.mThumbnailWidth = thumbnailSize;
        this.mPenWidth = penWidth;
        this.mThumbFolder = thumbFolder;
        if (!mThumbFolder.endsWith(File.separator))
            mThumbFolder += File.separator;
        mPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Scale that shrinks a thumbnail so that a border of penWidth remains, e.g. size 100 and
        // pen 10 give (100-10)/100 = 0.9; dx and dy use the same ratio, so they are equal.
        float dx = (thumbnailSize - penWidth) / (float)thumbnailSize;
        float dy = (thumbnailSize - penWidth) / (float)thumbnailSize;
        mScale = Math.min(dx, dy);
        mMatrix.setScale(mScale, mScale);
    }

    public void setAccentColor(int accentColor) {
        this.mAccentColor = accentColor;
    }

    /**
     * Only thumbnails built after this call use the new width; mScale and mMatrix keep the values
     * computed in the constructor.
     */
    public void setThumbnailWidth(int thumbnailWidth) {
        this.mThumbnailWidth = thumbnailWidth;
    }

    public void setPenWidth(int penWidth) {
        this.mPenWidth = penWidth;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Empties the shared list without any notify call, so rows already on screen stay until the
     * adapter is next notified.
     */
    public void clear() {
        mItems.clear();
    }


    public String getThumbPath(String name)
    {
        // For example, folder "/t/" and name "p1.jpg" give "/t/p1.jpg.thumb"; loadImage builds the
        // same path from the item's own path.
        return String.format("%s%s%s", mThumbFolder,name, ".thumb");
    }

    public void addItem(String path, int pageNum) {
        File f = new File(path);
        // The cache path comes from the file name only, so two sources with the same name in
        // different folders share one thumbnail file.
        DragDropItem item = new DragDropItem(null, path, getThumbPath(f.getName()), f.getName(), pageNum);
        mItems.add(item);
        // This is a full refresh rather than an insert notification, so every visible row is
        // rebound.
        notifyDataSetChanged();
    }

    // binds the thumbnail image to the view in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        try {
            DragDropItem item = mItems.get(position);
            // On failure the row's image is cleared and the item stays unloaded, so loading is
            // tried again on the next bind.
            boolean loaded = item.isLoaded() || loadImage(item, mThumbnailWidth, mPenWidth, mThumbFolder, mPaint, mMatrix, mScale);
            holder.mImageView.setImageBitmap(loaded ? item.getImage() : null);
            // The selection shows only as the accent background behind the image.
            holder.mImageView.setBackgroundColor(mSelectedPosition == position ? mAccentColor : Color.TRANSPARENT);
            holder.mImageView.clearAnimation();
        } catch (Exception e) {
            // Any failure, such as a position that no longer exists, leaves the row as it was.
            ;
        }
    }

    /**
     * Returns true only after item holds the newly composed bitmap. If the source is missing,
     * thumbnail creation fails or an exception occurs, it returns false and leaves the item
     * unchanged. paint and m are the adapter's shared instances and are changed on every call.
     */
    private static boolean loadImage(DragDropItem item, int thumbnailWidth, int penWidth, String folder, Paint paint, Matrix m, float scale) {
        try {
            String path = item.getPath();
            String thumbPath = String.format("%s%s%s", folder, (new File(path)).getName(), ".thumb");
            Bitmap bm = null;
            // A cached thumbnail that exists but cannot be decoded falls through and is rebuilt
            // below.
            if (new File(thumbPath).exists())
                bm = BitmapFactory.decodeFile(thumbPath);
            if (bm == null) {
                boolean res = AppSettings.createImageThumbnail(path, thumbPath, thumbnailWidth);
                if (res) bm = BitmapFactory.decodeFile(thumbPath);
            }
            if (bm == null) return false;
            //create a new square bitmap and draw the given bitmap centered into it
            Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The matrix is reset on each call because it is shared between items and still
            // carries the previous item's translation.
            m.reset();
            m.setScale(scale, scale);
            // Centring offsets: with width 100 and scale 0.9, a 100x60 thumbnail scales to 90x54,
            // giving dx = 5 and dy = 23.
            float dx = (thumbnailWidth - bm.getWidth() * scale) / 2;
            float dy = (thumbnailWidth - bm.getHeight() * scale) / 2;
            m.postTranslate(dx, dy);
            // The grey square uses the smaller offset on all four sides, so in that example it
            // spans 5..95 both ways and forms a square frame behind the shorter image.
            float left = Math.min(dx, dy);
            float top = Math.min(dx, dy);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.argb(255, 210, 210, 210));
            canvas.drawRect(left, top, thumbnailWidth - left, thumbnailWidth - top, paint);
            canvas.drawBitmap(bm,
                    m,
                    paint);
            // The decoded thumbnail is freed once it has been drawn; only the composed square
            // bitmap is kept.
            bm.recycle();
            item.setImage(bitmap);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<DragDropItem> getItems() {
        return mItems;
    }

    public DragDropItem getItem(int position) {
        return mItems.get(position);
    }

    public void setItemAt(DragDropItem item, int position) {
        mItems.set(position, item);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView mImageView;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.recyclerView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                if (mClickListener != null) {
                    // Clearing the selection before forwarding the tap removes the highlight from
                    // the row that was last long-pressed.
                    int oldSelectedPosition = RecyclerViewAdapter.this.getSelectedPosition();
                    RecyclerViewAdapter.this.setSelectedPosition(-1);
                    RecyclerViewAdapter.this.notifyItemChanged(oldSelectedPosition);
                    mClickListener.onItemClick(view, ViewHolder.this.getAdapterPosition());
                }
            } catch (Exception e) {
                ;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (mClickListener != null) {
                    int oldSelectedPosition = mSelectedPosition;
                    // A long press moves the selection to this row; the listener receives the
                    // item's id and position before the rows are redrawn.
                    mSelectedPosition = ViewHolder.this.getAdapterPosition();
                    DragDropItem dragDropItem = RecyclerViewAdapter.this.getItem(mSelectedPosition);
                    mClickListener.onItemLongClick(v, dragDropItem.getId(), mSelectedPosition);
                    // Only the old and new rows are rebound, and nothing is redrawn when the same
                    // row is long-pressed again.
                    if (oldSelectedPosition != mSelectedPosition) {
                        if (oldSelectedPosition >= 0)
                            RecyclerViewAdapter.this.notifyItemChanged(oldSelectedPosition);
                        RecyclerViewAdapter.this.notifyItemChanged(mSelectedPosition);
                    }

                }
                // Returning true consumes the long press, so no tap follows it.
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int id, int position);
    }

    public void setClickListener(ItemClickListener l) {
        mClickListener = l;
    }
}
