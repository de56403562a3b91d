/*
 * Installs itself as the default handler for uncaught exceptions in the process and passes each
 * uncaught throwable to the IThrowableHandler. It then hands the throwable on to the handler
 * installed before it, so normal crash handling still happens.
 */
package com.youku.analytics;

import android.content.Context;

import com.youku.analytics.common.IThrowableHandler;
import com.youku.analytics.common.Log;

public class AnalyticsExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    private IThrowableHandler mThrowableHandler;

    public void init(Context context) {
        // Returning when already installed keeps mDefaultHandler from pointing at this object,
        // which would make it call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        mContext = context.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);    
    }

    public void setThrowableHandler(IThrowableHandler th) {
        mThrowableHandler = th;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ex == null) {
            Log.e("Exception is null in handleException");
        } else {
            mThrowableHandler.handleThrowable(mContext, ex);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
