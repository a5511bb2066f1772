package com.alletia.meemo.utils.net

import com.alletia.meemo.utils.UserMgr

/** The network session; the user id is the current user's openid. */
class CoreNet private constructor() {
    fun getUserId(): String = UserMgr.getInstance().openid

    companion object {
        private val instance = CoreNet()

        @JvmStatic
        fun getInstance(): CoreNet = instance
    }
}
