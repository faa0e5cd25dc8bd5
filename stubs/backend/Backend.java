// Stand-in for the app's backend server (http://<server>/smtweb/...), which can't be had here.
// A small HTTP server on this machine, written from the app's callers: it keeps its own state in memory
// and answers from it. It also plays the SMS gateway and the mail sender: what it "sends" is kept in
// sentMessages, where a test or a person can read it.
// Start: Backend.start(port) (0 = any free port), or `java backend.Backend [port]`; the app finds it
// through the setting dianbao.server (see bean.Constant).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public interface Route {
        /** Returns the answer: a JsonElement, a String, or byte[] for a file; null for 404. */
        Object handle(Request request) throws Exception;
    }

    public static class Request {
        public final Map<String, String> params = new HashMap<>();
        public String path;
        public String query;
        public byte[] body = new byte[0];

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name) {
            return Integer.parseInt(params.get(name));
        }
    }

    /** A message the SMS gateway or the mail sender "sent". */
    public static class SentMessage {
        public final String to;
        public final String text;

        SentMessage(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    static final Gson gson = new Gson();

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer server;
    public final String url;
    public final List<SentMessage> sentMessages = new ArrayList<>();
    public final UserApi users;
    public final LiveApi live;
    public final WordApi words;
    public final SocialApi social;
    public final RelationApi relations;
    public final ProductApi products;
    public final StoreApi store;
    public final MovieApi movies;
    public final ServiceApi service;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        users = new UserApi(this);
        live = new LiveApi(this);
        words = new WordApi(this);
        social = new SocialApi(this);
        relations = new RelationApi(this);
        products = new ProductApi(this);
        store = new StoreApi(this);
        movies = new MovieApi(this);
        service = new ServiceApi(this);
        server.start();
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** path as the app sends it after /smtweb/, or a path of a media host (starting with "/"); "prefix/*" for all under it. Answers the route it replaces. */
    public Route route(String path, Route route) {
        return routes.put(path, route);
    }

    synchronized void send(String to, String text) {
        sentMessages.add(new SentMessage(to, text));
    }

    /** The last text sent to this phone or address, or null. */
    public synchronized String lastMessageTo(String to) {
        for (int i = sentMessages.size() - 1; i >= 0; i--)
            if (sentMessages.get(i).to.equals(to))
                return sentMessages.get(i).text;
        return null;
    }

    static JsonObject result(boolean result) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        return json;
    }

    static JsonObject success() {
        JsonObject json = new JsonObject();
        json.addProperty("returnInfo", "success");
        return json;
    }

    static JsonObject error(String errorInfo) {
        JsonObject json = new JsonObject();
        json.addProperty("returnInfo", "error");
        json.addProperty("errorInfo", errorInfo);
        return json;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/smtweb/"))
                path = path.substring("/smtweb/".length());
            if (exchange.getRequestURI().getPath().endsWith("/") && !path.endsWith("/"))
                path += "/";
            Request request = new Request();
            request.path = path;
            request.query = exchange.getRequestURI().getRawQuery();
            parseForm(request.query, request.params);
            request.body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json") && request.body.length > 0) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(request.body, "UTF-8")).getAsJsonObject().entrySet())
                    request.params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(request.body, "UTF-8"), request.params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                // the text fields of a form; a file part (with a filename) is left to its route
                Matcher field = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(new String(request.body, "UTF-8"));
                while (field.find())
                    request.params.put(field.group(1), field.group(2));
            }
            Route route = routes.get(path);
            // a route "a/b/*" answers every path under a/b/
            for (int i = path.lastIndexOf('/'); route == null && i >= 0; i = path.lastIndexOf('/', i - 1))
                route = routes.get(path.substring(0, i + 1) + "*");
            Object answer = route == null ? null : route.handle(request);
            if (answer == null) {
                reply(exchange, 404, "text/plain", ("no " + path).getBytes("UTF-8"));
            } else if (answer instanceof byte[]) {
                reply(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else {
                String text = answer instanceof String ? (String) answer : gson.toJson(answer);
                reply(exchange, 200, "application/json; charset=UTF-8", text.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on " + backend.url + " (run the app with -Ddianbao.server=" + backend.url + ")");
    }
}
