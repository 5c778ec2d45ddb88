/*
 * Entry points that build a share Intent from item strings, wrap it in a ShareActivity launch
 * intent, register the callback as ShareActivity's static listener and start that activity. A
 * missing activity, empty input or any exception before launch reports false straight to the
 * callback. share finds its activity by reading the static currentActivity field of
 * com.unity3d.player.UnityPlayer through reflection.
 */
package com.valnevo.share;

import android.app.Activity;
import android.content.Intent;

import com.safedk.android.utils.Logger;

import java.lang.reflect.Field;

/**
 * 分享工具类
 * 提供简单的静态方法来分享文本、文件和各种类型的内容
 * 支持单文件、多文件和文本内容的分享
 */
public final class ShareUtils {

    /** 私有构造函数，防止实例化。 */
    private ShareUtils() {
        // 防止实例化
    }

    /**
     * 分享内容的主要入口方法
     * 自动使用Unity游戏的当前Activity
     * 
     * @param items 要分享的内容项（文件路径、URL、文本）
     * @param callback 分享结果回调
     */
    public static void share(String[] items, ShareResultCallback callback) {
        Activity activity = resolveUnityActivity();
        // Null when the class or field cannot be found, or when the field currently holds null.
        if (activity == null) {
            notifyFailure(callback);
            return;
        }
        ShareUtils.execute(activity, items, callback);
    }

    /**
     * 从指定Activity分享内容
     * 提供更精确的控制，允许从特定Activity启动分享操作
     * 
     * @param activity 启动分享操作的Activity
     * @param items 要分享的内容项
     * @param callback 分享结果回调
     */
    public static void shareFrom(Activity activity, String[] items, ShareResultCallback callback) {
        // share performs no such check on items; a null array there fails inside execute and is
        // reported through its catch.
        if (activity == null || items == null || items.length == 0) {
            notifyFailure(callback);
            return;
        }
        ShareUtils.execute(activity, items, callback);
    }

    /**
     * 执行分享操作的核心方法
     * 创建Intent，包装在ShareActivity中，并启动分享流程
     * 
     * @param activity 启动分享的Activity
     * @param items 要分享的内容项
     * @param callback 分享结果回调
     */
    private static void execute(Activity activity, String[] items, ShareResultCallback callback) {
        try {
            Intent shareIntent = IntentFactory.create(activity, items);
            Intent wrapper = ShareActivity.wrap(activity, shareIntent);
            // Set before the launch so ShareActivity.onCreate can capture it; this replaces any
            // earlier listener without notifying it.
            ShareActivity.assignListener(callback);
            safedk_Activity_startActivity(activity, wrapper);
        } catch (Exception e) {
            // Any exception from building, wrapping or starting is reported as a failed share.
            notifyFailure(callback);
        }
    }

    /**
     * 尝试通过反射获取Unity的当前Activity
     * 
     * @return Unity的当前Activity，如果获取失败则返回null
     */
    private static Activity resolveUnityActivity() {
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = playerClass.getField("currentActivity");
            return (Activity) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 通知回调分享失败
     * 
     * @param callback 回调接口，可能为null
     */
    private static void notifyFailure(ShareResultCallback callback) {
        if (callback != null) {
            callback.onShareResult(false);
        }
    }

    /**
     * Logs a fixed trace line, then starts the activity, silently doing nothing for a null intent.
     */
    public static void safedk_Activity_startActivity(Activity activity,Intent intent){Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");if(intent == null)return;activity.startActivity(intent);}
}
