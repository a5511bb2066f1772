/*
 * Copies the generated R.id view ids into public static final constants, so row-building code uses
 * one fixed set of names. The first group addresses a battle list row and the second a friend list
 * row.
 */
package com.alletia.meemo.appwidget;

/**
 * View ids of the list rows.
 */
public final class IdRes {
    /**
     * Each value is read from R.id, so an id removed from the layouts fails the build here instead
     * of at runtime.
     */
    public static final int ID_WIDGET_BR_ITEM = R.id.widget_br_item;
    public static final int ID_WIDGET_BR_ITEM_MAP_NAME = R.id.widget_br_item_map_name;
    public static final int ID_WIDGET_BR_ITEM_TEAM_RANK = R.id.widget_br_item_team_rank;
    public static final int ID_WIDGET_BR_ITEM_MATCH_PERFORM = R.id.widget_br_item_match_perform;
    public static final int ID_WIDGET_BR_ITEM_HIGHLIGHT_ICON = R.id.widget_br_item_highlight_icon;
    public static final int ID_WIDGET_BR_ITEM_SEG_ICON = R.id.widget_br_item_seg_icon;
    public static final int ID_WIDGET_BR_ITEM_CHANGE_RATING = R.id.widget_br_item_change_rating;
    public static final int ID_WIDGET_BR_ITEM_SEG_NAME = R.id.widget_br_item_seg_name;

    /**
     * itemRoot and smallItemRoot hold two distinct root ids.
     */
    public static final int itemRoot = R.id.friend_item_root;
    public static final int smallItemRoot = R.id.friend_item_small_root;
    public static final int avatar = R.id.friend_avatar;
    public static final int nickname = R.id.friend_nickname;
    public static final int divider = R.id.friend_divider;
    public static final int relationIcon = R.id.friend_relation_icon;
    public static final int highlightIcon = R.id.friend_highlight_icon;
    public static final int onlineStatus = R.id.friend_online_status;

    /**
     * Private so the class only serves as a holder of constants.
     */
    private IdRes() {
    }
}
