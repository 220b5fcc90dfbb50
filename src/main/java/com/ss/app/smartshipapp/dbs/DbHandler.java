/*
 * Keeps a local SQLite store with two tables: notifications (Notis) and saved FbOrder records
 * (FbOrders). Each row is tagged with the signed-in user's id, read from PreferenceDb on every
 * call. The add methods skip the insert when that id is 0, and the paged reads filter by it and
 * return PAGE_SIZE rows at a time, newest first. Any change of version, up or down, drops and
 * recreates both tables, so all stored rows are lost. Cursors are closed before each method
 * returns, and some writes also close the database.
 */
package com.ss.app.smartshipapp.dbs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.app.smartshipapp.model.FbOrder;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.utils.Constants;
import com.ss.app.smartshipapp.utils.PreferenceDb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "SmartShipDb";

    // Notifications table name
    private static final String TABLE_NOTIS = "Notis";

    // Notifications table column names

    private static final String KEY_ID="id";
    private static final String KEY_ORDER_ID="OrderId";
    private static final String KEY_USER_ID="UserId";
    private static final String KEY_MessageType="MessageType";
    private static final String KEY_Message="Message";
    /**
     * CreatedDate is used by both tables. In Notis it holds whatever the Notification supplies. In
     * FbOrders, addFbOrder sets it at insert time, and getAllFbOrders sorts pages by it as text.
     */
    private static final String KEY_CreatedDate="CreatedDate";

    /**
     * Kept only so each call can look up the current user id through PreferenceDb.
     */
    private Context mContext;
    /**
     * Rows per page for both getAllNotis and getAllFbOrders.
     */
    private static int PAGE_SIZE=10;

    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
     * getReadableDatabase or getWritableDatabase call, not here.
     */
    public DbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext=context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as
        // addNotis does. UserId is TEXT, so the reads compare it against the id's string form.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NOTIS + " ("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_ORDER_ID + " INTEGER, "
                + KEY_USER_ID + " TEXT, "
                + KEY_MessageType + " INTEGER, "
                + KEY_Message + " TEXT, "
                + KEY_CreatedDate + " TEXT "
                + ")";
        db.execSQL(CREATE_TABLE);

        // TABLE_FBORDER and the KEY_FB_* names are declared further down, but as static final
        // constants they are already set here. The FeedId column holds FbOrder.getFeedId().
        String CREATE_FB_TABLE = "CREATE TABLE " + TABLE_FBORDER + " ("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_USER_ID + " TEXT, "
                + KEY_FB_ORDER_ID + " TEXT,"
                + KEY_FB_ORDER_FROM_ID + " TEXT,"
                + KEY_FB_ORDER_FROM_NAME + " TEXT,"
                + KEY_FB_ORDER_MESSAGE + " TEXT,"
                + KEY_FB_ORDER_PHONE + " TEXT,"
                + KEY_CreatedDate + " TEXT "
                + ")";
        db.execSQL(CREATE_FB_TABLE);
    }

    /**
     * Drops both tables whatever the old and new versions are, then rebuilds the current schema,
     * so no rows survive an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIS);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FBORDER);

        // Create tables again
        onCreate(db);
    }

    /**
     * Routing a downgrade into onUpgrade replaces SQLiteOpenHelper's default onDowngrade, which
     * throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop and recreate tables the same way as on upgrade
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Inserts one notification for the current user. The row id comes from SQLite, and nothing is
     * written when the stored user id is 0.
     */
    public void addNotis(Notification noti){
        int userId= PreferenceDb.getUserId(mContext);
        if(userId==0){
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_ORDER_ID,noti.getOrderId());
        // The user id is stored as its decimal string to match the TEXT column and the quoted
        // comparison in getAllNotis.
        values.put(KEY_USER_ID,String.valueOf(userId));
        values.put(KEY_MessageType,noti.getMessageType());
        values.put(KEY_Message,noti.getMessage());
        values.put(KEY_CreatedDate,noti.getCreatedDate());

        db.insert(TABLE_NOTIS, null, values);
        // Closes the connection after the insert; the next getWritableDatabase call reopens it.
        db.close(); // Closing database connection
    }

    /**
     * Looks up a row by its id for any user and fills order id, type, message and date. The
     * returned object's id is left unset.
     */
    public Notification getNoti(int id){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NOTIS, new String[] { KEY_ORDER_ID, KEY_MessageType,KEY_Message,KEY_CreatedDate }, KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        // An id with no row gives null.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Notification noti=new Notification();
        // OrderId is read back as text and parsed into a long, mirroring the numeric value
        // addNotis stored.
        noti.setOrderId(Long.parseLong(cursor.getString(0)));
        noti.setMessageType(cursor.getInt(1));
        noti.setMessage(cursor.getString(2));
        noti.setCreatedDate(cursor.getString(3));
        cursor.close();
        return noti;
    }

    /**
     * Counts every Notis row for all users by fetching them and taking the cursor's row count.
     */
    public  int getNotisCount(){
        String countQuery = "SELECT * FROM " + TABLE_NOTIS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public List<Notification> getAllNotis(int pageIndex){
        List<Notification> notis=new ArrayList<Notification>();

        String[] columns = {
                KEY_ID,
                KEY_ORDER_ID,
                KEY_MessageType,
                KEY_Message,
                KEY_CreatedDate
        };

        // pageIndex starts at 1, and 0 or below reads as 1. For example, pageIndex 3 gives
        // "20, 10": skip 20 rows and return the next 10.
        String limit= String.valueOf((pageIndex<1 ? 0 : pageIndex-1)*PAGE_SIZE) + ", " + String.valueOf(PAGE_SIZE);

        // Compares against the user id in quotes, matching the TEXT column. With user id 0 this
        // matches rows stored as "0", which addNotis never writes, so the list is empty.
        String where=KEY_USER_ID+ " = '"+ PreferenceDb.getUserId(mContext)+"'";

        SQLiteDatabase db = this.getWritableDatabase();



        // Sorting by id descending before the limit is applied puts the highest ids on page 1.
        Cursor cursor = db.query(TABLE_NOTIS, columns,where, null, null, null, KEY_ID + " DESC",limit);


        while (cursor.moveToNext()){
            Notification noti=new Notification();
            // Loading the id here lets deleteNotis and updateNotis target the row later.
            noti.setId(cursor.getInt(0));
            noti.setOrderId(Long.parseLong(cursor.getString(1)));
            noti.setMessageType(cursor.getInt(2));
            noti.setMessage(cursor.getString(3));
            noti.setCreatedDate(cursor.getString(4));


            notis.add(noti);
        }
        cursor.close();

        return notis;
    }

    /**
     * Deletes the row whose id equals noti.getId(). The object needs an id loaded, for example
     * from getAllNotis, because getNoti leaves it unset.
     */
    public void deleteNotis(Notification noti) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTIS, KEY_ID + " = ?",
                new String[] { String.valueOf(noti.getId()) });

        db.close();
    }


    /**
     * Rewrites order id, type, message and date of the row with noti.getId(), leaving UserId as it
     * was. Returns the number of rows changed, which is 0 when no id matches.
     */
    public int updateNotis(Notification noti) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ORDER_ID,noti.getOrderId());
        values.put(KEY_MessageType,noti.getMessageType());
        values.put(KEY_Message,noti.getMessage());

        values.put(KEY_CreatedDate,noti.getCreatedDate());
        // updating row
        return db.update(TABLE_NOTIS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(noti.getId())});
    }

    /**
     * Names for the FbOrders table. Its Message column has the same name as the one in Notis, but
     * lives in a separate table.
     */
    private static final String TABLE_FBORDER = "FbOrders";

    private static final String KEY_FB_ORDER_FROM_ID="FbId";
    private static final String KEY_FB_ORDER_FROM_NAME="FbName";
    private static final String KEY_FB_ORDER_MESSAGE="Message";
    private static final String KEY_FB_ORDER_PHONE="PhoneNumber";
    private static final String KEY_FB_ORDER_ID="FeedId";

    /**
     * Saves an order for the current user, storing the five fields read from fbOrder and stamping
     * CreatedDate with the current time formatted by Constants.FirebaseTimeFormat. No unique
     * constraint exists, so a repeated feed id adds another row.
     */
    public void addFbOrder(FbOrder fbOrder){
        int userId= PreferenceDb.getUserId(mContext);
        if(userId==0){
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_FB_ORDER_ID,fbOrder.getFeedId());
        values.put(KEY_FB_ORDER_FROM_ID,fbOrder.getFbId());
        values.put(KEY_FB_ORDER_FROM_NAME,fbOrder.getFrom());
        values.put(KEY_FB_ORDER_MESSAGE,fbOrder.getMessage());
        values.put(KEY_FB_ORDER_PHONE,fbOrder.getPhoneNumber());


        values.put(KEY_USER_ID,String.valueOf(userId));
        values.put(KEY_CreatedDate, Constants.FirebaseTimeFormat.format(new Date()));


        db.insert(TABLE_FBORDER, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Returns true when the current user has at least one FbOrders row with this feed id, and
     * false when no user is set.
     */
    public boolean hasFBOrder(String feedId){
        int userId= PreferenceDb.getUserId(mContext);
        if(userId==0){
            return false;
        }

        String countQuery = "SELECT * FROM " + TABLE_FBORDER + " WHERE "+ KEY_USER_ID +" = ? AND "+KEY_FB_ORDER_ID+ " = ?";
        SQLiteDatabase db = this.getReadableDatabase();

        // String.valueOf turns a null feedId into the text "null", so such a call looks for that
        // literal value.
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(userId), String.valueOf(feedId) });

        boolean result=cursor.getCount()>0;

        cursor.close();

        return result;
    }

    /**
     * Removes every row of the current user with this feed id, covering duplicates too. It does
     * nothing when no user is set.
     */
    public void deleteFBOrder(String feedId){
        int userId= PreferenceDb.getUserId(mContext);
        if(userId==0){
            return;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        db.delete(TABLE_FBORDER, KEY_USER_ID+ " = ? AND "+KEY_FB_ORDER_ID+" = ? ",
                new String[] { String.valueOf(userId), feedId });
    }

    /**
     * Returns one page of the current user's saved orders. CreatedDate is TEXT, so rows are
     * ordered by the string order of the stored format.
     */
    public ArrayList<FbOrder> getAllFbOrders(int pageIndex){
        ArrayList<FbOrder> fbOrders=new ArrayList<>();

        String[] columns = {
                KEY_FB_ORDER_ID,
                KEY_FB_ORDER_FROM_ID,
                KEY_FB_ORDER_FROM_NAME,
                KEY_FB_ORDER_MESSAGE,
                KEY_FB_ORDER_PHONE,
                KEY_CreatedDate,
        };

        // Same paging as getAllNotis: pageIndex 2 gives "10, 10", which skips 10 rows and returns
        // the next 10.
        String limit= String.valueOf((pageIndex<1 ? 0 : pageIndex-1)*PAGE_SIZE) + ", " + String.valueOf(PAGE_SIZE);

        String where=KEY_USER_ID+ " = '"+ PreferenceDb.getUserId(mContext)+"'";

        SQLiteDatabase db = this.getWritableDatabase();



        Cursor cursor = db.query(TABLE_FBORDER, columns,where, null, null, null, KEY_CreatedDate + " DESC",limit);


        while (cursor.moveToNext()){
            FbOrder fbOrder=new FbOrder();
            // Marks each order as one loaded from the local store.
            fbOrder.setSave(true);
            fbOrder.setFeedId(cursor.getString(0));
            fbOrder.setFbId(cursor.getString(1));
            fbOrder.setFrom(cursor.getString(2));
            fbOrder.setMessage(cursor.getString(3));
            fbOrder.setPhoneNumber(cursor.getString(4));
            // The CreatedDate column fills the object's createdTime.
            fbOrder.setCreatedTime(cursor.getString(5));
            fbOrders.add(fbOrder);
        }
        cursor.close();

        return fbOrders;
    }

    /**
     * Returns early when there is no user. Otherwise it deletes the current user's rows in FbOrders.
     */
    public void deleteAllFbOrder(){
        int userId= PreferenceDb.getUserId(mContext);
        if(userId==0){
            return;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        db.delete(TABLE_FBORDER, KEY_USER_ID+ " = ?", new String[] { String.valueOf(userId) });
    }
}
