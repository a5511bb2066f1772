package com.alletia.meemo.appwidget.dynamic

import com.alletia.meemo.appwidget.base.WidgetConfigMgr

/**
 * Server switches for the Lua overrides; all off unless the widget config turns them on.
 */
object WidgetPatchConfig {
    fun enableBaseAppWidgetLua() = WidgetConfigMgr.optBool("lua_base_app_widget", false)

    fun enableUserActionLua() = WidgetConfigMgr.optBool("lua_user_action", false)

    fun enableLuaScriptUpdate() = WidgetConfigMgr.optBool("lua_script_update", false)

    fun enableBattleListLua() = WidgetConfigMgr.optBool("lua_battle_list", false)

    fun enableBaseListLua() = WidgetConfigMgr.optBool("lua_base_list", false)
}
