/*
 * One method that returns the action as an IOJson, ready to be written into a report.
 */
package com.youku.analytics;

import com.youku.analytics.common.IOJson;

/**
 * Makes an action on the action handler thread, when the queued tracking call runs.
 */
public interface IActionCreator {
	IOJson createAction();
}
