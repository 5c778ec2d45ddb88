package com.valnevo.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

/**
 * 分享Activity
 * 作为分享操作的中介层，显示系统分享选择器并监听用户操作结果
 * 通过onResume生命周期来判断用户是否完成了分享操作
 */
public class ShareActivity extends Activity {
    private static final String KEY_INTENT = "wrapped_intent";
    /**
     * This is static, so only one pending callback exists at a time. A new share replaces any
     * earlier one.
     */
    private static ShareResultCallback listener;

    private boolean chooserOpened;
    private boolean chooserShown;
    private ShareResultCallback ownListener;

    /**
     * 设置分享结果监听器
     * 
     * @param callback 分享结果回调
     */
    static void assignListener(ShareResultCallback callback) {
        listener = callback;
    }

    /**
     * 包装原始Intent
     * 将要执行的Intent包装在ShareActivity启动Intent中
     * 
     * @param source Activity启动源
     * @param target 要包装的目标Intent
     * @return 包装后的启动Intent
     */
    static Intent wrap(Activity source, Intent target) {
        Intent wrapper = new Intent(source, ShareActivity.class);
        wrapper.putExtra(KEY_INTENT, target);
        return wrapper;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        chooserOpened = false;
        ownListener = listener;

        Intent inner = extractWrappedIntent();
        if (inner == null) {
            reportAndClose(false);
            return;
        }

        openChooser(inner);
    }

    /**
     * onResume中检测用户是否完成分享
     * 当用户从分享应用返回时，说明分享操作已完成
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Success here means only that this activity resumed again after the resume that follows
        // starting the chooser. Which target, if any, was picked is not known.
        if (chooserShown) {
            reportAndClose(true);
        }
        chooserShown = chooserOpened;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A callback of this share that has not been reported yet is reported as false. A
        // configuration change keeps it for the recreated activity, and a newer share's listener
        // is left alone.
        if (listener == ownListener && !isChangingConfigurations()) {
            if (listener != null) {
                listener.onShareResult(false);
            }
            listener = null;
        }
    }

    /**
     * 从启动Intent中提取包装的Intent
     * 
     * @return 提取的分享Intent，如果不存在则返回null
     */
    private Intent extractWrappedIntent() {
        // The typed getParcelableExtra overload is used from API 33 on, where the untyped one is
        // deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getIntent().getParcelableExtra(KEY_INTENT, Intent.class);
        }
        return getIntent().getParcelableExtra(KEY_INTENT);
    }

    /**
     * 打开系统分享选择器
     * chooserOpened标志用于标记选择器已打开
     * 
     * @param intent 要执行的分享Intent
     */
    private void openChooser(Intent intent) {
        try {
            Intent chooser = Intent.createChooser(intent, null);
            // The read grant is also set on the chooser so the receiving app can open the content
            // URIs in EXTRA_STREAM.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ShareActivity.safedk_ShareActivity_startActivity(this, chooser);
            chooserOpened = true;
        } catch (Exception e) {
            reportAndClose(false);
        }
    }

    /**
     * 报告分享结果并关闭Activity
     * 
     * @param success 分享操作是否完成
     */
    private void reportAndClose(boolean success) {
        // Clearing the listener after reporting makes the callback fire at most once.
        if (listener != null) {
            listener.onShareResult(success);
            listener = null;
        }
        finish();
    }

    /**
     * Logs the call and then starts the intent. A null intent returns without starting anything or
     * reporting failure.
     */
    public static void safedk_ShareActivity_startActivity(ShareActivity activity,Intent intent){Logger.d("SafeDK-Special|SafeDK: Call> Lcom/valnevo/share/ShareActivity;->startActivity(Landroid/content/Intent;)V");if(intent == null)return;activity.startActivity(intent);}
}
