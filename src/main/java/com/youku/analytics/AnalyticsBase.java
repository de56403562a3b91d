/*
 * Collects analytics actions, keeps them in a local cache and uploads them over HTTP as a report
 * with a header part and a body part. Actions gather in mCollection. saveData moves them into the
 * local cache and calls sendAppReport once the cache grows large, while sendExceedReport uploads
 * the in-memory collection directly. All network work runs on one HandlerThread, so uploads happen
 * one at a time, and synchronized methods guard the collection and the cache against the caller's
 * thread. A body being uploaded is held in mBodyJSON or mExeedBodyJSON until success clears it or
 * failure writes it back to the cache, so a save with notify can fold it in and no actions are
 * lost. A separate count per day is kept in a private file.
 */
package com.youku.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.youku.analytics.common.Log;
import com.youku.analytics.data.Device;
import com.youku.analytics.data.HeaderData;
import com.youku.analytics.http.HttpUtil;
import com.youku.analytics.utils.FileOperation;
import com.youku.analytics.utils.StorageTools;
import com.youku.analytics.utils.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBase {

    /**
     * Actions not yet moved to the cache or to a report; the generate methods drain it with
     * generateJSON and then clear it.
     */
    protected DataCollection mCollection = new DataCollection();
    protected HeaderData mHeaderData = new HeaderData();
    /**
     * Bound to the looper of the AnalyticsAgent thread, so every posted upload runs one at a time
     * away from the caller's thread.
     */
    protected Handler mSendHandler;

    /**
     * Top-level keys of the uploaded JSON: HEADER holds the object from generateHeader and BODY
     * holds the action body.
     */
    private static final String HEADER = "h";
    private static final String BODY = "b";
    protected static final String THREAD_NAME = "AnalyticsAgent";

    /**
     * Also used as the preference key for looking up a cached user agent when mUserAgent is empty.
     */
    public static final String USER_AGENT = "user_agent";
    public static final String YOUKU_PID = "youku_pid";

    private volatile JSONObject mBodyJSON; //缓存的jsonBody数据，跟header组装后，未发送成功的情况
    private volatile JSONObject mExeedBodyJSON; //超出单次发送大小的body数据

    /**
     * Today's running count as last written; 0 means it has not yet been loaded from the counter
     * file.
     */
    private int mCounter;
    private long mDay = 0;//当天0点的时间
    private static long ONE_DAY = 24 * 60 * 60 * 1000;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public AnalyticsBase() {
        // The thread must be started before its looper is read, because getLooper returns null for
        // a thread that was never started.
        HandlerThread ht = new HandlerThread(THREAD_NAME);
        ht.start();
        mSendHandler = new Handler(ht.getLooper());
    }

    // 累加并保存当天的计数
    public synchronized int setCount(Context context, long now) {
        // The saved count is loaded only while the in-memory count is still 0. For example, a file
        // holding 5 for today makes read return 5, write raises it to 6, and 6 is returned.
        if (mCounter == 0) {
            mCounter = read(context);
        }
        write(context, now);
        return mCounter;
    }

    /**
     * Rewrites the counter file with today's midnight and the new count, replacing what it held
     * because MODE_PRIVATE opens it without appending.
     */
    private void write(Context context, long now) {
        FileOutputStream output = null;
        DataOutputStream dos = null;
        try {
            output = context.openFileOutput(StorageTools.getCounterFile(context), Context.MODE_PRIVATE);
            if (output != null) {
                dos = new DataOutputStream(output);
                // A new day starts when no day is known, when more than 24 hours have passed since
                // the stored midnight, or when the clock is earlier than that midnight. For
                // example, a call at 10:00 on the day after the stored midnight is 34 hours later,
                // so the counter resets and mDay becomes that day's midnight.
                if (mDay == 0 || ((now - mDay) > ONE_DAY) || now < mDay) {//24hours
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(now);

                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    mDay = cal.getTimeInMillis();
                    Log.e("write day:" + mDay);
                    Log.e("write day:" + new Date(mDay));
                    mCounter = 0;//reset
                }
                // The increment comes after any reset, so the first call of a new day writes 1.
                mCounter++;
                dos.writeLong(mDay);//时间是今日的0点
                dos.writeInt(mCounter);
                Log.i("write counter: " + mCounter);
                dos.flush();
                dos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads back the midnight and the count that write stored, and updates mDay as a side effect.
     * When the file is missing or unreadable it returns 0 and leaves mDay as it was.
     */
    protected int read(Context context) {
        FileInputStream input = null;
        DataInputStream dis = null;
        int data = 0;
        try {
            input = context.openFileInput(StorageTools.getCounterFile(context));
            dis = new DataInputStream(input);
            mDay = dis.readLong();
            data = dis.readInt();
            Log.e("read mDay:" + mDay + " , number:" + data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * With notify true it saves everything, including bodies still being uploaded, and never
     * starts a send. With notify false it saves only collected and cached actions and may start an
     * upload.
     */
    protected synchronized void saveData(final Context context, boolean notify) {
        JSONObject save = null;
        try {
            save = generateSaveBody(context, notify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (save != null) {
            StorageTools.writeToLocal(context, save, isTest);
            // For example, with a cacheSize of 1000 and a cachePersentage of 0.8, a report is sent
            // once the saved JSON text reaches 800 characters.
            if (!notify && save.toString().length() >= Constants.cacheSize * Constants.cachePersentage) {
                Log.e("Beyond CACHE_PERSENTAGE " + Constants.cachePersentage + "  send report");
                //超过缓存比例时发送
                sendAppReport(context);
            }
        }
    }

    /**
     * Builds the full action list to write to the cache: newly collected actions first, then
     * actions already in the cache, then, with notify, the bodies still being uploaded, merged in
     * by sortJSONArray. It returns null when the list ends up empty.
     */
    private synchronized JSONObject generateSaveBody(Context context, boolean notify) throws JSONException {
        if (mCollection.getDataSize() <= 0) {
            // With an empty collection the work continues only when notify is set and some upload
            // body still needs to be kept.
            if (!notify || (mBodyJSON == null && mExeedBodyJSON == null)) {
                Log.i("No message to send");
                return null;
            }
        }

        //已经保存的action
        JSONObject json = getCachedData(context);
        JSONArray savedAction = mCollection.readAction(json);
        // Invalid action data is only logged; the actions are still saved.
        if (!mCollection.isValid()) {
            Log.e("Error in action data.");
        }
        json = mCollection.generateJSON();
        // Clearing right after generateJSON moves the actions out of memory, so they now exist
        // only in this JSON and are not saved twice.
        mCollection.clear();
        JSONArray reportAction = mCollection.readAction(json);
        if (savedAction != null) {
            if (reportAction != null) {
                for (int i = 0; i < savedAction.length(); i++) {
                    reportAction.put(savedAction.get(i));
                }
            } else {
                reportAction = savedAction;
            }
        }
        //如果之前还有未返回的数据,我们也会把它写入到缓存中
        if (notify) {
            JSONArray bodyArr = mCollection.readAction(mBodyJSON);
            JSONArray exeedArr = mCollection.readAction(mExeedBodyJSON);
            //超出单次发送大小的数据
            if (exeedArr != null && exeedArr.length() > 0) {
                if (bodyArr == null) {
                    bodyArr = new JSONArray();
                }
                for (int i = 0; i < exeedArr.length(); i++) {
                    bodyArr.put(exeedArr.get(i));
                }
            }
            //未成功发送的数据
            if (bodyArr != null && bodyArr.length() > 0) {
                if (reportAction == null) {
                    reportAction = bodyArr;
                } else {
                    reportAction = StorageTools.sortJSONArray(bodyArr, reportAction);
                }
            }
        }
        //如果整理后不为空,返回
        if (reportAction != null && reportAction.length() > 0) {
            json = new JSONObject();
            mCollection.writeAction(json, reportAction);
            return json;
        }
        return null;
    }

    /**
     * Refreshes the Device fields and the header data before writing them, so the header carries
     * the current network, IDs and app info. It returns an object whose i key holds the header
     * fields, or null when the header data is invalid.
     */
    private JSONObject generateHeader(Context context) throws Exception {
        getInitInfo(context);
        mHeaderData.init(context);
        if (!mHeaderData.isValid()) {
            Log.e("Error in header data.");
            return null;
        }
        JSONObject headerJSON = new JSONObject();
        JSONObject headerData = new JSONObject();
        mHeaderData.write(headerData);
        headerJSON.put("i", headerData);
        return headerJSON;
    }

    /**
     * Splits the local cache into at most two bodies, the part within the send size limit and the
     * overflow, and posts each with the same header. The second post runs even if the first one
     * failed.
     */
    protected void sendAppReport(final Context context) {
        mSendHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<JSONObject> jsons = null;
                try {
                    jsons = generateBodyWithLocal(context);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }
                // A missing or empty cache means there is nothing to send, so no header is built
                // and no request is made.
                if (jsons == null || jsons.isEmpty()) {
                    return;
                }
                JSONObject header = null;
                try {
                    header = generateHeader(context);
                } catch (Exception e) {
                    Log.e("Error in generating header json");
                    e.printStackTrace();
                }
                if (header == null) {
                    Log.e("Error in generating header json");
                    return;
                }
                try {
                    JSONObject send = new JSONObject();
                    send.put(HEADER, header);
                    send.put(BODY, jsons.get(0));
                    postFirstJSON(context, send);
                } catch (Exception e) {
                    Log.e("Error in generating json");
                    e.printStackTrace();
                }
                // A second entry exists only when both a part within the limit and an overflow
                // part were found.
                if (jsons.size() == 2) {
                    try {
                        JSONObject send = new JSONObject();
                        send.put(HEADER, header);
                        send.put(BODY, jsons.get(1));
                        postSecondJSON(context, send);
                    } catch (Exception e) {
                        Log.e("Error in generating json");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //第一部分cache的发送
    private void postFirstJSON(Context context, JSONObject fullJSON) {
        // On failure the body goes back into the local cache and mBodyJSON is cleared, so a later
        // saveData with notify does not store the same actions again. On success postReport has
        // already cleared it.
        boolean result = postReport(context, fullJSON, true);
        if (!result) {
            JSONObject json = getBodyJSON(fullJSON);
            synchronized (this) {
                StorageTools.readAndWriteToLocal(context, json, false, isTest);
            }
            mBodyJSON = null;
        }
    }

    //第二部分超过发送的cache的发送
    private void postSecondJSON(Context context, JSONObject fullJSON) {
        // Works like postFirstJSON, but for the overflow body, so it clears mExeedBodyJSON.
        boolean result = postReport(context, fullJSON, false);
        if (!result) {
            JSONObject json = getBodyJSON(fullJSON);
            synchronized (this) {
                StorageTools.readAndWriteToLocal(context, json, false, isTest);
            }
            mExeedBodyJSON = null;
        }
    }

    //send some action with the collection size
    protected void sendExceedReport(final Context context) {
        mSendHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCollection.getDataSize() < Constants.collectionSize) {
                    //有可能之前已经发送完数据了,只需判断当前存储的量了
                    return;
                }
                // The header is built before the body, so the Device values are fresh when
                // postReport reads them. The body comes only from memory and ignores the cache
                // file.
                JSONObject header = generateJsonWithoutLocal(context);
                if (header == null) {
                    return;
                }
                boolean result = postReport(context, header, true);
                if (!result) {
                    JSONObject json = getBodyJSON(header);
                    // Locks the outer instance, the same monitor the synchronized methods use, so
                    // this write cannot interleave with saveData or generateBodyWithLocal.
                    synchronized (AnalyticsBase.this) {
                        StorageTools.readAndWriteToLocal(context, json, true, isTest);
                    }
                    mBodyJSON = null;
                }
            }
        });
    }

    private JSONObject generateJsonWithoutLocal(Context context) {
        JSONObject fullJSON = new JSONObject();
        try {
            JSONObject header = generateHeader(context);
            if (header == null) {
                return null;
            }
            JSONObject bodyJSON = generateBodyWithoutLocal(context);
            if (bodyJSON == null) {
                return null;
            }
            fullJSON.put(HEADER, header);
            fullJSON.put(BODY, bodyJSON);
            return fullJSON;
        } catch (Exception e) {
            Log.e("Error in generating json");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drains the collection into one body and records it in mBodyJSON, where it stays until
     * postReport succeeds or the failure path writes it back.
     */
    private synchronized JSONObject generateBodyWithoutLocal(Context context) {
        if (mCollection.getDataSize() <= 0) {
            Log.i("No message to send");
            return null;
        }
        if (!mCollection.isValid()) {
            Log.e("Error in action data.");
        }
        JSONObject json = mCollection.generateJSON();
        mCollection.clear();
        JSONArray bodyArr = mCollection.readAction(json);
        if (bodyArr != null && bodyArr.length() > 0) {
            json = new JSONObject();
            mCollection.writeAction(json, bodyArr);
            mBodyJSON = json;
            return json;
        }
        return null;
    }

    private JSONObject getBodyJSON(JSONObject json) {
        JSONObject ret = null;
        if (json != null) {
            ret = json.optJSONObject(BODY);
        }
        return ret;
    }

    /**
     * Returns true only for HTTP 200 with a JSON response body. It returns false when offline,
     * when gdid is missing or the text null, when encoding fails, for any other status, or on any
     * exception, and the caller then restores the body.
     */
    private boolean postReport(Context context, JSONObject json, boolean isBodyJSON) {
        if (!Tools.isConnected(context)) {
            return false;
        }
        String url = Constants.isTestHost ? "http://test.sdk.analytics.example/sdk/data.json"
                : "http://sdk.analytics.example/sdk/data.json";
        Log.d("url:" + url);
        Log.i("send app report:" + json);
        int code = 0;
        HttpPost request = null;
        HttpParams httpParams = HttpUtil.getHttpParams();
        DefaultHttpClient client = null;
        // gdid has been filled into Device by getInitInfo during header generation; the text null
        // is rejected as well.
        if (Device.gdid == null || Device.gdid.equals("null")) {
            return false;
        }
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("p", Device.pid));
        params.add(new BasicNameValuePair("g1", Device.guid));
        params.add(new BasicNameValuePair("g2", Device.gdid));
        // t is the current time in whole seconds, so 1500 ms past a second boundary gives the same
        // value as the boundary. It is sent as a parameter and also selects the AES key, which is
        // the 16 characters at positions 8 to 23 of getAESKEY(t).
        String t = (System.currentTimeMillis() / 1000) + "";
        params.add(new BasicNameValuePair("t", t));
        // Outside test mode the JSON is AES-encrypted and Base64-encoded; in test mode it is sent
        // as plain text.
        if (!isTest) {
            String jsonString = Tools.aesEncodeWithBase64(Tools.getAESKEY(t).substring(8, 24), json.toString());
            if (jsonString == null) {
                return false;
            }
            params.add(new BasicNameValuePair("s", jsonString));
        } else {
            params.add(new BasicNameValuePair("s", json.toString()));
        }
        try {
            client = new DefaultHttpClient(httpParams);
            request = new HttpPost(url);
            // The user agent is resolved once and kept in mUserAgent. The fallback text is used
            // when there is neither a set value nor a cached preference.
            if (TextUtils.isEmpty(mUserAgent)) {
                mUserAgent = StorageTools.getHeaderPreference(context, AnalyticsBase.USER_AGENT);//如果没有得到agent，就从缓存去取
                if (mUserAgent == null) {
                    mUserAgent = "error agent";
                }
            }
            request.setHeader("User-Agent", mUserAgent);

            HttpEntity requestEntity = new UrlEncodedFormEntity(params, "utf-8");
            request.setEntity(requestEntity);
            if (isTest) {
                // In test mode each outgoing report is also appended to a file on external storage
                // before the request runs.
                saveToDisk(json);
            }
            HttpResponse response = client.execute(request);
            code = response.getStatusLine().getStatusCode();
            Log.e("StatusCode code:" + code);

            HttpEntity entity = response.getEntity();
            // The response is parsed before the status check, so a reply that is not JSON throws
            // and counts as a failure even with status 200.
            JSONObject jsonObject = new JSONObject(EntityUtils.toString(entity));
            Log.e("result:" + jsonObject);

            if (code != 200) {
                return false;
            } else {
                // isBodyJSON chooses which upload field a success clears.
                if (isBodyJSON) {
                    mBodyJSON = null;//发送成功,清空数据
                } else {
                    mExeedBodyJSON = null;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("send failed ："+e.toString());
            return false;
        }
    }

    /**
     * Appends one record per report: the timestamp, the user agent and the JSON, separated by tabs
     * and followed by a blank line.
     */
    private void saveToDisk(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sb.append(sdf.format(new Date(System.currentTimeMillis()))).append("\t").append(mUserAgent == null ? "error when save" : mUserAgent).append("\t").append(json.toString()).append("\n\n");
        File file = new File(Environment.getExternalStorageDirectory(), "YoukuAnalytics_Send");
        FileOperation.appendWrite(file, sb.toString());
    }

    /**
     * Reads the whole local cache, splits it by size and deletes the cache file. The returned
     * bodies are then held only in mBodyJSON and mExeedBodyJSON until the upload ends.
     */
    private synchronized ArrayList<JSONObject> generateBodyWithLocal(Context context) throws JSONException {
        JSONObject json = getCachedData(context);
        JSONArray savedAction = mCollection.readAction(json);
        if (savedAction == null || savedAction.length() <= 0) {
            return null;
        }
        JSONArray sendAction = null;
        JSONArray saveAction = null;
        JSONObject obj = null;
        int currentLen = 0;
        for (int i = 0; i < savedAction.length(); i++) {
            obj = savedAction.optJSONObject(i);
            if (obj != null) {
                // Sizes add up across objects, so once the total passes SEND_MAX_SIZE every later
                // object goes to the overflow, however small. For example, with a limit of 100
                // bytes and objects of 60, 30 and 20 bytes, the running totals are 60, 90 and 110,
                // so the first two are sent and the third is held back.
                currentLen += obj.toString().getBytes().length;
                if (currentLen > Constants.SEND_MAX_SIZE) {
                    if (saveAction == null) {
                        Log.e("length=" + currentLen + " > " + Constants.SEND_MAX_SIZE);
                        saveAction = new JSONArray();
                    }
                    saveAction.put(obj);
                } else {
                    sendAction = sendAction == null ? new JSONArray() : sendAction;
                    sendAction.put(obj);
                }
            }
        }
        ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
        if (sendAction != null && sendAction.length() > 0) {
            JSONObject jsonSendAction = new JSONObject();
            mCollection.writeAction(jsonSendAction, sendAction);
            mBodyJSON = jsonSendAction;
            ret.add(jsonSendAction);
        }
        if (saveAction != null && saveAction.length() > 0) {
            JSONObject jsonSaveAction = new JSONObject();
            mCollection.writeAction(jsonSaveAction, saveAction);
            mExeedBodyJSON = jsonSaveAction;
            ret.add(jsonSaveAction);
        }
        // The cache is deleted only after both parts are stored in fields, so its contents now
        // survive only through those fields or a later write-back.
        StorageTools.deleteCache(context);
        return ret;
    }

    /**
     * The cache is looked up by the app's version code, and an empty object becomes null so
     * callers treat it as no cache.
     */
    private synchronized JSONObject getCachedData(Context context) {
        JSONObject json = StorageTools.getLocalCache(context, Tools.getVersionCode(context));
        if (json == null || json.length() == 0) {
            json = null;
        }
        return json;
    }

    /**
     * Fills the shared static Device fields that generateHeader and postReport read. Brand, model
     * and IMSI are URL-encoded, and mAppName, when set, overrides the app's own name.
     */
    protected void getInitInfo(Context context) {
        Device.brand = Tools.URLEncoder(Build.BRAND); //品牌
        Device.appname = mAppName == null ? Tools.getAppName(context) : mAppName;
        Device.btype = Tools.URLEncoder(Build.MODEL); //完整型号
        Device.appver = Tools.getVersionName(context);
        Device.os_ver = android.os.Build.VERSION.RELEASE;  //安卓版本号 
        Device.ht = Tools.getScreenHeight(context); //屏幕高度
        Device.wt = Tools.getScreenWidth(context);  //屏幕宽度
        Device.imei = Tools.getIMEI(context);       //IMEI 
        Device.imsi = Tools.URLEncoder(Tools.getIMSI(context)); //IMSI
        Device.mac = Tools.getMacAddress(context);
        Device.guid = Tools.getGUID(context);
        Device.uuid = Tools.getUUID(context);
        Device.gdid = Tools.getGDID(context);
        Device.network = Tools.getNetworkType(context);
        Device.operator = Tools.getNetworkOperatorName(context);//运营商  
        Device.deviceid = Tools.getAndroidId(context);//设备id
    }

    protected String mAppName;
    protected String mUserAgent;
    /**
     * Test mode sends JSON unencrypted, appends each report to a file on external storage and is
     * passed on to the cache writers.
     */
    protected boolean isTest;

    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }
}
