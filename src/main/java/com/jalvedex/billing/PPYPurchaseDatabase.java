/*
 * Keeps Amazon purchase records in a SQLite database private to the app, one file per user ID,
 * which is opened and given its table on construction. insertPurchase writes one row per purchase
 * request, getAmazonFromDB reads a user's rows back, deletePurchase removes them, and
 * isCurrentUser inspects the first row. All of these share _db until close is called.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.Arrays;

public class PPYPurchaseDatabase {
	
	
	// history
		private static final String DATABASE_NAME = "papaya_inapppurchase_server_verify";
		private static final int DATABASE_VERSION = 1;
		
		static final String PURCHASE_HISTORY_TABLE_NAME = "papaya_inapppurchase_history";
		
		static final String HISTORY_requestID_COL = "requestid";
		static final String HISTORY_userID_COL = "userid";
	    static final String HISTORY_PurchaseToken_COL = "token";
	    static final String HISTORY_SKU_COL = "sku";
	    static final String HISTORY_APPID_COL="appid";
	    static final String HISTORY_AMZ_USERID_COL="amz_userid";
	    static final String HISTORY_ITEMTYPE_COL="itemType";
	    static final String HISTORY_AMZ_APPID_COL="amz_appid";
	    
		

	SQLiteDatabase _db;
	
	private int userid;
	
	protected PPYPurchaseDatabase(int uid){
		this.userid=uid;
		// MODE_PRIVATE limits the file to this app; openOrCreateDatabase reuses an existing file,
		// so rows stored earlier for the same user remain.
		this._db= Papaya.getApplicationContext().openOrCreateDatabase(getDBname(), Context.MODE_PRIVATE, null);
		this.createInitialTables();
	}
	
	
	/**
	 * The file name combines the user ID with the MD5 of the fixed database name, so user 42 gets
	 * inappbilling.42.<md5>.db and each user has a separate file.
	 */
	private String getDBname(){
		String md5 = IOUtils.md5(DATABASE_NAME);
		String fn = LangUtils.format("inappbilling.%d.%s.db", userid, md5);
		return fn;
	}
	
	void createInitialTables(){
		// Seven columns with requestid as the primary key; "if not exists" lets each new instance
		// run this without error.
		createTable("create table if not exists " + PURCHASE_HISTORY_TABLE_NAME + " (" + HISTORY_requestID_COL + " string, " +
				HISTORY_userID_COL + " integer," +
				HISTORY_PurchaseToken_COL +" string,"+
				HISTORY_SKU_COL+" string,"+
				HISTORY_APPID_COL+" string,"+
				HISTORY_AMZ_USERID_COL+" string, "+
				HISTORY_ITEMTYPE_COL+" string, "+
				"primary key(" + HISTORY_requestID_COL + "))"
				);
		

		
	}
	
	public synchronized boolean createTable(String sql) {
		// Returns true only when the statement executes; a null _db or an SQLException gives
		// false, and the SQLException is logged with the SQL text.
		boolean ret = false;
		if (_db == null)
			return ret;
		try {
			_db.execSQL(sql);
			ret = true;
		} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s", sql);
		}
		return ret;
	}
	
	public void insertPurchase(AmazonIAPData amazonIAPData){
		if(_db==null) return;
		try {
			
			Log.i("amazon",LangUtils.format("insert into table values(%s,%s,%s,%s,%s,%s,%s)",
					amazonIAPData.getRequestID(), this.userid, amazonIAPData.getToken(),amazonIAPData.getSKU(),amazonIAPData.getAppID(),amazonIAPData.getAmz_userID(),amazonIAPData.getItemType()));
			Log.v("amazon", "Is table Exist:"+this.isTableExist(PURCHASE_HISTORY_TABLE_NAME));
			// Values are bound by position, so their order must match the column order of the
			// create statement. A second insert with the same request ID breaks the primary key;
			// the exception is caught and logged, and the first row stays.
			String sql = LangUtils.format("insert into %s values(?,?,?,?,?,?,?)", PURCHASE_HISTORY_TABLE_NAME);
			_db.execSQL(sql, new Object[] {amazonIAPData.getRequestID(), this.userid, amazonIAPData.getToken(),amazonIAPData.getSKU(),amazonIAPData.getAppID(),amazonIAPData.getAmz_userID(),amazonIAPData.getItemType()});
		} catch (Exception e) {
				LogUtils.e("Failed to save. %s", e);
		}
		
	}
	
	public void deletePurchase(int userID){
		// The userid column has integer affinity, so SQLite compares the quoted ID as a number.
		_db.execSQL("delete from "+PURCHASE_HISTORY_TABLE_NAME+" where "+HISTORY_userID_COL+" = '"+userID+"'");
		Log.i("Amazon-IAP", "delete from "+PURCHASE_HISTORY_TABLE_NAME+" where "+HISTORY_userID_COL+" = '"+userID+"'");
	}

	public boolean isTableExist(String tabName){
        boolean result = false;
        if(tabName == null){
            return result;
        }
        try {
            // Counts sqlite_master entries of type table with the trimmed name; a null name, a
            // query error or a count of zero gives false.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
            Cursor cursor = _db.rawQuery(sql, new String[] {tabName.trim()});
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count>0){
                    result = true;
                }
            }                
        } catch (Exception e) {
        }
        return result;
    }
	
	
	
	public AmazonIAPData[] getAmazonFromDB(int userID){
		AmazonIAPData[] amz_Data = null;
		
		// All rows are read and filtered by user in Java: the array is sized for every row, then
		// trimmed to the matches, so 5 rows with 2 for this user give length 2. Stored item types
		// are not read, and each result is marked CONSUMABLE; null is returned only when rawQuery
		// yields no cursor.
		Cursor cursor=_db.rawQuery("select * from "+PURCHASE_HISTORY_TABLE_NAME,null);
		 if(cursor!=null)
			 {
			    amz_Data = new AmazonIAPData[cursor.getCount()];
			    int row=0;
			    	while(cursor.moveToNext() ) {
			    		if(Integer.parseInt(cursor.getString(1))==userID)
			    		{
			    			amz_Data[row] = new AmazonIAPData();
			    			amz_Data[row].setRequestID(cursor.getString(0));
			    			amz_Data[row].setUserID(Integer.parseInt(cursor.getString(1)));
			    			amz_Data[row].setToken(cursor.getString(2));
			    			amz_Data[row].setSKU(cursor.getString(3));
			    			amz_Data[row].setAppid(cursor.getString(4));
			    			amz_Data[row].setAmz_userID(cursor.getString(5));
			    			amz_Data[row].setItemType(Item.ItemType.CONSUMABLE);
			    			row++;
			    		}
			    	}
			    amz_Data = Arrays.copyOf(amz_Data, row);
			    
			 }
		 return amz_Data;
	
	}
	
	public void close(){
		
		// Does nothing when _db is null.
		if(_db!=null) _db.close();
	
	}
	//Returns true if the first stored purchase belongs to the given user, otherwise false.
	public boolean isCurrentUser(int userID){
		
		Boolean bool=false;
		Cursor cursor=_db.rawQuery("select * from "+PURCHASE_HISTORY_TABLE_NAME,null);
		// An empty table gives false.
		if(cursor!=null && cursor.moveToFirst()){
	    	if( Integer.parseInt(cursor.getString(1))==userID)
	    	{
	    		bool=true;
	    	}
	    	else{
	    		bool=false;
	    	}
	    }
		
		return bool;
		
	}

}
