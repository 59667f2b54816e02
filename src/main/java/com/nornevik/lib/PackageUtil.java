/*
 * Reads metadata from Android packages: APK archive files that are not installed, and the
 * installed-package list searched by name. The package manager supplies an archive's label, name
 * and version. The icon comes from a separate Resources object built by reflection over the
 * archive, because the archive's icon id refers to its own resources, not the host app's. Results
 * are bundled into AppSnippet.
 */
package com.nornevik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class PackageUtil {
    @SuppressWarnings("unused")
    public static ApplicationInfo getApplicationInfo(Context context, Uri packageURI) {
        // Only the URI's path part is used, so it must point to an APK file on disk. Returns null
        // when the package manager cannot parse the archive.
        final String archiveFilePath = packageURI.getPath();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(archiveFilePath,
                PackageManager.GET_ACTIVITIES);
        ApplicationInfo applicationInfo = (null != packageInfo ? packageInfo.applicationInfo : null);
        return applicationInfo;
    }

    /**
     * Scans every installed package, including ones uninstalled with data kept, and compares names
     * case-insensitively, so "Com.Example" matches "com.example". A null pkgName throws a
     * NullPointerException.
     */
    public static boolean isPackageAlreadyInstalled(Activity context, String pkgName) {
        List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_UNINSTALLED_PACKAGES);
        int installedListSize = installedList.size();
        for (int i = 0; i < installedListSize; i++) {
            PackageInfo tmp = installedList.get(i);
            if (pkgName.equalsIgnoreCase(tmp.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the archive cannot be parsed. Otherwise every field comes from the
     * archive's PackageInfo, and the icon may still be null if the archive's resources cannot be
     * loaded.
     */
    public static AppSnippet getAppSnippet(Context pContext, Uri packageURI) {
        final String archiveFilePath = packageURI.getPath();
        AppSnippet snippet = null;
        PackageManager pm = pContext.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(archiveFilePath,
                PackageManager.GET_ACTIVITIES);
        if (null != packageInfo) {
            final ApplicationInfo sappInfo = packageInfo.applicationInfo;
            String appName = pm.getApplicationLabel(sappInfo).toString();
            String packageName = sappInfo.packageName;
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            Drawable icon = getUninstallAPKIcon(pContext, packageInfo, archiveFilePath);
            snippet = new AppSnippet(appName, icon, packageName,
                    versionName, versionCode);
        }
        return snippet;
    }

    /**
     * Builds a Resources view over an APK file by reflection. A new AssetManager gets the archive
     * added through its hidden addAssetPath method. Resources is then constructed with the
     * caller's display metrics and configuration, so density and locale qualifiers resolve as they
     * would on this device. Any reflection failure is thrown to the caller.
     */
    private static Resources getResources(@SuppressWarnings("rawtypes") Context context, String apkPath)
            throws Exception {
        @SuppressWarnings("rawtypes")
        Class<Resources> res_cls;
        String PATH_AssetManager = "android.content.res.AssetManager";
        Class<?> assetMagCls = Class.forName(PATH_AssetManager);
        Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
        Object assetMag = assetMagCt.newInstance((Object[]) null);
        Class[] typeArgs = new Class[1];
        typeArgs[0] = String.class;
        Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
        Object[] valueArgs = new Object[1];
        valueArgs[0] = apkPath;
        assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
        res_cls = Resources.class;
        Resources res = context.getResources();
        typeArgs = new Class[3];
        // Parameter types are taken from the live objects' classes so they match the
        // Resources(AssetManager, DisplayMetrics, Configuration) constructor.
        typeArgs[0] = assetMag.getClass();
        typeArgs[1] = res.getDisplayMetrics().getClass();
        typeArgs[2] = res.getConfiguration().getClass();
        Constructor<Resources> resCt = res_cls.getConstructor(typeArgs);
        valueArgs = new Object[3];
        valueArgs[0] = assetMag;
        valueArgs[1] = res.getDisplayMetrics();
        valueArgs[2] = res.getConfiguration();
        res = (Resources) resCt.newInstance(valueArgs);
        return res;
    }

    /**
     * 获得未安装的apk文件的图标
     * 
     * @param pContext
     * @param packageInfo
     * @param apkPath
     * @return
     */
    @SuppressWarnings("unused")
    private static Drawable getUninstallAPKIcon(Context pContext, PackageInfo packageInfo, String apkPath) {
        // Returns null if the archive's resources cannot be built or packageInfo is null.
        // Otherwise the archive's icon id is resolved against the archive's own resources.
        Drawable icon = null;
        Resources pRes = null;
        try {
            pRes = getResources(pContext, apkPath);
            if (null == packageInfo) {
                return icon;
            }
        } catch (Exception e) {
            return icon;
        }
        final ApplicationInfo appInfo = packageInfo.applicationInfo;
        // pRes is set at this point, because getResources either returns an object or throws, and
        // a throw returns early above.
        icon = pRes.getDrawable(appInfo.icon);
        return icon;
    }

    /**
     * Plain holder for the values shown about an archive. Its public fields are filled by the
     * constructor.
     */
    public static class AppSnippet {
        public CharSequence label;
        public Drawable icon;
        public String packageName;
        public String versionName;
        public int versionCode;

        public AppSnippet(CharSequence label, Drawable icon, String packageName,
                String versionName, int versionCode) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }
}
