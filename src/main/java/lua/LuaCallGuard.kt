package lua

/**
 * Per-factory switch for one render round: calls go through only while it is on, and a Lua error
 * turns it off so the rest of the round renders natively.
 */
class LuaCallGuard(val name: String) {
    @Volatile
    var isEnabled: Boolean = false
        private set

    fun enable() {
        isEnabled = true
    }

    fun disable() {
        isEnabled = false
    }
}
