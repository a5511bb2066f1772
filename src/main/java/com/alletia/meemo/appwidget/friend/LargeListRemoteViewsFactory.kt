package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 * The friend list rows of the 4x2 widget.
 */
class LargeListRemoteViewsFactory(context: Context, intent: Intent) :
    BaseListRemoteViewsFactory(context, intent)
