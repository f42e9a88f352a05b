/*
 * Stand-in for the study cloud (study-cloud.example), JDK only, on a loopback port: a plain
 * sign-in on /auth/v1/token that issues fresh random tokens for a non-empty refresh token, and a
 * progress store on /rest/v1/rpc/beltatra_save_progress that takes only bearer tokens it issued,
 * keeps each operation by table and id and answers with what it stored.
 * Start: java stubs/studycloud/CloudServer.java 8787, then run the app with
 * -Dbeltatra.cloud=http://127.0.0.1:8787
 */
package studycloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudServer {
  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpServer server;
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
  /** "table/id" to the stored operation, in the order first stored. */
  public final Map<String, String> stored = Collections.synchronizedMap(new LinkedHashMap<>());

  private CloudServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/auth/v1/token", this::token);
    server.createContext("/rest/v1/rpc/beltatra_save_progress", this::saveProgress);
  }

  public static CloudServer start(int port) throws IOException {
    final var cloud = new CloudServer(port);
    cloud.server.start();
    return cloud;
  }

  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void token(HttpExchange exchange) throws IOException {
    final var refreshToken = text(members(body(exchange)).get("refresh_token"));
    if (!"POST".equals(exchange.getRequestMethod())
        || !"grant_type=refresh_token".equals(exchange.getRequestURI().getQuery())
        || refreshToken == null || refreshToken.isEmpty()) {
      answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
      return;
    }
    final var accessToken = fresh();
    accessTokens.add(accessToken);
    answer(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\","
        + "\"refresh_token\":\"" + fresh() + "\"}");
  }

  private void saveProgress(HttpExchange exchange) throws IOException {
    final var body = body(exchange);
    final var authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Bearer ")
        || !accessTokens.contains(authorization.substring("Bearer ".length()))) {
      answer(exchange, 401, "{\"error\":\"invalid_token\"}");
      return;
    }
    final var operation = members(body);
    final var table = text(operation.get("table"));
    final var id = text(operation.get("id"));
    if (!"POST".equals(exchange.getRequestMethod()) || table == null || id == null) {
      answer(exchange, 400, "{\"error\":\"bad_request\"}");
      return;
    }
    stored.put(table + "/" + id, body);
    answer(exchange, 200, body);
  }

  /** The top-level members of a JSON object as raw JSON text: {"a":"x","b":{}} gives a="x", b={}. */
  static Map<String, String> members(String json) {
    final var members = new HashMap<String, String>();
    final var text = json.trim();
    if (!text.startsWith("{")) return members;
    var depth = 0;
    var from = 1;
    var colon = -1;
    var quoted = false;
    for (var i = 0; i < text.length(); i++) {
      final var c = text.charAt(i);
      if (quoted) {
        if (c == '\\') i++;
        else if (c == '"') quoted = false;
        continue;
      }
      if (c == '"') quoted = true;
      else if (c == '{' || c == '[') depth++;
      else if (c == '}' || c == ']') depth--;
      if (depth == 1 && c == ':' && colon < 0) colon = i;
      if ((depth == 1 && c == ',') || depth == 0) {
        if (colon > from) {
          members.put(text(text.substring(from, colon)), text.substring(colon + 1, i).trim());
        }
        if (depth == 0) break;
        from = i + 1;
        colon = -1;
      }
    }
    return members;
  }

  /** A JSON string's content without its quotes; null for anything that is not a string. */
  private static String text(String json) {
    if (json == null) return null;
    final var value = json.trim();
    return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
        ? value.substring(1, value.length() - 1) : null;
  }

  private static String fresh() {
    final var bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    final var bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (var out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    final var cloud = CloudServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    System.out.println("Study cloud stand-in listening on " + cloud.origin());
  }
}
