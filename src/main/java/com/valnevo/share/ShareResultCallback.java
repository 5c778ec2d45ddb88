package com.valnevo.share;

/**
 * 分享结果回调接口
 * 由游戏实现（Unity的AndroidJavaProxy），接收分享流程的结果
 */
public interface ShareResultCallback {

    /**
     * 分享流程结束时调用
     *
     * @param success 选择器已打开并返回时为true，失败时为false
     */
    void onShareResult(boolean success);
}
