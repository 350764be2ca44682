/*
 * Reads build configuration from the app's resources by resource name, through the application
 * context from MKMApp: API and server addresses, city id, sandbox flag, payment merchant settings
 * and store links. Most getters pass their key through getKey to choose between a plain and a
 * debug-prefixed name. They then resolve that name with getIdentifier and read it with the typed
 * getter that matches the resource type. The two store-link getters skip getKey and always use the
 * plain name.
 */
package pl.talrirel.mkm.utils;

import android.content.Context;

import pl.talrirel.mkm.MKMApp;

public class ConfigManager {

	/**
	 * When true, getKey keeps the plain key even in debug, so a debug build reads the production
	 * values.
	 */
	private static boolean switchOnProdDebug = false;
	private static String API_URL		= "api_url";
	private static String SERVER_URL	= "server_url";
	private static String CITY_ID	    = "city_id";
	private static String SANDBOX_ENABLED = "sandbox_enabled";
	private static String INAPP_PARTNER_ID = "inapp_partner_id";
	private static String INAPP_MERCHANT_NAME = "inapp_merchant_name";
	private static String COF_MID = "cof_mid";
	private static String P24_MERCHANT_ID = "p24_merchant_id";
	private static String P24_CRC = "p24_crc";

	private static String MAM_GNIEZNO_PLAYSTORE_URL = "mam_gniezno_playstore_url";
	private static String MAM_SZCZECIN_PLAYSTORE_URL = "mam_szczecin_playstore_url";

	private static String DEBUG_PREFIX 	= "debug_";
	/**
	 * With isDebug returning false as written, "api_url" stays "api_url". If isDebug were true and
	 * switchOnProdDebug false, the name would become "debug_api_url".
	 */
	private static String getKey(String key) {
		if (isDebug() && !switchOnProdDebug) return DEBUG_PREFIX + key;
		else return key;
	}

	public static String getApiUrl() {
		Context context = MKMApp.getContext();
		// getIdentifier returns 0 when no string resource has that name, and getString(0) then
		// throws Resources.NotFoundException. Each key therefore needs a matching resource of the
		// stated type.
		int resId = context.getResources().getIdentifier(getKey(API_URL), "string", context.getPackageName());
		return context.getResources().getString(resId);
	}

	public static String getServerUrl() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(getKey(SERVER_URL), "string", context.getPackageName());
		return context.getResources().getString(resId);
	}

	public static int getCityId() {
		Context context = MKMApp.getContext();
		// The name is looked up as an integer resource, so a value defined as a string under this
		// name would not be found.
		int resId = context.getResources().getIdentifier(getKey(CITY_ID), "integer", context.getPackageName());
		return context.getResources().getInteger(resId);
	}

	/**
	 * Fixed to false, so every getter that goes through getKey reads the unprefixed resource.
	 */
	public static boolean isDebug() {
		return false;
	}

	public static boolean getSandboxEnabled() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(getKey(SANDBOX_ENABLED), "bool", context.getPackageName());
		return context.getResources().getBoolean(resId);
	}

	public static int getInappPartnerId() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(getKey(INAPP_PARTNER_ID), "integer", context.getPackageName());
		return context.getResources().getInteger(resId);
	}

	public static String getInappMerchantName() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(getKey(INAPP_MERCHANT_NAME), "string", context.getPackageName());
		return context.getResources().getString(resId);
	}

	public static String getCofMid() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(getKey(COF_MID), "string", context.getPackageName());
		return context.getResources().getString(resId);
	}

	public static int getP24MerchantId() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(getKey(P24_MERCHANT_ID), "integer", context.getPackageName());
		return context.getResources().getInteger(resId);
	}

	public static String getP24Crc() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(getKey(P24_CRC), "string", context.getPackageName());
		return context.getResources().getString(resId);
	}

	public static String getMAMGnieznoPlaystoreUrl() {
		Context context = MKMApp.getContext();
		// Uses the raw name without getKey, so the same store link is read in every mode.
		int resId = context.getResources().getIdentifier(MAM_GNIEZNO_PLAYSTORE_URL, "string", context.getPackageName());
		return context.getResources().getString(resId);
	}

	public static String getMAMSzczecinPlaystoreUrl() {
		Context context = MKMApp.getContext();
		int resId = context.getResources().getIdentifier(MAM_SZCZECIN_PLAYSTORE_URL, "string", context.getPackageName());
		return context.getResources().getString(resId);
	}
}
