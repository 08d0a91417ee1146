/*
 * Holds a user's login identity and preferences together with per-locale lists of categories,
 * category groups, user groups, privacy titles, languages and printer names, and converts them to
 * and from MessageFactory's tagged field format. fromBytes walks a sequence of field-id and length
 * headers, assigning scalar fields directly and decoding each nested blob into a new
 * CategoryGroup, Category, UserGroup or Language through that object's own fromBytes before
 * appending it. toBytes writes the same field tags in a fixed order, delegating each nested object
 * to its toBytes. The locale-filtered getters read the lists filled by either path. First name,
 * last printer, print flag, results per page, login flag and last visible group live in memory
 * only and are never serialized.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;

public class User  {
    /**
     * Filled by addCategory or by CategoryBlob fields; getCategories filters it by locale id, and
     * removeCategory edits it together with the groups.
     */
    private ArrayList<ICategory> _categories;
    private ArrayList<ICategoryGroup> _categoryGroups;
    private ArrayList<IUserGroup> _userGroups;
    /**
     * Titles are user groups whose name serves as a per-locale label; getPrivacyTitle reads them,
     * and they are serialized under a different tag from _userGroups.
     */
    private ArrayList<IUserGroup> _privTitles;

    private int mUserId;
    private String mPassword;
    private String mFirstName;
    private String mDelimiters;
    private ArrayList<Language> _languages;
    private ArrayList<String> _printers;
    /**
     * Neither constructor sets this, so it stays 0 until setResultsOnPage is called; it is not
     * part of the byte form.
     */
    private int mResultsOnPage;
    private String mLastLanguageCode;

    private String mArchiveName;
    private String mUserAlias;
    private String mLastPrinterName;
    private boolean mLastDoPrint;
    /**
     * The no-argument constructor starts this as group id 0 with memo CODE_PRIVATE; the other
     * constructor leaves it null until setLastVisibleToUserGroup creates one.
     */
    private IUserGroup mLastVisibleToUserGroup;

    private boolean mIsLoggedIn;

    public User()
    {
        _categoryGroups = new ArrayList<ICategoryGroup>();
        _categories = new ArrayList<ICategory>();
        _userGroups = new ArrayList<IUserGroup>();
        _privTitles = new ArrayList<IUserGroup>();
        _languages = new ArrayList<Language>();
        _printers = new ArrayList<String>();
        mUserId = 0;
        mArchiveName = "";
        mUserAlias = "";
        mPassword = "";
        mLastLanguageCode = "en";
        mLastPrinterName = "";
        mLastDoPrint = false;
        mLastVisibleToUserGroup = new UserGroup();
        mLastVisibleToUserGroup.setId(0);
        mLastVisibleToUserGroup.setMemo("CODE_PRIVATE");
        mIsLoggedIn = false;
        mFirstName = "";
        mDelimiters = "";
    }

    /**
     * Unlike the no-argument constructor, this leaves mLastPrinterName and mLastVisibleToUserGroup
     * null, and stores preflanguage verbatim as the last language code.
     */
    public User(int userid, String archivename, String alias, String password, String preflanguage)
    {
        _categoryGroups = new ArrayList<ICategoryGroup>();
        _categories = new ArrayList<ICategory>();
        _userGroups = new ArrayList<IUserGroup>();
        _privTitles = new ArrayList<IUserGroup>();
        _languages = new ArrayList<Language>();
        _printers = new ArrayList<String>();
        mUserId = userid;
        mArchiveName = archivename;
        mUserAlias = alias;
        mPassword = password;
        mLastLanguageCode = preflanguage;
        mIsLoggedIn = false;
        mFirstName = "";
        mDelimiters = "";
    }

    public boolean isLoggedIn()
    {
        return mIsLoggedIn;
    }

    public void setIsLoggedIn(boolean value)
    {
        mIsLoggedIn = value;
    }

    public int getUserId()
    {
        return mUserId;
    }

    public void setUserId(int value){
        mUserId = value;
    }

    public String getPassword(){
        return mPassword;
    }

    public void setPassword(String value){
        mPassword = value;
    }

    public String getFirstName()  {
        return mFirstName;
    }

    public void setFirstName(String value)  {
        mFirstName = value;
    }

    public String getDelimiters()
    {
        return mDelimiters;
    }

    public void setDelimiters(String value)  {
        mDelimiters = value;
    }

    public int getResultsOnPage() {
        return mResultsOnPage;
    }

    public void setResultsOnPage(int value) {
        mResultsOnPage = value;
    }

    public String getLastLanguageCode(){
        return mLastLanguageCode;
    }
    public void setLastLanguageCode(String value){
        mLastLanguageCode = value;
    }
    public String getArchiveName(){
        return mArchiveName;
    }

    public String getUserAlias(){
        return mUserAlias;
    }


    public void setArchiveName(String value){
        mArchiveName = value;
    }
    public void setUserAlias(String value)
    {
        mUserAlias = value;
    }

    /**
     * Returns a new list of the same group objects whose locale id equals langId exactly, with no
     * language-neutral fallback, unlike getUserGroups.
     */
    public ArrayList<ICategoryGroup> getCategoryGroups(int langId)
    {
        ArrayList<ICategoryGroup> res = new ArrayList<ICategoryGroup>();
        for(int i=0; i<_categoryGroups.size(); i++)
        {
            ICategoryGroup cg = (ICategoryGroup)_categoryGroups.get(i);
            if(cg.getLocaleId()==langId)
                res.add(cg);
        }
        return res;
    }

    public void addCategoryGroup(ICategoryGroup cg)
    {
        _categoryGroups.add(cg);
    }

    /**
     * User groups, privacy titles, languages and printers are left untouched.
     */
    public void clearCategories()
    {
        _categoryGroups.clear();
        _categories.clear();
    }

    /**
     * Removes only the first category with this id from the flat list, then strips the id from
     * every group that lists it, so a category shared by several groups disappears from all of
     * them.
     */
    public void removeCategory(int nCategoryId)
    {
        int i;
        for(i=0; i<_categories.size(); i++)
        {
            if(_categories.get(i).getId()== nCategoryId)
            {
                _categories.remove(i);
                break;
            }
        }

        for(i=0; i<_categoryGroups.size(); i++){
            ICategoryGroup cg = _categoryGroups.get(i);
            if(cg.containsId(nCategoryId))
                cg.delete(nCategoryId);
        }
    }

    /**
     * Only the first group with a matching id is removed; the categories it referenced stay in
     * _categories.
     */
    public void removeCategoryGroup(int categoryGroupId)
    {
        int i;
        for(i=0; i<_categoryGroups.size(); i++)
        {
            if(_categoryGroups.get(i).getId()== categoryGroupId)
            {
                _categoryGroups.remove(i);
                break;
            }
        }
    }


    public void addCategory(ICategory c)
    {
        _categories.add(c);
    }

    public void addLanguage(Language l)
    {
        _languages.add(l);
    }

    public void addUserGroup(IUserGroup u)
    {
        _userGroups.add(u);
    }

    public void addPrivacyTitle(IUserGroup u)
    {
        _privTitles.add(u);
    }

    /**
     * Returns the name of the first title whose locale matches, or an empty string when none does.
     */
    public String getPrivacyTitle(int langId)
    {
        String res = "";
        for (int i=0; i<_privTitles.size(); i++)
        {
            IUserGroup ug = _privTitles.get(i);
            if(ug.getLocaleId()==langId) {
                res = ug.getName();
                break;
            }
        }
        return res;
    }

    public ArrayList<IUserGroup> getUserGroups(int langId)
    {
        ArrayList<IUserGroup> res = new ArrayList<IUserGroup>();
        for (int i=0; i<_userGroups.size(); i++)
        {
            IUserGroup ug = _userGroups.get(i);
            // Locale id 0 marks a language-neutral group, so such groups are returned for every
            // langId alongside the exact matches.
            if((ug.getLocaleId()==langId) || (ug.getLocaleId()==0))
                res.add(ug);
        }
        return res;
    }

    public ArrayList<ICategory> getCategories(int langId)
    {
        ArrayList<ICategory> res = new ArrayList<ICategory>();
        for(int i=0; i<_categories.size(); i++)
        {
            ICategory c = _categories.get(i);
            if(c.getLocaleId()==langId) {
                res.add(c);
            }
        }
        return res;
    }

    public void addPrinter(String printerName)
    {
        _printers.add(printerName);
    }

    /**
     * langId is not consulted: every stored printer name is copied into a fresh list, so callers
     * can modify the result without changing the user's list.
     */
    public ArrayList<String> getPrinters(int langId)
    {
        ArrayList<String> res = new ArrayList<String>();
        for(int i=0; i<_printers.size(); i++)
        {
            res.add(_printers.get(i));
        }
        return res;
    }

    /**
     * Reuses the existing group object, creating one first when the second constructor left it
     * null. Only "en" (1033) and "ru" (1049), matched case-insensitively, set a locale; any other
     * code keeps the previous locale id, and a null langId throws NullPointerException.
     */
    public void setLastVisibleToUserGroup(int userGroupId, String autoNameCode, String langId)
    {
        if(mLastVisibleToUserGroup == null)
            mLastVisibleToUserGroup = new UserGroup();
        mLastVisibleToUserGroup.setId(userGroupId);
        mLastVisibleToUserGroup.setMemo(autoNameCode);
        if(langId.equalsIgnoreCase("en")) {
            mLastVisibleToUserGroup.setLocaleId(1033);
        }
        else if(langId.equalsIgnoreCase("ru")) {
            mLastVisibleToUserGroup.setLocaleId(1049);
        }
    }

    public IUserGroup getLastVisibleToUserGroup()
    {
        return mLastVisibleToUserGroup;
    }

    public void setLastPrinter(String printerName)
    {
        mLastPrinterName = printerName;
    }

    public String getLastPrinter()
    {
        return mLastPrinterName;
    }

    public void setLastDoPrint(boolean value)
    {
        mLastDoPrint = value;
    }
    public boolean getLastDoPrint()
    {
        return mLastDoPrint;
    }

    /**
     * Returns false as soon as a header declares a negative length or one longer than the bytes
     * left; fields applied before that point stay set. Nested blobs whose own parse fails are
     * dropped without failing the whole user.
     */
    public boolean fromBytes(byte[] src)
    {

        // One-element array so the MessageFactory readers can advance the shared read offset
        // across calls.
        int[] pos = new int[1];
        pos[0] = 0;
        int limit = src.length;

        // Stops when fewer bytes remain than a full header, so a trailing fragment shorter than
        // that is ignored.
        while (pos[0] + MessageFactory.FieldOverhead() <= limit) {
            int field = MessageFactory.GetField32(src, pos);
            int len = MessageFactory.GetField32(src, pos);
            FieldType ft = MessageFactory.GetFieldType(field);
            String temp = "";
            if(len < 0 || len > limit - pos[0]) return false;
            // An empty field has no payload to skip, so the loop goes straight to the next header.
            if(len==0) { continue; }
            switch (ft) {
                case DbGo2GetInstanceName:
                    mArchiveName = MessageFactory.GetFieldString(src, len, pos);
                    break;
                case UserId:
                  // A user id must be exactly 4 bytes; any other length is skipped whole so the
                  // offset stays aligned with the next header.
                  if(len!=4) { pos[0] += len; break; }
                    mUserId = MessageFactory.GetField32(src, pos);
                    break;
                case Password: mPassword = MessageFactory.GetFieldString(src, len, pos);
                    break;
                case UserName: mUserAlias = MessageFactory.GetFieldString(src, len, pos);
                    break;
                case LanguageCode: mLastLanguageCode = MessageFactory.GetFieldString(src, len, pos);
                    break;
                case CategoryGroupBlob:
                    byte[] cg = MessageFactory.GetFieldBytes(src, len, pos);
                    ICategoryGroup cgb = new CategoryGroup();
                    if(cgb.fromBytes(cg))
                        addCategoryGroup(cgb);
                    break;
                case CategoryBlob:
                    byte[] cb = MessageFactory.GetFieldBytes(src, len, pos);
                    ICategory c = new Category();
                    if(c.fromBytes(cb)) { addCategory(c); }
                    break;
                case PrivacyBlob:
                    byte[] pb = MessageFactory.GetFieldBytes(src, len, pos);
                    IUserGroup ug = new UserGroup();
                    if(ug.fromBytes(pb)) { addUserGroup(ug); }
                    break;
                case PrivacyTextBlob:
                    byte[] ptb = MessageFactory.GetFieldBytes(src, len, pos);
                    IUserGroup ug2 = new UserGroup();
                    if(ug2.fromBytes(ptb)) { addPrivacyTitle(ug2); }
                    break;
                // Printer names are appended in arrival order, duplicates included.
                case PrinterName:
                    temp = MessageFactory.GetFieldString(src, len, pos);
                    addPrinter(temp);
                    break;
                case MLanguageBlob:
                    byte[] ml = MessageFactory.GetFieldBytes(src, len, pos);
                    Language l = new Language();
                    if(l.fromBytes(ml)) { addLanguage(l); }
                    break;
                case Delimiter: mDelimiters = MessageFactory.GetFieldString(src, len, pos);
                    break;
                default:
                    // Tags this class does not handle are skipped by their declared length, so
                    // they do not break parsing of later fields.
                    pos[0] += len;
            }
        }
        return true;
    }

    /**
     * Each AddField*Pre call appends one encoded chunk to res and grows pos[0] by its size. Fields
     * go out in this fixed order, while fromBytes accepts them in any order.
     */
    public byte[] toBytes()
    {
        ArrayList<byte[]> res = new ArrayList<byte[]>();
        int[] pos = new int[1];
        pos[0] = 0;
        MessageFactory.AddField32Pre(FieldType.UserId, mUserId, res, pos);
        MessageFactory.AddFieldStringPre(FieldType.DbGo2GetInstanceName, mArchiveName, res, pos);
        MessageFactory.AddFieldStringPre(FieldType.UserName, mUserAlias, res, pos);
        MessageFactory.AddFieldStringPre(FieldType.Password, mPassword, res, pos);
        MessageFactory.AddFieldStringPre(FieldType.LanguageCode, mLastLanguageCode, res, pos);
        MessageFactory.AddFieldStringPre(FieldType.Delimiter, mDelimiters, res, pos);

        // Each list element becomes its own field, so a user with two titles and three groups
        // emits two PrivacyTextBlob and three PrivacyBlob fields.
        for(int i=0; i<_privTitles.size(); i++)
        {
            IUserGroup ug = _privTitles.get(i);
            byte[] ugb = ug.toBytes();
            MessageFactory.AddFieldBytesPre(FieldType.PrivacyTextBlob, ugb, res, pos);
        }

        for(int i=0; i<_userGroups.size(); i++)
        {
            IUserGroup ug = _userGroups.get(i);
            byte[] ugb = ug.toBytes();
            MessageFactory.AddFieldBytesPre(FieldType.PrivacyBlob, ugb, res, pos);
        }

        // Languages are written here and read back by fromBytes, but no getter exposes them.
        for(int i=0; i<_languages.size(); i++)
        {
            Language l = _languages.get(i);
            byte[] lb = l.toBytes();
            MessageFactory.AddFieldBytesPre(FieldType.MLanguageBlob, lb, res, pos);
        }

        for(int i=0; i<_categoryGroups.size(); i++)
        {
            ICategoryGroup l = _categoryGroups.get(i);
            byte[] lb = l.toBytes();
            MessageFactory.AddFieldBytesPre(FieldType.CategoryGroupBlob, lb, res, pos);
        }

        for(int i=0; i<_printers.size(); i++)
        {
            String p = _printers.get(i);
            MessageFactory.AddFieldStringPre(FieldType.PrinterName, p, res, pos);
        }

        for(int i=0; i<_categories.size(); i++)
        {
            ICategory c = _categories.get(i);
            byte[] bc = c.toBytes();
            MessageFactory.AddFieldBytesPre(FieldType.CategoryBlob, bc, res, pos);
        }

        // Concatenates the chunks into a buffer sized from pos[0]; for chunks of 12 and 20 bytes,
        // the second is copied at offset 12 into a 32-byte buffer.
        int p = 0; byte[] buf = new byte[pos[0]];
        for(int i=0; i<res.size(); i++)
        {
            System.arraycopy(res.get(i), 0, buf, p, res.get(i).length);
            p+= res.get(i).length;
        }

        return buf;
    }

}
