/*
 * Static helpers build Android intents and start activities for them: folders, files, web
 * addresses, a share chooser, store pages, a document-tree picker, the settings screen, feedback
 * and text translation. Most actions go through queryActivities, which reports no match as null,
 * and startSafely, which turns any launch exception into false. Methods that show a tip do so only
 * after every launch path has returned false. The API checks compare SDK_INT strictly above a
 * given release.
 */
package com.selmevan.finder.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.selmevan.finder.R;
import com.selmevan.finder.SettingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class IntentHelper {
    /**
     * canOpenFolder and openFile try these types in order, and the first type that resolves or
     * starts wins.
     */
    public static final String[] FOLDER_MIME_TYPES = {"resource/folder", ""};

    private static final String GOOGLE_TRANSLATE = "com.google.android.apps.translate";
    private static final String ACTION_PROCESS_TEXT = "android.intent.action.PROCESS_TEXT";
    private static final String EXTRA_PROCESS_TEXT = "android.intent.extra.PROCESS_TEXT";
    private static final String EXTRA_PROCESS_TEXT_READONLY = "android.intent.extra.PROCESS_TEXT_READONLY";
    private static final String ACTION_OPEN_DOCUMENT_TREE = "android.intent.action.OPEN_DOCUMENT_TREE";
    private static final String EXTRA_SHOW_ADVANCED = "android.content.extra.SHOW_ADVANCED";
    private static final String MICROSOFT_TRANSLATE = "com.microsoft.translator";

    public static List<ResolveInfo> queryActivities(Context context, PackageManager manager, Intent intent) {
        if (context == null || intent == null) return null;
        if (manager == null && (manager = context.getPackageManager()) == null) return null;
        // MATCH_DEFAULT_ONLY keeps activities in the DEFAULT category, which are the ones an
        // implicit startActivity can reach; an empty list is returned as null so callers test only
        // one value.
        final List<ResolveInfo> result = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return result == null || result.isEmpty() ? null : result;
    }

    public static boolean startSafely(Context context, Intent intent) {
        try {
            // Any exception, such as no matching activity or a null context, yields false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The test is strictly greater, so this is true from API 23 upward and false on 22; the other
     * checks follow the same rule, and isAboveApi28 is true from API 29.
     */
    public static boolean isAboveApi22() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isAboveApi23() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    public static boolean isAboveApi25() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    public static boolean isAboveApi28() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean canOpenFolder(Context context) {
        if (context == null) return false;
        final PackageManager manager = context.getPackageManager();
        if (manager == null) return false;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        for (int i = 0; i < FOLDER_MIME_TYPES.length; i++) {
            intent.setType(FOLDER_MIME_TYPES[i]);
            if (queryActivities(context, manager, intent) != null) return true;
        }
        return false;
    }

    public static boolean openFile(Context context, File file) {
        if (file == null) return false;
        // This is a file scheme URI; if starting with one type throws, startSafely returns false
        // and the next type is tried.
        final Uri uri = Uri.fromFile(file);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        for (int i = 0; i < FOLDER_MIME_TYPES.length; i++) {
            intent.setDataAndType(uri, FOLDER_MIME_TYPES[i]);
            if (startSafely(context, intent)) return true;
        }
        return false;
    }

    public static boolean openUrl(Context context, String url) {
        if (context == null) return false;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // This extra is the value of Browser.EXTRA_APPLICATION_ID, which lets the browser reuse
        // one window for this package.
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        return startSafely(context, intent);
    }

    public static boolean openUrlWithExtras(Context context, String url, String subject, String body) {
        if (context == null) return false;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return startSafely(context, intent);
    }

    /**
     * 显示系统“分享”菜单。若有分享到 Facebook、Twitter 的条目，则将其放在首位。
     */
    public static boolean shareText(Context context, String title, String subject, String emailBody, String facebookMessage) {
        // A plain-text SEND is offered through the system chooser. Targets whose package starts
        // with either prefix also get their own explicit intent, placed ahead of the list. The
        // first prefix group receives facebookMessage as its text, and the second receives the
        // email body.
        if (context == null) return false;
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        PackageManager pm = context.getPackageManager();
        // Without a package manager, or with no matching activity, the plain chooser is used.
        if (pm == null) return startSafely(context, Intent.createChooser(emailIntent, title));
        List<ResolveInfo> infos = queryActivities(context, pm, emailIntent);
        if (infos == null) {
            return startSafely(context, Intent.createChooser(emailIntent, title));
        }
        List<LabeledIntent> intents = new ArrayList<LabeledIntent>(2);
        for (int i = 0, count = infos.size(); i < count; i++) {
            ResolveInfo info = infos.get(i);
            if (info == null) continue;
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null || activityInfo.packageName == null) continue;
            String packageName = activityInfo.packageName.toLowerCase();
            if (packageName.startsWith("com.facebook.")) {
                Intent facebookIntent = new Intent(Intent.ACTION_SEND);
                facebookIntent.setType("text/plain");
                facebookIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                facebookIntent.putExtra(Intent.EXTRA_TEXT, facebookMessage);
                // An explicit component makes this intent open only that activity, shown with its
                // own label and icon.
                facebookIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                intents.add(new LabeledIntent(facebookIntent, activityInfo.packageName, info.loadLabel(pm), info.icon));
            } else if (packageName.startsWith("com.twitter.")) {
                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                twitterIntent.setType("text/plain");
                twitterIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                twitterIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                twitterIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                intents.add(new LabeledIntent(twitterIntent, activityInfo.packageName, info.loadLabel(pm), info.icon));
            }
        }
        try {
            Intent openInChooser = Intent.createChooser(emailIntent, title);
            // EXTRA_INITIAL_INTENTS puts these labeled intents first in the chooser; an empty
            // array just shows the normal list.
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new LabeledIntent[intents.size()]));
            // If the chooser with extras fails or throws, the plain chooser is tried once more.
            if (startSafely(context, openInChooser)) return true;
            return startSafely(context, Intent.createChooser(emailIntent, title));
        } catch (Exception e) {
            return startSafely(context, Intent.createChooser(emailIntent, title));
        }
    }

    public static void openAppStoreListing(Context context) {
        if (context == null) return;
        // This listing uses a fixed package name, while openOwnStoreListing uses the running app's
        // package name.
        if (openInStore(context, "market://details?id=com.selmevan.finder")) return;
        UiUtils.showTip(context, context.getString(R.string.store_not_found), true);
    }

    public static void openOwnStoreListing(Context context) {
        if (context == null) return;
        if (openInStore(context, "market://details?id=" + context.getPackageName())) return;
        UiUtils.showTip(context, context.getString(R.string.store_not_found), true);
    }

    public static void openFacebookPage(Context context) {
        if (context == null) return;
        openUrl(context, "https://www.facebook.com/exampledeveloper");
    }

    /**
     * Only an activity from the package named in the literal below is started; other handlers of
     * the URI are ignored, and false is returned when that package is absent.
     */
    public static boolean openInStore(Context context, String uri) {
        if (context == null || uri == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        List<ResolveInfo> infos = queryActivities(context, null, intent);
        if (infos == null) return false;
        for (int i = 0, count = infos.size(); i < count; i++) {
            ResolveInfo info = infos.get(i);
            if (info == null) continue;
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) continue;
            if ("com.android.vending".equals(activityInfo.packageName)) {
                intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                return startSafely(context, intent);
            }
        }
        return false;
    }

    /**
     * 使用“文档树”方式选择文件夹。
     *
     * @param activity 启动者。
     * @return 是否启动成功。启动后使用<code>onActivityResult</code>接收<code>Uri</code>。
     */
    public static boolean openDocumentTree(Activity activity) {
        // The picker is launched only when some activity resolves the action, and a null activity
        // also returns false at that check.
        Intent intent = new Intent(ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(EXTRA_SHOW_ADVANCED, true);
        if (queryActivities(activity, null, intent) == null) return false;
        try {
            // The result arrives in the activity's onActivityResult with request code 1314, which
            // the caller has to match.
            activity.startActivityForResult(intent, 1314);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void rateApp(Context context) {
        if (context == null) return;
        // Text is shared instead of opening a store: the app name is the subject, and the body
        // joins share_text, the name and the store web address. That address alone becomes the
        // first prefix group's message in shareText.
        String title = context.getString(R.string.app_name);
        String chooserTitle = context.getString(R.string.share_title);
        String website = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String body = FormatUtils.joinLines(context.getString(R.string.share_text), title, website).toString();
        if (shareText(context, chooserTitle, title, body, website)) return;
        UiUtils.showTip(context, context.getString(R.string.share_failed), true);
    }

    public static void openDeveloperStore(Context context) {
        if (context == null) return;
        String storeUri = "market://search?q=pub:ExampleDeveloper";
        if (openInStore(context, storeUri)) return;
        UiUtils.showTip(context, context.getString(R.string.store_not_found), true);
    }

    public static void openSettings(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, SettingActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP brings an existing
        // settings instance forward by finishing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (startSafely(context, intent)) return;
        // The failure tip adds the activity's canonical class name after the message.
        UiUtils.showTip(context, FormatUtils.joinLines(context.getString(R.string.open_settings_failed),
                SettingActivity.class.getCanonicalName()), true);
    }

    public static void openYoutubePlaylist(Context context) {
        if (context == null) return;
        openUrl(context, "https://www.youtube.com/playlist?list=" + new String(new char[]{}));
    }

    public static void sendFeedback(Context context, String body) {
        if (context == null) return;
        // The header from buildFeedbackHeader becomes the subject and body becomes the text of a
        // VIEW intent; a tip is shown when it cannot start.
        if (openUrlWithExtras(context, new String(new char[]{}), buildFeedbackHeader(context), body)) return;
        UiUtils.showTip(context, context.getString(R.string.feedback_failed), true);
    }

    public static boolean openInTranslator(Context context, String text) {
        if (context == null || StringUtils.isBlank(text)) return false;
        // PROCESS_TEXT is the platform's text-processing action, and the READONLY extra tells the
        // handler not to return replaced text.
        Intent intent = new Intent(ACTION_PROCESS_TEXT);
        intent.setType("text/plain");
        intent.putExtra(EXTRA_PROCESS_TEXT, text);
        intent.putExtra(EXTRA_PROCESS_TEXT_READONLY, true);
        List<ResolveInfo> infos = queryActivities(context, null, intent);
        if (infos == null) return false;
        for (int i = 0, count = infos.size(); i < count; i++) {
            ResolveInfo info = infos.get(i);
            if (info == null) continue;
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null || activityInfo.packageName == null) continue;
            // Only the two package constants are accepted, and the first match in query order is
            // started; other text processors are ignored.
            if (activityInfo.packageName.equals(GOOGLE_TRANSLATE) || activityInfo.packageName.equals(MICROSOFT_TRANSLATE)) {
                intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                return startSafely(context, intent);
            }
        }
        return false;
    }

    public static PackageInfo getPackageInfo2(Context context, String pkg) {
        PackageInfo info;
        try {
            // Any failure, including an unknown package or a null context, gives null instead of
            // throwing.
            info = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    public static String buildFeedbackHeader(Context context) {
        if (context == null) return null;
        StringBuilder sb = new StringBuilder();
        String pkg = context.getPackageName();
        PackageInfo info = getPackageInfo2(context, pkg);
        // There is no separator between name and version, so a name of Finder with version 2.0
        // gives "Finder2.0 <com.selmevan.finder>".
        sb.append(context.getString(R.string.app_name)).append("").append(info.versionName)
                .append(" <").append(pkg).append(">");
        return sb.toString();
    }

    //--- Flag

    public static boolean readFlag() {
        String filePath = new String(new char[]{});
        String propName = new String(new char[]{});
        try {
            final Properties props = new Properties();
            props.load(new FileInputStream(filePath));
            // The result is true unless the trimmed property equals "0"; a missing file, an
            // unreadable stream or an absent property all end in the catch and give false.
            return !"0".equals(props.getProperty(propName).trim());
        } catch (Exception e) {
            return false;
        }
    }
}
