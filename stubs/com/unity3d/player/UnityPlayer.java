package com.unity3d.player;

import android.app.Activity;

/**
 * Unity播放器的替身（stand-in）
 * Unity is a whole engine that no registry here serves; this plain stand-in holds only the field
 * that ShareUtils reads by reflection. The game sets it to its running activity. It is left out
 * of the jar.
 */
public final class UnityPlayer {

    /** 游戏当前的Activity */
    public static Activity currentActivity;

    /** 私有构造函数，防止实例化。 */
    private UnityPlayer() {
    }
}
