package com.alletia.avif

/** Where a widget image failed to load, for the failure log. */
enum class WidgetImageFailedScene {
    BATTLE_LIST,
    FRIEND_LIST_AVATAR,
    FRIEND_BADGE
}
