/*
 * Static helpers for ids, device values, package data and the report encoding. The telephony,
 * Wi-Fi, settings and network getters catch any exception and turn a null from the platform into
 * an empty string, so they never return null. The guid, uuid and gdid are made once as 32 hex
 * characters from a random UUID and saved in the header preferences, so the same values come back
 * until that data is cleared.
 */
package com.youku.analytics.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.youku.analytics.common.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Tools {
	private static final String URL_SEPARATOR = "|";

	/**
	 * A 32-character session id, new on every call.
	 */
	public static String createSession(long time) {
		// The random UUID makes two calls with the same time differ. The MD5 hex is always 32
		// lowercase characters, the length the session test checks.
		return md5(time + UUID.randomUUID().toString());
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes being sign-extended, and %02x keeps a
				// leading zero, so each byte gives two characters: byte -1 gives ff and byte 10
				// gives 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The ad urls joined by "|"; null when there are none.
	 */
	public static String spliceUrls(ArrayList<String> urls) {
		if (urls == null || urls.isEmpty())
			return null;
		// [a, b] gives a|b, and a single url comes back with no separator.
		return TextUtils.join(URL_SEPARATOR, urls);
	}

	/**
	 * The map as a JSON object string; null for a null map.
	 */
	public static String convertMapToString(HashMap<String, String> map) {
		return map == null ? null : new JSONObject(map).toString();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service or no active network counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * The upload key of a report: the MD5 hex of its time stamp t. The 16 characters from index 8
	 * on are the AES key.
	 */
	public static String getAESKEY(String t) {
		return md5(t);
	}

	/**
	 * AES (ECB, PKCS5 padding) with the 16-character key, then Base64; null on failure.
	 */
	public static String aesEncodeWithBase64(String key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key's UTF-8 bytes are the AES key, so a 16-character ASCII key gives AES-128. A
			// byte length other than 16, 24 or 32 fails init, and null is returned.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("utf-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("Fail to encode: " + e);
			return null;
		}
	}

	private static PackageInfo getPackageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static int getVersionCode(Context context) {
		try {
			return getPackageInfo(context).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return getPackageInfo(context).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		// Unlike the device getters, this one catches nothing, so a failure reaches the caller.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String URLEncoder(String text) {
		try {
			return java.net.URLEncoder.encode(text, "utf-8");
		} catch (Exception e) {
			// Spaces become + rather than %20. On any failure, a null text included, the result is
			// empty.
			return "";
		}
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The value, or an empty one where it is null.
	 */
	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	public static String getIMEI(Context context) {
		try {
			// Without the phone-state permission, getDeviceId throws a SecurityException, which
			// ends in the same empty value as a null id.
			return orEmpty(getTelephony(context).getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			return orEmpty(getTelephony(context).getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getNetworkOperatorName(Context context) {
		try {
			return orEmpty(getTelephony(context).getNetworkOperatorName());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return orEmpty(wifi.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAndroidId(Context context) {
		try {
			return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, getActiveNetworkInfo gives null, and the caught exception
			// yields an empty value.
			return orEmpty(cm.getActiveNetworkInfo().getTypeName());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getGUID(Context context) {
		return getSavedId(context, "guid");
	}

	public static String getUUID(Context context) {
		return getSavedId(context, "uuid");
	}

	public static String getGDID(Context context) {
		return getSavedId(context, "gdid");
	}

	/**
	 * An id made once and saved, so that it stays the same from call to call.
	 */
	private static synchronized String getSavedId(Context context, String key) {
		// The method is synchronized on the class, so two threads asking for the same new id do
		// not each create and save a different one.
		String id = StorageTools.getHeaderPreference(context, key);
		if (TextUtils.isEmpty(id)) {
			// A random UUID without its four dashes leaves 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			StorageTools.savePreference(context, key, id);
		}
		return id;
	}
}
