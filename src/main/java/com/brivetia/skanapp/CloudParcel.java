/*
 * Bundles a destination type with ordered field entries and a list of file paths, and can be
 * stored with Java serialization. Each field entry lives in two parallel lists that share an
 * index: addField writes both, getField and setField search the id list and use the same index in
 * the value list, and getField falls back to a fixed default for each field kind when nothing is
 * stored. The nested Input stream reads a stored parcel back and accepts only the listed classes.
 */
package com.brivetia.skanapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudParcel implements Serializable {
    private static final long serialVersionUID = 1201581906L;
    private DestinationType mType;
    private List<String> mFields;
    private List<String> mFiles;
    /**
     * Holds the FieldType code of each entry, and index i here matches index i in mFields because
     * addField inserts into both lists at the same position.
     */
    private List<Integer> mFieldIds;
    public CloudParcel(DestinationType type){
        mType=type;
        mFields = new ArrayList<>();
        mFieldIds= new ArrayList<>();
        mFiles  = new ArrayList<>();
    }

    /**
     * A TimeStamp entry goes to the front of both lists, so it is found and copied first, and
     * every other entry goes to the end. Duplicates are not checked, so adding the same kind twice
     * keeps both entries and getField returns the earlier one.
     */
    public boolean addField(FieldType fieldType, String field){
        if(fieldType==FieldType.TimeStamp){
            mFields.add(0,field);
            mFieldIds.add(0,fieldType.getValue());
        }else {
            mFields.add(field);
            mFieldIds.add(fieldType.getValue());
        }
        return true;
    }
    /**
     * Replays every entry into the target through addField, so a TimeStamp entry still lands at
     * the front there and entries the target already has are kept.
     */
    public void copyFieldsTo(CloudParcel cloudParcel){
        for(int i=0;i<mFieldIds.size();i++){
            cloudParcel.addField(FieldType.fromValue(mFieldIds.get(i)),mFields.get(i));
        }
    }
    /**
     * Returns the value of the first entry with this field's code; with no match it falls through
     * to the defaults below.
     */
    public String getField(FieldType fieldType){
        for(int i=0;i<mFieldIds.size();i++){
            if(mFieldIds.get(i)==fieldType.getValue()){
                return mFields.get(i);
            }
        }
        switch (fieldType){
            case Visible:
            case Enabled:
            case IncreaseContrast:
            case CompensateExposure:
            case Convert2Pdf:
            case DeleteJPEGsUponConvert2PDF:
            case DoOCR:
            case AdjustWhiteBalance: return "false";
            // FlashTypeIdx defaults to the text "16", taken from FLAG_SIXTEEN.
            case FlashTypeIdx: return ""+FLAG_SIXTEEN;
            case ColorModeIdx:
            case SecurityTypeIdx:
            case PaperSizeIdx: return "0";
            case AutoDeskew: return "true";
            case DoubleClickTime:return "700";
            case PictureQuality:return "80";
            case MaxFileLength:return "10";
            case PDFPath:
            case Folder: return "";
            case IncludeVoiceMail: return "false";
            case OCRLanguagesCSV:
            case Keywords: return "";
            default:return "";
        }
    }
        /**
         * Overwrites the first matching entry and returns true; otherwise it appends through
         * addField and returns false, so false means a new entry was added, not a failure.
         */
        public boolean setField(FieldType fieldType, String field){
        for(int i=0;i<mFieldIds.size();i++){
            if(mFieldIds.get(i)==fieldType.getValue()){
                mFields.set(i,field);
                return true;
            }
        }
        addField(fieldType ,field);
        return false;
    }

    public DestinationType getType() {
        return mType;
    }

    public boolean addFile(String filePath){
        mFiles.add(filePath);
        return true;
    }
    /**
     * Returns the list itself, so changes made by the caller alter this parcel.
     */
    public List<String> getFiles() {
        return mFiles;
    }

    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTY_TWO = 32;

    /** Reads a stored parcel, refusing any class that a parcel does not hold. */
    public static class Input extends ObjectInputStream {
        /**
         * Only classes named here are resolved; a stream that names any other class fails with
         * InvalidClassException before super.resolveClass is reached.
         */
        private static final List<String> PARCEL_CLASSES = Arrays.asList(CloudParcel.class.getName(), DestinationType.class.getName(),
                Enum.class.getName(), ArrayList.class.getName(), Integer.class.getName(), Number.class.getName());

        public Input(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!PARCEL_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName(), "not in a parcel");
            return super.resolveClass(desc);
        }
    }
}
