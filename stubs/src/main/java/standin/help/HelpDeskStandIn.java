// Stand-in for the public help desk site the help screens read (help center index with its search
// field, topic pages, article pages and the search the index page runs), in-process on loopback.
// Runs and tests point the app's setting help_desk_url (application meta-data) at url().
package standin.help;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A help center on 127.0.0.1: topics (collections) with articles and images that a run adds, served
 * as the pages a browser gets: {@code /help} (the search field {@code #algolia_search} and the topics),
 * {@code /help/collections/<id>}, {@code /help/articles/<id>}, {@code /help/images/<name>}
 * and {@code /help/api/search?q=},
 * which the index page's script calls when Enter is pressed in the search field.
 */
public class HelpDeskStandIn {

    private final HttpServer mServer;
    private final Map<Integer, String> mTopics = new LinkedHashMap<>();
    private final Map<Integer, String[]> mArticles = new LinkedHashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();

    public HelpDeskStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "help-desk-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    /**
     * Starts a help desk and points the app's help_desk_url setting at it.
     */
    public static HelpDeskStandIn start(Context context) throws IOException {
        HelpDeskStandIn standIn = new HelpDeskStandIn();
        standIn.pointAppAtMe(context);
        return standIn;
    }

    /** Sets the app's meta-data help_desk_url and help_articles_url to this site's help center. */
    public void pointAppAtMe(Context context) {
        android.content.pm.ApplicationInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        Bundle metaData = info.metaData != null ? info.metaData : new Bundle();
        metaData.putString("help_desk_url", url());
        metaData.putString("help_articles_url", url());
        info.metaData = metaData;
        context.getApplicationInfo().metaData = metaData;
    }

    /** The help center's address, "http://127.0.0.1:port/help". */
    public String url() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/help";
    }

    public synchronized void addTopic(int id, String title) {
        mTopics.put(id, title);
    }

    /** Adds an article to a topic; the body is HTML. */
    public synchronized void addArticle(int id, int topicId, String title, String body) {
        mArticles.put(id, new String[]{String.valueOf(topicId), title, body});
    }

    /** Adds a PNG image, served as /help/images/name. */
    public synchronized void addImage(String name, byte[] png) {
        mImages.put(name, png);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (path.equals("/help") || path.equals("/help/")) {
            StringBuilder topics = new StringBuilder();
            for (Map.Entry<Integer, String> topic : mTopics.entrySet()) {
                topics.append("<li><a href=\"/help/collections/").append(topic.getKey()).append("\">")
                        .append(escape(topic.getValue())).append("</a></li>");
            }
            page(exchange, 200, "Help center", "<textarea id=\"algolia_search\" rows=\"1\"></textarea>"
                    + "<div id=\"results\"></div><ul>" + topics + "</ul>" + SEARCH_SCRIPT);
        } else if (parts.length == 4 && parts[2].equals("collections") && mTopics.containsKey(number(parts[3]))) {
            int topicId = number(parts[3]);
            StringBuilder links = new StringBuilder();
            for (Map.Entry<Integer, String[]> article : mArticles.entrySet()) {
                if (article.getValue()[0].equals(String.valueOf(topicId))) {
                    links.append(link(article.getKey(), article.getValue()[1]));
                }
            }
            page(exchange, 200, mTopics.get(topicId), "<h1>" + escape(mTopics.get(topicId)) + "</h1>" + links);
        } else if (parts.length == 4 && parts[2].equals("articles") && mArticles.containsKey(number(parts[3]))) {
            String[] article = mArticles.get(number(parts[3]));
            page(exchange, 200, article[1], "<nav><a href=\"/help\">Help center</a></nav>"
                    + "<article><h1>" + escape(article[1]) + "</h1><div class=\"installation-content\">" + article[2]
                    + "</div></article>");
        } else if (parts.length == 4 && parts[2].equals("images") && mImages.containsKey(parts[3])) {
            send(exchange, 200, "image/png", mImages.get(parts[3]));
        } else if (path.equals("/help/api/search")) {
            String[] words = query(exchange).toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<String> hits = new ArrayList<>();
            for (Map.Entry<Integer, String[]> article : mArticles.entrySet()) {
                String text = (article.getValue()[1] + " " + article.getValue()[2].replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
                if (!words[0].isEmpty() && Arrays.stream(words).allMatch(text::contains)) {
                    hits.add("{\"title\":" + json(article.getValue()[1]) + ",\"url\":\"/help/articles/" + article.getKey() + "\"}");
                }
            }
            send(exchange, 200, "application/json", ("[" + String.join(",", hits) + "]").getBytes(StandardCharsets.UTF_8));
        } else {
            page(exchange, 404, "Not found", "<h1>Page not found</h1>");
        }
    }

    /** The index page's search: Enter in the field asks the search API and lists the hits as links. */
    private static final String SEARCH_SCRIPT = "<script>(function(){"
            + "var field=document.getElementById('algolia_search'),results=document.getElementById('results');"
            + "field.addEventListener('keydown',function(e){"
            + "if(e.key!=='Enter')return;"
            + "var xhr=new XMLHttpRequest();"
            + "xhr.open('GET','/help/api/search?q='+encodeURIComponent(field.value));"
            + "xhr.onload=function(){"
            + "var hits=JSON.parse(xhr.responseText);results.innerHTML='';"
            + "if(!hits.length){results.textContent='No results';return;}"
            + "hits.forEach(function(hit){var a=document.createElement('a');a.href=hit.url;a.textContent=hit.title;"
            + "results.appendChild(a);});};"
            + "xhr.send();});"
            + "})();</script>";

    private static String link(int id, String title) {
        return "<p><a href=\"/help/articles/" + id + "\">" + escape(title) + "</a></p>";
    }

    private static void page(HttpExchange exchange, int code, String title, String body) throws IOException {
        send(exchange, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith("q=")) {
                    return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
