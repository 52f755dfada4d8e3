package com.dormelia.android.http;

import android.content.Context;

import com.dormelia.android.Common;
import com.dormelia.android.Config;

import java.util.LinkedHashMap;

/**
 * @describe 通用请求：登录注册、秘密、学校、设置
 */
public class HttpRequest {
	/**
	 * LinkedHashMap keeps the order of put, so each request's own keys come first and version and
	 * session come last.
	 */
	private static long post(Context context, String url,
			LinkedHashMap<String, Object> param) {
		// A caller key named version or session is overwritten here.
		param.put("version", Config.version_code);
		// Fetched on every call, not cached in this class.
		param.put("session", Common.getInstance().getSession(context));
		// -1 is returned when asynRequest throws. The exception is only printed, so callers see
		// just the -1.
		long flag = -1l;
		try {
			// The reply goes to whichever HttpCallBack HttpManage holds when it arrives, not
			// necessarily the caller.
			flag = HttpManage.getInstance(context).asynRequest(context, url,
					param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 登录
	 * 
	 * @param uid
	 *            本机保存的uid，未登录过为空
	 * @param region_code
	 *            国家区号
	 * @param phone
	 * @param password
	 *            md5后的密码
	 * @return
	 */
	public static long login(Context context, String uid, String region_code,
			String phone, String password) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		// A null uid, as on a device that never logged in, stays in the map as a null value.
		param.put("uid", uid);
		param.put("region_code", region_code);
		param.put("phone", phone);
		// This class hashes nothing; the caller passes the md5 result and it goes out as given.
		param.put("password", password);
		// The same string "1" goes out from register, feedback and checkversion too, so keep them
		// equal.
		param.put("platform", "1");
		return post(context, "/Second/login", param);
	}

	/**
	 * 注册
	 * 
	 * @param region_code
	 * @param phone
	 * @param password
	 *            md5后的密码
	 * @param city
	 * @param sid
	 *            学校id
	 * @param school
	 *            学校名
	 * @return
	 */
	public static long register(Context context, String region_code,
			String phone, String password, String city, String sid,
			String school) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("region_code", region_code);
		param.put("phone", phone);
		param.put("password", password);
		param.put("city", city);
		param.put("sid", sid);
		param.put("school", school);
		param.put("platform", "1");
		return post(context, "/Second/register", param);
	}

	/**
	 * 获取验证码
	 * 
	 * @param phone
	 * @return
	 */
	public static long getcode(Context context, String phone) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		// Only the phone goes out, with no region_code as login and register send.
		param.put("phone", phone);
		return post(context, "/Second/getcode", param);
	}

