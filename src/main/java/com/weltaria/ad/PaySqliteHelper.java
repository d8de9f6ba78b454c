/*
 * Keeps payment orders in a local SQLite table, one row per order number, and tracks each order
 * with two codes: status for the client side and serverStatus for the server side (0 is the column
 * default, 1 is set on success and 2 on failure by updateStatus). Rows are added with insert,
 * moved along by updateStatus, and found again by three queries that select orders by stage.
 * getInstance hands out one shared helper, and the synchronized instance methods lock on that
 * helper. backupDatabase copies the raw database file to app-specific external storage.
 */
package com.weltaria.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.weltaria.common.UserApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaySqliteHelper extends SQLiteOpenHelper {

    public final static String TAG = "PaySqlite";
    //默认版本号
    private final static int DATABASE_VERSION = 2;
    //数据库名
    private final static String DATABASE_NAME = "DobestPay.db";
    //表名
    private final static String TABLE_NAME = "PayInfo";
    //字段名
    private final static String[] COLUMNS = new String[]{"orderNum","pltOrderNum","productId","productPrice","productDesc","status","serverStatus","createTime","statusMsg"};
    //创建表的语句
    private final static String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" +
            COLUMNS[0] + " VARCHAR(128) PRIMARY KEY not null," +
            COLUMNS[1] + " VARCHAR(128) not null, " +
            COLUMNS[2] + " VARCHAR(128) not null, " +
            COLUMNS[3] + " REAL, " +
            COLUMNS[4] + " VARCHAR(256) not null, " +
            COLUMNS[5] + " INTEGER default 0, " +
            COLUMNS[6] + " INTEGER default 0, " +
            COLUMNS[7] + " TEXT not null, " +
            COLUMNS[8] + " VARCHAR(256) );";

    /**
     * Created lazily by getInstance and never cleared here.
     */
    private static PaySqliteHelper instance = null;

    /**
     * Synchronized so racing first calls build only one helper. A null context falls back to
     * UserApp.curApp(); the context is used only on the first call, and later calls return the
     * existing helper whatever they pass.
     */
    public static synchronized PaySqliteHelper getInstance(Context context) {
        if(context == null){
            context = UserApp.curApp();
        }
        if (instance == null) {
            instance = new PaySqliteHelper(context);
        }
        return instance;
    }

    /**
     * 第一次创建数据库时调用的构造函数
     * @param context context
     */
    public PaySqliteHelper(Context context) {
        // Fixed file name and version 2; the database is opened, and onCreate or onUpgrade run,
        // only on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 数据库文件在指定路径
     */
    public PaySqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // getInstance does not use this constructor, so a helper built here is separate from the
        // shared one.
        super(context, name, factory, version);
    }

    /**
     * Runs only when the database file does not exist yet and creates the full current schema,
     * statusMsg included, so new installs never pass through onUpgrade.
     */
    @Override
    /**
     * 首次创建数据库的时候调用，一般在这里创建数据库表
     */
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        UserApp.LogD(TAG,"创建数据库");
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Version 1 tables lack statusMsg (COLUMNS[8]), so upgrading from 1 adds it with existing rows
     * left null; any other old version runs no SQL here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        UserApp.LogD(TAG, String.format("数据库老版本:%d,新版本:%d", oldVersion, newVersion));
        if (oldVersion == 1 && newVersion > 1) {
            String sql = String.format("ALTER TABLE '%s' ADD  '%s' VARCHAR(256) ", TABLE_NAME, COLUMNS[8]);
            sqLiteDatabase.execSQL(sql);
        }
    }

    /**
     * Stores every record field except createTime, which is stamped with currentTime().
     * SQLiteDatabase.insert signals failure, such as a repeated orderNum or a null in a not-null
     * column, by returning -1 rather than throwing, so such a row is not written and no exception
     * reaches the caller.
     */
    public void insert(PayRecord record){
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], record.orderNum);
        values.put(COLUMNS[1], record.pltOrderNum);
        values.put(COLUMNS[2], record.productId);
        values.put(COLUMNS[3], record.productPrice);
        values.put(COLUMNS[4], record.productDesc);
        values.put(COLUMNS[5], record.status);
        values.put(COLUMNS[6], record.serverStatus);
        values.put(COLUMNS[7], currentTime());
        values.put(COLUMNS[8], record.statusMsg);
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Events for updateStatus; PAYSTART matches none of its branches, so it applies only the
     * message and platform order number.
     */
    public enum PayStatus{PAYSTART,PAYFAIL,PAYSUCCESS,PAYOVER};

    /**
     * Empty strings in these overloads mean keep the stored statusMsg and pltOrderNum.
     */
    public boolean updateStatus(String orderNum,PayStatus status) {
        return updateStatus(orderNum, status, "", "");
    }

    public boolean updateStatus(String orderNum,PayStatus status,String statusMsg) {
        return updateStatus(orderNum, status, statusMsg, "");
    }

    /**
     * Loads the row, edits the in-memory copy, then writes pltOrderNum, status, serverStatus and
     * statusMsg back in one UPDATE; synchronized so two updates through this helper cannot
     * interleave between the read and the write. Returns false only when no row has this order
     * number. Trace: a row at (status 0, serverStatus 0) goes to (0, 1) on PAYSUCCESS and shows up
     * in queryServerCompletedPending, then to (1, 1) on PAYOVER and leaves all three queries.
     */
    public synchronized boolean updateStatus(String orderNum,PayStatus status,String statusMsg,String pltOrderNum) {
        List<PayRecord> records = queryByOrderNum(orderNum);
        if(records.size() == 0) {
            UserApp.LogD(TAG,String.format("查询订单号%s为空", orderNum));
            return false;
        }
        // orderNum is the primary key, so the list holds at most this one row.
        PayRecord record = records.get(0);
        // PAYFAIL sets both codes to 2; PAYSUCCESS touches only serverStatus and PAYOVER only
        // status, so those two can arrive in either order.
        if(status == PayStatus.PAYFAIL) {
            record.status = 2;
            record.serverStatus = 2;
            UserApp.LogD(TAG, "支付失败");
        } else if(status == PayStatus.PAYSUCCESS) {
            record.serverStatus = 1;
            UserApp.LogD(TAG, "服务器返回成功");
        } else if(status == PayStatus.PAYOVER) {
            record.status = 1;
            UserApp.LogD(TAG, "游戏回调获取道具成功，支付过程结束");
        }
        // A platform order number is filled in once: a stored non-empty one is never replaced, and
        // an empty argument never clears it.
        if(record.pltOrderNum == null || record.pltOrderNum.length() == 0) {
            if(pltOrderNum != null && pltOrderNum.length() > 0)
                record.pltOrderNum = pltOrderNum;
        }
        if(statusMsg != null && statusMsg.length() > 0) {
            record.statusMsg = statusMsg;
        }

        SQLiteDatabase db = getWritableDatabase();
        String sql = "update " + TABLE_NAME + " set " +
                        COLUMNS[1] + " = ?, " +
                        COLUMNS[5] + " = ?, " +
                        COLUMNS[6] + " = ?, " +
                        COLUMNS[8] + " = ? where " +
                        COLUMNS[0] + " = ?";
        UserApp.LogD(TAG, String.format("数据库修改本地状态:%s",sql));
        // Argument order must follow the placeholders: pltOrderNum, status, serverStatus,
        // statusMsg, then orderNum for the WHERE clause.
        db.execSQL(sql, new Object[]{record.pltOrderNum,record.status,record.serverStatus,record.statusMsg,record.orderNum});
        return true;
    }

    /**
     * Not synchronized, unlike the other queries. String.valueOf turns a null order number into
     * the text "null", which is then searched for as a key.
     */
    public List<PayRecord> queryByOrderNum(String orderNum){
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        String sql = "select * from " + TABLE_NAME + " where " + COLUMNS[0] + " = ?";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(orderNum)});
        List<PayRecord> recordList = new ArrayList<>();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PayRecord record = new PayRecord();
            record.orderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[0]));
            record.pltOrderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[1]));
            record.productId = cursor.getString(cursor.getColumnIndex(COLUMNS[2]));
            record.productPrice = cursor.getFloat(cursor.getColumnIndex(COLUMNS[3]));
            record.productDesc = cursor.getString(cursor.getColumnIndex(COLUMNS[4]));
            record.status = cursor.getInt(cursor.getColumnIndex(COLUMNS[5]));
            record.serverStatus = cursor.getInt(cursor.getColumnIndex(COLUMNS[6]));
            record.createTime = cursor.getString(cursor.getColumnIndex(COLUMNS[7]));
            record.statusMsg = cursor.getString(cursor.getColumnIndex(COLUMNS[8]));
            recordList.add(record);
            cursor.moveToNext();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        return recordList;
    }

    /**
     * 返回本地未知状态的记录
     * @param productId productId
     */
    public synchronized List<PayRecord> queryPendingByProductId(String productId) {
        UserApp.LogD(TAG, "开始查询\"客户端未完成\"订单.");
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        String sql = "select * from " + TABLE_NAME + " where " +
                COLUMNS[2] + " = ? and " +
                COLUMNS[5] + " = 0";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(productId)});

        List<PayRecord> recordList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PayRecord record = new PayRecord();
            record.orderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[0]));
            record.pltOrderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[1]));
            record.productId = cursor.getString(cursor.getColumnIndex(COLUMNS[2]));
            record.productPrice = cursor.getFloat(cursor.getColumnIndex(COLUMNS[3]));
            record.productDesc = cursor.getString(cursor.getColumnIndex(COLUMNS[4]));
            record.status = cursor.getInt(cursor.getColumnIndex(COLUMNS[5]));
            record.serverStatus = cursor.getInt(cursor.getColumnIndex(COLUMNS[6]));
            record.createTime = cursor.getString(cursor.getColumnIndex(COLUMNS[7]));
            record.statusMsg = cursor.getString(cursor.getColumnIndex(COLUMNS[8]));
            recordList.add(record);
            UserApp.LogD(TAG, "客户端未完成订单:" + record);
            cursor.moveToNext();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        return recordList;
    }

    /**
     * 返回平台已完成但是本地未完成的记录
     */
    public synchronized List<PayRecord> queryServerCompletedPending() {
        UserApp.LogD(TAG, "开始查询\"平台已完成，客户端未完成\"订单.");
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        String sql = "select * from " + TABLE_NAME + " where " +
                COLUMNS[5] + " = 0 and " +
                COLUMNS[6] + " = 1";
        Cursor cursor = db.rawQuery(sql,null);
        List<PayRecord> recordList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PayRecord record = new PayRecord();
            record.orderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[0]));
            record.pltOrderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[1]));
            record.productId = cursor.getString(cursor.getColumnIndex(COLUMNS[2]));
            record.productPrice = cursor.getFloat(cursor.getColumnIndex(COLUMNS[3]));
            record.productDesc = cursor.getString(cursor.getColumnIndex(COLUMNS[4]));
            record.status = cursor.getInt(cursor.getColumnIndex(COLUMNS[5]));
            record.serverStatus = cursor.getInt(cursor.getColumnIndex(COLUMNS[6]));
            record.createTime = cursor.getString(cursor.getColumnIndex(COLUMNS[7]));
            record.statusMsg = cursor.getString(cursor.getColumnIndex(COLUMNS[8]));
            recordList.add(record);
            UserApp.LogD(TAG, String.format("平台已完成，客户端未完成订单:%s", record));
            cursor.moveToNext();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        return recordList;
    }

    /**
     * 返回平台未完成的订单
     */
    public synchronized List<PayRecord> queryUnfinishedOrders() {
        UserApp.LogD(TAG, "开始查询\"平台未完成\"订单.");
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        String sql = "select * from " + TABLE_NAME + " where " +
                COLUMNS[5] + " = 0 and " +
                COLUMNS[6] + " = 0";
        Cursor cursor = db.rawQuery(sql,null);
        List<PayRecord> recordList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PayRecord record = new PayRecord();
            record.orderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[0]));
            record.pltOrderNum = cursor.getString(cursor.getColumnIndex(COLUMNS[1]));
            record.productId = cursor.getString(cursor.getColumnIndex(COLUMNS[2]));
            record.productPrice = cursor.getFloat(cursor.getColumnIndex(COLUMNS[3]));
            record.productDesc = cursor.getString(cursor.getColumnIndex(COLUMNS[4]));
            record.status = cursor.getInt(cursor.getColumnIndex(COLUMNS[5]));
            record.serverStatus = cursor.getInt(cursor.getColumnIndex(COLUMNS[6]));
            record.createTime = cursor.getString(cursor.getColumnIndex(COLUMNS[7]));
            record.statusMsg = cursor.getString(cursor.getColumnIndex(COLUMNS[8]));
            recordList.add(record);
            UserApp.LogD(TAG, "平台未完成订单：" + record);
            cursor.moveToNext();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        cursor.close();
        return recordList;
    }

    /**
     * A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the text uses the
     * device's default time zone and carries no zone marker.
     */
    public static String currentTime(){
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Copies the raw database file byte for byte, and does nothing without a context or when the
     * file is missing. The target is DobestPay.db in the Downloads folder of the app-specific
     * external files directory of UserApp.curApp(), not of the given context, and an earlier
     * backup is overwritten. Errors are printed, not thrown.
     */
    public static void backupDatabase(Context context){
        if(context == null)
            return;
        File inFile = context.getDatabasePath(DATABASE_NAME);
        if(!inFile.exists())
            return;
        File outFile = new File(UserApp.curApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) +"/", DATABASE_NAME);
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            outFile.createNewFile();
            inChannel = new FileInputStream(inFile).getChannel();
            outChannel = new FileOutputStream(outFile).getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Both channels are closed whether or not the copy failed; closing a channel also
            // closes the stream it came from.
            try
            {
                if(inChannel != null)
                    inChannel.close();
                if(outChannel != null)
                    outChannel.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
