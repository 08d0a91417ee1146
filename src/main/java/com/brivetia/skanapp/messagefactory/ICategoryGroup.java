package com.brivetia.skanapp.messagefactory;

import java.util.Hashtable;

/**
 * Groups share the category base, so a group has its own id, name and privacy settings.
 */
public interface ICategoryGroup extends ICategoryBase{
    void add(ICategory item);

    void deleteAll();

/** Removes by id. */
    boolean delete(int id);

    boolean containsId(int id);

    int getCount();

    String getCategoriesCSV();

/**Warning: usually this is used to set the categories of an item.  If the item is allowed to get a split
    CSV from it's original input, then category matching will be different between categories list assigned to
    an item and a comma separated list categories.
*/
    void setCategoriesCSV(Hashtable<Integer, ICategory> _Categories, String value);

    int[] getIds();

    String getDefaultValue(int id);

    String getCategoriesDefaultCSV();
    /**
     * Mirrors setCategoriesCSV, but works on the table of default categories.
     */
    void setCategoriesDefaultCSV (Hashtable<Integer,ICategory> _CategoriesDefault, String value);

    byte[] toBytes();

    boolean fromBytes(byte[]blob);
}