	/**
	 * 找回密码
	 * 
	 * @param phone
	 * @param code
	 *            验证码
	 * @param password
	 *            md5后的新密码
	 * @return
	 */
	public static long findpaswd(Context context, String phone, String code,
			String password) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("phone", phone);
		param.put("code", code);
		param.put("password", password);
		return post(context, "/Second/findpaswd", param);
	}

	/**
	 * 城市的学校列表
	 * 
	 * @param cid
	 *            城市id
	 * @param city
	 *            城市名
	 * @return
	 */
	public static long getshool(Context context, String cid, String city) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("cid", cid);
		param.put("city", city);
		return post(context, "/Second/getshool", param);
	}

	/**
	 * 关注的学校和热门学校，name不为空时搜索学校
	 * 
	 * @param uid
	 * @param name
	 *            搜索的学校名
	 * @param sid
	 * @return
	 */
	public static long concern(Context context, String uid, String name,
			String sid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// name goes out even when it is null or empty; only a non-empty name searches.
		param.put("name", name);
		param.put("sid", sid);
		return post(context, "/Second/concern", param);
	}

	/**
	 * 关注学校
	 * 
	 * @param uid
	 * @param type
	 *            1关注，2取消关注
	 * @param school_id
	 * @return
	 */
	public static long concern_ensure(Context context, String uid, int type,
			String school_id) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// Put as an Integer; platform in other requests is the String "1", so the types differ in
		// the map.
		param.put("type", type);
		param.put("school_id", school_id);
		return post(context, "/Second/concern_ensure", param);
	}

	/**
	 * 秘密列表
	 * 
	 * @param uid
	 * @param type
	 *            1校内，3热门
	 * @param sid
	 * @param page
	 * @return
	 */
	public static long contentlist(Context context, String uid, int type,
			String sid, int page) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("type", type);
		param.put("sid", sid);
		param.put("page", page);
		return post(context, "/Second/contentlist", param);
	}

	/**
	 * 话题列表
	 * 
	 * @param uid
	 * @param page
	 * @return
	 */
	public static long topiclist(Context context, String uid, int page) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("page", page);
		return post(context, "/Second/topiclist", param);
	}

	/**
	 * 话题下的秘密
	 * 
	 * @param uid
	 * @param topic_id
	 * @param page
	 * @return
	 */
	public static long topicdetails(Context context, String uid, int topic_id,
			int page) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// An int, the same type as Topic.getId().
		param.put("topic_id", topic_id);
		param.put("page", page);
		return post(context, "/Second/topicdetails", param);
	}

	/**
	 * 赞/取消赞
	 * 
	 * @param uid
	 * @param type
	 *            1秘密，2评论
	 * @param id
	 * @return
	 */
	public static long praise(Context context, String uid, int type, long id) {
		// With type 1, id is a Mimi id; with type 2, a Review id. Both are longs.
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("type", type);
		param.put("id", id);
		return post(context, "/Second/praise", param);
	}

	/**
	 * 举报
	 * 
	 * @param uid
	 * @param type
	 *            1秘密，2评论
	 * @param id
	 * @return
	 */
	public static long report(Context context, String uid, int type, long id) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// Same pairing of type and id as in praise.
		param.put("type", type);
		param.put("id", id);
		return post(context, "/Second/report", param);
	}

	/**
	 * 删除自己的秘密或评论
	 * 
	 * @param uid
	 * @param type
	 *            1秘密，2评论
	 * @param id
	 * @return
	 */
	public static long remove(Context context, String uid, int type, long id) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// Same pairing of type and id as in praise.
		param.put("type", type);
		param.put("id", id);
		return post(context, "/Second/remove", param);
	}

	/**
	 * 评论
	 * 
	 * @param uid
	 * @param mimi_id
	 * @param sid
	 * @param content
	 * @return
	 */
	public static long review(Context context, String uid, long mimi_id,
			String sid, String content) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// A long, as Mimi.getId() returns.
		param.put("mimi_id", mimi_id);
		param.put("sid", sid);
		param.put("content", content);
		return post(context, "/Second/review", param);
	}

	/**
	 * 秘密详情和评论列表
	 * 
	 * @param uid
	 * @param mimi_id
	 * @param fromtype
	 *            进入详情的来源
	 * @param page
	 * @return
	 */
	public static long reviewlist(Context context, String uid, long mimi_id,
			int fromtype, int page) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("mimi_id", mimi_id);
		param.put("fromtype", fromtype);
		param.put("page", page);
		return post(context, "/Second/reviewlist", param);
	}

	/**
	 * 通知列表
	 * 
	 * @param uid
	 * @return
	 */
	public static long warnlist(Context context, String uid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		return post(context, "/Second/warnlist", param);
	}

	/**
	 * 精品应用
	 * 
	 * @param uid
	 * @param type
	 *            1生活，2学霸，3交友，4游戏，5娱乐
	 * @param page
	 * @return
	 */
	public static long applist(Context context, String uid, int type, int page) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("type", type);
		param.put("page", page);
		return post(context, "/Second/applist", param);
	}

	/**
	 * 应用点击统计
	 * 
	 * @param uid
	 * @param app_id
	 * @return
	 */
	public static long appclick(Context context, String uid, String app_id) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// A String, while App.getId() is an int, so convert it before calling.
		param.put("app_id", app_id);
		return post(context, "/Second/appclick", param);
	}

	/**
	 * 意见反馈
	 * 
	 * @param uid
	 * @param content
	 * @return
	 */
	public static long feedback(Context context, String uid, String content) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("content", content);
		// The same platform "1" as in login.
		param.put("platform", "1");
		return post(context, "/Second/feedback", param);
	}

	/**
	 * 修改密码
	 * 
	 * @param uid
	 * @param old_password
	 *            md5后的旧密码
	 * @param new_password
	 *            md5后的新密码
	 * @return
	 */
	public static long editpaswd(Context context, String uid,
			String old_password, String new_password) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("old_password", old_password);
		// Both passwords arrive already hashed, as in login.
		param.put("new_password", new_password);
		return post(context, "/Second/editpaswd", param);
	}

	/**
	 * 检查更新
	 * 
	 * @param version
	 *            当前版本号
	 * @return
	 */
	public static long checkversion(Context context, String version) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		// current_version from the argument and version from post() both go out in the one
		// request.
		param.put("current_version", version);
		param.put("platform", "1");
		return post(context, "/Second/checkversion", param);
	}

	/**
	 * 清除数据
	 * 
	 * @param uid
	 * @return
	 */
	public static long cleardata(Context context, String uid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		return post(context, "/Second/cleardata", param);
	}

	/**
	 * 我的学校和可修改的学校，name不为空时搜索
	 * 
	 * @param uid
	 * @param name
	 * @return
	 */
	public static long schoolupdate(Context context, String uid, String name) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// As in concern, only a non-empty name searches.
		param.put("name", name);
		return post(context, "/Second/schoolupdate", param);
	}

	/**
	 * 提交修改学校
	 * 
	 * @param uid
	 * @param sid
	 *            新学校id
	 * @return
	 */
	public static long schoolupdatesumbit(Context context, String uid,
			String sid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("sid", sid);
		return post(context, "/Second/schoolupdatesumbit", param);
	}

	/**
	 * 上传位置
	 * 
	 * @param uid
	 * @param lat
	 *            纬度*1e6
	 * @param lng
	 *            经度*1e6
	 * @param address
	 * @return
	 */
	public static long details(Context context, String uid, int lat, int lng,
			String address) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		// Degrees times 1e6: 39.9042° becomes 39904200. An int holds up to about ±2147 degrees, so
		// ±180 fits.
		param.put("lat", lat);
		param.put("lng", lng);
		param.put("address", address);
		return post(context, "/Second/details", param);
	}

	/**
	 * 退出
	 * 
	 * @param uid
	 * @return
	 */
	public static long dropout(Context context, String uid) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		return post(context, "/Second/dropout", param);
	}

	/**
	 * 发布秘密
	 * 
	 * @param uid
	 * @param sid
	 * @param content
	 * @param background
	 *            "##background_big_NN"模板背景，或上传图片的地址
	 * @param topic_id
	 *            话题id，0为无
	 * @return
	 */
	public static long publish(Context context, String uid, String sid,
			String content, String background, int topic_id) {
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("uid", uid);
		param.put("sid", sid);
		param.put("content", content);
		param.put("background", background);
		// 0 means no topic, so a Topic id of 0 cannot be picked here.
		param.put("topic_id", topic_id);
		return post(context, "/Second/publish", param);
	}
}
