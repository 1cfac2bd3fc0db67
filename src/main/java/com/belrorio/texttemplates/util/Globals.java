package com.belrorio.texttemplates.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belrorio.texttemplates.BuildConfig;
import com.belrorio.texttemplates.R;

import java.util.List;

/**
 * Helpers shared by the screens, the adapters and the widget.
 */
public class Globals {

	public static void showToastMessage(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static String getStringFromResources(int id, Context context) {
		return context.getResources().getString(id);
	}

	/**
	 * The premium flag that the billing code saves under the premium SKU in the "inapp"
	 * preferences; false until a purchase has been seen.
	 */
	public static boolean isPremiumUser(Context context) {
		return context.getSharedPreferences("inapp", Context.MODE_PRIVATE)
				.getBoolean("com.belrorio.texttemplates.inapp.premium", false);
	}

	public static void savePreferences(String key, boolean value, String preferencesName, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * The location answer that the groups screen saves after each consent update; false until one
	 * was saved.
	 */
	public static boolean isRequestLocationInEeaOrUnknown(Context context) {
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
				.getBoolean("is_eea_or_unknown", false);
	}

	public static boolean isValidValue(String value) {
		return value != null && !value.isEmpty();
	}

	public static boolean isValidValue(int[] values) {
		return values != null && values.length > 0;
	}

	public static boolean isValidValue(List<?> values) {
		return values != null && !values.isEmpty();
	}

	/**
	 * Starts an activity of this app with the given extras (or none) and flags.
	 */
	public static void startGenericActivity(Context context, Bundle extras, int flags, Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.setFlags(flags);
		context.startActivity(intent);
	}

	/**
	 * Shares a text with the app the user picks.
	 */
	public static void startExternalActivity(String text, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, getStringFromResources(R.string.share_text, activity)));
	}

	/**
	 * Opens a uri with the given action, such as a web page with ACTION_VIEW.
	 */
	public static void startExternalActivity(String uri, String action, Activity activity) {
		activity.startActivity(new Intent(action, Uri.parse(uri)));
	}

	public static void startEmailActivity(Context context, String[] to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}

	public static String getSupportEmailSubject(Context context) {
		return getStringFromResources(R.string.app_name, context) + " " + BuildConfig.VERSION_NAME;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void copyToClipboard(String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(getStringFromResources(R.string.app_name, context), text));
	}
}
