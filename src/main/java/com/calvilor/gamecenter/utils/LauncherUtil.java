/*
 * Supports a home-screen games shortcut. It checks the launcher's favorites for a shortcut to this
 * package's LauncherAppGridActivity. It draws a 2x2 folder-style icon from up to four installed
 * game icons over a cached background. getGameIcons picks the games and saves their sorted package
 * names through Store. isLaunchAppNeedtoAdd and isLaunchAppUninstalled later read that saved list
 * back.
 */
package com.calvilor.gamecenter.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.alrorio.fontcon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LauncherUtil {

	private final static String TAG = "LauncherUtil";
    
    /**
     * Activity class that a favorites entry must launch, together with this app's package name, to
     * count as the shortcut.
     */
    private static final String SHORT_CUT_TARGET = "com.calvilor.gamecenter.ui.LauncherAppGridActivity";
    
    /**
     * Resolves the default home activity to choose which favorites provider to ask first. A
     * package of "android" is what resolving yields when no default home is set, and in that case
     * the fallback authority is kept. A second launcher settings provider is tried only if the
     * first yields no match. Any exception, for example from Intent.parseUri, is printed and the
     * result found so far is returned.
     */
    public static boolean hasInstallShortcut(Context ctx) {
        boolean ret = false;
        try {
            final PackageManager packageManager = ctx.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            String AUTHORITY = "com.baidu.home2";
            ResolveInfo resolveInfo = packageManager.resolveActivity( intent, 0 );
            if( resolveInfo != null ){
                if( !resolveInfo.activityInfo.packageName.equals("android") ){
                    AUTHORITY = resolveInfo.activityInfo.packageName;
                } else {
                    Logger.v(TAG,"default home not set");
                }
            }
            Logger.v(TAG,"HOME = " + AUTHORITY);
            Uri [] CONTENT_URIS = {
                    Uri.parse("content://" + AUTHORITY + "/favorites"),
                    Uri.parse("content://com.android.launcher2.settings/favorites")
            };
            // Stops as soon as ret is true; the inner break only leaves the do-while, so the
            // cursor is still closed below.
            for (int iter = 0; (iter < 2) && (ret == false); iter++) {
                Cursor cursor = ctx.getContentResolver().query(CONTENT_URIS[iter],
                        new String[] { "intent", "title" }, null, null, null);
                if ( cursor != null && cursor.moveToFirst() ) {
                    do {
                        String intentStr = cursor.getString(0);
                        if (intentStr != null && !intentStr.equals("")) {
                            Intent i = Intent.parseUri(intentStr, 0);
                            if (i != null && i.getComponent() != null) {
                                if (i.getComponent().getClassName().equals(SHORT_CUT_TARGET)) {
                                    if (i.getComponent().getPackageName()
                                            .equals(ctx.getPackageName())) {
                                        Logger.v(TAG,"found shortcut");
                                        ret = true;
                                        break;
                                    }
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }
                if( cursor != null ){
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

	/**
	 * Returns null when the package is not installed; getGameIcons relies on this to skip
	 * uninstalled games.
	 */
	private static Drawable getAppIcon(Context ctx, String pkgName) {
		Logger.d(TAG, "getAppIcon, pkgName = " + pkgName);
		Drawable retVal = null;
		PackageManager pm = ctx.getPackageManager();
		try {
			retVal = pm.getApplicationIcon(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * A BitmapDrawable yields its own bitmap. Other drawables are painted at their intrinsic size,
	 * so one reporting no intrinsic size (-1) makes Bitmap.createBitmap throw.
	 */
	public static Bitmap convertDrawable2BitmapSimple(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			return bd.getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static void removeGamesFolder(Context ctx) {
		Logger.d(TAG, "removeGamesFolder");
	}

	private static Intent getShortcutTarget(Context ctx) {
		Intent todo1 = new Intent(Intent.ACTION_MAIN);
		todo1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ComponentName c = new ComponentName(ctx.getPackageName(),
				"com.calvilor.gamecenter.ui.LauncherAppGridActivity");
		todo1.setComponent(c);
		return todo1;
	}

	/**
	 * Sorts the caller's list in place, then joins with ";" and no trailing separator, so
	 * ["b","a"] is saved as "a;b" and an empty list as "".
	 */
	public static void storeLastLauncheApps(Context ctx, List<String> pkgs) {
		StringBuilder bu = new StringBuilder();
		Collections.sort(pkgs); // 对出现的包名进行排序，利于对比
		int i = 0;
		for (String pkg : pkgs) {
			bu.append(pkg);
			if (i != pkgs.size() - 1) {
				bu.append(";");
			}
			i++;
		}
		Store.setLauchApps(ctx, bu.toString());
	}

	/**
	 * 目标快捷方式之前排列的游戏数是否达到四个
	 */
	public static boolean isLaunchAppNeedtoAdd(Context ctx) {
		String str = Store.getLaunchApps(ctx);
		boolean ret = false;
        if( TextUtils.isEmpty(str) ){
            ret = true;
        } else{
		    String[] pkgs = str.split(";");
		    ret = pkgs == null || pkgs.length <= 4;
        }
		return ret;
	}

	/**
	 * 目标快捷方式是否卸载过一些游戏
	 */
	public static boolean isLaunchAppUninstalled(Context ctx, String pkg) {
		boolean ret = false;
		String str = Store.getLaunchApps(ctx);
        if( !TextUtils.isEmpty(str) ){
            String[] pkgs = str.split(";");
            if (pkgs != null) {
                for (String tmp : pkgs) {
                    if (pkg.equals(tmp)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
		return ret;
	}

	/**
	 * Walks games in the order queryAllGames returns them and skips any whose icon cannot be
	 * loaded. It stops after four usable ones, so bitmaps and the saved names cover the same
	 * games. The names are then sorted while bitmaps keep walk order.
	 */
	public static ArrayList<Bitmap> getGameIcons(Context ctx) {
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		LocalGameDBHelper lHelper = LocalGameDBHelper.instance(ctx);
		ArrayList<BaseAppListAdapter.RankAppInfo> gameInfos = lHelper.queryAllGames();
		int i = 0;
		List<String> pkgs = new ArrayList<String>(); // 桌面快捷方式上显示的前四个游戏的包名
		for (BaseAppListAdapter.RankAppInfo info : gameInfos) {
			Drawable icon = getAppIcon(ctx, info.packageName);
			if(icon == null){
			    // 已经被卸载
			    continue;
			}
			bitmaps.add(convertDrawable2BitmapSimple(icon));
			pkgs.add(info.packageName);
			i++;
			if (i >= 4) {
				break;
			}
		}
		storeLastLauncheApps(ctx, pkgs);
		return bitmaps;
	}

	public static void createGamesFoler(Context ctx) {
	}

    /**
     * Lays up to four icons on a 2x2 grid over the background. The (int) cast applies to density
     * before multiplying, so density 1.5 gives a 45-pixel icon and 2.0 gives 90. At density 2.0,
     * padding is 12, spacing 8, and cell size (90 - 12 - 24) / 2 = 27. The margin is (90 - 54 - 8)
     * / 2 = 14, so the cells start at 14 and 49 on each axis. Slots beyond bmps.size() get the
     * placeholder drawable.
     */
    public static Bitmap getFolderScalePicture(Context context, ArrayList<Bitmap> bmps){

        int X_NUMBER = 2;
        int Y_NUMBER = 2;
        int MAX_ICON = X_NUMBER * Y_NUMBER;
        int size = bmps.size();
        //图标大小
        int sIconHeight = (int)context.getResources().getDisplayMetrics().density*45;
        int sIconWidth = sIconHeight;
        //图标边距
        int ICON_L_PADDING = (int)context.getResources().getDisplayMetrics().density*6;
        int ICON_L_SPACING = (int)context.getResources().getDisplayMetrics().density*4;

        int strokeWidth = (int)context.getResources().getDisplayMetrics().density*2;

        Drawable mFolderBG = getFolderBg(context, sIconWidth, strokeWidth);
        if(mFolderBG != null){
            mFolderBG.setAlpha(255);
        }

        int picWidth = 0;
        if(mFolderBG != null){
            picWidth = mFolderBG.getIntrinsicWidth();
        }
        int picHeight = 0;
        if(mFolderBG != null){
            picHeight = mFolderBG.getIntrinsicHeight();
        }

        Bitmap folderPic = Bitmap.createBitmap(sIconWidth, sIconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(folderPic);
        // The scale maps the background's intrinsic size onto the icon size; save and restore keep
        // that scale from applying to the game icons drawn afterwards.
        canvas.save();
        if(sIconWidth != picWidth || sIconHeight != picHeight){
            canvas.scale(sIconWidth / (float)picWidth, sIconHeight / (float)picHeight);
        }
        if (mFolderBG != null) {
            mFolderBG.setBounds(0, 0, picWidth, picHeight);
            mFolderBG.draw(canvas);
        }
        canvas.restore();

        int folder_icon_size = (sIconWidth - ICON_L_PADDING - ICON_L_SPACING*3)/X_NUMBER;
        int folder_icon_h = ICON_L_SPACING;
        int folder_icon_v = ICON_L_SPACING;

        int folder_icon_x = (sIconWidth - folder_icon_size*X_NUMBER - folder_icon_h*(X_NUMBER-1))/2;
        int folder_icon_y = (sIconHeight - folder_icon_size*Y_NUMBER - folder_icon_v*(Y_NUMBER-1))/2;

        int x, y;
        for (int i = 0; i<MAX_ICON; i++){
            if (i < size){
                int originW = bmps.get(i).getWidth();
                int originH = bmps.get(i).getHeight();

                float scaleW = (float)folder_icon_size/originW;
                float scaleH = (float)folder_icon_size/originH;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleW, scaleH);

                int cellX = getIconCellX(i,X_NUMBER);
                int cellY = getIconCellY(i,X_NUMBER);
                x = folder_icon_x + (folder_icon_size + folder_icon_h)*cellX;
                y = folder_icon_y + (folder_icon_size + folder_icon_v)*cellY;

                // The scaled copy is recycled right after drawing, since its pixels are already
                // drawn onto folderPic.
                Bitmap s = Bitmap.createBitmap(bmps.get(i), 0, 0, originW, originH, matrix, true);
                canvas.drawBitmap(s, x, y, null);
                s.recycle();
            } else {
                // A placeholder for an empty slot is drawn with a paint of alpha 0, so the slot
                // shows the background through it.
                Bitmap bmp = convertDrawable2BitmapSimple(context.getResources().getDrawable(R.drawable.game));
                int originW = bmp.getWidth();
                int originH = bmp.getHeight();

                float scaleW = (float)folder_icon_size/originW;
                float scaleH = (float)folder_icon_size/originH;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleW, scaleH);

                int cellX = getIconCellX(i,X_NUMBER);
                int cellY = getIconCellY(i,X_NUMBER);
                x = folder_icon_x + (folder_icon_size + folder_icon_h)*cellX;
                y = folder_icon_y + (folder_icon_size + folder_icon_v)*cellY;

                Bitmap s = Bitmap.createBitmap(bmp, 0, 0, originW, originH, matrix, true);
                Paint vPaint = new Paint();
                vPaint.setStyle(Paint.Style.STROKE);
                vPaint.setAlpha(0);
                canvas.drawBitmap(s, x, y, vPaint);
                s.recycle();
            }
        }

        return folderPic;

    }

    /**
     * Background drawable loaded once and then shared by every call; getFolderScalePicture resets
     * its alpha and bounds each time before drawing.
     */
    private static Drawable mFolderPic = null;

    /**
     * The local mFolderPic shadows the static field, which is reached through the class name.
     */
    private static Drawable getFolderBg(Context context, int iconWidth, int strokeWidth) {
        Drawable mFolderPic;
        if(LauncherUtil.mFolderPic != null ){
        	mFolderPic = LauncherUtil.mFolderPic;

        }else{
        	LauncherUtil.mFolderPic = context.getResources().getDrawable(R.drawable.launcher_bk);
        	mFolderPic = LauncherUtil.mFolderPic;
        }
        return mFolderPic;
    }

    /**
     * Handles only BitmapDrawable and NinePatchDrawable and returns null for any other type. An
     * opaque nine-patch is rendered to RGB_565, otherwise to ARGB_8888.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable){

        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            bitmap = Bitmap
                    .createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                    : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Column of slot x in a grid size columns wide; slot 3 with size 2 is column 1, and
     * getIconCellY gives row 1.
     */
    private static int getIconCellX(int x, int size){
        return  x%size;
    }

    private static int getIconCellY(int x, int size){
        return  x/size;
    }

}
