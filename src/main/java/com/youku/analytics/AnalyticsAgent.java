package com.youku.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.youku.analytics.common.IOJson;
import com.youku.analytics.common.Log;
import com.youku.analytics.data.ActionBaseData;
import com.youku.analytics.data.CustomEvent;
import com.youku.analytics.data.Device;
import com.youku.analytics.data.PlayActionData;
import com.youku.analytics.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Analytics向外提供的接口
 */
public class AnalyticsAgent {
	/**
	 * The single instance behind every static method. All session, play-session and source state
	 * is process-wide and shared by all callers.
	 */
	private final static AnalyticsImp mAnalyticImp = new AnalyticsImp();
	/**
	 * Key in the extend map that marks a custom event as the page source for the next play
	 * request.
	 */
	private static final String REFER_PAGE = "refercode";

	/**
	 * 启动session统计
	 * 
	 * @param context
	 * @param pageName
	 * @param userID 优酷会员登录id
	 */
	public static void startSession(Activity context, String pageName, String userID) {
		mAnalyticImp.startSession(context, pageName, userID);
	}

	/**
	 * 结束session统计
	 * 
	 * @param context
	 * @param userID 优酷会员登录id
	 */
	public static void endSession(Activity context, String userID) {
		mAnalyticImp.endSession(context, userID);
	}

	/**
	 * 日志开关
	 * 
	 * @param debug
	 */
	public static void setDebugMode(boolean debug) {
		Log.setDebug(debug);
	}

