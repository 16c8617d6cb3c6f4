/*
 * Produces small bitmaps for previews of image files, audio and video media, and APK packages. The
 * image decoders first read only the header through decodeBounds to get the dimensions, pick a
 * sample size from them, and then decode the same descriptor again. Media and image results can be
 * shrunk further with scaleBitmap. For APKs, getApkIcon loads the package's own resources through
 * loadApkResources and uses the icon id from an ApkInfo; if that fails, it returns the system
 * default activity icon.
 */
package com.selmevan.finder.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;

import com.selmevan.finder.adapter.ApkInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @Package com.selmevan.finder.util
 * @Description 缩略图加载类（视频、图片、应用、音频封面）
 */
public final class ThumbnailHelper {
    /**
     * Keeps the aspect ratio by using the smaller of the two ratios, so the longer edge becomes
     * targetSize. For example, 200x100 with target 50 gives a scale of 0.25 and a result of 50x25.
     * It also enlarges images that are smaller than the target, and returns the same object
     * untouched only when the scale is exactly 1.
     */
    static public Bitmap scaleBitmap(Bitmap bitmap, float targetSize) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        if (width < 1)
            return null;
        int height = bitmap.getHeight();
        if (height < 1)
            return null;
        
        float scale = Math.min(targetSize / width, targetSize / height);
        if (scale == 1.0f)
            return bitmap;
        
        return Bitmap.createScaledBitmap(bitmap, (int)(width * scale), (int)(height * scale), true);
    }
    
    /**
     * With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and allocates no
     * pixels. A value of -1 or a cancel flag means the header could not be read, and the caller
     * gets null.
     */
    static public BitmapFactory.Options decodeBounds(FileDescriptor fd) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
            return null;
        
        return options;
    }
    
    static public Bitmap decodeImageToSize(String path, int maxSize) {
        FileInputStream fs;
        try {
            fs = new FileInputStream(path);
        }
        catch (Throwable e) {
            return null;
        }
        
        try {
            FileDescriptor fd = fs.getFD();
            BitmapFactory.Options options = decodeBounds(fd);
            if (options == null)
                return null;
            
            // Uses the larger edge ratio so that both edges end up near or below maxSize; for
            // 4000x3000 with maxSize 1000 the sample is 4, giving 1000x750. A result of 0 for
            // small images is treated by the decoder as 1.
            options.inSampleSize = Math.max(options.outWidth / maxSize, options.outHeight / maxSize);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            // The whole descriptor is decoded a second time, now with pixels, because
            // inJustDecodeBounds was cleared above.
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        }
        catch (Throwable e) {
            return null;
        }
        finally {
            try {
                fs.close();
            }
            catch (Exception e) {}
        }
    }
    
    static public Bitmap decodeImageIfLarge(String path, int minEdge) {
        FileInputStream fs;
        try {
            fs = new FileInputStream(path);
        }
        catch (Throwable e) {
            return null;
        }
        
        try {
            FileDescriptor fd = fs.getFD();
            BitmapFactory.Options options = decodeBounds(fd);
            // The threshold is compared with the pixel count (width times height), not with an
            // edge; for example, 640x480 passes any value up to 307200.
            if (options == null || options.outWidth * options.outHeight < minEdge)
                return null;
            
            // Targets roughly 32 pixels on the shorter edge: 640x480 gives min(20, 15) = 15, which
            // the decoder reduces to a power of two.
            options.inSampleSize = Math.min(options.outWidth / 32, options.outHeight / 32);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        }
        catch (Throwable e) {
            return null;
        }
        finally {
            try {
                fs.close();
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * Any failure while reading the media, including a missing frame or cover, leaves bitmap null,
     * and the retriever is released in every case.
     */
    static public Bitmap loadMediaThumbnail(String path, int minEdge,
        boolean videoFirst) {
        Bitmap bitmap;
        MediaMetadataRetriever retriever = null;
        
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String mime = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            
            // A frame is taken when the MIME type is empty and videoFirst is set, or when the
            // type starts with "video/"; otherwise the embedded
            // cover art is decoded.
            if (StringUtils.isEmpty(mime) ? videoFirst : mime.trim().startsWith("video/"))
                bitmap = retriever.getFrameAtTime(-1);
            else {
                byte[] buff = retriever.getEmbeddedPicture();
                bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, null);
            }
        }
        catch (Exception e) {
            bitmap = null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (Exception e) {}
        }
        
        // The longer edge is scaled to minEdge, whatever the size of the source bitmap.
        if (bitmap != null)
            bitmap = scaleBitmap(bitmap, minEdge);
        
        return bitmap;
    }
    
    /**
     * Reads the package through the non-public PackageParser class using reflection, so each
     * missing class, method or field surfaces as one of the declared exceptions. It returns null
     * when the parsed package carries no ApplicationInfo.
     */
    static public ApkInfo parseApkInfo(Resources res, String path) throws ClassNotFoundException,
        IllegalAccessException, InstantiationException, NoSuchFieldException,
        NoSuchMethodException, InvocationTargetException {
        Class<?> pclass = Class.forName("android.content.pm.PackageParser");
        Object parser = pclass.getConstructor().newInstance();
        Method method = pclass.getDeclaredMethod("parsePackage", File.class, int.class);
        Object obj = method.invoke(parser, new File(path), 0);
        
        pclass = obj.getClass();
        ApplicationInfo info = (ApplicationInfo) pclass.getDeclaredField("applicationInfo")
                    .get(obj);
        if (info == null)
            return null;
        
        String version = (String) pclass.getDeclaredField("mVersionName").get(obj);
        Integer code = (Integer) pclass.getDeclaredField("mVersionCode").get(obj);
        
        return new ApkInfo(info.packageName, info.icon, info.labelRes,
                    version, code);
    }
    
    /**
     * Builds an AssetManager that points at the APK file and wraps it in a Resources object that
     * shares this device's display metrics and configuration, so the APK's resource ids can be
     * resolved.
     */
    static public Resources loadApkResources(Resources res, String path) throws ClassNotFoundException,
        IllegalAccessException, InstantiationException, NoSuchMethodException,
        InvocationTargetException {
        Class<?> aclass = Class.forName("android.content.res.AssetManager");
        Object assets = aclass.newInstance();
        Method method = aclass.getDeclaredMethod("addAssetPath", String.class);
        method.invoke(assets, path);
        Constructor<Resources> cons = Resources.class.getConstructor(aclass,
                    DisplayMetrics.class, Configuration.class);
        
        return cons.newInstance(assets, res.getDisplayMetrics(),
            res.getConfiguration());
    }
    
    static public Drawable getApkIcon(Context context, String path) {
        if (context == null)
            return null;
        
        Resources res = context.getResources();
        ApkInfo info = FileSignature.loadResourceImage(res, path);
        if (info == null)
            return null;
        
        try {
            res = ThumbnailHelper.loadApkResources(res, path);
            // info.icon is a resource id inside the APK, so it has to be resolved against the
            // APK's Resources and not the app's own.
            return res.getDrawable(info.icon);
        }
        catch (Exception e) {}
        
        /* 尝试取得默认应用图标 */
        try {
            return context.getPackageManager().getDefaultActivityIcon();
        }
        catch (Exception e) {}
        
        return null;       
    }
}
