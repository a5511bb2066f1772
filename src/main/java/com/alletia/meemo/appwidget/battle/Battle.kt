/*
 * Gson model of the battle widget's reply: a list of battle records, each with its own performance
 * and rating-change objects, plus a highlight flag for the whole list. Every class is @Keep, so
 * shrinking does not rename the fields that Gson maps by name.
 */
package com.alletia.meemo.appwidget.battle

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/**
 * The battle widget's reply: the latest battle records.
 */
@Keep
class Battle : BaseWidgetReply() {
    var records: MutableList<BRWidgetRecord>? = null
    var hasHighlight: Boolean = false

    @Keep
    class BRWidgetRecord {
        var map: String? = null
        var teamRank: String? = null
        var matchPerform: MatchPerform? = null
        /**
         * Unlike the other row fields this one has a non-null default, so a row without the key
         * keeps the empty string.
         */
        var highlightIcon: String = ""
        var ratingChange: RatingChange? = null
    }

    @Keep
    class MatchPerform {
        var text: String? = null
        var color: String? = null
    }

    @Keep
    class RatingChange {
        var segmentIcon: String? = null
        var changeRating: Int? = null
        var showType: Int? = null
        var curRating: String? = null
        var date: String? = null
    }
}
