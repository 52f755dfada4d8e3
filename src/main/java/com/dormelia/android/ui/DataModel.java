/*
 * Static helpers that turn server JSON into the app's model objects, and that move notices and
 * chat messages between those objects and the local database. Each list parser returns an empty
 * list, never null, when its array key is missing. The Mimi, Topic and recommend parsers also
 * return an empty list unless status is 200. The opt* getters turn absent fields into 0 or "".
 * paramNotice and addHxMessga write rows through MessageWorker and HXMessageWorker.
 * noticeFromLocal and getFromLocalHXMessage read those rows back with a cursor, and each method
 * opens its own worker and closes it at the end.
 */
package com.dormelia.android.ui;

import android.content.Context;
import android.database.Cursor;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.dormelia.android.Common;
import com.dormelia.android.been.App;
import com.dormelia.android.been.HXMessage;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.been.Notice;
import com.dormelia.android.been.Review;
import com.dormelia.android.been.School;
import com.dormelia.android.been.Topic;
import com.dormelia.android.been.User;
import com.dormelia.android.database.HXMessageWorker;
import com.dormelia.android.database.MessageWorker;
import com.dormelia.android.ui.chat.ChatMainActivity;
import com.dormelia.android.util.CommonUtil;
import com.dormelia.android.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataModel {

	
	/**
	 * 解析Mimis
	 * @param response
	 * @return
	 */
	public static ArrayList<Mimi> paramMimis(JSONObject response){
		ArrayList<Mimi> items = new ArrayList<Mimi>();
		// optInt yields 0 for a missing or non-numeric status, so such responses also give an
		// empty list.
		if(response.optInt("status") == 200){
			JSONArray lists = response.optJSONArray("lists");
			if(lists != null){
				for(int i = 0;i < lists.length();i++){
					JSONObject item = lists.optJSONObject(i);
					// Each entry goes through paramMimi, so the field mapping lives in one place.
					items.add(paramMimi(item));
				}
			}
		}
		return items;
		
	}

	/**
	 * 解析Topics
	 * @param response
	 * @return
	 */
	public static ArrayList<Topic> paramTopics(JSONObject response){
		ArrayList<Topic> items = new ArrayList<Topic>();
		if(response.optInt("status") == 200){
			// This endpoint uses the key "list", where paramMimis reads "lists".
			JSONArray lists = response.optJSONArray("list");
			if(lists != null){
				for(int i = 0;i < lists.length();i++){
					JSONObject item = lists.optJSONObject(i);
					Topic topic = new Topic();
					topic.setId(item.optInt("id"));
					topic.setIcon(item.optString("img"));
					topic.setContent(item.optString("content"));
					topic.setTime(item.optLong("create_time"));
					topic.setNumber(item.optInt("secret_num"));
					items.add(topic);
				}
			}
		}
		return items;
		
	}
	
	/**
	 * 公共泡泡
	 * @param response
	 * @return
	 */
	public static ArrayList<Mimi> paramRecommand(JSONObject response){
		ArrayList<Mimi> items = new ArrayList<Mimi>();
		if(response.optInt("status") == 200){
			JSONArray lists = response.optJSONArray("info");
			if(lists != null){
				for(int i = 0;i < lists.length();i++){
					JSONObject item = lists.optJSONObject(i);
					Mimi mimi = new Mimi();
					mimi.setId(item.optLong("id"));
					mimi.setContent(item.optString("content"));
					mimi.setBack_url(item.optString("img"));
					// Only id, content and image are filled for these entries; paramMimi never
					// calls setCommon.
					mimi.setCommon(true);
					items.add(mimi);
				}
			}
		}
		return items;
		
	}

	
	/**
	 * 解析Mimi
	 * @param item
	 * @return
	 */
	public static Mimi paramMimi(JSONObject item){
		Mimi mimi = new Mimi();
		mimi.setId(item.optLong("id"));
		mimi.setUid(item.optString("uid"));
		mimi.setContent(item.optString("content"));
		mimi.setCreatetime(item.optLong("create_time"));
		mimi.setFromtype(item.optInt("fromtype"));
		mimi.setFrom(item.optString("fromname"));
		mimi.setBack_url(item.optString("background"));
		mimi.setIcon(item.optString("icon"));
		// Missing or negative counts clamp to 0, for example -3 becomes 0 and 5 stays 5; the same
		// rule applies to review.
		mimi.setLove_count(item.optLong("praise") < 1 ? 0 :item.optLong("praise"));
		mimi.setReview_count(item.optLong("review") < 1 ? 0 : item.optLong("review"));
		mimi.setIspraise(item.optInt("ispraise"));
		return mimi;
	}
	

	/**
	 * 解析评论列表
	 * @param reviewJson
	 * @return
	 */
	public static ArrayList<Review> paramReview(JSONObject reviewJson){
		ArrayList<Review> items = new ArrayList<Review>();
		if(reviewJson != null){
			JSONArray jsons = reviewJson.optJSONArray("reviewlist");
			if(jsons != null){
				for(int i = 0; i < jsons.length();i++){
					JSONObject itemJson = jsons.optJSONObject(i);
					Review review = new Review();
					// Each flag is true only for the value 1, so any other number, or a missing
					// field, gives false.
					review.setBuilder(itemJson.optInt("buidler") == 1 ? true : false);
					review.setId(itemJson.optLong("id"));
					review.setIcon(itemJson.optString("icon"));
					review.setCreateTime(itemJson.optLong("create_time"));
					review.setContent(itemJson.optString("content"));
					// Praise clamps the same way as in paramMimi, so -1 becomes 0.
					review.setLove((itemJson.optInt("praise") < 1 ? 0 : itemJson.optInt("praise")));
					review.setIslove(itemJson.optInt("ispraise") == 1 ? true : false);
					review.setOwner(itemJson.optInt("owner") == 1 ? true : false);
					review.setOnes(itemJson.optInt("ones") == 1 ? true : false);
					review.setBuilding(itemJson.optInt("floor"));
					items.add(review);
				}
			}
		}
		return items;
	}
	
	/**
	 * 	解析登录信息
	 * @param result
	 */
	public static void paramLogin(Context context, String result){
		try {
			
			JSONObject response = new JSONObject(result);
			// A malformed string throws from the JSONObject constructor, and the broad catch below
			// swallows it, so the caller gets no signal.
			if(response.optInt("status") == 200){
				String session = response.optString("session");
				JSONObject userJson = response.optJSONObject("user");
				String uid = userJson.optString("uid");
				String sid = userJson.optString("sid");
				String school = userJson.optString("school");
				User user = new User();
				user.setSession(session);
				user.setSid(sid);
				user.setUid(uid);
				user.setSchoolName(school);
				// The user is stored before the update block is read, so a missing "update"
				// object, which throws on the next lines, still leaves the login saved.
				Common.getInstance().setUser(context,user);
				
				JSONObject updateJson = response.optJSONObject("update");
				// These values are written straight into fields of the Common singleton.
				Common.getInstance().UPDATE_URL = updateJson.optString("updateurl");
				Common.getInstance().UPDATE_COMTENT = updateJson.optString("updatecontent");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 解析学校信息
	 * @param schoolJson
	 */
	public static School paramSchool(JSONObject schoolJson){
		School school = new School();
		school.setId(schoolJson.optString("id"));
		school.setIcon(schoolJson.optString("icon"));
		school.setName(schoolJson.optString("shool_name"));
		school.setMember(schoolJson.optInt("people_num"));
		school.setMimi(schoolJson.optInt("secret_num"));
		school.setCity(schoolJson.optString("city"));
		return school;
	}
	
	/**
	 * 从服务端解析数据，并插入数据库
	 * @param context
	 * @param jsonObject
	 */
	public static void paramNotice(Context context,JSONObject jsonObject){
		JSONArray jsons = jsonObject.optJSONArray("list");
		MessageWorker messageWorker = new MessageWorker(context);
		// With a missing or empty list nothing is inserted, but the worker is still closed below.
		if(jsons != null && jsons.length() > 0){
			for(int i = 0; i < jsons.length(); i++){
				JSONObject object = jsons.optJSONObject(i);
				Notice n = new Notice();
				n.setId(object.optString("id"));
				n.setContent(object.optString("content"));
				n.setBg(object.optString("background"));
				// Each row is stored under the current user's uid; the Notice object only carries
				// the values into onInsert.
				messageWorker.onInsert(Common.getInstance().getUid(context), n.getId(), n.getBg(), n.getContent());
			}
		}
		messageWorker.onClose();
	}
	
	
	/**
	 * 获取本地保存的消息
	 * @param context
	 * @param uid
	 */
	public static  ArrayList<Notice> noticeFromLocal(Context context,String uid){
		ArrayList<Notice> items = new ArrayList<Notice>();
		MessageWorker messageWorker = new MessageWorker(context);
        // If onSelectPage returns null, moveToFirst throws, the outer catch logs it, and the
        // finally block still closes the worker, giving an empty list.
        Cursor cursor = messageWorker.onSelectPage(uid);
        try {
        	cursor.moveToFirst();
        	while (!cursor.isAfterLast()){
        		// The inner try skips a row that fails to read, and its finally still advances the
        		// cursor so the loop cannot stall on that row.
        		try {
					String tid = cursor.getString(cursor.getColumnIndex("m_tid"));
					int status = cursor.getInt(cursor.getColumnIndex("m_status"));
					String content = cursor.getString(cursor.getColumnIndex("m_content"));
					String background = cursor.getString(cursor.getColumnIndex("m_backgroud"));
					Notice notice = new Notice();
					notice.setId(tid);
					// A status of 1 marks the notice as already seen, and any other value marks it
					// new.
					notice.setNew(status == 1 ?  false : true);
					notice.setContent(content);
					notice.setBg(background);
					items.add(notice);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					cursor.moveToNext();
				}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close(); 
			messageWorker.onClose();
			
		}
        return items;
	}
	
	/**
	 * 解析精品应用
	 * @param appJson
	 * @return
	 */
	public static ArrayList<App> paramApp(Context context, JSONObject appJson){
		ArrayList<App> items = new ArrayList<App>();
		JSONArray jsons = appJson.optJSONArray("list");
		if(jsons != null){
			for(int i = 0; i < jsons.length();i++){
				JSONObject itemJson = jsons.optJSONObject(i);
				App app = new App();
				app.setId(itemJson.optInt("id"));
				app.setIcon(itemJson.optString("icon"));
				app.setName(itemJson.optString("name"));
				app.setUrl(itemJson.optString("url"));
				app.setDescribe(itemJson.optString("describe"));
				app.setApp_name(itemJson.optString("app_name"));
				// The installed flag is computed from app_name at parse time, so it reflects the
				// device when the list was parsed and needs the Context.
				app.setInstall(CommonUtil.isClientInstalled(context, app.getApp_name()));//判断用户是否安装
				app.setClick_num(itemJson.optInt("click_num"));
				items.add(app);
			}
		}
		return items;
	}
	
	/**
	 * 把消息插入数据库
	 * @param context
	 * @param message
	 */
	public static void addHxMessga(Context context,EMMessage message){
		
		String uid = message.getTo();//接受者id【owner】
		EMMessage.ChatType chatType = message.getChatType();
		EMMessage.Type type = message.getType();
		
		// Only one-to-one text messages addressed to the current user are stored; group chats and
		// non-text messages are ignored.
		if(Common.getInstance().getUid(context).equals(uid) && chatType != EMMessage.ChatType.GroupChat && type == EMMessage.Type.TXT){
			
			String fuid = message.getFrom();
			// A message is not saved when the chat screen is open with this sender, as read from
			// the static chatingToUsername.
			if(!CommonUtil.isNull(ChatMainActivity.chatingToUsername) && ChatMainActivity.chatingToUsername.equals(fuid)){//用户在消息界面，不保存
				return;
			}
			String tid  = message.getMsgId();//消息id msg
			String content = "";
			if(type == EMMessage.Type.TXT){
				TextMessageBody textMessageBody = (TextMessageBody)message.getBody();
				content = textMessageBody.getMessage();
			}
			
			long createtime = message.getMsgTime();
			String school = "";
			try {
				// A missing "school" attribute throws EaseMobException, and school then stays "".
				school = message.getStringAttribute("school");
			} catch (EaseMobException e1) {
				e1.printStackTrace();
			}
			
			HXMessageWorker hxMessageWorker = null;
			try {
				hxMessageWorker = new HXMessageWorker(context);
				// Chat type and message type are stored as enum names, for example "TXT" for the
				// type.
				hxMessageWorker.onInsert(tid, uid, fuid, school ,content, chatType.name(), type.name(), createtime);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The null check covers a failure inside the HXMessageWorker constructor, where
				// there is no worker to close.
				if(hxMessageWorker != null){
					hxMessageWorker.onClose();
				}
			}
		}
	}
	
	
	/**
	 * 从数据库中获取消息显示在界面
	 * @param context
	 * @return
	 */
	public static ArrayList<HXMessage> getFromLocalHXMessage(Context context,String uid){
		
		ArrayList<HXMessage> items = new ArrayList<HXMessage>();
		HXMessageWorker hxMessageWorker = new HXMessageWorker(context);
		Cursor cursor = hxMessageWorker.onSelectPage(uid);
        try {
        	// The cursor handling follows noticeFromLocal: a failing row is skipped, and the
        	// cursor and worker are closed in finally.
        	cursor.moveToFirst();
        	while (!cursor.isAfterLast()){
        		try {
        			int id = cursor.getInt(cursor.getColumnIndex("id"));
        			String fuid = cursor.getString(cursor.getColumnIndex("m_fuid"));
        			String content = cursor.getString(cursor.getColumnIndex("m_body"));
        			long createtime = cursor.getInt(cursor.getColumnIndex("m_createtime"));
        			LogUtil.v("createtime:" + createtime);
        			String school = cursor.getString(cursor.getColumnIndex("m_school"));
        			HXMessage item = new HXMessage();
        			item.setId(id);
        			item.setContent(content);
        			item.setUid(fuid);
        			item.setCreatetime(createtime);
        			item.setSchool(school);
        			// Messages from uid "10000" are inserted at index 0, so among several such
        			// rows the last one read ends up first, for example rows A(10000), B, C(10000)
        			// give C, A, B.
        			if(fuid.equals("10000")){//放在最前面
        				items.add(0, item);
        			}else{
        				items.add(item);
        			}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					cursor.moveToNext();
				}
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close(); 
			hxMessageWorker.onClose();
			
		}
        return items;
	}
}