	/**
	 * 统计播放请求
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param playType 播放类型
	 * @param userID 优酷会员登录id
	 */
	public static void playRequest(Context context, final String vid, final String playType, final String userID) {
		// playType may be empty but not null. An empty vid is rejected.
		if (context == null || playType == null || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		// The timestamp is taken at call time and captured by the creator, so the event keeps this
		// time whenever createAction runs.
		final long time = System.currentTimeMillis();
		// The creator holds only the application context, so the Activity passed in is not kept
		// alive by it.
		final Context appContext = context.getApplicationContext();
		// The source is taken at call time too, before a later playStart clears it.
		final String source = mAnalyticImp.mPageSource;

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				// Event code A2001 is used only by playRequest.
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2001",
						mAnalyticImp.getSession(), userID, time);
				// A new play session is made on every play request and stored. Later play events
				// (start, pause, continue, end, ad, heartbeat) read it through getPlaySession(),
				// so they belong to the most recent request.
				String playsid = Tools.createSession(time);
				mAnalyticImp.setPlaySession(playsid);
				mAnalyticImp.mCurrentPlaySource = source;
				return new PlayActionData.Builder(vid).setPlaysid(playsid).setPlaytype(playType)
						.setSource(mAnalyticImp.mCurrentPlaySource).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 统计开始播放
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param playcode 优酷提供的视频的唯一标示
	 * @param userID 优酷会员登录id
	 * @param sid 优酷专辑ID(反链接专用)
	 * @param ctype (反链接专用)
	 * @param ev (反链接专用)
	 * @param token (反链接专用)
	 * @param oip(反链接专用)
	 */
	@Deprecated
	public static void playStart(Context context, final String vid, final String playcode, final String userID,
			final String sid, final String ctype, final String ev, final String token, final String oip) {
		// playcode must be non-null, but unlike playContinue it may be empty.
		if (context == null || playcode == null || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();
		// Cleared at call time, not inside the creator, so a later play request has no source
		// unless a custom event with a refercode key sets one again.
		mAnalyticImp.mPageSource = null;

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2002",
						mAnalyticImp.getSession(), userID, time);
				// Reuses the play session and source stored by the last playRequest rather than
				// making new ones.
				return new PlayActionData.Builder(vid).setPlaysid(mAnalyticImp.getPlaySession())
						.setPlaycode(playcode).setSource(mAnalyticImp.mCurrentPlaySource)
						.setAntiLink(sid, ctype, ev, token, oip).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 统计开始播放
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param playcode 优酷提供的视频的唯一标示
	 * @param userID 优酷会员登录id
	 */
	@Deprecated
	public static void playStart(Context context, final String vid, final String playcode, final String userID) {
		// Passes null for all anti-link fields.
		playStart(context, vid, playcode, userID, null, null, null, null, null);
	}

	/**
	 * 统计开始播放
	 * 
	 * @param context
	 * @param builder 视频信息
	 * @param userID 优酷会员登录id
	 */
	public static void playStart(Context context, final PlayActionData.Builder builder, final String userID) {
		if (context == null || builder == null || TextUtils.isEmpty(builder.getVid())) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();
		mAnalyticImp.mPageSource = null;

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				// Both playStart overloads send code A2002.
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2002",
						mAnalyticImp.getSession(), userID, time);
				// Only playsid and source are filled in here. vid, playcode and any other fields
				// must already be on the caller's builder.
				return builder.setPlaysid(mAnalyticImp.getPlaySession())
						.setSource(mAnalyticImp.mCurrentPlaySource).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 统计暂停播放
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param userID 优酷会员登录id
	 */
	public static void playPause(Context context, final String vid, final String userID) {
		if (context == null || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2003",
						mAnalyticImp.getSession(), userID, time);
				return new PlayActionData.Builder(vid).setPlaysid(mAnalyticImp.getPlaySession())
						.build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 统计继续播放
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param playcode 优酷提供的视频的唯一标示
	 * @param userID 优酷会员登录id
	 */
	public static void playContinue(Context context, final String vid, final String playcode, final String userID) {
		// Both vid and playcode must be non-empty here.
		if (context == null || TextUtils.isEmpty(playcode) || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2004",
						mAnalyticImp.getSession(), userID, time);
				return new PlayActionData.Builder(vid).setPlaysid(mAnalyticImp.getPlaySession())
						.setPlaycode(playcode).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 播放结束统计
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param complete 是否播放完成
	 * @param userID 优酷会员登录id
	 * @param advBeforeDuration 贴片广告时长
	 * @param beforeDuration 加载总时长
	 * @param videoTime 视频播放时间
	 * @param duration 播放总时长
	 * @param playLoadEvents 卡顿次数
	 * @param playRates 卡顿率
	 * @param playSDTimes 标清播放次数
	 * @param playSDDuration 标清播放总时长
	 * @param playHDTimes 高清播放次数
	 * @param playHDDuration 高清播放总时长
	 * @param playHD2Times 超清播放次数
	 * @param playHD2Duration 超清播放总时长
	 * @param sid (反链接专用)
	 * @param ctype (反链接专用)
	 * @param ev (反链接专用)
	 * @param token (反链接专用)
	 * @param oip (反链接专用)
	 */
	@Deprecated
	public static void playEnd(Context context, final String vid, final boolean complete, final String userID,
			final String advBeforeDuration, final String beforeDuration, final String videoTime, final String duration,
			final String playLoadEvents, final String playRates, final String playSDTimes, final String playSDDuration,
			final String playHDTimes, final String playHDDuration, final String playHD2Times,
			final String playHD2Duration, final String sid, final String ctype, final String ev, final String token,
			final String oip) {
		if (context == null || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2005",
						mAnalyticImp.getSession(), userID, time);
				return new PlayActionData.Builder(vid).setPlaysid(mAnalyticImp.getPlaySession())
						.setComplete(complete ? "1" : "0").setSource(mAnalyticImp.mCurrentPlaySource)
						.setPlayEndInfo(advBeforeDuration, beforeDuration, videoTime, duration, playLoadEvents,
								playRates, playSDTimes, playSDDuration, playHDTimes, playHDDuration, playHD2Times,
								playHD2Duration).setAntiLink(sid, ctype, ev, token, oip).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 播放结束统计
	 * 
	 * @param context
	 * @param builder
	 * @param userID 优酷会员登录id
	 */
	public static void playEnd(Context context, final PlayActionData.Builder builder, final String userID) {
		if (context == null || builder == null || TextUtils.isEmpty(builder.getVid())) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				// Both playEnd paths send code A2005.
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2005",
						mAnalyticImp.getSession(), userID, time);
				// complete and the end metrics are not set here; they come from the caller's
				// builder.
				return builder.setPlaysid(mAnalyticImp.getPlaySession())
						.setSource(mAnalyticImp.mCurrentPlaySource).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 播放结束统计
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param complete 是否播放完成
	 * @param userID 优酷会员登录id
	 * @param advBeforeDuration 贴片广告时长
	 * @param beforeDuration 加载总时长
	 * @param videoTime 视频播放时间
	 * @param duration 播放总时长
	 * @param playLoadEvents 卡顿次数
	 * @param playRates 卡顿率
	 * @param playSDTimes 标清播放次数
	 * @param playSDDuration 标清播放总时长
	 * @param playHDTimes 高清播放次数
	 * @param playHDDuration 高清播放总时长
	 * @param playHD2Times 超清播放次数
	 * @param playHD2Duration 超清播放总时长
	 */
	@Deprecated
	public static void playEnd(Context context, String vid, boolean complete, String userID, String advBeforeDuration,
			String beforeDuration, String videoTime, String duration, String playLoadEvents, String playRates,
			String playSDTimes, String playSDDuration, String playHDTimes, String playHDDuration, String playHD2Times,
			String playHD2Duration) {
		playEnd(context, vid, complete, userID, advBeforeDuration, beforeDuration, videoTime, duration, playLoadEvents,
				playRates, playSDTimes, playSDDuration, playHDTimes, playHDDuration, playHD2Times, playHD2Duration,
				null, null, null, null, null);
	}

	/**
	 * 广告播放发起统计
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param complete 是否播放完成
	 * @param adUrls 广告SDK请求url
	 * @param userID 优酷会员登录id
	 */
	public static void adPlayStart(Context context, final String vid, final boolean complete,
			final ArrayList<String> adUrls, final String userID) {
		if (context == null || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2006",
						mAnalyticImp.getSession(), userID, time);
				return new PlayActionData.Builder(vid).setPlaysid(mAnalyticImp.getPlaySession())
						.setComplete(complete ? "1" : "0").setAdurl(Tools.spliceUrls(adUrls)).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 广告播放结束统计
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param complete 是否播放完成
	 * @param adUrls 广告SDK请求url
	 * @param userID 优酷会员登录id
	 */
	public static void adPlayEnd(Context context, final String vid, final boolean complete,
			final ArrayList<String> adUrls, final String userID) {
		if (context == null || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2007",
						mAnalyticImp.getSession(), userID, time);
				return new PlayActionData.Builder(vid).setPlaysid(mAnalyticImp.getPlaySession())
						.setComplete(complete ? "1" : "0").setAdurl(Tools.spliceUrls(adUrls)).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 播放心跳
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param userID 优酷会员登录id
	 * @param sid 优酷专辑ID(反链接专用)
	 * @param ctype (反链接专用)
	 * @param ev (反链接专用)
	 * @param token (反链接专用)
	 * @param oip (反链接专用)
	 */
	public static void playHeart(Context context, final String vid, final String userID, final String sid,
			final String ctype, final String ev, final String token, final String oip) {
		if (context == null || TextUtils.isEmpty(vid)) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2008",
						mAnalyticImp.getSession(), userID, time);
				return new PlayActionData.Builder(vid).setPlaysid(mAnalyticImp.getPlaySession())
						.setAntiLink(sid, ctype, ev, token, oip).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 播放心跳
	 * 
	 * @param context
	 * @param vid 优酷视频ID
	 * @param userID 优酷会员登录id
	 */
	public static void playHeart(Context context, String vid, String userID) {
		// Sends a heartbeat with no anti-link fields.
		playHeart(context, vid, userID, null, null, null, null, null);
	}

	/**
	 * 播放心跳
	 * 
	 * @param context
	 * @param builder 视频信息
	 * @param userID 优酷会员登录id
	 */
	public static void playHeart(Context context, final PlayActionData.Builder builder, final String userID) {
		if (context == null || builder == null || TextUtils.isEmpty(builder.getVid())) {
			Log.e("param is null or empty");
			return;
		}
		final long time = System.currentTimeMillis();
		final Context appContext = context.getApplicationContext();

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				// All playHeart overloads send code A2008.
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A2008",
						mAnalyticImp.getSession(), userID, time);
				return builder.setPlaysid(mAnalyticImp.getPlaySession()).build(actionBaseData);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 自定义事件统计(点击激活区域)
	 * 
	 * @param context
	 * @param name 事件名称例：点击分享按钮
	 * @param page 当前触发事件的页面名称例：首页
	 * @param target 目标的页面名称例：分享页面
	 * @param userID 优酷会员登录id
	 */
	public static void trackCustomEvent(Context context, String name, String page, String target, String userID) {
		// Only the context is checked; name, page, target and userID may be null.
		if (context == null) {
			Log.e("param is null or empty");
			return;
		}
		final Context appContext = context.getApplicationContext();
		final long time = System.currentTimeMillis();
		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				// All three custom-event methods send code A3. This one passes no extend string.
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A3",
						mAnalyticImp.getSession(), userID, time);
				return new CustomEvent(actionBaseData, name, page, target, null);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 自定义事件统计(点击激活区域)
	 * 
	 * @param context
	 * @param name 事件名称例：点击分享按钮
	 * @param page 当前触发事件的页面名称例：首页
	 * @param target 目标的页面名称例：分享页面
	 * @param userID 优酷会员登录id
	 * @param extend 自定义参数，可传递视频ID等。
	 */
	public static void trackExtendCustomEvent(Context context, String name, String page, String target, String userID,
			HashMap<String, String> extend) {
		if (context == null) {
			Log.e("param is null or empty");
			return;
		}
		final Context appContext = context.getApplicationContext();
		final long time = System.currentTimeMillis();
		// Serialized now, so later changes to the caller's map do not reach the event.
		final String extendStr = Tools.convertMapToString(extend);
		// Only a map holding the refercode key changes the page source. The whole serialized map
		// becomes the source, not just that entry.
		if (extend != null && extend.containsKey(REFER_PAGE)) {
			mAnalyticImp.mPageSource = extendStr;
		}
		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A3",
						mAnalyticImp.getSession(), userID, time);
				return new CustomEvent(actionBaseData, name, page, target, extendStr);
			}
		};
		mAnalyticImp.trackEvent(appContext, creator);
	}

	/**
	 * 自定义事件统计(点击激活区域)
	 * 
	 * @param context
	 * @param name 事件名称例：点击分享按钮
	 * @param page 当前触发事件的页面名称例：首页
	 * @param target 目标的页面名称例：分享页面
	 * @param userID 优酷会员登录id
	 * @param extend 自定义参数，可传递视频ID等。
	 * @param session 自定义的session值
	 */
	public static void trackExtendCustomEventWithSession(Context context, String name, String page, String target,
			String userID, String session, HashMap<String, String> extend) {
		if (context == null || TextUtils.isEmpty(session)) {
			Log.e("param is null or empty");
			return;
		}
		// This cap exists for the substring below: a session longer than the generated one would
		// make it throw.
		if (session.length() > 32) {
			Log.e("session length exceed 32!");
			return;
		}

		final Context appContext = context.getApplicationContext();
		final long time = System.currentTimeMillis();
		// Keeps the caller's session as a prefix and fills the rest from a session generated at
		// the same time, so the result is as long as the generated one. For example, a 5-character
		// session keeps its 5 characters and takes the generated characters from index 5 on.
		// substring throws if the session is longer than the generated string.
		final String newSession = session + Tools.createSession(time).substring(session.length());
		final String extendStr = Tools.convertMapToString(extend);
		if (extend != null && extend.containsKey(REFER_PAGE)) {
			mAnalyticImp.mPageSource = extendStr;
		}

		IActionCreator creator = new IActionCreator() {
			public IOJson createAction() {
				// Uses the caller-derived session instead of getSession(), so this event is not
				// tied to the session started by startSession.
				ActionBaseData actionBaseData = new ActionBaseData(appContext, "A3", newSession,
						userID, time);
				return new CustomEvent(actionBaseData, name, page, target, extendStr);
			}
		};
		// Unlike the other tracking methods, this one goes through trackEventAndSend rather than
		// trackEvent.
		mAnalyticImp.trackEventAndSend(appContext, creator);
	}

	/**
	 * 设置session延续的时间间隔，毫秒
	 * 
	 * @param time
	 */
	public static void setContinueSessionMillis(long time) {
		// No range check is applied to this or the other Constants setters below, except
		// setCachePersentage.
		Constants.sessionInternal = time;
	}

	/**
	 * 设置缓存大小
	 * 
	 * @param size
	 */
	public static void setCaCheSize(int size) {
		Constants.cacheSize = size;
	}

	/**
	 * 设置缓存比例，取值须在0和1之间
	 * 
	 * @param persentage
	 */
	public static void setCachePersentage(float persentage) {
		// Both bounds are exclusive: 0 and 1 are rejected, and the previous value is kept.
		if (persentage <= 0f || persentage >= 1f) {
			Log.e("persentage is not valid");
			return;
		}
		Constants.cachePersentage = persentage;
	}

	/**
	 * 设置上报间隔
	 * 
	 * @param time
	 */
	public static void setReportInterval(long time) {
		Constants.reportInterval = time;
	}

	/**
	 * 设置收集数据条数
	 * 
	 * @param size
	 */
	public static void setEventSize(int size) {
		Constants.collectionSize = size;
	}

	/**
	 * 设置是否收集地理位置信息
	 * 
	 * @param isTrack true:收集位置信息，
	 */
	public static void setTrackLocation(boolean isTrack) {
		Constants.isTrackLocation = isTrack;
	}

	/**
	 * 进程退出时调用
	 * 
	 * @param context
	 * @param userID 优酷会员登录id
	 */
	public static void onKillProcess(Context context, String userID) {
		if (context == null) {
			Log.e("param is null or empty");
			return;
		}
		// Passes the application context rather than the caller's context.
		mAnalyticImp.onKillProcess(context.getApplicationContext(), userID);
	}

	/**
	 * 设置客户端将自己的ua传递进来
	 * 
	 * @param context
	 * @param userAgent 客户端的useragent
	 */
	public static void setUserAgent(Context context, String userAgent) {
		if (context == null) {
			Log.e("context is null.");
			return;
		}
		if (TextUtils.isEmpty(userAgent)) {
			Log.e("userAgent is null or empty.");
			return;
		}

		// The user agent is set only when both the context and the value are present. Otherwise
		// the call just logs and returns.
		mAnalyticImp.setUserAgent(context.getApplicationContext(), userAgent);
	}

	/**
	 * 用UA和pid初始化SDK
	 * 
	 * @param context
	 * 
	 * @param userAgent 客户端的useragent
	 * @param pid 优酷统计平台机器组ID
	 */
	public static void init(Context context, String userAgent, String pid) {
		// getInitInfo runs even when setUserAgent or setPid rejected its argument and returned
		// early.
		setUserAgent(context, userAgent);
		setPid(context, pid);
		mAnalyticImp.getInitInfo(context);
	}

	/**
	 * 用UA、pid和应用名称初始化SDK
	 * 
	 * @param context
	 * 
	 * @param userAgent 客户端的useragent
	 * @param pid 优酷统计平台机器组ID
	 * @param appName 应用名称
	 */
	public static void init(Context context, String userAgent, String pid, String appName) {
		setUserAgent(context, userAgent);
		setPid(context, pid);
		// appName is passed on without a null or empty check, unlike the user agent and pid.
		setAppName(appName);
		mAnalyticImp.getInitInfo(context);
	}

	private static void setAppName(String appName) {
		mAnalyticImp.setAppName(appName);
	}

	/**
	 * 设置用户pid
	 * 
	 * @param context 上下文
	 * @param pid 优酷统计平台机器组ID
	 */
	public static void setPid(Context context, String pid) {
		if (context == null) {
			Log.e("context is null.");
			return;
		}
		if (TextUtils.isEmpty(pid)) {
			Log.e("pid is null or empty.");
			return;
		}

		// Stored in a static field, so it applies to every later event in the process.
		Device.pid = pid;
		mAnalyticImp.setPid(context.getApplicationContext(), pid);
	}

	/**
	 * 设置是否走测试机器
	 * 
	 * @param isTest true为走测试机器,false反之
	 */
	public static void setTestHost(boolean isTest) {
		Constants.isTestHost = isTest;
	}

	/**
	 * 设置是否使用测试模式
	 * 
	 * @param isTest true为使用,false反之
	 */
	public static void setTest(boolean isTest) {
		mAnalyticImp.setTest(isTest);
	}

	/**
	 * Package-private access to the shared instance for other classes in this package.
	 */
	static AnalyticsBase getAnalyticsBase() {
		return mAnalyticImp;
	}
}
