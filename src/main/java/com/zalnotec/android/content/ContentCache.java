/*
 * Reads rows of the SQLite database ContentCache.db into ContentItem objects, each with its
 * ContentFile rows. Both public lookups go through getContent. getContent adds the store filter,
 * runs one query on Content and one per row on ContentFile, then closes the database before
 * returning, so every call opens it again.
 */
package com.zalnotec.android.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The local store of content. The store "" stands for every store.
 */
public class ContentCache extends SQLiteOpenHelper
{
    private String store;
    
    public ContentCache(Context context, String store)
    {
        // Database version 1; onCreate runs only when the database file does not exist yet.
        super(context, "ContentCache.db", null, 1);
        this.store = store;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // getContent and getFiles read columns by position, so their indexes follow the column
        // order declared here.
        db.execSQL("CREATE TABLE Content (ContentId INTEGER PRIMARY KEY, RootContentId INTEGER, "
            + "Name TEXT, Author TEXT, Store TEXT, ContentType TEXT, Duration INTEGER)");
        db.execSQL("CREATE TABLE ContentFile (ContentId INTEGER, Name TEXT, Type TEXT, Length INTEGER)");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
    
    /**
     * A null root content id gives the top-level items.
     */
    public ContentItem[] getContentByRootContentId(Long rootContentId)
    {
        return getContent(rootContentId == null ? "RootContentId IS NULL" : "RootContentId = ?", rootContentId);
    }
    
    public ContentItem getContentItem(Long contentId)
    {
        ContentItem[] items = getContent("ContentId = ?", contentId);
        return items.length > 0 ? items[0] : null;
    }
    
    /**
     * Arguments are added in the order their placeholders appear: the id first, then the store.
     * Example: root 5 in store "Music" gives "RootContentId = ? AND Store = ?" with ["5",
     * "Music"]. A null root gives "RootContentId IS NULL" with only ["Music"].
     */
    private ContentItem[] getContent(String selection, Long id)
    {
        ArrayList<String> arguments = new ArrayList<String>();
        if (id != null)
        {
            arguments.add(id.toString());
        }
        if (!store.equals(""))
        {
            selection += " AND Store = ?";
            arguments.add(store);
        }
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ContentItem> items = new ArrayList<ContentItem>();
        // A null projection returns every column in table order, and rows come back sorted by
        // ContentId.
        Cursor cursor = db.query("Content", null, selection,
            arguments.toArray(new String[arguments.size()]), null, null, "ContentId");
        while (cursor.moveToNext())
        {
            Long contentId = cursor.getLong(0);
            // A null RootContentId stays null, marking a top-level item; children are not loaded
            // here.
            items.add(new ContentItem(contentId, cursor.isNull(1) ? null : cursor.getLong(1),
                cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getLong(6), getFiles(db, contentId)));
        }
        cursor.close();
        // Must come after every getFiles call, because those reuse the same open database.
        close();
        return items.toArray(new ContentItem[items.size()]);
    }
    
    private ContentFile[] getFiles(SQLiteDatabase db, Long contentId)
    {
        ArrayList<ContentFile> files = new ArrayList<ContentFile>();
        Cursor cursor = db.query("ContentFile", null, "ContentId = ?",
            new String[] { contentId.toString() }, null, null, null);
        while (cursor.moveToNext())
        {
            // Index 1 is Name, 2 is Type and 3 is Length; the content id passed in is reused
            // rather than read from the row.
            files.add(new ContentFile(contentId, cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
        }
        cursor.close();
        return files.toArray(new ContentFile[files.size()]);
    }
}
