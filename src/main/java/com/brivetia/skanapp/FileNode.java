package com.brivetia.skanapp;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Node of the file browser tree: computer, drive, folder or file. The constructor reshapes name
 * and path to suit the node type.
 */
public class FileNode implements IFileNode
{
    private String mComputerName;
    private boolean mDriveEnabled;
    private DriveType mDriveType;
    private String mName;
    private FileNodeType mNodeType;
    private String mPath;
    private FileNode mParent;
    private List<FileNode> mChildren;
    private String mDriveName;
    // remote mode
    private byte[] mInstanceCode;
    private Bitmap mThumbnail = null;
    private boolean mIsRendering;
    private UUID mRequestGuid;

    // list-view
    private int mPosition;


    /**
     * These statics are shared by every node. isRemote reads them, not the per-node mInstanceCode.
     */
    public static String computerName;
    public static byte[] instanceCode;
    public static String driveName;
    public static String userAlias;
    public static String password;
    public static DriveType driveType;
    public static int userId;

    private boolean mIfClicked2GoUp = false;
    private FileType mFileType = FileType.None;

    private String mKeywords = "";
    // selection
    private static List<FileNode> mSelection = new ArrayList<>();
    private boolean mIsSelected = false;
    private boolean mIsChecked = false;
    public void setSelected(boolean value)
    {
        // set val
        mIsSelected = value;

    }
    public boolean isSelected()
    {
        return mIsSelected;
    }
    public void setChecked(boolean value)
    {
        // set val
        mIsChecked = value;
    }
    public boolean isChecked()
    {
        return mIsChecked;
    }
    public String getKeywords()
    {
        return mKeywords;
    }
    public void setKeywords(String keywords)
    {
        mKeywords = keywords;
    }
    /**
     * Obtain thumbnail path from SAF in the temporary directory.
     */
    public static String getThumbailPathSAF(String thumbnailFolder, String name, String ext)
    {
        // Example: ("/t", "a", ".thumb") gives "/t/a.thumb".
        return String.format("%s%s%s%s", thumbnailFolder, File.separator, name, ext);
    }
    /**
     * Helper method to calculate current thumbnail path.
     */
    public static String getThumbnailPath(String path, String parentName, String thumbnailsFolder, String ext)
    {
        // Example: "/s/docs/a.pdf" with parentName "a.pdf", ".thumbnails" and ".thumb" gives
        // "/s/docs/.thumbnails/a.pdf.thumb". On Android a path with no "/" has no parent, so a
        // purely backslash path yields "".
        File f = new File(path);
        File f2 = f.getParentFile();
        // if f2 is null
        if (f2 == null)
        {
            // report empty string
            return "";
        }
        else
        {
            // default path separator
            String sp = File.separator;
            // adjust path for windows server
            if (path.contains("\\"))
                sp = "\\";
            // build thumbnail path
            return String.format("%s%s%s%s%s%s", f2.getAbsolutePath(), sp, thumbnailsFolder, sp, parentName, ext);
        }
    }
    /**
     * Helper method to calculate a thumbnail subfolder (aka remote to local).
     */
    public static String getThumbnailPathRemote2LocalFolder_OT(String path)
    {
        // The result ends with a separator: <Temp>/<path>/.thumbnails/.
        return String.format(
                "%s%s%s%s%s%s",
                MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"),
                File.separator,
                path,
                File.separator,
                ".thumbnails",
                File.separator);
    }
    /**
     * Prefixes the remote path, stripped of colons and with local separators, with the given folder.
     * Remote paths containing parent-folder segments are rejected.
     */
    public static String convertRemote2LocalPath(String tempFolderDCIM, String remotePath)
    {
        // No separator is inserted, so the folder must end with one. Example: "/dcim/T/" with
        // "C:\docs\a.pdf" gives "/dcim/T/C/docs/a.pdf".
        String localPart = remotePath.replace(":", "").replace("\\", File.separator);
        // Splitting on both separators catches ".." in either style, so "a\..\b" throws.
        for (String segment : localPart.split("[\\\\/]"))
        {
            // parent-folder segments would leave the given folder
            if ("..".equals(segment))
                throw new IllegalArgumentException(remotePath);
        }
        return String.format("%s%s", tempFolderDCIM, localPart);
    }
    /**
     * Builds a path to the given name inside a new random subfolder of the given folder.
     */
    public static String getUniqueTempCachePath(String folder, String name)
    {
        // A fresh random subfolder keeps same-named files apart. The folder itself is not created
        // here.
        return String.format("%s%s%s%s%s", folder, File.separator, UUID.randomUUID().toString(), File.separator, name);
    }
    public FileType getFileType()
    {
        return mFileType;
    }
    public void setIfClicked2GoUp(boolean value)
    {
        mIfClicked2GoUp = value;
    }
    public boolean isIfClicked2GoUp()
    {
        return mIfClicked2GoUp;
    }

