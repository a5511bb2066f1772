/*
 * Runs Lua scripts through LuaJ. loadScript compiles and runs a script once into a Globals
 * environment and caches it; the call methods look up a global function there and invoke it. The
 * callFunction taking a tag and path logs every outcome. callSafely, and the callFunction that
 * wraps it, also need an enabled LuaCallGuard, and they switch the guard off at the first thrown
 * error.
 */
package lua

import android.content.Context
import com.alletia.common.log.TLog
import org.luaj.vm2.Globals
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.JsePlatform
import org.luaj.vm2.lib.jse.LuajavaLib
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads override scripts (files/lua/<path>, else assets/<path>) and calls their functions; a
 * missing script or function, or a Lua error, gives null so callers run their native code.
 */
object LuaScriptEngine {
    private const val TAG = "LuaScriptEngine"
    /**
     * Cached environments are never evicted. Because a file's key includes its lastModified,
     * changing the file gives a new key and a fresh load.
     */
    private val cache = ConcurrentHashMap<String, Globals>()

    fun loadScript(context: Context, path: String): Globals? {
        val file = File(context.filesDir, "lua/$path")
        // The key for a file under filesDir is its absolute path, "@", then its modification time;
        // a script from assets always uses "assets/" plus the path.
        val key = if (file.isFile) "${file.absolutePath}@${file.lastModified()}" else "assets/$path"
        cache[key]?.let { return it }
        return try {
            val source = if (file.isFile) {
                file.readText()
            } else {
                context.assets.open(path).bufferedReader().use { it.readText() }
            }
            val globals = JsePlatform.standardGlobals()
            // Loaded after the standard libraries so that luajava resolves classes through
            // AppLuajavaLib.
            globals.load(AppLuajavaLib())
            // Running the chunk defines its top-level functions as globals before the environment
            // is cached.
            globals.load(source, path).call()
            cache[key] = globals
            globals
        } catch (e: Throwable) {
            TLog.d(TAG, "no script $path: ${e.message}")
            null
        }
    }

    fun callFunction(
        globals: Globals, fn: String, tag: String, args: Varargs, path: String, check: (Varargs) -> Boolean
    ): Varargs? {
        val f = globals.get(fn)
        // An undefined name reads as nil, which is not a function.
        if (!f.isfunction()) {
            TLog.w(TAG, "$tag: $path has no function $fn")
            return null
        }
        return try {
            val result = f.invoke(args)
            // check only sets the logged success flag; the result is returned either way.
            TLog.d(TAG, "$tag: $path $fn success:${check(result)}")
            result
        } catch (e: Throwable) {
            TLog.e(TAG, "$tag: $path $fn failed", e)
            null
        }
    }

    fun callFunction(
        guard: LuaCallGuard, globals: Globals, fn: String, args: Varargs, onResult: (Varargs) -> Unit
    ): Varargs? {
        // Adapts a consumer into a check that always passes, so only a thrown error affects the
        // guard.
        return callSafely(guard, globals, fn, args) { onResult(it); true }
    }

    fun callSafely(
        guard: LuaCallGuard, globals: Globals, fn: String, args: Varargs, check: (Varargs) -> Boolean
    ): Varargs? {
        // With the guard off, no Lua code runs and the caller gets null.
        if (!guard.isEnabled) {
            return null
        }
        val f = globals.get(fn)
        if (!f.isfunction()) {
            return null
        }
        return try {
            val result = f.invoke(args)
            // A failed check only logs; the result is still returned and the guard stays on.
            if (!check(result)) {
                TLog.w(TAG, "${guard.name}: $fn gave an unexpected result")
            }
            result
        } catch (e: Throwable) {
            TLog.e(TAG, "${guard.name}: $fn failed, native rendering for the rest of the round", e)
            // Turning the guard off makes every later call with this guard return null at once.
            guard.disable()
            null
        }
    }

    /** luajava that finds the app's own classes too (LuaJ looks in the system class loader only). */
    internal class AppLuajavaLib : LuajavaLib() {
        /**
         * Passing true initializes the class, and the loader used is the one that loaded
         * LuaScriptEngine.
         */
        override fun classForName(name: String): Class<*> =
            Class.forName(name, true, LuaScriptEngine::class.java.classLoader)
    }
}
