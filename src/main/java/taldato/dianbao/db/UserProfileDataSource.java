/*
 * Persists user profiles in the table_user_profile SQLite table through a shared
 * MainDbSqliteHelper. AddUserProfile writes a profile as an insert-or-update keyed by name. It
 * calls InnerIsUserProfileExist on the same open database to choose between the two. The readers
 * look a row up by name or by userId, or list every stored name. Each public method gets a
 * database from the helper and closes the helper in its finally block, so every call opens and
 * releases the database on its own. Errors in the public methods are logged rather than thrown, so
 * callers get an empty list or a struct left at its defaults instead of an exception.
 */
package taldato.dianbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import taldato.dianbao.taldato.DianbaoApplication;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class UserProfileDataSource {
	/**
	 * Shared helper passed in by the caller; because every public method closes it when finished,
	 * the next call reopens the database through getWritableDatabase.
	 */
	private MainDbSqliteHelper dbHelper = null;
	public final Semaphore mutex = new Semaphore(1, true);
	
	public UserProfileDataSource(Context context,MainDbSqliteHelper dbHelper) {
	    this.dbHelper = dbHelper;
	}
	
	/**
	 * Saves the profile as one row. When a row with the same name exists it is overwritten,
	 * otherwise a new row is inserted, so name acts as the key and saving twice under one name
	 * still leaves one row. Failures are logged and swallowed.
	 */
	public void AddUserProfile(UserProfileStruct profile)
	{
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		try
		{
			if (db == null)
				return;
	      
	    	ContentValues values = new ContentValues();
	    	values.put("name",profile.name);
	        values.put("trueName",profile.trueName);
	        values.put("nickName",profile.nickName);
	        values.put("englishName",profile.englishName);
	        values.put("imToken",profile.imToken);
	    	values.put("sex",profile.sex);
	    	// A null birthday is stored as "0", the same value UserProfileStruct starts with, so
	    	// reading it back yields "0" rather than null.
	    	values.put("birthday",profile.birthday==null?"0":profile.birthday);
	    	values.put("email",profile.email);
	    	values.put("phone",profile.phone);
	    	// Null dates are stored as an empty string, which the readers turn back into null;
	    	// other dates are written as text with IsoDateFormat.
	    	values.put("createTime",profile.createTime==null?"":DianbaoApplication.IsoDateFormat.format(profile.createTime));
	    	values.put("address",profile.address);
	    	values.put("photo",profile.photo);
	        values.put("bloodType",profile.bloodType);
	        values.put("star",profile.star);
	        values.put("education",profile.education);
	    	values.put("cellphone",profile.cellPhone);
	    	values.put("city",profile.city);
	    	values.put("profession",profile.profession);
	    	values.put("signature",profile.signature);
	    	values.put("coins",profile.coins);
	    	values.put("vipLevel",profile.vipLevel);
	    	values.put("vipStartDate",profile.vipStartDate==null?"":DianbaoApplication.IsoDateFormat.format(profile.vipStartDate));
	    	values.put("vipEndDate",profile.vipEndDate==null?"":DianbaoApplication.IsoDateFormat.format(profile.vipEndDate));
			values.put("inviteCode",profile.inviteCode);
	    	values.put("golds",profile.golds);
	    	values.put("userId",profile.userId);
	    	
	    	// Must run before dbHelper.close in the finally block, since it queries the database
	    	// object opened above instead of opening its own.
	    	boolean isExist = InnerIsUserProfileExist(db,profile.name);
	    	if(isExist)
	    	{
	    		// The update matches on name only, and the values include name itself, so that
	    		// column is rewritten with the same value.
	    		db.update("table_user_profile",  							values, 
	    					 "name =?",         
	    					 new String[] {profile.name});	    		
	    	}else{
			   // 插入表中    	    	
			   db.insert("table_user_profile", null, values);
	    	}  	 
	    	
		}
		catch (Exception ex) {
			String s = ex.getLocalizedMessage();
			Log.e("SQLiteDatabase", s+ex.getLocalizedMessage());	
        } finally {
        	dbHelper.close();
        }
	}
	
	/**
	 * Reads the first row whose name equals userName into a fresh struct. When no row matches or
	 * the database is null, the struct keeps its field defaults, such as name "" and userId 0.
	 * When a step throws, the struct keeps the fields filled so far.
	 */
	public UserProfileStruct GetUserProfile(String userName)
	{
		UserProfileStruct result = new UserProfileStruct();
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		try
		{
			if (db == null)
				return result;      				
			
			// The column order here fixes the cursor indexes read below: 0 is name, 4 imToken, 5
			// sex, 9 createTime, 21 and 22 the VIP dates, 25 userId. Reordering this list means
			// renumbering every getter.
			Cursor cursor = db.query("table_user_profile", 
					  new String[]{"name","trueName","nickName","englishName","imToken",
	                  "sex","birthday","email","phone","createTime",
	                  "address","photo","bloodType","star","education",
					  "cellphone","city","profession","signature","coins",
					  "vipLevel","vipStartDate","vipEndDate","inviteCode","golds",
					  "userId"}, 
					  "name =?", 
					  new String[]{userName}, 
					  null, null, null, null); 
	      //判断游标是否为空 
			if (cursor != null) {
			  try {
		      //游标是否为第一项
	          if (cursor.moveToFirst()) {
	        	  result.name  = cursor.getString(0);
		          result.trueName  = cursor.getString(1);
		          result.nickName  = cursor.getString(2);
		          result.englishName = cursor.getString(3);
		          result.sex= cursor.getInt(5);
		          result.imToken  = cursor.getString(4);
		          result.birthday  = cursor.getString(6);
		          result.email  = cursor.getString(7);
		          result.phone  = cursor.getString(8);
		          // An empty string maps back to null, matching how AddUserProfile stores a null
		          // date; other text is parsed with RemoteDateFormat. A ParseException goes to the
		          // outer catch, leaving the later fields at their defaults.
		          result.createTime  = (cursor.getString(9).length()==0)?null:DianbaoApplication.RemoteDateFormat.parse(cursor.getString(9));
		          result.address  = cursor.getString(10);
		          result.photo  = cursor.getString(11);
		          result.bloodType  = cursor.getString(12);
		          result.star  = cursor.getString(13);
		          result.education  = cursor.getString(14);
		          result.cellPhone  = cursor.getString(15);
		          result.city  = cursor.getString(16);
		          result.profession  = cursor.getString(17);
		          result.signature  = cursor.getString(18);
		          result.coins = cursor.getInt(19);
		          result.vipLevel = cursor.getInt(20);
		          result.vipStartDate  = (cursor.getString(21).length()==0)?null:DianbaoApplication.RemoteDateFormat.parse(cursor.getString(21));
		          result.vipEndDate  = (cursor.getString(22).length()==0)?null:DianbaoApplication.RemoteDateFormat.parse(cursor.getString(22));
		          result.inviteCode  = cursor.getString(23);
		          result.golds= cursor.getInt(24);		          
		          result.userId = cursor.getInt(25);
	          }
	 	      // 关闭游标，释放资源 
			  } finally {
	          // Closed in an inner finally, so the cursor is released even when a parse fails and
	          // before the outer catch logs the error.
	          cursor.close();        			
			  }
			}
	
					
		}catch (Exception ex) {
			String s = ex.getLocalizedMessage();
			Log.e("SQLiteDatabase", s+ex.getLocalizedMessage());	
        } finally {
        	dbHelper.close();
        }
		return result;
	}
	
	/**
	 * Same read as GetUserProfile but matched on the userId column; the id is passed as a text
	 * argument, e.g. 42 becomes "42".
	 */
	public UserProfileStruct GetUserProfileByUserId(int userId)
	{
		UserProfileStruct result = new UserProfileStruct();
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		try
		{
			if (db == null)
				return result;      				
			
			Cursor cursor = db.query("table_user_profile", 
					  new String[]{"name","trueName","nickName","englishName","imToken",
	                  "sex","birthday","email","phone","createTime",
	                  "address","photo","bloodType","star","education",
					  "cellphone","city","profession","signature","coins",
					  "vipLevel","vipStartDate","vipEndDate","inviteCode","golds",
					  "userId"}, 
					  "userId =?", 
					  new String[]{Integer.toString(userId)}, 
					  null, null, null, null); 
	      //判断游标是否为空 
			if (cursor != null) {
			  try {
		      //游标是否为第一项
	          if (cursor.moveToFirst()) {
	        	  result.name  = cursor.getString(0);
		          result.trueName  = cursor.getString(1);
		          result.nickName  = cursor.getString(2);
		          result.englishName = cursor.getString(3);
		          result.sex= cursor.getInt(5);
		          result.imToken  = cursor.getString(4);
		          result.birthday  = cursor.getString(6);
		          result.email  = cursor.getString(7);
		          result.phone  = cursor.getString(8);
		          result.createTime  = (cursor.getString(9).length()==0)?null:DianbaoApplication.RemoteDateFormat.parse(cursor.getString(9));
		          result.address  = cursor.getString(10);
		          result.photo  = cursor.getString(11);
		          result.bloodType  = cursor.getString(12);
		          result.star  = cursor.getString(13);
		          result.education  = cursor.getString(14);
		          result.cellPhone  = cursor.getString(15);
		          result.city  = cursor.getString(16);
		          result.profession  = cursor.getString(17);
		          result.signature  = cursor.getString(18);
		          result.coins = cursor.getInt(19);
		          result.vipLevel = cursor.getInt(20);
		          result.vipStartDate  = (cursor.getString(21).length()==0)?null:DianbaoApplication.RemoteDateFormat.parse(cursor.getString(21));
		          result.vipEndDate  = (cursor.getString(22).length()==0)?null:DianbaoApplication.RemoteDateFormat.parse(cursor.getString(22));
		          result.inviteCode  = cursor.getString(23);
		          result.golds= cursor.getInt(24);		          
		          result.userId = cursor.getInt(25);
	          }
	 	      // 关闭游标，释放资源 
			  } finally {
	          cursor.close();        			
			  }
			}
	
					
		}catch (Exception ex) {
			String s = ex.getLocalizedMessage();
			Log.e("SQLiteDatabase", s+ex.getLocalizedMessage());	
        } finally {
        	dbHelper.close();
        }
		return result;
	}		
	
	/**
	 * Collects the name column of every row, in the order the query returns them; an empty table
	 * or a null database gives an empty list.
	 */
	public ArrayList<String> GetUserNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		 SQLiteDatabase db=dbHelper.getWritableDatabase();
		 
		 try
		 {
		      if (db == null)
		    	  return result;   
		      
		      Cursor cursor = db.query("table_user_profile", new String[]{"name"}, null, null, null, null, null, null); 
		      //判断游标是否为空 
		      if (cursor != null) {
		          //游标是否为第一项
		          if (cursor.moveToFirst()) {            
		              do{
		            	  result.add(cursor.getString(0));
		              }while (cursor.moveToNext());
		          }
		      // 关闭游标，释放资源 
		          cursor.close();        			
		      
		      }
			}
			catch (Exception ex) {
				String s = ex.getLocalizedMessage();
				Log.e("SQLiteDatabase", s+ex.getLocalizedMessage());	
	        } finally {
	        	dbHelper.close();
	        }
			return result;
	}
	
	/**
	 * Reports whether any row has this name by counting the matches. It uses the database handed
	 * in and never closes the helper, so the caller keeps control of the connection. Unlike the
	 * public methods above, it has no catch, so exceptions from the query reach the caller.
	 */
	public boolean InnerIsUserProfileExist(SQLiteDatabase db,String userName)
	{
		boolean result=false;
		Cursor cursor = db.query("table_user_profile", new String[]{"name"}, "name =?", new String[]{userName}, null, null, null, null); 
			  //判断游标是否为空 
		if (cursor != null) {
			if (cursor.getCount()>0) 
				result=true;
			// 关闭游标，释放资源 
			cursor.close();        			
		}
		return result;
	 }
}
