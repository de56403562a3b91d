/*
 * Tracks an app's usage sessions and queues analytics actions, doing all session work on one
 * background HandlerThread. The public entry points onAppStart, startSession, endSession,
 * trackEvent and trackEventAndSend capture the caller's time and post a CaughtThread task to
 * mActionHandler, so the processing methods run one at a time in posting order. Session state is
 * stored in the SharedPreferences from StorageTools.getAgentState under SESSION_ID, START_TIME,
 * END_TIME and LAST_INTERVAL_REPORT_TIME. A resume within Constants.sessionInternal of the stored
 * end time extends the stored session; otherwise a new one is created, and a repeating
 * TimingThread calls sendAppReport every Constants.reportInterval.
 */
package com.youku.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.youku.analytics.common.CaughtThread;
import com.youku.analytics.common.IThrowableHandler;
import com.youku.analytics.common.Log;
import com.youku.analytics.data.ActionBaseData;
import com.youku.analytics.data.ErrorData;
import com.youku.analytics.data.PageActionData;
import com.youku.analytics.utils.StorageTools;
import com.youku.analytics.utils.Tools;

public class AnalyticsImp extends AnalyticsBase implements IThrowableHandler{

    /**
     * Values of HandleThread.mFlag: they choose processAppStart or processResume, and any other
     * value makes the task do nothing.
     */
    private static final int FLAG_APPSTART = 0;
    private static final int FLAG_RESUME = 1;

    /**
     * Preference keys for the stored session state: processPause writes END_TIME and sets
     * START_TIME to -1, while a resume sets START_TIME and, except at app start, sets END_TIME to
     * -1.
     */
    public static final String SESSION_ID = "session_id";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String LAST_INTERVAL_REPORT_TIME = "last_interval_report_time";

    /**
     * Set by the first HandleThread to run, so the uncaught-exception handler is installed once.
     */
    private boolean isFirstLaunch;
    /**
     * Starts true so the first startSession is accepted; startSession and endSession toggle it,
     * and a second start before a matching end is rejected.
     */
    private boolean isEndSession = true;
    
    /**
     * Zero-length array used only as a monitor around posts to mActionHandler.
     */
    private byte[] mLock = new byte[0];
    /**
     * Class name of the context given to the last accepted startSession; endSession ignores calls
     * from any other class.
     */
    private String mClassName;

    /**
     * Used by the next page action built in createNewSession or extendSession, then set to null so
     * it applies to one action only.
     */
    String mPageSource;  //来源
    String mCurrentPlaySource;  //来源
    
    private AnalyticsExceptionHandler exceptionHandler;
    
    private String mSession, mPlaySession, mUserID;
    private String mPage;
    /**
     * Pending periodic report task; createNewSession removes the old one before posting a new one,
     * while extendSession posts one only if none exists.
     */
    private TimingThread mTimingThread;

    /**
     * Handler on the THREAD_NAME HandlerThread; every task posted here runs serially on that one
     * thread, which keeps session processing in order.
     */
    private Handler mActionHandler;

	public AnalyticsImp() {
		exceptionHandler = new AnalyticsExceptionHandler();
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.start();
        mActionHandler = new Handler(thread.getLooper());
    }
	

	/**
	 * Returns the shared instance held by AnalyticsAgent, not this object.
	 */
	public static AnalyticsBase getInstance(){
		return AnalyticsAgent.getAnalyticsBase();
	}
    
	/**
	 * The time is taken when the call is made, not when the task runs, and the application context
	 * is passed instead of the caller's context.
	 */
	public void onAppStart(Context context, String page, String userId) {
    	if(context == null) {
			Log.e("unexpected null context in onAppStart");
			return;
		}
		
		synchronized (mLock) {
			mActionHandler.post(new HandleThread(context.getApplicationContext(), FLAG_APPSTART, page, userId, System.currentTimeMillis()));
		}
	}
    
    /**
     * Starts a session at currentTime: tags queued actions with the new id and the previous
     * END_TIME, queues an A1005 page action, stores the state, sends a report and restarts the
     * interval timer. isLaunch sets END_TIME to currentTime at app start and to -1 on a resume.
     * Returns the new session id.
     */
    public String createNewSession( Context context, String userId, String page, SharedPreferences sharedPreferences, boolean isLaunch, long currentTime){
    	getInitInfo(context);
    	String session = Tools.createSession(currentTime);
    	Log.i("Start new session :" + session);
        long endtime = sharedPreferences.getLong(END_TIME, -1);

        // Runs before the new page action is queued, so only actions that are already queued get
        // the new id and the old end time.
        mCollection.setSession(session,endtime);

        ActionBaseData commonInfo = new ActionBaseData(context, "A1005",
        		session, userId, currentTime);
        mSession = session;
        PageActionData pageInfo = new PageActionData(commonInfo, page);
        pageInfo.setPageSource(mPageSource);
        mPageSource = null;
        mCollection.addActionToList(pageInfo);

        // 状态置状态机
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SESSION_ID, session);
        editor.putLong(START_TIME, currentTime);

