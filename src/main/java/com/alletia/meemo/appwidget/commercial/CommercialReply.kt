package com.alletia.meemo.appwidget.commercial

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.UniversalReply

@Keep
class CommercialReply : UniversalReply()
