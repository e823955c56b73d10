/*
 * Looks up Android resource ids by name at runtime. Each typed helper passes a fixed resource type
 * string to getResId, which searches the context's own package.
 */
package com.calvilor.appdeliversdk.web.internal.util;

import android.content.Context;

public class ResourceUtil {

	public static int getDrawableId(Context ctx, String resName) {
		return getResId(ctx, "drawable", resName);
	}

	public static int getLayoutId(Context ctx, String resName) {
		return getResId(ctx, "layout", resName);
	}

	public static int getViewId(Context ctx, String viewName) {
		return getResId(ctx, "id", viewName);
	}

	public static int getStringId(Context ctx, String stringName) {
		return getResId(ctx, "string", stringName);
	}

	public static int getColorId(Context ctx, String colorName) {
		return getResId(ctx, "color", colorName);
	}
	
	public static int getDimenId(Context ctx, String name) {
		return getResId(ctx, "dimen", name);
	}
	
	/**
	 * getIdentifier returns 0 when no resource of that type and name exists. A misspelled name
	 * therefore yields 0 rather than an exception, so callers must check for 0 before using the
	 * id.
	 */
	public static int getResId(Context ctx, String type, String resName) {
		return ctx.getResources().getIdentifier(resName, type, ctx.getPackageName());
	}
}
