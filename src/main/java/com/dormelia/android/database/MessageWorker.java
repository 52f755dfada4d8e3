/*
 * Stores activity messages in tb_message, following the same pattern as the chat summary table.
 * onInsert looks up a row by tid alone. A match only resets its status to unread; otherwise it
 * inserts a new row with type 1. onModifyStatus marks a tid and uid pair as read. onSelectPage
 * lists one user's rows, unread first and then newest id first.
 */
package com.dormelia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class MessageWorker extends ITableWorker{
	
	public MessageWorker(Context context){
		super(context, ID, TB_NAME);
	}
	
	public static final String ID = "id";							// 主键
	public static final String M_TID = "m_tid";						// 活动Id
	public static final String M_UID = "m_uid";						// 用户Id
	public static final String M_TYPE = "m_type";					// 任务类型
	public static final String M_BACKGROUND = "m_backgroud";		// 背景图片
	public static final String M_CONTENT = "m_content";				// 消息内容
	public static final String M_STATUS = "m_status";				// 状态(0:未读，1：已读)
	
	
	public static final String[] selectors = new String[]{
		ID, M_TID, M_UID, M_TYPE, M_BACKGROUND, M_CONTENT, M_STATUS
	};
	
	private static final String TB_NAME = "tb_message";
	/**
	 * Column m_backgroud is spelled to match M_BACKGROUND, so both strings must change together.
	 */
	public static final String tableSql = "CREATE TABLE IF NOT EXISTS " + TB_NAME +" ( id INTEGER PRIMARY KEY AUTOINCREMENT," +
	" m_tid VERCHAR(50), m_type INTEGER, m_uid VERCHAR(15),m_backgroud VERCHAR(250),m_content TEXT," +
	"m_status CHAR(1));";
	
	public Cursor onSelectPage(String uid){
    	StringBuilder where = new StringBuilder();
		where.append(MessageWorker.M_UID).append(" = ").append(literal(uid));
		where.append(" ORDER BY ").append(MessageWorker.M_STATUS).append(" ASC, ");
		where.append(MessageWorker.ID).append(" DESC ");
		
        Cursor cursor = onSelect(selectors, where.toString());
        return cursor;
    }
        
        
	
	public long onInsert(String uid, String tid, String background, String content){
		long result = 0;
		
		String[] selector = new String[]{
				ID
		};
		
		// Only tid takes part in the lookup, so the uid argument is used just when a new row is
		// inserted.
		StringBuilder where = new StringBuilder();
		where.append(MessageWorker.M_TID).append(" = ").append(literal(tid));
		
		
		Cursor cursor = this.onSelect(selector, where.toString());
		
		try {
			cursor.moveToFirst();
			ContentValues values = new ContentValues();
			
			if(cursor.getCount() > 0){
				// On a match, background and content keep their stored values and only the unread
				// flag is reset.
				values.put(MessageWorker.M_STATUS, 0);
				
				result = this.onUpdate(values, where.toString());
			}else{
				values.put(MessageWorker.M_TID, tid);
				values.put(MessageWorker.M_UID, uid);
				values.put(MessageWorker.M_TYPE, 1);
				values.put(MessageWorker.M_BACKGROUND, background);
				values.put(MessageWorker.M_CONTENT, content);
				values.put(MessageWorker.M_STATUS, 0);
				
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
	 * Sets status 1 only where both tid and uid match.
	 */
	public void onModifyStatus(String uid, String tid){
		StringBuilder where = new StringBuilder();
		where.append(MessageWorker.M_TID).append(" = ").append(literal(tid)).append(" AND ");
		where.append(MessageWorker.M_UID).append(" = ").append(literal(uid));
		
		
		StringBuilder builder = new StringBuilder("UPDATE tb_message SET ");
		builder.append(MessageWorker.M_STATUS).append(" = 1").append(" WHERE ");
		builder.append(where);
		
		onExcute(builder.toString());
	}
	
	/**
	 * Quotes a value the same way as in HXMessageWorker, turning null into the bare keyword NULL.
	 */
	private static String literal(String value){
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}
}
