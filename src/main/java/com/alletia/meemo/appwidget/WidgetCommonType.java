/*
 * Groups three enums that name the app widget kinds: one for the types the Dart side uses, one for
 * internal distinctions such as 2x2 versus 4x2 friend layouts, and one marked @Keep so shrinking
 * keeps its constant names.
 */
package com.alletia.meemo.appwidget;

import androidx.annotation.Keep;

public final class WidgetCommonType {

    /**
     * Constant order fixes each ordinal, so reordering changes any value derived from ordinal().
     */
    public enum DartAppWidgetType {
        ONLINE_FRIEND,
        PK,
        PK_HOMESTEAD,
        BATTLE_RECORD,
        COMMERCIAL,
        ONLINE_FRIEND_SMALL,
        ACTIVITY
    }

    /**
     * 内部区分使用
     */
    public enum WidgetInternalType {
        TYPE_PK,
        TYPE_FRIEND_2x2,
        TYPE_FRIEND_4x2,
        TYPE_BATTLE_RECORD,
        TYPE_COMMERCIAL,
        // 休闲交友小组件
        TYPE_FRIEND_LEISURE,
        TYPE_FRIEND_WOW,
        // 活动小组件
        TYPE_ACTIVITY
    }

    @Keep
    public enum WidgetType {
        // 轻聊小组件
        TYPE_FRIEND,
        // 激战小组件
        TYPE_PK,
        // 占位
        PK_HOMESTEAD_PLACEHOLDER,
        // 战斗记录
        TYPE_BATTLE_RECORD,
        // 商业化小组件
        TYPE_COMMERCIAL,
        TYPE_FRIEND_SMALL,
        // 活动小组件
        TYPE_ACTIVITY,
    }
}
