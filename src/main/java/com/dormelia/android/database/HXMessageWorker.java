/*
 * Keeps one summary row per chat partner in tb_hxmessage, using the read and write helpers
 * inherited from ITableWorker. onInsert is an upsert keyed on the current user and the peer. It
 * converts the timestamp from milliseconds to seconds and marks the row unread. onModifyStatus
 * marks rows read, and onSelectPage lists one user's rows. Every WHERE clause is built as SQL
 * text, and literal quotes each value.
 */
package com.dormelia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dormelia.android.util.CommonUtil;

public class HXMessageWorker  extends ITableWorker{
	
	public HXMessageWorker(Context context){
		super(context, ID, TB_NAME);
	}
	

	public static final String ID = "id";							// 主键
	public static final String M_TID = "m_tid";						// 对方标识ID
	public static final String M_UID = "m_uid";						// 当前登录账号Id
	public static final String M_FUID = "m_fuid";					// 对方账号Id
	public static final String M_FSCHOOL = "m_school";				// 对方或群所在学校
	public static final String M_CHATTYPE = "m_chattype";			// 消息聊天类型
	public static final String M_TYPE = "m_type";					// 消息类型
	public static final String M_BODY = "m_body";					// 消息内容
	public static final String M_CREATETIME = "m_createtime";		// 当前消息创建时间
	public static final String M_STATUS = "m_status";					// 状态(0:未读，1：已读)
	
	/**
	 * Projection for onSelectPage; cursor column indexes follow this order.
	 */
	public static final String[] selectors = new String[]{
		ID, M_TID, M_UID, M_FUID, M_FSCHOOL, M_CHATTYPE, M_TYPE, M_BODY, M_CREATETIME, M_STATUS
	};
	
	private static final String TB_NAME = "tb_hxmessage";
	/**
	 * CREATE TABLE IF NOT EXISTS lets this DDL run again without error when the table already
	 * exists.
	 */
	public static final String tableSql = "CREATE TABLE IF NOT EXISTS " + TB_NAME +" ( id INTEGER PRIMARY KEY AUTOINCREMENT," +
	" m_tid VERCHAR(50), m_fuid VERCHAR(15), m_chattype VERCHAR(20), m_type VERCHAR(20), m_uid VERCHAR(15)," +
	"m_school VERCHAR(250),m_body TEXT,m_createtime INTEGER,m_status CHAR(1));";
	
	
	public long onInsert(String tid, String uid, String fuid, String fromSchool, String content, String chatType, String type, long createTime){
		long result = 0;
		
		String[] selector = new String[]{
				ID
		};
		
		// The key is uid plus fuid only, so chat type and tid take no part in finding an existing
		// row.
		StringBuilder where = new StringBuilder();
		where.append(HXMessageWorker.M_UID).append(" = ").append(literal(uid)).append(" AND ").append(HXMessageWorker.M_FUID);
		where.append(" = ").append(literal(fuid));
		
		
		Cursor cursor = this.onSelect(selector, where.toString());
		
		// Milliseconds become whole seconds, for example 1234567890123 becomes 1234567890, and the
		// int cast holds values up to 2^31 - 1 seconds.
		int seconds = (int) (createTime / 1000);
		
		try {
			cursor.moveToFirst();
			ContentValues values = new ContentValues();
			
			// On update, a null or empty school or body keeps the stored value, but the timestamp
			// is always refreshed and the conversation is unread again.
			if(cursor.getCount() > 0){
				if(!CommonUtil.isNull(fromSchool)){
					values.put(HXMessageWorker.M_FSCHOOL, fromSchool);
				}
				if(!CommonUtil.isNull(content)){
					values.put(HXMessageWorker.M_BODY, content);
				}
				
				values.put(HXMessageWorker.M_CREATETIME, seconds);
				values.put(HXMessageWorker.M_STATUS, 0);
				result = this.onUpdate(values, where.toString());
			}else{
				values.put(HXMessageWorker.M_TID, tid);
				values.put(HXMessageWorker.M_UID, uid);
				values.put(HXMessageWorker.M_FUID, fuid);
				values.put(HXMessageWorker.M_CHATTYPE, chatType);
				values.put(HXMessageWorker.M_TYPE, type);
				values.put(HXMessageWorker.M_BODY, content);
				values.put(HXMessageWorker.M_FSCHOOL, fromSchool);
				values.put(HXMessageWorker.M_CREATETIME, seconds);
				values.put(HXMessageWorker.M_STATUS, 0);
				
				// Exceptions are caught and printed, so a failure leaves result at 0, and the
				// finally block closes the cursor either way.
				result = this.onInsert(values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(null != cursor){
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Sets status 1 on rows matching uid, fuid and chatType, so chatType must equal the stored
	 * value or nothing changes.
	 */
	public void onModifyStatus(String uid, String fuid, String chatType){
		StringBuilder where = new StringBuilder();
		where.append(HXMessageWorker.M_UID).append(" = ").append(literal(uid)).append(" AND ").append(HXMessageWorker.M_FUID);
		where.append(" = ").append(literal(fuid)).append(" AND ").append(HXMessageWorker.M_CHATTYPE).append(" = ").append(literal(chatType));
		
		StringBuilder builder = new StringBuilder("UPDATE tb_hxmessage SET ");
		builder.append(HXMessageWorker.M_STATUS).append(" = 1").append(" WHERE ");
		builder.append(where);
		
		onExcute(builder.toString());
	}
	
    /**
     * ORDER BY is appended to the WHERE text given to onSelect, so unread rows (status 0) come
     * first and higher ids come first inside each group.
     */
    public Cursor onSelectPage(String uid){
    	StringBuilder where = new StringBuilder();
		where.append(HXMessageWorker.M_UID).append(" = ").append(literal(uid));
		where.append(" ORDER BY ").append(HXMessageWorker.M_STATUS).append(" ASC, ");
		where.append(HXMessageWorker.ID).append(" DESC ");
		
        Cursor cursor = onSelect(selectors, where.toString());
        return cursor;
    }
    
    /**
     * sqlEscapeString wraps the value in single quotes and doubles inner quotes, so it's becomes
     * 'it''s'. A null becomes the bare keyword NULL.
     */
    private static String literal(String value){
    	return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }
}
