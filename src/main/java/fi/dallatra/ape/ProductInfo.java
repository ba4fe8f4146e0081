/*
 * Static helpers that report the app's package name, version code and version name, the device's
 * Android ID, and a product name held in a static field.
 */
package fi.dallatra.ape;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * MunLog flavors:
 * Municipality.
 * 
 */
public class ProductInfo {
	
	public static final String ApplicationIdEksote = "fi.kuntalogistiikka.munlog";
	public static final String ApplicationIdMunicipality = "fi.kuntalogistiikka.ape";
	
	private static final String ProductNameMunicipality = "MunLog";
	private static final String ProductNameEksote = "MunLog-Eksote";
	
	/**
	 * The context is not read; the name is always reset to the ProductNameMunicipality constant,
	 * the same value the field starts with.
	 */
	public static void setProductName(Context ctx) {
		ProductName = ProductNameMunicipality;
	}
	
	private static String ProductName = ProductNameMunicipality;
	
	/**
	 * Returns the Settings.Secure ANDROID_ID string from the given resolver.
	 */
	public static String getUniqueDeviceId(ContentResolver cr) {
		return Settings.Secure.getString(cr,
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Both version getters read the installed package's own PackageInfo and throw
	 * NameNotFoundException if that lookup fails.
	 */
	public static int getApeVersion(Context ctx) throws PackageManager.NameNotFoundException {
		return ctx.getPackageManager()
				.getPackageInfo(ctx.getPackageName(), 0).versionCode;
	}
	public static String getApeVersionName(Context ctx) throws PackageManager.NameNotFoundException {
		return ctx.getPackageManager()
				.getPackageInfo(ctx.getPackageName(), 0).versionName;
	}

	
	public static String getApplicationId(Context ctx) {
		return ctx.getPackageName();
	}
	
	
	public static String getProductName() {
		return ProductName;
	}
	
}
