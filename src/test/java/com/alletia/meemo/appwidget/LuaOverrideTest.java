/*
 * Writes a Lua script where the friend list factory looks for it and turns Lua rendering on with
 * lua_base_list = 1. The test then checks that rows come from the script until it raises an error,
 * come from the native render for the rest of that round, and come from Lua again after
 * onDataSetChanged.
 */
package com.alletia.meemo.appwidget;

import static com.alletia.meemo.appwidget.WidgetTests.text;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;

import com.alletia.meemo.appwidget.friend.LargeListRemoteViewsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** A downloaded Lua script replaces the friend row render; a failing one falls back to native. */
@RunWith(RobolectricTestRunner.class)
public class LuaOverrideTest {
    /**
     * renderItem builds a RemoteViews on the item layout through luajava class bindings and writes
     * "Lua <nickname> <pos>/<count>" into the nickname view. For the nickname Bad it raises an
     * error, which is what trips the fallback.
     */
    private static final String SCRIPT = "local RV = luajava.bindClass('android.widget.RemoteViews')\n"
            + "local Res = luajava.bindClass('com.alletia.meemo.appwidget.WidgetResIds')\n"
            + "local Id = luajava.bindClass('com.alletia.meemo.appwidget.IdRes')\n"
            + "function renderItem(ctx, friend, pos, small, count, size, preloaded)\n"
            + "  if friend:getNickname() == 'Bad' then error('broken row') end\n"
            + "  local v = luajava.new(RV, ctx:getPackageName(), Res.itemLayout)\n"
            + "  v:setTextViewText(Id.nickname, 'Lua ' .. friend:getNickname() .. ' ' .. pos .. '/' .. count)\n"
            + "  return v\n"
            + "end\n";

    @Test
    public void scriptReplacesTheRowRender() throws Exception {
        Application app = WidgetTests.app(Map.of("lua_base_list", "1"));
        // The file must sit at this path under the app's files directory. mkdirs creates the
        // lua/widget folders first.
        File script = new File(app.getFilesDir(), "lua/widget/friend_list_render.lua");
        script.getParentFile().mkdirs();
        Files.writeString(script.toPath(), SCRIPT);
        Intent intent = new Intent().putExtra("friend_list_data",
                "[{\"nickname\":\"Ann\"},{\"nickname\":\"Bad\"},{\"nickname\":\"Cy\"}]");
        LargeListRemoteViewsFactory factory = new LargeListRemoteViewsFactory(app, intent);
        factory.onCreate();
        // Position 0 of a count of 3 gives "Lua Ann 0/3".
        assertEquals("Lua Ann 0/3", text(factory.getViewAt(0).apply(app, new FrameLayout(app)), IdRes.nickname));
        // The error trips the guard: native rows for the rest of the round, Lua again after a data change.
        assertEquals("Bad", text(factory.getViewAt(1).apply(app, new FrameLayout(app)), IdRes.nickname));
        // Cy is still drawn natively although only row 1 failed, so one error switches off Lua for
        // every later row in the round.
        assertEquals("Cy", text(factory.getViewAt(2).apply(app, new FrameLayout(app)), IdRes.nickname));
        factory.onDataSetChanged();
        // After the data change the same position is drawn by Lua again, as 2/3.
        assertEquals("Lua Cy 2/3", text(factory.getViewAt(2).apply(app, new FrameLayout(app)), IdRes.nickname));
    }
}
