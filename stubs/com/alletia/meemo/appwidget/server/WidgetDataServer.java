// Stand-in for the game's widget data server (not part of this project): answers the widget data
// request on 127.0.0.1 with fixed replies, and points the "widget_req_url" setting at itself.
package com.alletia.meemo.appwidget.server;

import com.alletia.meemo.appwidget.GameDataReqService;
import com.alletia.meemo.utils.MMKVUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WidgetDataServer {
    public static final String FRIEND = "{\"statCookie\":\"{\\\"src\\\":\\\"widget\\\",\\\"pos\\\":1}\",\"friends\":{\"onlineFriends\":2,"
            + "\"jump\":\"meemo://friends\",\"list\":[{\"uid\":\"u1\",\"nickname\":\"Ann\",\"relationValue\":\"1\","
            + "\"onlineValue\":\"3\"},{\"uid\":\"u2\",\"nickname\":\"Bob\",\"relationValue\":\"0\",\"onlineValue\":\"2\","
            + "\"lastLoginTime\":0}]},\"activity\":{\"jump\":\"meemo://activity\"}}";
    public static final String BATTLE = "{\"hasHighlight\":false,\"records\":[{\"map\":\"Harbor\",\"teamRank\":\"#1\","
            + "\"matchPerform\":{\"text\":\"MVP\",\"color\":\"#FF0000\"},\"ratingChange\":{\"changeRating\":12,"
            + "\"showType\":0,\"curRating\":\"Gold II\"}}]}";
    public static final String UNIVERSAL = "{\"config\":{\"defaultJump\":\"meemo://home\"}}";

    private final HttpServer server;
    /** The query strings received, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private WidgetDataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/widget", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query == null ? "" : query);
            String type = query == null ? "" : query.replaceAll(".*\\btype=([a-z]+).*", "$1");
            String body = "friend".equals(type) ? FRIEND : "battle".equals(type) ? BATTLE : UNIVERSAL;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    /** Starts the server and sets the widget request address to it. */
    public static WidgetDataServer start() throws IOException {
        WidgetDataServer s = new WidgetDataServer();
        MMKVUtil.encodeString(GameDataReqService.KEY_REQ_URL,
                "http://127.0.0.1:" + s.server.getAddress().getPort() + "/widget");
        return s;
    }

    public void stop() {
        server.stop(0);
    }
}