        editor.putLong(END_TIME, isLaunch ? currentTime : -1);
        editor.putLong(LAST_INTERVAL_REPORT_TIME, currentTime);
        // commit writes synchronously, so the new state is stored before the report below is sent.
        editor.commit();

        // Removing the old timer keeps just one periodic report chain queued.
        if(mTimingThread != null) {
			mActionHandler.removeCallbacks(mTimingThread);
		}
        
        sendAppReport(context);
        mTimingThread = new TimingThread(context);
        // The first interval report comes a full reportInterval (300000 ms by default) after this
        // session start.
        mActionHandler.postDelayed(mTimingThread, Constants.reportInterval);

        return session;
    }
    
	/**
	 * Records the page, user and caller class on the calling thread, then posts a FLAG_RESUME
	 * task. A second call before endSession is logged and dropped, because isEndSession is then
	 * false.
	 */
	public void startSession(Context context, String page, String userId) {
    	Log.d("startSession:" + page);
    	if(context == null) {
			Log.e("unexpected null context in onResume");
			return;
		}
    	if(!isEndSession) {
    		Log.e("startSession() called without context from corresponding endSession()");
    		return;
    	}
    	mClassName = context.getClass().getName();
    	mPage = page;
    	mUserID = userId;
    	
    	isEndSession = false;
    	
        synchronized (mLock) {
            mActionHandler.post(new HandleThread(context.getApplicationContext(), FLAG_RESUME, page, userId, System.currentTimeMillis()));
        }
	}
    
	/**
	 * Accepted only from a context of the same class as the last startSession. It posts a
	 * PauseHandler with isSend false for the page stored by startSession.
	 */
	public void endSession(Context context, String userId) {
    	Log.d("endSession:" + mPage);
    	if(context == null) {
			Log.e("unexpected null context in onPause");
			return;
		}
    	if(!context.getClass().getName().equals(mClassName)) {
    		Log.e("endSession() called without context from corresponding startSession()");
    		return;
    	}
		isEndSession = true;
		mUserID = userId;
		
		synchronized (mLock) {
			mActionHandler.post(new PauseHandler(context.getApplicationContext(), false, mPage, userId, System.currentTimeMillis()));
		}
    }
    
    /**
     * Example with sessionInternal 30000: END_TIME 1000 and currentTime 40000 give 39000 > 30000,
     * so a new session; currentTime 20000 gives 19000, so the session is extended. A missing
     * END_TIME of -1 makes the difference currentTime + 1, which counts as new for any real clock
     * time.
     */
    private boolean isNewSession(SharedPreferences sharedPreferences, long currentTime) {
        boolean isNew = false;
    	//新的session
        long record = sharedPreferences.getLong(END_TIME, -1);
        if (record == -1) {
            Log.e("APP install(只调用一次，多次调用可能是onPause时没有调用endSession)");
        }
        if (currentTime - record > Constants.sessionInternal) {
            isNew = true;
        }
        return isNew;
    }
    
    
    //当应用程序需要切换到后台运行时，onPause函数被触发。在sessionTimeOut时间到来之前，onResume被触发
    //则将产生onPause和onResume事件，否则，将只有onResume事件
    //resume情况下的处理
    private void processResume(Context context, String userId, String page, long currentTime) {
        // If the preferences object is null, nothing happens for this resume and no action is
        // queued.
        SharedPreferences sharedPreferences = StorageTools.getAgentState(context);
        if (sharedPreferences != null) {
            if (isNewSession(sharedPreferences, currentTime)) {
                createNewSession(context, userId, page, sharedPreferences, false, currentTime);
            } else {//延长session过期时间
            	mSession = extendSession(context, userId, page, sharedPreferences, currentTime);
                Log.i("Extend current session :" + mSession);
            }
        }
    }

    /**
     * Keeps the stored session id: tags queued actions with it and the stored END_TIME, marks the
     * session open (START_TIME now, END_TIME -1) and queues an A1005 page action. If no timer
     * exists yet, the first report is delayed by reportInterval minus the time since
     * LAST_INTERVAL_REPORT_TIME, e.g. 300000 - 100000 = 200000 ms when the last report was 100000
     * ms ago.
     */
    private String extendSession(Context context, String userId, String page, SharedPreferences sharedPreferences, long currentTime) {
    	
    	long endtime = sharedPreferences.getLong(END_TIME, -1);
    	String session = sharedPreferences.getString(SESSION_ID,null);
    	mCollection.setSession(session, endtime);
    	//当前时间重新赋值
    	SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(START_TIME, currentTime);
        editor.putLong(END_TIME, -1);
        editor.commit();
        
        ActionBaseData commonInfo = new ActionBaseData(context, "A1005",
        		session, userId, currentTime);
        PageActionData pageInfo = new PageActionData(commonInfo, page);
        pageInfo.setPageSource(mPageSource);
        mPageSource = null;

        mCollection.addActionToList(pageInfo);
        if(mTimingThread == null) {
        	mTimingThread = new TimingThread(context);
            long interval = sharedPreferences.getLong(LAST_INTERVAL_REPORT_TIME, 0);
            long intervalReportOperateTime = System.currentTimeMillis() - interval;
            Log.e("postDelayed:" + (Constants.reportInterval - intervalReportOperateTime));
            
            mActionHandler.postDelayed(mTimingThread, Constants.reportInterval - intervalReportOperateTime);
        }
		return session;
    }


    //onAppStart事件被触发后的处理
    private void processAppStart(Context context, String userId, String page, long currentTime) {
        SharedPreferences sharedPreferences = StorageTools.getAgentState(context);

        if (sharedPreferences != null) {
            // App start always creates a new session, whatever END_TIME holds, and passes isLaunch
            // true so END_TIME becomes the start time.
            String session = createNewSession(context, userId, page, sharedPreferences, true, currentTime);
            Log.i("APP Start." + "Start new session :" + session);
        }
    }

    /**
     * Closes the open session: records END_TIME, sets START_TIME to -1, queues an A1006 action
     * under mSession and calls saveData. It is synchronized because handleThrowable and
     * onKillProcess call it directly, not only through the handler thread.
     */
    private synchronized void processPause(Context context, String userId, String page, long currentTime, boolean isExit) {
        SharedPreferences sharedPreferences = StorageTools.getAgentState(context);
        if (sharedPreferences != null) {
            long startTime = sharedPreferences.getLong(START_TIME, -1);
            // A START_TIME of -1 means no session is open, either because it is already paused or
            // because none was started; data is then saved only when isExit is true.
            if (startTime == -1) {
                Log.e("onEndSession called before onStartSession");
                if(isExit)
                	saveData(context, isExit);
                return;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(END_TIME, currentTime);
            editor.putLong(START_TIME, -1);
            editor.commit();

            ActionBaseData commonInfo = new ActionBaseData(context, "A1006",
            		mSession, userId, currentTime);
            PageActionData pageInfo = new PageActionData(commonInfo, page);
            mCollection.addActionToList(pageInfo);
            saveData(context, isExit);
        }
    }
    
    /**
     * Runs app-start or resume processing on the handler thread with the time captured when the
     * task was posted.
     */
    private final class HandleThread extends CaughtThread{
    	private int mFlag;
    	private Context mContext;
    	private String userID ;
    	private String mPage;
    	private long mTime;
    	
		HandleThread(Context context, int flag , String page, String userId, long time){
    		mContext = context; 
    		mFlag = flag;
    		userID = userId;
    		mTime = time;
    		mPage = page;
    	}
    	@Override
		public void caughtRun() {
    		if(!isFirstLaunch){
    			setUncaughtHandler(mContext);
    			isFirstLaunch = true;
    		}
    		switch (mFlag) {
			case FLAG_APPSTART:
				processAppStart(mContext, userID, mPage, mTime);
				break;
			case FLAG_RESUME:
				processResume(mContext, userID, mPage, mTime);
				break;
			default:
				break;
			}
    	}
    }
    
    /**
     * Builds the action on the handler thread through createAction, queues it, and calls
     * sendExceedReport when the collection holds Constants.collectionSize (30 by default) or more
     * actions.
     */
    private final class AddThread extends CaughtThread{
    	IActionCreator mAction;
    	Context mContext;
    	AddThread(Context context, IActionCreator action){
    		mContext = context;
    		mAction = action;
    	}
    	@Override
		public void caughtRun() {
    		Log.i("Add action");
    		mCollection.addActionToList(mAction.createAction());
        	// 如果action到达限制，发送消息给AnalyticsService处理
        	if (mCollection.getDataSize() >= Constants.collectionSize) {
        		Log.e("Reach the size limit,send report");
        		sendExceedReport(mContext);
        	}
    	}
    }
    
    public void trackEvent(Context context, IActionCreator actionCreator){
    	synchronized (mLock) {
    		mActionHandler.post(new AddThread(context,actionCreator));
		}
    }

    public void trackEventAndSend(Context context,IActionCreator actionCreator){
    	synchronized (mLock) {
    		mActionHandler.post(new AddAndSendHandler(context,actionCreator));
    	}
    }

    @Override
    public void handleThrowable(Context context, Throwable ex) {
    	
    	if(TextUtils.isEmpty(mSession))
			return;
    	
    	ActionBaseData info = new ActionBaseData(context, "A02",
        		mSession, mUserID, System.currentTimeMillis());

    	ErrorData errorData = new ErrorData(info,ex, context);
        mCollection.addActionToList(errorData);

        processPause(context, mUserID, mPage, System.currentTimeMillis(), true);

    }
    
    /**
     * Posted by endSession to run processPause on the handler thread.
     */
    class PauseHandler extends CaughtThread{
    	private Context mContext;
    	private boolean isSend;
    	private String mUserID;
    	private long mTime;
    	private String mPage;
    	
    	public PauseHandler(Context context, boolean isSend, String page, String userId, long time) {
			this.mContext = context;
			this.isSend = isSend;
			mUserID = userId;
			mTime = time;
			mPage = page;
		}

		@Override
		public void caughtRun() {
    		processPause(mContext, mUserID, mPage, mTime, isSend);
		}
    }
    
    
    public String getSession(){
    	return mSession;
    }
    

	/**
	 * Registers this object as the throwable callback of exceptionHandler.
	 */
	private void setUncaughtHandler(Context context) {
    	exceptionHandler.init(context);
    	exceptionHandler.setThrowableHandler(this);
    }

	/**
	 * Stores LAST_INTERVAL_REPORT_TIME, which extendSession uses to shorten its first delay, sends
	 * a report, then reposts mTimingThread after reportInterval.
	 */
	class TimingThread extends CaughtThread{
        private Context mContext;
        TimingThread(Context context){
            mContext = context;
        }
        @Override
		public void caughtRun() {
        	Log.i("send report by interval");
            SharedPreferences sharedPreferences = StorageTools.getAgentState(mContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_INTERVAL_REPORT_TIME, System.currentTimeMillis());
            editor.commit();
            sendAppReport(mContext);
            mActionHandler.postDelayed(mTimingThread, Constants.reportInterval);
        }
    }

    /**
     * Queues the action, then calls saveData and sendAppReport at once rather than waiting for the
     * timer or the size limit.
     */
    class AddAndSendHandler extends CaughtThread{
        Context mContext;
        IActionCreator mAction;
        public AddAndSendHandler(Context context, IActionCreator actionCreator) {
            mContext = context;
            mAction = actionCreator;
        }
        @Override
		public void caughtRun() {
        	Log.i("Add action to send");
        	mCollection.addActionToList(mAction.createAction());
        	saveData(mContext, false);
            sendAppReport(mContext);
        }
    }
    
    public void setPlaySession(String playsid){
    	mPlaySession = playsid;
    }
    public String getPlaySession(){
    	return mPlaySession;
    }
    
    /**
     * Closes the session on the calling thread with isExit true, using the page from the last
     * startSession.
     */
    public void onKillProcess(Context context, String userId){
    	processPause(context, userId, mPage, System.currentTimeMillis(), true);
    }
    
	/**
	 * The task reads mUserAgent again when it runs, so it stores whatever value the field has at
	 * that moment.
	 */
	public void setUserAgent(final Context context,final String userAgent){
    	mUserAgent = userAgent;
    	  if(!TextUtils.isEmpty(userAgent))
      		mActionHandler.post(new Runnable() {
      			
      			@Override
      			public void run() {
      				if(!TextUtils.isEmpty(mUserAgent))
      					StorageTools.savePreference(context, USER_AGENT, mUserAgent);
      			}
      		});
    }
    
    void setAppName(String appname){
    	mAppName = appname;
    }
   
    /**
     * A null or empty pid is ignored; any other value is stored on the handler thread.
     */
    public void setPid(final Context context, final String pid){
    	if(!TextUtils.isEmpty(pid))
			mActionHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					StorageTools.savePreference(context, YOUKU_PID, pid);
				}
			});
	}
}
