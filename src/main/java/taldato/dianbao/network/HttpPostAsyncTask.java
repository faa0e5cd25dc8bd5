/*
 * Sends one request per instance to the app's server and delivers the answer as a Message on the
 * main-thread handler. Static factories build a Bundle holding an action path under
 * CONST_HTTP_GET_ACTION_MARKER and, for most actions, a JSON string under "jsonDataStr"; that
 * Bundle is the first argument when the task runs. doInBackground maps the action to a task code
 * and picks POST or GET from the action. POST sends the JSON as the body; GET flattens it into a
 * URL query. It can also hand the raw response to afterTaskAction. onPostExecute then sends a
 * Message whose what is the task code and whose obj is either the raw string or the Bundle
 * afterTaskAction built. currentTask, resultStr and resultBundle carry state from the background
 * step to the posting step, so each instance serves a single request.
 */
package taldato.dianbao.network;

import taldato.dianbao.bean.Constant;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import taldato.dianbao.db.UserProfileStruct;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.aftertaskactions.AfterTaskActionInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostAsyncTask extends BaseAsyncTask{
	
	/**
	 * Bundle key under which every factory stores the action path; the key itself never appears in
	 * a URL, only the path stored under it does.
	 */
	public static final String CONST_HTTP_GET_ACTION_MARKER = "?ACTION";
	
	/**
	 * Paths are appended to Constant.SERVER plus "/smtweb" by getUrl and prepareUrl, and
	 * requestIsPost and getCurrentTask compare against these exact strings. A new path missing
	 * from requestIsPost goes by POST, and one missing from getCurrentTask reports task code 0.
	 */
	private static final String HTTP_ACTION_REGISTER = "api2/user/";
	private static final String HTTP_ACTION_CHECK = "api2/user/check";
	private static final String HTTP_ACTION_GET_STORE = "api2/store/";
	private static final String HTTP_ACTION_BUY = "api2/store/buy";
	private static final String HTTP_ACTION_UNLOCK = "api2/store/unlock";
	private static final String HTTP_ACTION_GET_COMMENTS = "api2/comments/";
	private static final String HTTP_ACTION_GET_MEMORY_WAYS = "api2/memory-ways/";
	private static final String HTTP_ACTION_ADD_COMMENT = "api2/comments/post";
	private static final String HTTP_ACTION_ADD_MEMORY_WAY = "api2/memory-ways/post";
	/**
	 * No factory in this class uses this path; requestIsPost sends it by POST and getCurrentTask
	 * reports it as HTTP_TASK_SERVER_SYNC_UPLOAD_FINISHED.
	 */
	public static final String HTTP_ACTION_SERVER_SYNC_UPLOAD = "api2/server-sync/post";
	private static final String HTTP_ACTION_GET_SERVER_SYNC = "api2/server-sync/";
	private static final String HTTP_ACTION_GET_RANK = "api2/rank/";
	private static final String HTTP_ACTION_GET_USER = "api2/user/get";
	private static final String HTTP_ACTION_UPDATE_USER = "api2/user/update";
	private static final String HTTP_ACTION_GET_USER_FRIENDS = "api2/user/friends";
	private static final String HTTP_ACTION_GET_USER_FANS = "api2/user/fans";
	private static final String HTTP_ACTION_GET_FRIEND_REQUESTS = "api2/user/friendRequests";
	private static final String HTTP_ACTION_ADD_FRIEND = "api2/user/addFriend";
	private static final String HTTP_ACTION_DELETE_FRIEND = "api2/user/deleteFriend";
	private static final String HTTP_ACTION_BECOME_FAN = "api2/user/becomeFan";
	private static final String HTTP_ACTION_CANCEL_FAN = "api2/user/cancelFan";
	private static final String HTTP_ACTION_GET_STARS = "api2/user/stars";
	private static final String HTTP_ACTION_UNLOCK_BOOK = "api2/store/unlock-book";
	private static final String HTTP_ACTION_GET_USER_SEARCH = "api2/user/search";
	private static final String HTTP_ACTION_GET_UPDATE_DATA = "api2/update-data/";
	private static final String HTTP_ACTION_REGISTER_QQ = "api2/user/qq";
	private static final String HTTP_ACTION_REGISTER_PHONE = "api2/user/phone";
	/**
	 * These last paths use a different layout from the api2 ones but still get the same SERVER +
	 * "/smtweb" prefix.
	 */
	private static final String HTTP_ACTION_SEND_VALIDATION_SMS = "user/sms_sendSmsForRegist.action";
	/**
	 * HTTP_ACTION_SEND_SELECTED_UNIT and HTTP_ACTION_SEND_SELECTED hold the same string, so an
	 * equals test against one also matches the other.
	 */
	private static final String HTTP_ACTION_SEND_SELECTED_UNIT = "unlock/unlock_updateUnitsSelect";
	private static final String HTTP_ACTION_MOVIELIST = "movie/queryComment";
	private static final String HTTP_ACTION_SEND_SELECTED = "unlock/unlock_updateUnitsSelect";
	
	/**
	 * Task codes become Message.what in onPostExecute, so receivers on
	 * DianbaoApplication.mainHandler tell requests apart by these numbers.
	 */
	public static final int HTTP_TASK_REGISTER_FINISHED = 1001;
	public static final int HTTP_TASK_CHECK_FINISHED = 1002;
	public static final int HTTP_TASK_GET_STORE_FINISHED = 1003;
	public static final int HTTP_TASK_BUY_FINISHED = 1004;
	public static final int HTTP_TASK_UNLOCK_FINISHED = 1005;
	public static final int HTTP_TASK_GET_COMMENTS_FINISHED = 1006;
	public static final int HTTP_TASK_GET_MEMORY_WAYS_FINISHED = 1007;
	public static final int HTTP_TASK_ADD_COMMENTS_FINISHED = 1008;
	public static final int HTTP_TASK_ADD_MEMORY_WAY_FINISHED = 1009;
	public static final int HTTP_TASK_SERVER_SYNC_UPLOAD_FINISHED = 1010;
	public static final int HTTP_TASK_GET_SERVER_SYNC_FINISHED = 1011;
	public static final int HTTP_TASK_GET_RANK_FINISHED = 1012;
	public static final int HTTP_TASK_GET_USER_FINISHED = 1013;
	public static final int HTTP_TASK_UPDATE_USER_FINISHED = 1014;
	public static final int HTTP_TASK_GET_USER_FRIENDS_FINISHED = 1015;
	public static final int HTTP_TASK_GET_USER_FANS_FINISHED = 1016;
	public static final int HTTP_TASK_GET_FRIEND_REQUESTS_FINISHED = 1017;
	public static final int HTTP_TASK_ADD_FRIEND_FINISHED = 1018;
	public static final int HTTP_TASK_DELETE_FRIEND_FINISHED = 1019;
	public static final int HTTP_TASK_BECOME_FAN_FINISHED = 1020;
	public static final int HTTP_TASK_CANCEL_FAN_FINISHED = 1021;
	public static final int HTTP_TASK_GET_STARS_FINISHED = 1022;
	public static final int HTTP_TASK_UNLOCK_BOOK_FINISHED = 1023;
	public static final int HTTP_TASK_GET_USER_SEARCH_FINISHED = 1024;
	public static final int HTTP_TASK_GET_UPDATE_DATA_FINISHED = 1025;
	public static final int HTTP_TASK_REGISTER_QQ_FINISHED = 1026;
	public static final int HTTP_TASK_REGISTER_PHONE_FINISHED = 1027;
	public static final int HTTP_TASK_SEND_VALIDATION_SMS_FINISHED= 1028;
	public static final int HTTP_TASK_SEND_BOOKUNIT_SELECTED_FINISHED = 1029;
	private static final int  HTTP_TASK_SEND_UNIT_SELECTED_FINISHED = 1030;
	public static final int HTTP_TASK_GET_MOVIE_COMMENTLIST_FINISHED = 1031;
	
	/**
	 * Set by getCurrentTask at the start of doInBackground and read in onPostExecute as the
	 * Message what; stays 0 when doInBackground gets no Bundle.
	 */
	private int currentTask = 0;
	/**
	 * Raw response body: null after a failed POST, "" after a failed or cancelled GET. It is
	 * posted as-is when afterTaskAction is null.
	 */
	private String resultStr = null;
	/**
	 * Starts as an empty Bundle and is replaced by afterTaskAction's result; onPostExecute posts
	 * it only when afterTaskAction is set.
	 */
	private Bundle resultBundle = new Bundle();
	
	public Handler handler;
	
	/**
	 * Optional hook run inside doInBackground, off the main thread, with the raw response; when
	 * set, the Bundle it returns replaces the string in the posted Message.
	 */
	public AfterTaskActionInterface afterTaskAction = null;
	
	
	/**
	 * Email registration, sent by POST; the name argument is stored under "email" together with
	 * nickName, password and inviteCode.
	 */
	public static Bundle CreateUserRegisterTaskQuery(String name, String nickName, String password, String inviteCode)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_REGISTER);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", name);
  	  		jsonData.put("nickName", nickName);
  	  		jsonData.put("password", password);
  	  		jsonData.put("inviteCode", inviteCode);
  	  		// The JSON string is stored only after every put succeeds, so a JSONException leaves
  	  		// the Bundle with just the action path; most other factories follow the same pattern.
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Phone registration, sent by POST with phone, nickName, password, inviteCode and
	 * validationCode in the body.
	 */
	public static Bundle CreateUserRegisterByPhoneTaskQuery(String phone, String nickName, String password, String inviteCode, String validationCode)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_REGISTER_PHONE);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("phone", phone);
  	  		jsonData.put("nickName", nickName);
  	  		jsonData.put("password", password);
  	  		jsonData.put("inviteCode", inviteCode);
  	  		jsonData.put("validationCode", validationCode);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * QQ registration carries only the qq field and is sent by POST.
	 */
	public static Bundle CreateUserQqRegisterTaskQuery(String qq)
	{
		Bundle user = new Bundle();
		user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_REGISTER_QQ);
		JSONObject jsonData = new JSONObject();
		try {
	  		jsonData.put("qq", qq);
	  		user.putString("jsonDataStr", jsonData.toString());
	  	} catch (JSONException e) {
	  		e.printStackTrace();
	  	}
		return user;
	}
	
	/**
	 * Login goes to the check path by POST, so name and password travel in the request body under
	 * "email" and "password".
	 */
	public static Bundle CreateUserLoginTaskQuery(String name, String password)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_CHECK);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", name);
  	  		jsonData.put("password", password);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * No JSON is stored, so getJsonDataStr returns null and prepareUrl builds a bare GET URL:
	 * "/api2/store/?" loses its "?" and becomes SERVER + "/smtweb/api2/store/".
	 */
	public static Bundle CreateGetStoreProductArrTaskQuery()
	{
		Bundle query = new Bundle(); 
		query.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_STORE);
		
		return query;
	}
	
	/**
	 * Sent by POST; purchaseHistoryId goes in as a JSON number while productId stays a string.
	 */
	public static Bundle CreateBuyTaskQuery(String email, String password, String productId, int purchaseHistoryId)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_BUY);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", email);
  	  		jsonData.put("password", password);
  	  		jsonData.put("productId", productId);
  	  		jsonData.put("purchaseHistoryId", purchaseHistoryId);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by POST. book and unit are converted to decimal strings (book 3 becomes "3"), and
	 * unlockDateTime is formatted by DianbaoApplication.IsoDateFormat before it is stored.
	 */
	public static Bundle CreateUnlockTaskQuery(String email, String password, String library, int book, int unit, Date unlockDateTime)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_UNLOCK);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", email);
  	  		jsonData.put("password", password);
  	  		jsonData.put("library", library);
  	  		jsonData.put("book", Integer.toString(book));
  	  		jsonData.put("unit", Integer.toString(unit));
  	  		jsonData.put("unlockDateTime", DianbaoApplication.IsoDateFormat.format(unlockDateTime));
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	/**
	 * Selection flag for a single unit, sent by GET. Unlike most factories, "jsonDataStr" is
	 * stored outside the try, so it is present even after a JSONException. Through prepareUrl the
	 * bracketed key is URL-encoded, so unlockListArray[0].unlockId travels as
	 * unlockListArray%5B0%5D.unlockId.
	 */
	public static Bundle CreateUnSlectTaskQuery(String unilist,int slected)
	{
		Bundle user = new Bundle();
		user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_SEND_SELECTED_UNIT);
		JSONObject jsondata = new JSONObject();
		try {
  	  		jsondata.put("unlockListArray[0].unlockId", unilist);
  	  		jsondata.put("unlockListArray[0].selectedStatus", slected);
  	  		} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
		user.putString("jsonDataStr", jsondata.toString());
		return user;
	}
	/**
	 * Movie comment list request, sent by GET with movieId as the only query parameter.
	 */
	public static Bundle CreateMovieCommentListTaskQuery(String movieId)
	{
		Bundle user = new Bundle();
		user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_MOVIELIST);
		JSONObject jsondata = new JSONObject();
		try {
  	  		jsondata.put("movieId", movieId);
  	  		user.putString("jsonDataStr", jsondata.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
		return user;
	}
	
	/**
	 * Flattens a list of ids into indexed keys for one GET request. For ids ["a","b"] the keys are
	 * unlockListArray[0].unlockId=a and unlockListArray[1].unlockId=b, and each index also gets a
	 * selectedStatus key. Every entry gets the same selected value. An empty list stores "{}", so
	 * prepareUrl adds no parameters.
	 */
	public static Bundle CreateUnSelectBookTaskQuery(ArrayList< String> unilist,int selected)
	{
		Bundle user = new Bundle();
		user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_SEND_SELECTED);
		JSONObject jsondata = new JSONObject();
  	  	try {
  	  		for(int i=0;i<unilist.size();i++)
  	  		{
  	  	  		jsondata.put("unlockListArray[" + i + "].unlockId", unilist.get(i));
  	  	  		jsondata.put("unlockListArray[" + i + "].selectedStatus", selected);
  	  		}
  	  		user.putString("jsonDataStr", jsondata.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
		return user;
	}
	
	/**
	 * Whole-book unlock: the same fields as CreateUnlockTaskQuery without unit, sent by POST to
	 * HTTP_ACTION_UNLOCK_BOOK.
	 */
	public static Bundle CreateUnlockBookTaskQuery(String email, String password, String library, int book, Date unlockDateTime)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_UNLOCK_BOOK);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", email);
  	  		jsonData.put("password", password);
  	  		jsonData.put("library", library);
  	  		jsonData.put("book", Integer.toString(book));
  	  		jsonData.put("unlockDateTime", DianbaoApplication.IsoDateFormat.format(unlockDateTime));
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by GET; wordId is stored as a string such as "42" and ends up in the URL as wordId=42.
	 */
	public static Bundle CreateGetWordCommentsTaskQuery(int wordId)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_COMMENTS);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("wordId", Integer.toString(wordId));
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Same shape as the comments query, aimed at the memory-ways path.
	 */
	public static Bundle CreateGetWordMemoryWaysTaskQuery(int wordId)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_MEMORY_WAYS);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("wordId", Integer.toString(wordId));
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by POST with credentials, wordId as a string and the text under "commentContent".
	 */
	public static Bundle CreateAddWordCommentTaskQuery(String email, String password, int wordId, String text)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_ADD_COMMENT);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", email);
  	  		jsonData.put("password", password);
  	  		jsonData.put("wordId", Integer.toString(wordId));
  	  		jsonData.put("commentContent", text);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Mirrors CreateAddWordCommentTaskQuery but stores the text under "memoryWayContent".
	 */
	public static Bundle CreateAddWordMemoryWayTaskQuery(String email, String password, int wordId, String text)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_ADD_MEMORY_WAY);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", email);
  	  		jsonData.put("password", password);
  	  		jsonData.put("wordId", Integer.toString(wordId));
  	  		jsonData.put("memoryWayContent", text);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by POST even though it fetches data, so email and password go in the request body.
	 */
	public static Bundle CreateGetServerSyncTaskQuery(String email, String password)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_SERVER_SYNC);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("email", email);
  	  		jsonData.put("password", password);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * The email argument is stored under "name", not "email"; the request is sent by POST.
	 */
	public static Bundle CreateGetRankTaskQuery(String email, String password)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_RANK);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", email);
  	  		jsonData.put("password", password);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by GET, so name is URL-encoded into the query string: "a b" becomes name=a+b.
	 */
	public static Bundle CreateGetUserTaskQuery(String name)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_USER);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by POST. It combines the credentials (name, password) with fifteen profile fields
	 * copied from userProfileStruct. The struct's own email goes under "email", separate from
	 * name.
	 */
	public static Bundle CreateUpdateUserTaskQuery(UserProfileStruct userProfileStruct, String name, String password)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_UPDATE_USER);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try  {
	      	jsonData.put("name", name);
	      	jsonData.put("password", password);
	      	
	      	// Android's JSONObject.put removes the key when the value is null, so a null profile
	      	// field is left out of the JSON rather than sent as null.
	      	jsonData.put("trueName", userProfileStruct.trueName);
	      	jsonData.put("nickName", userProfileStruct.nickName);
	      	jsonData.put("englishName", userProfileStruct.englishName);
	      	jsonData.put("sex", userProfileStruct.sex);
	      	jsonData.put("birthday", userProfileStruct.birthday);
	      	jsonData.put("email", userProfileStruct.email);
	      	jsonData.put("phone", userProfileStruct.phone);
	      	jsonData.put("address", userProfileStruct.address);
	      	jsonData.put("bloodType", userProfileStruct.bloodType);
	      	jsonData.put("star", userProfileStruct.star);
	      	jsonData.put("education", userProfileStruct.education);
	      	jsonData.put("cellPhone", userProfileStruct.cellPhone);
	      	jsonData.put("city", userProfileStruct.city);
	      	jsonData.put("profession", userProfileStruct.profession);
	      	jsonData.put("signature", userProfileStruct.signature);
	      	
	      	user.putString("jsonDataStr", jsonData.toString());
  	  	} catch(JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by GET with name in the query string; the fans and stars queries below use the same
	 * shape.
	 */
	public static Bundle CreateGetUserFriendsTaskQuery(String name)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_USER_FRIENDS);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	public static Bundle CreateGetUserFansTaskQuery(String name)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_USER_FANS);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {  
  	  		jsonData.put("name", name);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by POST, since it carries the password.
	 */
	public static Bundle CreateGetFriendRequestsTaskQuery(String name, String password)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_FRIEND_REQUESTS);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		jsonData.put("password", password);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by POST with credentials plus friendName; the delete factory below sends the same three
	 * fields to its own path.
	 */
	public static Bundle CreateAddFriendTaskQuery(String name, String password, String friendName)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_ADD_FRIEND);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		jsonData.put("password", password);
  	  		jsonData.put("friendName", friendName);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	public static Bundle CreateDeleteFriendTaskQuery(String name, String password, String friendName)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_DELETE_FRIEND);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		jsonData.put("password", password);
  	  		jsonData.put("friendName", friendName);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by POST with credentials plus starName; CreateCancelFanTaskQuery sends the same fields
	 * to the cancel path.
	 */
	public static Bundle CreateBecomeFanTaskQuery(String name, String password, String starName)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_BECOME_FAN);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		jsonData.put("password", password);
  	  		jsonData.put("starName", starName);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	public static Bundle CreateCancelFanTaskQuery(String name, String password, String starName)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_CANCEL_FAN);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		jsonData.put("password", password);
  	  		jsonData.put("starName", starName);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	public static Bundle CreateGetStarsTaskQuery(String name)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_STARS);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("name", name);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by GET; nickName is URL-encoded into the query string.
	 */
	public static Bundle CreateGetUserSearchTaskQuery(String nickName)
	{
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_USER_SEARCH);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("nickName", nickName);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by GET; the value from DianbaoApplication.getCurrentAppDataVersion() becomes the only
	 * query parameter.
	 */
	public static Bundle CreateGetUpdateDataTaskQuery()
	{
		Log.e("url", "url=  4 ");
		Bundle user = new Bundle(); 
      	user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_GET_UPDATE_DATA);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("version", DianbaoApplication.getCurrentAppDataVersion());
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
  	  	
  	  	return user;
	}
	
	/**
	 * Sent by GET, so the phone number is URL-encoded into the query string rather than sent as a
	 * body.
	 */
	public  static Bundle CreateSendValidationSmsTaskQuery(String telphone)
	{
		Bundle user = new Bundle();
		user.putString(CONST_HTTP_GET_ACTION_MARKER, HTTP_ACTION_SEND_VALIDATION_SMS);
      	
      	JSONObject jsonData = new JSONObject();
  	  	try {
  	  		jsonData.put("phone", telphone);
  	  		user.putString("jsonDataStr", jsonData.toString());
  	  	} catch (JSONException e) {
  	  		e.printStackTrace();
  	  	}
		return user;
	}
	
	@Override
	public Long doInBackground(Bundle... queryArr) {
		Long result = 0L;
		
		if (queryArr.length > 0) {
			Log.e("url", "url=  5 ");
			Bundle query = queryArr[0];
			// The task code is set before the request so onPostExecute has it even when the
			// request fails.
			currentTask = getCurrentTask(query);
			
			// Exactly one branch runs: POST sends the JSON as the body, GET turns it into query
			// parameters.
			if(requestIsPost(query)) {
				resultStr = PerformHttpPostRequest(getUrl(query), getJsonDataStr(query));
			} else {
				Log.e("url", "url=  6 ");
				String url2 = prepareUrl(query, getJsonDataStr(query));
				resultStr = PerformHttpGetRequest(url2);
			}	
				
			// A cancelled task returns 1, which onPostExecute ignores, and afterTaskAction is not
			// run.
			if(isCancelled()) {
				result = 1L;
			} else if (afterTaskAction != null) {
				// afterTaskAction receives resultStr as it is, including null after a failed POST
				// or "" after a failed GET.
				resultBundle = afterTaskAction.performAction(resultStr);
			}
		}
		
		return result;
	}
	
	/**
	 * POST only: "api2/user/check" becomes SERVER + "/smtweb/api2/user/check".
	 */
	private String getUrl(Bundle query) {
		String action = query.getString(CONST_HTTP_GET_ACTION_MARKER);
    	return Constant.SERVER + "/smtweb/" + action;
	}
	
	/**
	 * Returns null for Bundles built without JSON, such as the store query, or when a
	 * JSONException kept a factory from storing it.
	 */
	private String getJsonDataStr(Bundle query) {
		return query.getString("jsonDataStr");
	}
	
	/**
	 * Writes jsonDataStr as UTF-8 with JSON Content-Type and Accept headers, then reads the whole
	 * response as UTF-8. Lines are joined without separators, so a multi-line body comes back as
	 * one line. Any IOException leaves result null; HttpURLConnection also throws one from
	 * getInputStream for error status codes. The connection is disconnected in finally whenever it
	 * was opened.
	 */
	private String PerformHttpPostRequest(String url, String jsonDataStr) {		
		HttpURLConnection httpcon = null;
		String result = null;
		
		Log.e("urllllll", url);
		
		try {
			 // Url Connection 
            URL urlObj = new URL(url);
            httpcon = (HttpURLConnection) urlObj.openConnection();
            // setDoOutput must be true before getOutputStream can be used to send a body.
            httpcon.setDoOutput(true);
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Accept", "application/json");
            httpcon.setRequestMethod("POST");
            httpcon.connect();

            //Write     
            OutputStream os = httpcon.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonDataStr);
            // Writer and stream are closed before reading, so the whole body has been sent before
            // the response is read.
            writer.close();
            os.close();
            
    		//Read   
            BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(),"UTF-8"));
     
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                    sb.append(line);
            }
     
            br.close();
            
            result = sb.toString();
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            } catch (IOException e) {
            	e.printStackTrace();
            } finally {
            	if (httpcon != null) {
            		httpcon.disconnect();
            	}
            }
		
		Log.e("result", " 22********* "+ result );
		return result;
	}
	
	/**
	 * Builds the GET URL by URL-encoding each key and value and ending each pair with "&".
	 * Example: action "api2/user/get" and {"name":"a b"} give "/api2/user/get?name=a+b&". The trim
	 * below turns that into "/api2/user/get?name=a+b", and the return adds SERVER + "/smtweb". The
	 * url here starts with "/", so no slash follows "smtweb" in the return.
	 */
	private String prepareUrl(Bundle query, String jsonDataStr){
		String action = query.getString(CONST_HTTP_GET_ACTION_MARKER);
		
		String url = "/" + action + "?";

		
		if (jsonDataStr != null) {
			JSONObject jobject = new JSONObject();
			try{
				// If parsing or a lookup throws, the exception is caught and the URL keeps
				// whatever pairs were appended before it, possibly none.
				jobject = new JSONObject(jsonDataStr);
			       // Keys come from names() on each pass; with length 0 the loop body never runs,
			       // so names() is not read for an empty object.
			       for(int i=0;i<jobject.length();i++){
			    	   url += URLEncoder.encode(jobject.names().getString(i),"UTF-8") + "=" + URLEncoder.encode(jobject.getString(jobject.names().getString(i)), "UTF-8") + "&";
			       }
				}catch (JSONException err){
			             err.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// drop the trailing '&' (or '?' when there are no parameters)
		url = url.substring(0, url.length()-1);
		Log.e("pingjiea", "  登陆  "+ action );
		return Constant.SERVER + "/smtweb" + url;
	}
	
	/**
	 * Reads the response with the platform default charset, unlike the POST path, which reads
	 * UTF-8. It returns "" on a malformed URL, on any IOException, or when the task is cancelled
	 * between lines. Otherwise it returns the lines joined without separators. The log line prints
	 * only the part before "?".
	 */
	private String PerformHttpGetRequest(String url) {		
		Log.e("urdfsaadsl", "更新资料的url=   "+ url.split("\\?")[0] );
		String result = "";	
		HttpURLConnection urlConnection = null;
	    URL urlObj = null;    
	    
	    try {
	    	urlObj = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	    
	    if (urlObj != null) {
	        try {
	                urlConnection = (HttpURLConnection) urlObj.openConnection();
	                try {
	
	//now you get the content as a stream
	                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	                String inputLine;
	                StringBuilder resultBuilder = new StringBuilder(); 
	                
	
	                while ((inputLine = in.readLine()) != null) {
	                	resultBuilder.append(inputLine);
	                	// Checking after every line lets a long download stop early; the early
	                	// return still runs the finally that disconnects.
	                	if (isCancelled()) {
	                		return "";
	                	}
	                }
	                
	                result = resultBuilder.toString();
	
	                in.close();
	                } finally { 
	                	urlConnection.disconnect();
	                } 
	        } catch (IOException e) {
	                e.printStackTrace();
	        }
	    }
	    
	    Log.e("result",  " 11******** "+ result);
	    return result;
	}
	
	/**
	 * No progress is published, so this stays empty.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
	
	@Override
	protected void onPostExecute(Long result) {
		if (result == 0) {
			Message completeMessage;
			Log.e("onPostExecute", "" + currentTask);

			if (afterTaskAction == null) {
				completeMessage = DianbaoApplication.mainHandler.obtainMessage(currentTask, resultStr);
			} else {
				completeMessage = DianbaoApplication.mainHandler.obtainMessage(currentTask, resultBundle);
			}
			
			completeMessage.sendToTarget();
		}
	}
	
	/**
	 * Chooses the HTTP method from the action path. Paths in the first list go by POST, including
	 * several reads that carry a password, such as check, server sync, rank and friend requests.
	 * Paths in the second list go by GET.
	 */
	private boolean requestIsPost(Bundle query) {
		String action = query.getString(CONST_HTTP_GET_ACTION_MARKER);
		// actions in neither list are sent as POST
    	boolean result = true;
    	
    	if (action.equals(HTTP_ACTION_REGISTER) || action.equals(HTTP_ACTION_BUY) || action.equals(HTTP_ACTION_UNLOCK) 
    			|| action.equals(HTTP_ACTION_ADD_COMMENT) || action.equals(HTTP_ACTION_ADD_MEMORY_WAY) || action.equals(HTTP_ACTION_SERVER_SYNC_UPLOAD)
    			|| action.equals(HTTP_ACTION_UPDATE_USER) || action.equals(HTTP_ACTION_ADD_FRIEND) || action.equals(HTTP_ACTION_DELETE_FRIEND) 
    			|| action.equals(HTTP_ACTION_BECOME_FAN) || action.equals(HTTP_ACTION_CANCEL_FAN) || action.equals(HTTP_ACTION_UNLOCK_BOOK)  
    			|| action.equals(HTTP_ACTION_REGISTER_QQ) || action.equals(HTTP_ACTION_REGISTER_PHONE) 
    			|| action.equals(HTTP_ACTION_CHECK) || action.equals(HTTP_ACTION_GET_SERVER_SYNC) || action.equals(HTTP_ACTION_GET_RANK) || action.equals(HTTP_ACTION_GET_FRIEND_REQUESTS) ) {
    		result = true;
    	} else if (action.equals(HTTP_ACTION_GET_STORE) || action.equals(HTTP_ACTION_GET_COMMENTS) 
    			|| action.equals(HTTP_ACTION_GET_MEMORY_WAYS) || action.equals(HTTP_ACTION_GET_USER)  
    			|| action.equals(HTTP_ACTION_GET_USER_FRIENDS) || action.equals(HTTP_ACTION_GET_USER_FANS)
    			|| action.equals(HTTP_ACTION_GET_STARS) || action.equals(HTTP_ACTION_GET_USER_SEARCH)|| action.equals(HTTP_ACTION_GET_UPDATE_DATA) 
    			|| action.equals(HTTP_ACTION_SEND_VALIDATION_SMS)
    			|| action.equals(HTTP_ACTION_SEND_SELECTED_UNIT) || action.equals(HTTP_ACTION_SEND_SELECTED)|| action.equals(HTTP_ACTION_MOVIELIST)) {
    		result = false;
    	}
    	
    	return result;
    }
	
	/**
	 * Translates the action path into the task code that onPostExecute posts; an unknown path
	 * gives 0. The order of tests matters only where two paths are equal.
	 */
	private int getCurrentTask(Bundle query) {
		String action = query.getString(CONST_HTTP_GET_ACTION_MARKER);
    	int result = 0;
    	
    	if (action.equals(HTTP_ACTION_REGISTER)) {
    		result = HTTP_TASK_REGISTER_FINISHED;
    	} else if (action.equals(HTTP_ACTION_CHECK)) {
    		result = HTTP_TASK_CHECK_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_STORE)) {
    		result = HTTP_TASK_GET_STORE_FINISHED;
    	} else if (action.equals(HTTP_ACTION_BUY)) {
    		result = HTTP_TASK_BUY_FINISHED;
    	} else if (action.equals(HTTP_ACTION_UNLOCK)) {
    		result = HTTP_TASK_UNLOCK_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_COMMENTS)) {
    		result = HTTP_TASK_GET_COMMENTS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_MEMORY_WAYS)) {
    		result = HTTP_TASK_GET_MEMORY_WAYS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_ADD_COMMENT)) {
    		result = HTTP_TASK_ADD_COMMENTS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_ADD_MEMORY_WAY)) {
    		result = HTTP_TASK_ADD_MEMORY_WAY_FINISHED;
    	} else if (action.equals(HTTP_ACTION_SERVER_SYNC_UPLOAD)) {
    		result = HTTP_TASK_SERVER_SYNC_UPLOAD_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_SERVER_SYNC)) {
    		result = HTTP_TASK_GET_SERVER_SYNC_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_RANK)) {
    		result = HTTP_TASK_GET_RANK_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_USER)) {
    		result = HTTP_TASK_GET_USER_FINISHED;
    	} else if (action.equals(HTTP_ACTION_UPDATE_USER)) {
    		result = HTTP_TASK_UPDATE_USER_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_USER_FRIENDS)) {
    		result = HTTP_TASK_GET_USER_FRIENDS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_USER_FANS)) {
    		result = HTTP_TASK_GET_USER_FANS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_FRIEND_REQUESTS)) {
    		result = HTTP_TASK_GET_FRIEND_REQUESTS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_ADD_FRIEND)) {
    		result = HTTP_TASK_ADD_FRIEND_FINISHED;
    	} else if (action.equals(HTTP_ACTION_DELETE_FRIEND)) {
    		result = HTTP_TASK_DELETE_FRIEND_FINISHED;
    	} else if (action.equals(HTTP_ACTION_BECOME_FAN)) {
    		result = HTTP_TASK_BECOME_FAN_FINISHED;
    	} else if (action.equals(HTTP_ACTION_CANCEL_FAN)) {
    		result = HTTP_TASK_CANCEL_FAN_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_STARS)) {
    		result = HTTP_TASK_GET_STARS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_UNLOCK_BOOK)) {
    		result = HTTP_TASK_UNLOCK_BOOK_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_USER_SEARCH)) {
    		result = HTTP_TASK_GET_USER_SEARCH_FINISHED;
    	} else if (action.equals(HTTP_ACTION_GET_UPDATE_DATA)) {
    		result = HTTP_TASK_GET_UPDATE_DATA_FINISHED;
    	} else if (action.equals(HTTP_ACTION_REGISTER_QQ)) {
    		result = HTTP_TASK_REGISTER_QQ_FINISHED;
    	} else if (action.equals(HTTP_ACTION_REGISTER_PHONE)) {
    		result = HTTP_TASK_REGISTER_PHONE_FINISHED;
    	} else if (action.equals(HTTP_ACTION_SEND_VALIDATION_SMS)) {
    		result = HTTP_TASK_SEND_VALIDATION_SMS_FINISHED;
    	} else if (action.equals(HTTP_ACTION_SEND_SELECTED)) {
    		result = HTTP_TASK_SEND_BOOKUNIT_SELECTED_FINISHED;
    	} else if (action.equals(HTTP_ACTION_SEND_SELECTED_UNIT)) {
    		result = HTTP_TASK_SEND_UNIT_SELECTED_FINISHED;
    	} else if (action.equals(HTTP_ACTION_MOVIELIST)) {
    		result = HTTP_TASK_GET_MOVIE_COMMENTLIST_FINISHED;
    	}
    	
    	
    	return result;
    }
}
