/*
 * Collects file entries that share one group UUID and decides when the group can be shipped: it
 * must be closed, hold as many entries as expected, and have every entry ready. A static UUID
 * shared by all instances names the group currently being filled, and closing any group replaces
 * it with a new random one. Closing also stores a destination bitmask and renames an attached
 * audio clip to a timestamped name.
 */
package com.brivetia.skanapp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FileGroupStatus {
    private List<FileGroupId> mFileGroupIds = new ArrayList<FileGroupId>();
    private int mExpectedTotal = 0;
    private boolean mIsClosed;
    private UUID mFileGroupId;
    /**
     * Bitmask set by setClosed; each DestinationType value is tested as one bit.
     */
    private int mDestinationFlag = 0;
    private String mAudioClipPath = null;

    /**
     * Pause between failed rename attempts in setClosed.
     */
    private final int DELAY_RENAME_FILE_MSEC = 200;

    public FileGroupStatus() {
        mIsClosed = false;
    }
    public FileGroupStatus(UUID fileGroupId, boolean isClosed, int expectedTotal) {
        mFileGroupId = fileGroupId;
        mIsClosed = isClosed;
        mExpectedTotal = expectedTotal;
    }
    public UUID getFileGroupId() { return mFileGroupId; }
    public boolean isDestinationEnabled(DestinationType dtype) {
        // Bitwise test: for example, flag 5 with value 4 gives 4, which is enabled; with value 2
        // it gives 0, which is not.
        return (mDestinationFlag & dtype.getValue()) > 0;
    }
    /**
     * Takes the newest entry's file name without its extension and compares it as a string with
     * timeStamp. Fixed-width digit stamps sort in time order this way. A name with no '.' makes
     * substring throw, and the result stays false.
     */
    public boolean isEarlierOfCurrentProcessingTimeStamp( String timeStamp ) {
        boolean result = false;
        if ( timeStamp != null && !timeStamp.isEmpty()) {
            if (mFileGroupIds.size() > 0) {
                FileGroupId fg = mFileGroupIds.get(mFileGroupIds.size() - 1);
                try {
                    File file = new File(fg.getPath());
                    int pos = file.getName().lastIndexOf('.');
                    String ts = file.getName().substring(0, pos);

                    if (ts.compareTo(timeStamp) < 0) {
                        result = true;
                    }
                } catch (Exception ex) {

                }
            }
        }
        return result;
    }

    /**
     * Shared by every instance; it is replaced on each setClosed call.
     */
    private static UUID mCurrentFileGroupId = UUID.randomUUID();
    public synchronized static UUID getCurrentFileGroupId() { return mCurrentFileGroupId; }

    public boolean add(FileGroupId fgid) {
        boolean result;
        // With the no-argument constructor, mFileGroupId is null, so equals is false and every add
        // is rejected.
        if ( !fgid.getFileGroupId().equals(mFileGroupId)) {
            result = false;
        } else {
            mFileGroupIds.add(fgid);
            result = true;
        }
        return result;
    }

    public void setAudioClipPath( String path ) {
        mAudioClipPath = path;
    }

    public String getAudioClipPath() { return mAudioClipPath; }

    public boolean hasAudioClip() { return mAudioClipPath != null && !mAudioClipPath.isEmpty(); }

    public List<String> getPaths() {
        List<String> list = new ArrayList<String>();
        for ( FileGroupId fgid : mFileGroupIds ) {
            list.add(fgid.getPath());
        }
        return list;
    }
    public int getTotalCount() { return mFileGroupIds.size(); }
    public void addExpectedTotal(int value) { mExpectedTotal += value; }
    public int getExpectedTotal() { return mExpectedTotal; }
    public FileGroupId get(int idx) { return mFileGroupIds.get(idx); }
    public FileGroupId remove(int idx) {
        FileGroupId fgid =  mFileGroupIds.remove(idx);
        // Lowering the expected total keeps the count comparison in isReady2Ship balanced after a
        // removal.
        mExpectedTotal--;
        return fgid;
    }

    /**
     * Removes only the first entry matching both group UUID and page type. Any exception is
     * swallowed and reported as false.
     */
    public boolean deletePendingCapture(IPendingCapture pc) {
        try {
            for (int idx = 0; idx < mFileGroupIds.size(); ++idx) {
                FileGroupId fg = mFileGroupIds.get(idx);
                if (fg.getFileGroupId().equals(pc.getFileGroupId()) &&
                        pc.getPageType() == fg.getPageType()) {
                    mFileGroupIds.remove(idx);
                    mExpectedTotal--;
                    return true;
                }
            }
        }
        catch (Exception e){

        }
        return false;
    }
    public boolean isReady2Ship() {
        boolean result = false;
        for ( FileGroupId fgid : mFileGroupIds ) {
            if (!fgid.isReady()) {
                return result;
            }
        }
        // For example, closed with 3 expected but 2 ready entries gives false until the third
        // entry arrives.
        if ( mIsClosed && mExpectedTotal == mFileGroupIds.size()) {
            result = true;
        }
        return result;
    }
    public boolean isClosed() {
        return mIsClosed;
    }

    private synchronized void advanceCurrentFileGroupId() {
        mCurrentFileGroupId = UUID.randomUUID();
    }

    public void setClosed(int destinationFlag) {
        mDestinationFlag = destinationFlag;
        mIsClosed = true;
        // Advancing here means captures after closing get a new group UUID.
        advanceCurrentFileGroupId();
        if ( this.hasAudioClip()) {
            File file = new File(this.getAudioClipPath());
            if (file.exists()) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String newPath = this.getAudioClipPath().replace(file.getName(), timeStamp + ".3gp");

                File nf = new File(newPath);
                int maxAttempt = 3;
                // Retry the rename a few times, the recorder may still hold the file.
                while (maxAttempt-- > 0 && !nf.exists() && !file.renameTo(nf)) {
                    try {
                        Thread.sleep(DELAY_RENAME_FILE_MSEC);
                    } catch (InterruptedException e) {}
                }
                // The path changes only if the target exists; otherwise the old clip path is kept.
                if (nf.exists()) {
                    this.setAudioClipPath(newPath);
                }
            } else {
                // A recorded path whose file is gone is cleared, so hasAudioClip becomes false.
                this.setAudioClipPath(null);
            }
        }


    }
}
