/*
 * A callback handed a context together with a Throwable.
 */
package com.youku.analytics.common;

import android.content.Context;

public interface IThrowableHandler {
	void handleThrowable(Context context, Throwable ex);
}
