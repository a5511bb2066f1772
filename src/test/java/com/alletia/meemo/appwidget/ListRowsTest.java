/*
 * Robolectric tests for the rows built by the friend and battle list factories. Each test puts a
 * JSON string into an intent extra and calls onCreate on the factory. It then inflates each
 * returned RemoteViews into a real View and reads back texts, colours and visibilities. The avatar
 * test also serves images from a loopback HTTP server and counts the requests to show which images
 * come from the cache. setUp calls WidgetTests.app so that each test starts from a freshly saved
 * widget config.
 */
package com.alletia.meemo.appwidget;

import static com.alletia.meemo.appwidget.WidgetTests.text;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alletia.meemo.appwidget.battle.BattleListRemoteViewsFactory;
import com.alletia.meemo.appwidget.friend.LargeListRemoteViewsFactory;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/** The friend-list and battle-list rows built from the JSON the widgets hand over. */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {
    /**
     * Three friends. The test expects the first (Ann) to show as gaming, the second (Bob) to show
     * its own server text and colour, and the third (Cy) to show a last-seen time. That time is
     * the %d placeholder, filled by String.format with a Unix time in seconds.
     */
    private static final String FRIENDS = "[{\"uid\":\"u1\",\"nickname\":\"Ann\",\"relationValue\":\"1\",\"onlineValue\":\"3\"},"
            + "{\"uid\":\"u2\",\"nickname\":\"Bob\",\"relationValue\":\"10\",\"onlineValue\":\"8\",\"onlineColor\":\"#00FF00\","
            + "\"onlineStatusTxt\":\"Fishing\"},"
            + "{\"uid\":\"u3\",\"nickname\":\"Cy\",\"relationValue\":\"0\",\"onlineValue\":\"2\",\"lastLoginTime\":%d}]";
    /**
     * The first record has a performance colour that is not a hex colour, and the test expects the
     * default colour for it. The second record has a zero rating change and, with showType 1, a
     * date in place of a tier name.
     */
    private static final String BATTLES = "[{\"map\":\"Harbor\",\"teamRank\":\"#1\",\"matchPerform\":{\"text\":\"MVP\","
            + "\"color\":\"bad\"},\"ratingChange\":{\"changeRating\":12,\"showType\":0,\"curRating\":\"Gold II\"}},"
            + "{\"map\":\"Mesa\",\"ratingChange\":{\"changeRating\":0,\"showType\":1,\"date\":\"05-01\"}}]";
    /**
     * The same Application object each time, because WidgetTests.app returns the Robolectric
     * application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = WidgetTests.app(Map.of());
    }

    /**
     * A RemoteViews only records actions. apply inflates its layout under a throwaway FrameLayout
     * so that findViewById can read the results.
     */
    private View apply(android.widget.RemoteViews rv) {
        return rv.apply(app, new FrameLayout(app));
    }

    @Test
    public void friendRows() {
        // Seconds, not milliseconds. The extra 60 s keeps the age past two whole hours: with now =
        // 10000, the value is 10000 - 7200 - 60 = 2740, which is 7260 s ago, so the text says 2
        // hours.
        long twoHoursAgo = System.currentTimeMillis() / 1000 - 2 * 3600 - 60;
        Intent intent = new Intent().putExtra("friend_list_data", String.format(FRIENDS, twoHoursAgo))
                .putExtra("widgetId", 3);
        LargeListRemoteViewsFactory factory = new LargeListRemoteViewsFactory(app, intent);
        factory.onCreate();
        // One row for each JSON entry, with no header.
        assertEquals(3, factory.getCount());

        View gaming = apply(factory.getViewAt(0));
        assertEquals("Ann", text(gaming, IdRes.nickname));
        assertEquals(app.getString(R.string.online_status_gaming), text(gaming, IdRes.onlineStatus));
        assertEquals(app.getColor(R.color.appwidget_gaming_color),
                ((TextView) gaming.findViewById(IdRes.onlineStatus)).getCurrentTextColor());
        // Rows other than the last keep their divider.
        assertEquals(View.VISIBLE, gaming.findViewById(IdRes.divider).getVisibility());

        // Server-set status: its own text and colour; the badge comes from a URL (none here: hidden).
        View server = apply(factory.getViewAt(1));
        assertEquals("Fishing", text(server, IdRes.onlineStatus));
        // "#00FF00" parses to opaque green, so it equals Color.GREEN (0xFF00FF00).
        assertEquals(Color.GREEN, ((TextView) server.findViewById(IdRes.onlineStatus)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, server.findViewById(IdRes.relationIcon).getVisibility());

        // Offline: last seen; the last row has no divider.
        View offline = apply(factory.getViewAt(2));
        // The time_hours_ago string is formatted with 2, which matches the age set above.
        assertEquals(app.getString(R.string.time_hours_ago, 2), text(offline, IdRes.onlineStatus));
        assertEquals(View.INVISIBLE, offline.findViewById(IdRes.divider).getVisibility());
        assertEquals(View.INVISIBLE, offline.findViewById(IdRes.relationIcon).getVisibility());
    }

    @Test
    public void avatarsAreDownloadedOnceElseTheDefaultIsShown() throws Exception {
        // Saves a new config for the same application with preload_images set to 0, before any
        // factory is built.
        WidgetTests.app(Map.of("preload_images", "0"));
        byte[] png;
        // The bytes of the default avatar resource are what the server returns for the found
        // image.
        try (java.io.InputStream in = app.getResources().openRawResource(DrawableIds.defaultAvatar)) {
            png = in.readAllBytes();
        }
        java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
        // Port 0 lets the system pick a free port, and the server is bound to loopback only.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Only /a.png gets a 200 with the image. Any other path gets a 404, and a length of -1
            // means no response body.
            boolean found = exchange.getRequestURI().getPath().equals("/a.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        images.start();
        try {
            String base = "http://127.0.0.1:" + images.getAddress().getPort();
            String json = "[{\"nickname\":\"Ann\",\"avatar\":\"" + base + "/a.png\"},"
                    + "{\"nickname\":\"Bob\",\"avatar\":\"" + base + "/missing.png\"}]";
            int size = app.getResources().getDimensionPixelOffset(R.dimen.list_item_header_width);
            // Two rounds, each with a new factory. Round one requests both URLs (2 hits). Round
            // two requests only the missing one again (1 hit), for 3 in total.
            for (int round = 0; round < 2; round++) {
                LargeListRemoteViewsFactory factory =
                        new LargeListRemoteViewsFactory(app, new Intent().putExtra("friend_list_data", json));
                factory.onCreate();
                for (int pos = 0; pos < 2; pos++) {
                    ImageView avatar = apply(factory.getViewAt(pos)).findViewById(IdRes.avatar);
                    // The downloaded image and the default fallback both come out as bitmaps as
                    // wide as the list item header.
                    assertEquals(size, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
                }
            }
            // The found image comes from the cache the second time; the missing one is asked again.
            assertEquals(3, hits.get());
        } finally {
            // Stopping in finally with no delay frees the port even if an assertion fails.
            images.stop(0);
        }
    }

    @Test
    public void battleRows() {
        Intent intent = new Intent().putExtra("battle_list_data", BATTLES);
        BattleListRemoteViewsFactory factory = new BattleListRemoteViewsFactory(app, intent);
        factory.onCreate();
        // Without a highlight the header row comes first.
        assertEquals(3, factory.getCount());
        // getLayoutId is read without inflating, which is enough to identify the header row.
        assertEquals(R.layout.battle_header, factory.getViewAt(0).getLayoutId());

        View up = apply(factory.getViewAt(1));
        assertEquals("Harbor", text(up, IdRes.ID_WIDGET_BR_ITEM_MAP_NAME));
        assertEquals("MVP", text(up, IdRes.ID_WIDGET_BR_ITEM_MATCH_PERFORM));
        assertEquals(app.getColor(R.color.match_perform_default),
                ((TextView) up.findViewById(IdRes.ID_WIDGET_BR_ITEM_MATCH_PERFORM)).getCurrentTextColor());
        // A positive change gets a plus sign inside parentheses. A zero change below shows as
        // "(0)" with no sign and in the rating_down colour.
        assertEquals("(+12)", text(up, IdRes.ID_WIDGET_BR_ITEM_CHANGE_RATING));
        assertEquals("Gold II", text(up, IdRes.ID_WIDGET_BR_ITEM_SEG_NAME));

        View zero = apply(factory.getViewAt(2));
        assertEquals("(0)", text(zero, IdRes.ID_WIDGET_BR_ITEM_CHANGE_RATING));
        assertEquals(app.getColor(R.color.rating_down),
                ((TextView) zero.findViewById(IdRes.ID_WIDGET_BR_ITEM_CHANGE_RATING)).getCurrentTextColor());
        // The showType 1 entry shows its date in the view that shows the tier name for the first
        // entry.
        assertEquals("05-01", text(zero, IdRes.ID_WIDGET_BR_ITEM_SEG_NAME));

        // Reloading from the same intent data keeps three rows. onDestroy comes last.
        factory.onDataSetChanged();
        assertEquals(3, factory.getCount());
        factory.onDestroy();
    }
}
