// Stand-in for twitter.com's old XML API (HTTP Basic auth, statuses/*.xml), so 5KTwit can run and be tested here.
// It serves only what the client calls and keeps its statuses in memory.
// Start: java stubs/TwitterStub.java PORT user:password [user:password ...]
// and point 5KTwit at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

public class TwitterStub {

    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    public static void main(String[] args) throws Exception {
        Set<String> accounts = new HashSet<>(Arrays.asList(args).subList(1, args.length));
        // status with id N is at index N - 1; one dispatcher thread, so no locking
        List<String> statuses = new ArrayList<>();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            // find the signed-in user
            String user = null;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                String account = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
                if (accounts.contains(account)) {
                    user = account.substring(0, account.indexOf(':'));
                }
            }

            int code = 200;
            String body;
            String path = exchange.getRequestURI().getPath();
            if (user == null) {
                code = 401;
                body = "<hash><error>Could not authenticate you.</error></hash>";
            } else if (path.equals("/statuses/update.xml") && exchange.getRequestMethod().equals("POST")) {
                // store a status; < and > html-escaped as twitter did
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String text = param(form, "status", "").replace("<", "&lt;").replace(">", "&gt;");
                body = "<status><created_at>" + ZonedDateTime.now(ZoneOffset.UTC).format(CREATED_AT)
                        + "</created_at><id>" + (statuses.size() + 1) + "</id><text>" + xml(text)
                        + "</text><user><screen_name>" + xml(user) + "</screen_name></user></status>";
                statuses.add(body);
            } else if (path.equals("/statuses/friends_timeline.xml")) {
                // newest first, after since_id, at most count
                String query = exchange.getRequestURI().getRawQuery();
                int count = Integer.parseInt(param(query, "count", "20"));
                int sinceId = Integer.parseInt(param(query, "since_id", "0"));
                StringBuilder sb = new StringBuilder("<statuses type=\"array\">");
                // This returns every stored status whoever posted it, unlike twitter, whose
                // friends_timeline held only the user's own and followed users' statuses.
                for (int id = statuses.size(); id > sinceId && count-- > 0; id--) {
                    sb.append(statuses.get(id - 1));
                }
                body = sb.append("</statuses>").toString();
            } else {
                code = 404;
                body = "<hash><error>Not found</error></hash>";
            }

            // answer
            byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("TwitterStub listening on localhost:" + args[0]);
    }

    // value of a parameter in a url-encoded query or form
    private static String param(String query, String name, String fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return fallback;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
