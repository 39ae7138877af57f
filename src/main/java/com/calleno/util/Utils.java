/*
 * Static helpers shared across the app, each standing alone with no shared state. They cover
 * number and text formatting, URL encoding, keyboard hiding, dialing, cache-file naming and dialog
 * closing. The formatters pin Locale.US, so the decimal separator is always a dot whatever the
 * device language.
 */
package com.calleno.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

public class Utils {

	/**
	 * Two fraction digits always, e.g. 28 gives "28.00".
	 */
	public static String formatTwoFractionDigits(double number) {
		// Locale.US keeps a dot as separator; the default locale could give "28,00".
		return String.format(Locale.US, "%.2f", number);
	}

	/**
	 * At most the given number of fraction digits, e.g. 2.35 with 1 gives "2.4" and 120.0 gives
	 * "120".
	 */
	public static String formatFractionDigits(double number, int digits) {
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(digits);
		// Grouping off, so 12345.6 with 1 gives "12345.6" rather than "12,345.6".
		format.setGroupingUsed(false);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(number);
	}

	/**
	 * Percent-encodes text for a URL query with UTF-8; null becomes "" so callers can concatenate
	 * without a check.
	 */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so in practice this branch returns text
			// unencoded only in theory.
			return text;
		}
	}

	/**
	 * Hides the soft keyboard for the window holding view; view must be attached, else its window
	 * token is null and nothing is hidden.
	 */
	public static void hideSoft(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String getCurrentAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so "" here is only a guard.
			return "";
		}
	}

	/**
	 * Opens the dialer with the number filled in.
	 */
	public static void call(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		// Required when context is not an Activity, such as the application context, or
		// startActivity throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * A new picture file in the app's cache folder.
	 */
	public static File getOutputFile(Context context) {
		// The external cache is null when external storage is unavailable, so the internal cache
		// is used instead.
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		// Only a path is built; nothing is created on disk. Two calls in the same millisecond give
		// the same name.
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
	}

	public static String getFileName(String path) {
		// With no slash, lastIndexOf gives -1 and the whole path comes back; "a/b/c.jpg" gives
		// "c.jpg".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Masks the middle of a phone, e.g. "13800001234" gives "138****1234"; none gives "".
	 */
	public static String formatSafetyPhone(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return "";
		}
		// Short numbers are returned unmasked; a seven-digit "1234567" gives "123****4567",
		// because the head and tail overlap nothing.
		if (phone.length() < 7) {
			return phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	/**
	 * Letters, digits and underscores, starting with a letter.
	 */
	public static boolean checkUsername(String name) {
		// matches needs the whole string to fit, so "" and "1abc" fail, "a_1" passes.
		return name != null && name.matches("[a-zA-Z][a-zA-Z0-9_]*");
	}
}