    public boolean onRenamedSAF_OT(String srcPath, String dstPath, StringBuilder errMsg)
    {
        // Both sidecar paths are built from the old thumb id, so they must be computed before
        // mThumbId changes below.
        String thumbPath = FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), getThumbId(), ".thumb");
        String kwdsPath = FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), getThumbId(), ".kwds");
        // apply new path & name
        mPath = srcPath;
        // dstPath becomes the name and also the base name of the renamed .thumb and .kwds files.
        mName = dstPath;
        // Path and name are set before the try, so they stay changed even when this returns false.
        try
        {
            // adjust mThumbId
            if (mThumbId != null && !mThumbId.isEmpty())
            {
                // An id with no separator has no parent file. That throws here and the method
                // returns false.
                String dir = new File(mThumbId).getParentFile().getAbsolutePath();
                String virtualParentThumbId = String.format("%s%s%s", dir, mFolderSeparator, dstPath);
                // if path starts with virtual slash
                if (virtualParentThumbId.startsWith(mFolderSeparator))
                    // trim leading virtual slash
                    mThumbId = virtualParentThumbId.substring(1);
                else
                    mThumbId = virtualParentThumbId;
            }
            // load file objects
            File fTh = new File(thumbPath);
            File fKw = new File(kwdsPath);
            // rename thumbnail
            if (fTh.exists())
                fTh.renameTo(new File(fTh.getParent(), String.format("%s%s", dstPath, ".thumb")));
            // rename keywords
            if (fKw.exists())
                fKw.renameTo(new File(fKw.getParent(), String.format("%s%s", dstPath, ".kwds")));
            // renameTo results are not checked, so true is returned even when a sidecar file was
            // not renamed.
            return true;
        }
        catch (Exception e)
        {
            errMsg.append(e.getMessage());
            return false;
        }
    }
    /**
     * A child of a Computer node always becomes a Drive, whatever nodeType says. A name starting
     * "\\" is a network drive: "\\srv\share" gives computer "srv", drive and name "share", and
     * keeps the full name as path.
     */
    public FileNode(String name, String path, FileNodeType nodeType, FileNode parent)
    {
        // set name
        mName = name;
        // set path
        mPath = path;
        // set node type
        mNodeType = nodeType;
        // set parent
        mParent = parent;
        // initially not rendering
        mIsRendering = false;
        // initially enabled = true
        mDriveEnabled = true;
        // if path contains a backslash
        if (mPath != null && !mPath.isEmpty() && mPath.contains("\\"))
        {
            // use windows separator
            mFolderSeparator = "\\";
        }
        // if file, determine its type
        if (nodeType == FileNodeType.File)
        {
            // if pdf
            if (name.toLowerCase().endsWith(".pdf"))
            {
                // assign type
                mFileType = FileType.PDF;
            }
            // if jpeg
            else if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"))
            {
                // assign type
                mFileType = FileType.JPEG;
            }
            else if (name.toLowerCase().endsWith(".3gp") || name.toLowerCase().endsWith(".ogg"))
            {
                // assign type
                mFileType = FileType.Audio;
            }
        }
        // if this is root node
        if (mNodeType == FileNodeType.Computer)
        {
            // update computer name
            mComputerName = name;
        }
        else if (mParent != null && mParent.getNodeType() == FileNodeType.Computer)
        {
            // it is Drive node
            mNodeType = FileNodeType.Drive;
            // if name starts with backslash
            if (mName.startsWith("\\"))
            {
                // it is mapped drive
                // apply network type
                mDriveType = DriveType.Network;
                // split name
                String[] parts = mName.substring(2).split("\\\\");
                // apply computer name
                mComputerName = parts[0];
                // apply drive name
                mDriveName = parts[1];
                // copy name to path
                mPath = mName;
                // copy display name to name
                mName = parts[1];
                // it is enabled
                mDriveEnabled = true;
            }
            else
            {
                // Local drive names have the form "type;enabled;path". Fewer than three parts, or
                // a non-numeric type, throws out of the constructor.
                String[] parts = mName.split(";");
                mDriveType = DriveType.fromValue(Integer.parseInt(parts[0]));
                mDriveEnabled = Boolean.parseBoolean(parts[1].toLowerCase());
                // Keeps the first two characters, for example "C:" from "C:\". A shorter path
                // throws.
                mDriveName = parts[2].substring(0, 2);
                // copy name to path
                mPath = parts[2];
                // copy display name to name
                mName = mPath;
            }
        }
        else
        {
            // adjust path and name based on node type
            switch (mNodeType)
            {
                // A File node with no path uses its name as the path.
                case File:
                    // if path not set
                    if (mPath == null)
                        // use mName as mPath
                        mPath = mName;
                    break;
                case Folder:
                    // A folder name that starts with the parent path is stored whole as the path
                    // and shown relative. For example, parent "C:\docs" with "C:\docs\sub" gives
                    // name "sub". Exceptions are only printed, and the node keeps what was set so
                    // far.
                    try
                    {
                        // if parent not null
                        if (mParent != null)
                        {
                            // if path starts with parent's path
                            if (mParent.getPath() != null && !mParent.getPath().isEmpty() && mName.startsWith(mParent.getPath()))
                            {
                                // copy full name to path
                                mPath = mName;
                                // remove parent's path from name
                                mName = mName.substring(mParent.getPath().length());
                                // if name starts with backslash, trim it to display properly
                                if (mName.startsWith("\\"))
                                    // trim name backslash to display correctly
                                    mName = mName.substring(1);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // display err msg
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
    }
    public boolean isEnabled()
    {
        // obtain it
        return mDriveEnabled;
    }
    public boolean isRemote()
    {
        // This reads only the static fields, so the answer is the same for every node.
        return (instanceCode != null && computerName != null);
    }
    public DriveType getDriveType()
    {
        return mDriveType;
    }
    public void setInstanceCode(byte[] instanceCode)
    {
        mInstanceCode = instanceCode;
    }
    public byte[] getInstanceCode()
    {
        return mInstanceCode;
    }
    public void setComputerName(String value)
    {
        mComputerName = value;
    }
    /**
     * Walks up the parents until one has a computer name. The result is null if none does.
     */
    public String getComputerName()
    {
        // if name is null & parent set
        if (mComputerName == null && mParent != null)
            // obtain it from parent
            return mParent.getComputerName();
        else
            // obtain
            return mComputerName;
    }
    public void setDriveName(String value)
    {
        mDriveName = value;
    }
    public String getDriveName()
    {
        return mDriveName;
    }
    public void setRequestGuid(UUID requestGuid)
    {
        mRequestGuid = requestGuid;
    }
    public UUID getRequestGuid()
    {
        return mRequestGuid;
    }
    public void setThumbnail(Bitmap value)
    {
        mThumbnail = value;
    }
    public Bitmap getThumbnail()
    {
        return mThumbnail;
    }
    public boolean isRendering()
    {
        return mIsRendering;
    }
    public void setIsRendering(boolean value)
    {
        mIsRendering = value;
    }
    /**
     * The selection is one static list shared by all trees. Duplicates are not checked, so a node
     * can be added twice, and each remove drops one occurrence.
     */
    public static void addSelection(FileNode child)
    {
        // add to selection
        mSelection.add(child);
    }
    public static void removeSelection(FileNode child)
    {
        // perform contract
        if (child != null)
            // remove node
            mSelection.remove(child);
    }
    public static void clearSelection()
    {
        // clear list
        mSelection.clear();
    }
    public static List<FileNode> getSelection()
    {
        return mSelection;
    }
    public FileNodeType getNodeType()
    {
        return mNodeType;
    }
    @Override
    public void setPosition(int value)
    {
        mPosition = value;
    }
    @Override
    public int getPosition()
    {
        return mPosition;
    }
    @Override
    public FileNode getParent()
    {
        return mParent;
    }
    @Override
    public boolean hasChildren()
    {
        return (mChildren != null && mChildren.size() > 0);
    }
    @Override
    public String getName()
    {
        return mName;
    }
    /**
     * Both branches return mPath unchanged.
     */
    public String getPath()
    {
        // if file node type
        if (mNodeType == FileNodeType.File)
        {
            return mPath;
        }
        // in any case return mpath as is
        return mPath;
    }
    /**
     * The sidecar paths use the old path and name, so they are built before either changes. If the
     * file itself is not renamed, false is returned and nothing is updated; sidecar renameTo
     * results are ignored.
     */
    public boolean rename(String newName, StringBuilder errMsg)
    {
        try
        {
            // form path to original mName object for rename purpose
            File f1 = new File(getPath());
            // form path to original thumbnail
            File thumb1 = new File(FileNode.getThumbnailPath(getPath(), getName(), ".thumbnails", ".thumb"));
            // form path to keywords file
            File kwds1 = new File(FileNode.getThumbnailPath(getPath(), getName(), ".thumbnails", ".kwds"));
            // form path to target mName object for rename purpose
            File f2 = new File(f1.getParent(), newName);
            // execute mName renaming attempt
            if (!f1.renameTo(f2))
            {
                errMsg.append("Unable to rename ").append(f1.getName());
                return false;
            }
            // copy new mName to file object
            mPath = f2.getPath();
            // copy new mName to mName field
            mName = newName;
            // if thumb exists
            if (thumb1.exists())
            {
                // rename it
                thumb1.renameTo(new File(thumb1.getParent(), String.format("%s%s", newName, ".thumb")));
            }
            // if kwds file exists
            if (kwds1.exists())
            {
                // rename it
                kwds1.renameTo(new File(kwds1.getParent(), String.format("%s%s", newName, ".kwds")));
            }
            // report success
            return true;
        }
        catch (Exception e)
        {
            errMsg.append(e.getMessage());
            return false;
        }
    }
    /**
     * The list is created lazily, so until the first add hasChildren is false and getChildren
     * returns null. Null values are ignored.
     */
    public void addChild(FileNode value)
    {
        if (mChildren == null)
            // initialize list
            mChildren = new ArrayList<>();

        // perform contract
        if (value != null)
            // add node to children
            mChildren.add(value);
    }
    public List<FileNode> getChildren()
    {
        // obtain list of children
        return mChildren;
    }
    /**
     * Depth-first: each child's own list is emptied before this list is cleared. The static
     * selection is left untouched.
     */
    public void clear()
    {
        // if children null
        if (mChildren == null)
            // report
            return;
        // explicitely discard all refs down the road
        for (int i = 0; i < mChildren.size(); i++)
        {
            // get node
            FileNode node = mChildren.get(i);
            // if valid
            if (node != null)
                // demolish child objects
                node.clear();
        }
        // clear children
        mChildren.clear();
    }
    private String mThumbId = null;
    public void setThumbId(String value)
    {
        mThumbId = value;
    }
    public String getThumbId()
    {
        return mThumbId;
    }
    private boolean mIsSAFType = false;
    public void setSAFType()
    {
        // turn saf on
        mIsSAFType = true;
    }
    public boolean isSAFType()
    {
        // obtain saf fact
        return mIsSAFType;
    }
    public Object TAG = null;
    public String NETWORK = null;
    public String COMPUTER = null;
    public String COMPUTER_GUID = null;
    /**
     * Field initializers run before the constructor body, so the switch to "\" for backslash paths
     * made there overrides this default.
     */
    private String mFolderSeparator = File.separator;


    private String mLocalPath = null;
    public void setLocalPath(String value)
    {
        mLocalPath = value;
    }
    public String getFolderPath()
    {
        return new File(mLocalPath).getParent();
    }
    public String getFileName()
    {
        return new File(mLocalPath).getName();
    }
    /**
     * True for a document with no file behind its local path (a SAF-only document).
     */
    public boolean isVirtual()
    {
        return mLocalPath == null || !new File(mLocalPath).exists();
    }
    /**
     * A stable id made from the node's path.
     */
    public String getId()
    {
        return UUID.nameUUIDFromBytes(mPath.getBytes()).toString();
    }
    /**
     * Adds this node to its parent's children.
     */
    public void register()
    {
        if (mParent != null)
            mParent.addChild(this);
    }
    public static String buildPath(String folder, String name)
    {
        return folder.endsWith(File.separator) ? folder + name : folder + File.separator + name;
    }
    public static String buildPath(String folder, String name, String ext)
    {
        return buildPath(folder, name) + ext;
    }
    public static String buildPath(String folder, String name, String subFolder, String ext)
    {
        return buildPath(buildPath(folder, subFolder), name) + ext;
    }
}
