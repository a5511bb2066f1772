package com.alletia.meemo.utils

/**
 * The session of the current user, as the game hands it over in the start router.
 * env 0 is the test environment.
 */
class UserMgr private constructor() {
    var env: Int = 1
    var widgetType: Int = 0
    var hasTicket: Boolean = false
    var gameScene: String = ""
    var path: String = ""
    var openid: String = ""
    var timestamp: Long = 0L
    var useCachedTicket: Boolean = false

    /** Reads the session from a router such as "/club?openid=1&ticket=t&game_scene=lobby&env=0". */
    fun init(router: String) {
        val uri = UriParser.parse(router)
        path = uri?.path ?: ""
        openid = uri?.getQueryParameter("openid") ?: ""
        hasTicket = !uri?.getQueryParameter("ticket").isNullOrEmpty()
        gameScene = uri?.getQueryParameter("game_scene") ?: ""
        useCachedTicket = uri?.getQueryParameter("cached_ticket") == "1"
        uri?.getQueryParameter("env")?.toIntOrNull()?.let { env = it }
        timestamp = System.currentTimeMillis()
    }

    companion object {
        private val instance = UserMgr()

        @JvmStatic
        fun getInstance(): UserMgr = instance
    }
}
