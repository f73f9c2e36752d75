/*
 * Keeps news articles in one SQLite table, "feeds", with read, seen and archived flags per row,
 * and answers the app's list, count, search and cleanup requests against it. getInstance builds a
 * single shared store and opens it; open must run before any other method, because each one uses
 * db, which stays null until then. Insert and lookup methods compare links in both http and https
 * form, so an article is not stored twice under two schemes. Many list and count methods add
 * "is_read = 0" only when the preferences hide read items, and paged queries use buildLimit with
 * pages of 60 rows.
 */
package com.sollevo.dailiesng.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedStore {
	
	DbHelper dbHelper;
	Context context;
	Preferences prefs;
	
	/**
	 * The same handle serves both reads and writes; the helper fetches it once in open.
	 */
	SQLiteDatabase db;
	static FeedStore instance;
	
	
	/**
	 * The first call creates and opens the store with the given context; later calls return that
	 * same object and ignore their argument.
	 */
	public static FeedStore getInstance(Context c){
		if(null == instance){
			instance = new FeedStore(c);
			instance.open();
		}
		
		return instance;
	}

    /*
    Creates a new instance of this class
     */

	public FeedStore(Context c) {
		context = c;
		prefs = new Preferences(context);
	}

    /*
    Initializes and opens the SQL connection
     */

	public void open(){
		// Each part is created only when it is still null, so calling open again reuses the
		// existing helper and connection.
		if(null == dbHelper)
			dbHelper = new DbHelper(context);
		if(null == db)
			db = dbHelper.getReadableDatabase();
	}

    /*
    Inserts an article into the local database
     */
	
	public void insert(Article article){
		try {
			String httpLink = article.link.trim().replaceAll("^https?://", "http://");
			String httpsLink = article.link.trim().replaceAll("^https?://", "https://");
			if(!exists(httpLink) && !exists(httpsLink)){
				ContentValues values = new ContentValues();
				values.put("link", article.link.trim());
				values.put("title", article.title);
				values.put("description", article.description);
				values.put("content", article.content);
				values.put("time", article.time);
				values.put("author", article.author);
				// The paper is stored as its NewsUtils source code, and the paper queries convert
				// their argument the same way so the values match.
				values.put("paper", NewsUtils.getSourceCode(article.paper));
				values.put("image", article.image);
				values.put("category", article.category);
				db.insert("feeds", null, values);
			}
		} catch (Exception e) {
			// Any failure is only printed, so the caller cannot tell whether the row was written.
			e.printStackTrace();
		}
	}

    /*
    Deletes the non-archived articles that are older than the retention period set in the preferences.
     */

	public void deleteOld(Preferences prefs) {
		// The interval is subtracted from NewsUtils.getTodayMillis(), so it is in the same
		// millisecond units as the time column; zero or less turns cleanup off.
		long retention = prefs.getCleanInterval();
		
		if(retention>0) {
			long when = NewsUtils.getTodayMillis() - retention;
			// Archived rows are excluded, so archiving an article keeps it past the retention
			// period.
			db.delete("feeds", "is_archived = 0 and time <= " + when, null);
		}
	}
	
	public void insertAll(List<Article> list){
		for(Article a : list){
			// insert repeats this check in both http and https form before writing.
			if(!exists(a.link)){
				insert(a);
			}
		}
	}

    /*
    Checks how many unread articles are in the local database
     */
	
	public int countUnread(){
        String sql = "SELECT COUNT(DISTINCT(_id)) FROM feeds";
        // Read rows are counted only when the preferences show read items.
        if(!prefs.isShowReadItems()) {
            sql = sql + " WHERE is_read = 0";
        }

		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		// With no result row, the count stays 0.
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}

    /*
    Returns a page of the articles published since the start of today
     */
	
	public Cursor queryRecent(int page){
		// Grouping by link with distinct rows collapses duplicate links; results are newest first,
		// one page of 60 at a time.
		Cursor c = db.query(true, "feeds", null, 
				"time >= ?" + (prefs.isShowReadItems() ? "" : " and is_read = 0"), new String[]{ NewsUtils.getTodayMillis() +""},
				"link", null, "time DESC", buildLimit(page, 60));
		
		return c;
	}

	public Cursor queryByPaper(int paper, int page){
		// Only _id is returned, so callers load full articles separately, for example through
		// getById.
		Cursor c = db.query(true, "feeds", new String[]{ "_id" },
				"paper = ?" + (prefs.isShowReadItems() ? "" : " and is_read = 0"), new String[]{ NewsUtils.getSourceCode(paper) +""},
				"link", null, "time DESC", buildLimit(page, 60));

		return c;
	}

	public Cursor search(String query, int page){
		// Matches the text anywhere in the title or description; unlike the other list queries,
		// the read-items preference is not applied.
		Cursor c = db.query(true, "feeds", null,
				"title LIKE ? or description LIKE ?", new String[]{ "%" + query + "%", "%" + query + "%" },
				"link", null, "time DESC", buildLimit(page, 60));

		return c;
	}

	public Article getByLink(String link){
		Article a = null;
		// A null link, or a link with no row, gives null; the link must match exactly, with no
		// scheme variants.
		if(null == link)
			return null;

		// When the cursor is empty, null is returned.
		Cursor c = db.query(true, "feeds", null, "link = ?", new String[]{ link }, null, null, null, null);
		if(null != c && c.getCount()>0){
			c.moveToFirst();
			a = new Article(c.getString(c.getColumnIndex("link")), c.getString(c.getColumnIndex("title")),
					c.getString(c.getColumnIndex("description")), c.getString(c.getColumnIndex("content")),
					c.getLong(c.getColumnIndex("time")), c.getString(c.getColumnIndex("author")),
					c.getInt(c.getColumnIndex("paper")), c.getString(c.getColumnIndex("image")),
					c.getString(c.getColumnIndex("category")));
		}
		if(null != c)
			c.close();

		return a;
	}
	
	public Cursor queryRecentHalfHour(int page){
		// 1800000 ms is 30 minutes, so this is a rolling window back from now rather than a fixed
		// day boundary.
		long justNow = System.currentTimeMillis() - 1800000;

		Cursor c = db.query(true, "feeds", null, 
				"time >= ?" + (prefs.isShowReadItems() ? "" : " and is_read = 0"), new String[]{ justNow +""},
				"link", null, "time DESC", buildLimit(page, 60));
		
		return c;
	}

    /*
    Checks if a particular article has been read
     */
	
	public boolean isRead(String link){
		// True when any row with this exact link has is_read set.
		Cursor c = db.query(true, "feeds", null, 
				"link = ? and is_read = 1", new String[]{ link },
				"link", null, null, null);
		
		if(null != c && c.getCount()>0){
			c.close();
			return true;
		}
		if(null != c)
			c.close();
		
		return false;
	}

    /*
    Checks how many articles published since the start of today are currently loaded.
     */
	
	public int countRecent(){
		// Counts the same rows that queryRecent pages through.
		String sql = "SELECT COUNT(DISTINCT(_id)) FROM feeds WHERE time >= "+NewsUtils.getTodayMillis()
                +(prefs.isShowReadItems() ? "" : " and is_read = 0");
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}

	public int countByPaper(int paper){
		// Counts the same rows that queryByPaper pages through.
		String sql = "SELECT COUNT(DISTINCT(_id)) FROM feeds WHERE paper = "+ NewsUtils.getSourceCode(paper)
				+ (prefs.isShowReadItems() ? "" : " and is_read = 0");
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}
	
	public boolean isArchived(String link){
		Cursor c = db.query(true, "feeds", null,
				"link = ? and is_archived = 1", new String[]{ link },
				"link", null, null, null);

		if(null != c && c.getCount()>0){
			c.close();
			return true;
		}
		if(null != c)
			c.close();
		
		return false;
	}
	
	
	public int countRecentHalfHour(){
		// Uses the same 30-minute window as queryRecentHalfHour.
		long justNow = System.currentTimeMillis() - 1800000;
		String sql = "SELECT COUNT(DISTINCT(_id)) FROM feeds WHERE time >= "+ justNow + 
				(prefs.isShowReadItems() ? "" : " and is_read = 0");
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}


	public int countRecentUnseenByPaper(int paper){
		// Combines the unseen flag, the NewsUtils.getTodayMillis() bound and the paper filter.
		String sql = "SELECT COUNT(DISTINCT(_id)) FROM feeds WHERE is_seen = 0 and time >= "+NewsUtils.getTodayMillis()
				+ " and paper = " + NewsUtils.getSourceCode(paper)+
                (prefs.isShowReadItems() ? "" : " and is_read = 0");
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}
	
	
	public void markRead(String link){
		ContentValues c = new ContentValues();
		c.put("is_read", 1);
		// Updates every row that stores this exact link.
		db.update("feeds", c, "link = ?", new String[]{ link });
	}


	public int countUnseenByPaper(int paper){
		// Has no time bound, unlike countRecentUnseenByPaper.
		String sql = "SELECT COUNT(DISTINCT(_id)) FROM feeds WHERE is_seen = 0" + " and paper = " +
				NewsUtils.getSourceCode(paper) + (prefs.isShowReadItems() ? "" : " and is_read = 0");
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}
	
	
	public Article getLatestUnseenWithImage(){
		// In SQL, "image != ''" is not true for NULL, so only rows with a non-empty image qualify;
		// the highest _id is the newest insert.
		String sql = "SELECT _id FROM feeds WHERE image != '' and is_seen = 0 AND time >= "+NewsUtils.getTodayMillis()+" ORDER BY _id  DESC LIMIT 0, 1";
		Cursor cursor = db.rawQuery(sql, null);
		
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			int _id = cursor.getInt(0);
			// The full row is loaded by id before the cursor is closed.
			Article a = getById(_id);
			cursor.close();
			return a;
		}
		if(null != cursor)
			cursor.close();
		
		return null;
	}


	public void archive(String link){
		ContentValues c = new ContentValues();
		c.put("is_archived", 1);
		// The archived flag keeps a row from deleteOld, deleteUnread and deleteRead;
		// deleteBeforeCutoff and deleteAll still remove it.
		db.update("feeds", c, "link = ?", new String[]{ link });
	}
	
	public int countArchived(){
		String sql = "SELECT COUNT(DISTINCT(_id)) FROM feeds WHERE is_archived = 1";
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(null != cursor && cursor.getCount()>0){
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}
	
	public Cursor queryUnseenByPaper(int paper){
		// Returns all matching ids, oldest first, with no page limit.
		Cursor c = db.query(true, "feeds", new String[]{ "_id" }, 
				"is_seen = 0 and paper = "+ NewsUtils.getSourceCode(paper) + (prefs.isShowReadItems() ? "" : " and is_read = 0"), null,
				"link", null, "time ASC", null);
		
		return c;
	}

	public void unarchive(String link){
		ContentValues c = new ContentValues();
		c.put("is_archived", 0);
		db.update("feeds", c, "link = ?", new String[]{ link });
	}

	public Cursor queryUnseen(){
		// Unseen rows since NewsUtils.getTodayMillis(), oldest first, with no page limit.
		Cursor c = db.query(true, "feeds", new String[]{ "_id" },
				"is_seen = 0 AND time >= "+NewsUtils.getTodayMillis() + (prefs.isShowReadItems() ? "" : " and is_read = 0"), null,
				"link", null, "time ASC", null);

		return c;
	}
	
	public Cursor queryArchived(int page){
		// Archived rows are listed whether or not they have been read.
		Cursor c = db.query(true, "feeds", new String[]{ "_id" },
				"is_archived = 1", null,
				"link", null, "time DESC", buildLimit(page, 60));

		return c;
	}
	
	public boolean exists(String link){
		// Builds both scheme forms and matches a row stored under either one.
		String httpLink = link.replaceAll("https?://", "http://");
		String httpsLink = link.replaceAll("https?://", "https://");

		Cursor c = db.query("feeds", null, "link = ? or link = ?", new String[]{ httpLink, httpsLink }, null, null, null);
		
		if(null != c && c.getCount()>0){
			c.close();
			return true;
		}
		if(null != c)
			c.close();
		return false;
	}
	
	public Cursor queryUnseenHalfHour(){
		long justNow = System.currentTimeMillis() - 1800000;
		// Same 30-minute window as queryRecentHalfHour, but only unseen ids, oldest first.
		Cursor c = db.query(true, "feeds", new String[]{ "_id" },
				"is_seen = 0 and time >= "+ justNow + (prefs.isShowReadItems() ? "" : " and is_read = 0"), null,
				"link", null, "time ASC", null);
		
		return c;
	}
	
	public Article getById(int _id){
		// Expects an id taken from an earlier query on this table.
		Cursor c = db.rawQuery("SELECT * FROM feeds WHERE _id = " +_id, null);
		if(null != c){
			c.moveToFirst();
			Article a = new Article(c.getString(c.getColumnIndex("link")), c.getString(c.getColumnIndex("title")),
					c.getString(c.getColumnIndex("description")), c.getString(c.getColumnIndex("content")),
					c.getLong(c.getColumnIndex("time")), c.getString(c.getColumnIndex("author")),
					c.getInt(c.getColumnIndex("paper")), c.getString(c.getColumnIndex("image")),
					c.getString(c.getColumnIndex("category")));
			c.close();
			return a;
		}
		
		return null;
	}
	
	public IgnoreCaseList getCategories(int page){
		IgnoreCaseList categories = new IgnoreCaseList();
		// Pages over the distinct raw category strings, 60 per page.
		Cursor c = db.query(true, "feeds", new String[]{ "category" }, null, null, "category", null,
				null, buildLimit(page, 60));
		
		if(null != c && c.getCount()>0){
			try {
				// The cursor starts before the first row, so moveToNext also reads the first one.
				while(c.moveToNext()){
					String entry = c.getString(0);
					// For example, "Politics (Local)|Sports and Games" splits into two tokens,
					// which become "Politics" and "Sports".
					String[] tokens = entry.split("[|]");
					for(String t : tokens){
						// Keeps only the text before "(" or a standalone "and".
						t = t.split("(\\band\\b)|[(]")[0];
						// Only trimmed names shorter than 22 characters are kept, and duplicates
						// are dropped ignoring case through IgnoreCaseList.
						if(t.trim().length()<22 && !categories.contains(t.trim())
								&& !TextUtils.isEmpty(t.trim()))
							categories.add(t.trim());
					}
				}
			} finally{
				c.close();
			}
			
		}
		
		return categories;
	}
	
	public void markAllSeen(){
		ContentValues c = new ContentValues();
		c.put("is_seen", 1);
		// Clears the unseen state of every row, so all the unseen counts drop to 0.
		db.update("feeds", c, null, null);
	}
	
	
	public Cursor queryByCategories(int page){
		List<String> categories = prefs.getInterests();
		List<String> wordList = new ArrayList<String>();
		
		String selection = null;
        String[] selectionArgs = null;
		
		// With no interests, selection stays null and every row is listed.
		if(categories.size()>0){
            wordList.addAll(categories);
            selectionArgs = new String[categories.size()];
            String tempString = "";

            for (int i = 0; i < categories.size(); i++) {
                tempString += " or category LIKE ?";
                selectionArgs[i] = "%" + wordList.get(i) + "%";
            }

            // substring(4) removes the leading " or "; for example, two interests give "category
            // LIKE ? or category LIKE ?" with arguments "%a%" and "%b%".
            selection = tempString.substring(4);
        }

        Cursor c = db.query(true, "feeds", new String[]{"_id"},
                selection, selectionArgs,
                "link", null, "time DESC", buildLimit(page, 60));

		
		return c;
	}
	
	public void deleteUnread(){
		// Keeps archived rows.
		db.delete("feeds", "is_archived=0 and is_read=0", null);
	}
	
	public void deleteRead(){
		// Keeps archived rows.
		db.delete("feeds", "is_archived=0 and is_read=1", null);
	}
	
	public void unarchiveAll(){
		ContentValues c = new ContentValues();
		c.put("is_archived", 0);
		db.update("feeds", c, "is_archived=1", null);
	}
	
	public void deleteBeforeCutoff(){
		// Removes archived rows too.
		db.delete("feeds", "time < "+NewsUtils.getTodayMillis(), null);
	}
	
	public void deleteAll(){
		db.delete("feeds", null, null);
	}
	
	
	public Cursor queryUnseenByCategories(){
		List<String> categories = prefs.getInterests();
		List<String> wordList = new ArrayList<String>();
		
		String selection = null;
        String[] selectionArgs = null;
		
		// For example, one interest "Tech" gives "(category LIKE ?) and is_seen = 0 and time >=
		// ..." with the argument "%Tech%".
		if(categories.size()>0){
            wordList.addAll(categories);
            selectionArgs = new String[categories.size()];
            String tempString = "(";

            for (int i = 0; i < categories.size(); i++) {
                tempString += " or category LIKE ?";
                selectionArgs[i] = "%" + wordList.get(i) +"%";
            }
            // skip the opening bracket and the leading " or " before re-adding the bracket
            selection = "(" + tempString.substring(5) + ")";
        }
		
		// With no interests, selection is still null here, so every unseen row of today matches.
		selection = (null == selection ? "" : selection + " and ") + "is_seen = 0 and time >= "+NewsUtils.getTodayMillis();
        // The page is fixed at 1, so at most the 60 oldest matching rows are returned.
        Cursor c = db.query(true, "feeds", new String[]{ "_id" },
                selection, selectionArgs,
                "link", null, "time ASC", buildLimit(1, 60));

		return c;
	}

    /*
    Returns limit for queries
     */
	
	String buildLimit(int page, int pageSize){
		// Pages below 1 count as page 1; page 1 gives "0,60" and page 3 gives "120,60", which
		// SQLite reads as offset and row count.
		page = page<1 ? 1 : page;
		page--;
		if(page==0){
			return "0,"+ pageSize;
		} else {
			int offset = page * pageSize;
			return offset +","+ pageSize;
		}
	}
	
	
	
	/**
	 * Caches the readable and writable databases, so repeated calls return the same objects.
	 */
	static class DbHelper extends SQLiteOpenHelper{
		
		SQLiteDatabase readableDb, writableDb;
		Context context;

		DbHelper(Context context) {
			// Raising the version number makes SQLite call onUpgrade the next time the database is
			// opened.
			super(context, "dailiesng", null, 3);
			this.context = context;
		}
		
		@Override
		public SQLiteDatabase getReadableDatabase(){
			if(null == readableDb)
				readableDb = super.getReadableDatabase();
			
			return readableDb;
		}
		
		@Override
		public SQLiteDatabase getWritableDatabase(){
			if(null == writableDb)
				writableDb = super.getWritableDatabase();
			
			return writableDb;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The flag columns default to 0, so new rows start unread, unseen and not archived.
			String createFeeds = "CREATE TABLE IF NOT EXISTS feeds (_id integer primary key autoincrement, paper integer, time integer, link text, title text, description text, content text, image text, author text, category text, is_read integer not null default 0, is_seen integer not null default 0, is_archived integer not null default 0);";
			db.execSQL(createFeeds);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, which loses every stored article, archived ones
            // included.
            if(oldVersion != newVersion) {
                // Delete the old tables
                db.execSQL("DROP TABLE IF EXISTS feeds");

                // Create new ones
                onCreate(db);
            }
		}
		
	}

}
