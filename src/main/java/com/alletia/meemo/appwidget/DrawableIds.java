/*
 * Drawable resource ids from R kept under shorter names: five relation kinds, a gold badge, a
 * highlight default and a default avatar. They are static final fields with no instances, read
 * directly wherever a row picks its image.
 */
package com.alletia.meemo.appwidget;

/**
 * Drawables of the friend rows.
 */
public final class DrawableIds {
    public static final int goldBadge = R.drawable.ic_relation_gold;
    public static final int highlightDefault = R.drawable.ic_highlight_default;
    public static final int relationLover = R.drawable.ic_relation_lover;
    public static final int relationBrother = R.drawable.ic_relation_brother;
    public static final int relationSister = R.drawable.ic_relation_sister;
    public static final int relationFriend = R.drawable.ic_relation_friend;
    public static final int relationFamily = R.drawable.ic_relation_family;
    public static final int defaultAvatar = R.drawable.default_avatar;

    private DrawableIds() {
    }
}
