/*
 * Supplies a RecyclerView with square thumbnail cells for a list of FileEntry items. One selected
 * position is drawn with the highlight color. Binding reuses an entry's cached bitmap or builds
 * one from a thumbnail file in thumbDir, first creating that file through
 * AppSettings.createThumbnail when needed, then scales and centers it on an inset grey square. A
 * tap clears the selection and passes the position to the ItemClickListener. A long press selects
 * the cell, passes its page number, and redraws the old and new selections.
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

public class ThumbnailAdapter2 extends RecyclerView.Adapter  {

    private LayoutInflater inflater;
    /**
     * Held by reference, so clearItems and setItem change the caller's list. Only addItem notifies
     * the RecyclerView.
     */
    private List<FileEntry> items;
    /**
     * -1 means no cell is highlighted.
     */
    private int selectedPosition = -1;
    private String thumbDir = "";
    private int highlightColor;
    private int thumbSize;
    private int thumbPadding;
    private Paint thumbPaint = null;
    private Matrix thumbMatrix = new Matrix();
    /**
     * (thumbSize - thumbPadding) / thumbSize, fixed in the constructor.
     */
    private float thumbScale = 1.0f;
    private ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ThumbViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    ThumbnailAdapter2(Context context, List<FileEntry> fileList, int highlightColor, int thumbSize, int thumbPadding, String thumbDir) {
        this.inflater = LayoutInflater.from(context);
        this.items = fileList;
        this.highlightColor = highlightColor;
        this.thumbSize = thumbSize;
        this.thumbPadding = thumbPadding;
        // Ending thumbDir with a separator lets thumbnail paths be built by plain concatenation.
        this.thumbDir = thumbDir.endsWith(File.separator) ? thumbDir :
                thumbDir + File.separator;

        thumbPaint = new Paint(Paint.FILTER_BITMAP_FLAG |Paint.DITHER_FLAG |Paint.ANTI_ALIAS_FLAG );
        // Both arguments of min are equal, so the scale is (thumbSize - thumbPadding) / thumbSize.
        // For example, 100 and 10 give 0.9. setThumbSize and setThumbPadding later leave this
        // value unchanged.
        thumbScale = Math.min((float)(thumbSize - thumbPadding) / thumbSize,
                (float)(thumbSize - thumbPadding) / thumbSize);
        thumbMatrix.setScale(thumbScale,thumbScale);
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setThumbSize(int thumbSize) {
        // Affects later renders' output size and createThumbnail calls, but not thumbScale.
        this.thumbSize = thumbSize;
    }

    public void setThumbPadding(int thumbPadding) {
        this.thumbPadding = thumbPadding;
    }

    @NonNull
    public ThumbViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recyclerview_item, parent, false);
        ThumbViewHolder viewHolder = new ThumbViewHolder(view);
        return viewHolder;
    }

    public class ThumbViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        ImageView thumbView;
        ThumbViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.recyclerView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                if (itemClickListener != null) {
                    // The previous highlight is cleared and its cell redrawn before the listener
                    // sees the tap.
                    int prevSelectedPos = getSelectedPosition();
                    setSelectedPosition(-1);
                    // Refresh the previous position to remove the highlight color.
                    notifyItemChanged(prevSelectedPos);
                    itemClickListener.onItemClick(view, this.getAdapterPosition());
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public boolean onLongClick(View view) {
            try {
                // Provide haptic feedback.
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (itemClickListener != null) {
                    // The long-pressed cell becomes selected before the listener runs. Only cells
                    // whose highlight changes are redrawn.
                    int prevSelectedPos = selectedPosition;
                    selectedPosition = this.getAdapterPosition();
                    FileEntry entry = getItem(selectedPosition);
                    itemClickListener.onItemLongClick(view, entry.getPageNo(),
                            selectedPosition);
                    // Refresh previous selected entry to remove the highlight color.
                    if (prevSelectedPos != selectedPosition) {
                        if (prevSelectedPos >= 0) {
                            notifyItemChanged(prevSelectedPos);
                        }
                        notifyItemChanged(selectedPosition);
                    }
                }
            } catch (Exception ex) {
                // Any exception reports the long click as not handled.
                return false;
            }
            return true;
        }
    }

    public void clearItems() {
        // The caller's list is emptied without notifying the RecyclerView.
        items.clear();
    }

    public String thumbPathFor(String targetPath) {
        // For example, "/t/" and "a.jpg" give "/t/a.jpg.thumb". This is the same name
        // renderThumbnail builds from an image path's file name.
        return String.format("%s%s%s",this.thumbDir,targetPath,".thumb");
    }

    public void addItem(String targetPath, int filePageNo) {
        File file = new File(targetPath);
        // Stores only the file name in the thumbnail path, then refreshes the whole list.
        FileEntry entry = new FileEntry(null, targetPath,
                thumbPathFor(file.getName()),
                file.getName(), filePageNo);
        items.add(entry);
        this.notifyDataSetChanged();
    }

    public void bindItem(@NonNull ThumbViewHolder holder, int position) {
        try {
            FileEntry entry = items.get(position);
            // A cached bitmap is reused; otherwise one is rendered here on the binding thread. If
            // neither exists, the row's image is cleared.
            boolean hasThumb = entry.hasBitmap() || renderThumbnail(entry, thumbSize, thumbPadding, thumbDir,
                    thumbPaint, thumbMatrix, thumbScale);
            holder.thumbView.setImageBitmap(hasThumb ? entry.getBitmap() : null);
            // A color of 0 leaves no highlight on cells other than the selected one.
            holder.thumbView.setBackgroundColor(selectedPosition == position ?
                    highlightColor : 0);
            holder.thumbView.clearAnimation();
        } catch (Exception ex) {
        }
    }

    /**
     * Static, working on the paint and matrix passed in. The shared matrix is reset on each call
     * so earlier translations do not build up.
     */
    private static boolean renderThumbnail(FileEntry entry, int thumbSize, int thumbPadding,
                                           String thumbDir, Paint thumbPaint,
                                           Matrix thumbMatrix, float thumbScale) {
        try {
            String imagePath = entry.getImagePath();
            String thumbPath = String.format("%s%s%s", thumbDir, new File(imagePath).getName(), ".thumb");
            Bitmap image = null;
            File thumbFile = new File(thumbPath);
            if (thumbFile.exists()) {
                image = BitmapFactory.decodeFile(thumbPath);
            }
            // The thumbnail file is created only when it is missing or cannot be decoded.
            if ((image == null) && AppSettings.createThumbnail(imagePath,thumbPath, thumbSize)) {
                image = BitmapFactory.decodeFile(thumbPath);
            }
            if (image != null) {
                Bitmap thumbImage = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
                Canvas thumbCanvas = new Canvas(thumbImage);
                // Apply the padding: Center the thumbnail on the output image.
                thumbMatrix.reset();
                thumbMatrix.setScale(thumbScale, thumbScale);
                // For example, thumbSize 100, scale 0.9 and a 100×60 image scale to 90×54, so
                // deltaX is 5 and deltaY is 23. The grey square is inset by the smaller offset, 5.
                float deltaX = ((thumbSize - (image.getWidth() * thumbScale)) / 2);
                float deltaY = ((thumbSize - (image.getHeight() * thumbScale)) / 2);
                thumbMatrix.postTranslate(deltaX, deltaY);
                float bgDelta = (Math.min(deltaX, deltaY));
                thumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                thumbPaint.setColor(Color.argb(255, 210, 210, 210));
                thumbCanvas.drawRect(bgDelta, bgDelta, thumbSize - bgDelta, thumbSize - bgDelta,
                            thumbPaint);
                thumbCanvas.drawBitmap(image, thumbMatrix, thumbPaint);
                // The decoded source is recycled after drawing, and only the composed square is
                // kept on the entry.
                image.recycle();
                entry.setBitmap(thumbImage);
                return true;
            }
        } catch (Exception ex) {
        }
        // A false result makes bindItem clear the cell's image.
        return false;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<FileEntry> getItems() {
        return items;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        /**
         * fileTag receives the entry's page number from onLongClick.
         */
        void onItemLongClick(View view, int fileTag, int position);
    }

    public FileEntry getItem(int id) {
        // Throws for an index outside the list.
        return items.get(id);
    }

    public void setItem(FileEntry entry,int position) {
        // Replaces the slot without notifying the RecyclerView.
        items.set(position, entry);
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
