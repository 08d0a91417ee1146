package com.brivetia.skanapp.messagefactory;

public interface ICategory extends ICategoryBase {
    /*
    	Tag is a pointer that can point to anything, for example all of the categories can be listed with the data that belongs to the nodes.
    	Normally this is a reference variable that points to a category tree node's Tag.
    */
    Object getTag();
    void setTag(Object value);

    CategoryType getCategoryType();

    void setCategoryType(CategoryType value);

    /**
     * A field used to point to a secondary value.
     */
    Object getTag1();

    /**
     * Tag1 is separate from Tag, so both references can be held at once.
     */
    void setTag1(Object value);


    String getTypeValues();

    void setTypeValues(String typeValues);

    String getDefaultValue();

    void setDefaultValue(String value);

    int getTypeId();

    void setTypeId(int value);

    String[] getValues();

    /**
     * fromBytes reports a bad blob through its boolean result; toBytes declares no checked
     * exception.
     */
    byte[] toBytes();

    boolean fromBytes(byte[]blob);

    String toXmlWords();

    void copyTo(ICategory item);
}
