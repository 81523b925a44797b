/*
 * Stand-in for the positioning SDK's cloud API and its realtime bus, which cannot be reached from
 * these machines. A JDK HttpServer on a free loopback port; the SDK reaches it through the system
 * property prinedex.api set to getURL(). Data is kept in memory, per organization:
 *
 *   POST core_auth/registration, POST core_auth/login, GET core/current_user;
 *   core/{applications,places,floors,departments,inputs,geofences}: GET list, GET one, POST, PUT,
 *   DELETE, each change also written to the bus as a config-change event at global/<eventId>;
 *   GET core/package (what lies within the search radius);
 *   POST core/visitors, core/events, core/events/batch, core/positions/batch,
 *   core/telemetries/batch, DELETE core/positions/<visitor>: stored, see records;
 *   the bus: GET, PUT and DELETE on bus/<organization>/<path>.json?auth=<bus token>.
 */
package io.prinedex.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Answers each HTTP request by running route under the server's own lock, the same lock that
 * records takes, so request handling and records never run at once over the in-memory users and
 * organizations. route sends bus paths to bus and the two auth paths to register and login. Every
 * other core path goes through authorize, which finds the user by bearer token. Failures are
 * thrown as Response with a status and JSON body, and JSON or runtime errors become 400.
 * Collection changes get a generated id and are logged by configChange under global in the
 * organization's bus tree, keyed by time and a running sequence. loadPackage returns, per
 * collection, objects within the haversine search radius plus those with no location.
 */
public class CloudServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] COLLECTIONS = {"applications", "places", "floors", "departments", "inputs", "geofences"};
    private static final String[] TYPES = {"application", "place", "floor", "department", "input", "geofence"};
    private static final String[] PACKAGE_COLLECTIONS = {"places", "floors", "departments", "inputs", "geofences"};
    private static final double EARTH_RADIUS = 6371008.8;

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Organization> organizations = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private long eventSequence;

    private static class User {
        final String password;
        final String token = UUID.randomUUID().toString();
        final Organization organization;

        User(String password, Organization organization) {
            this.password = password;
            this.organization = organization;
        }
    }

    private static class Organization {
        final String id = UUID.randomUUID().toString();
        final String name;
        final String busToken = UUID.randomUUID().toString();
        final Map<String, Map<String, JSONObject>> collections = new HashMap<>();
        final Map<String, List<JSONObject>> records = new HashMap<>();
        final JSONObject bus = new JSONObject();

        Organization(String name) {
            this.name = name;
            for (String collection : COLLECTIONS) {
                collections.put(collection, new LinkedHashMap<>());
            }
        }
    }

    private static class Response extends Exception {
        final int status;
        final Object body;

        Response(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    public CloudServer() throws IOException {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Cloud stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * The API's base URL, for the prinedex.api property.
     */
    public String getURL() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the organization of this account was sent, of one kind: visitors, events, positions or
     * telemetries.
     */
    public synchronized List<JSONObject> records(String email, String kind) {
        User user = users.get(email);
        return user == null ? new ArrayList<>() : new ArrayList<>(records(user.organization, kind));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            synchronized (this) {
                body = route(exchange);
            }
            status = 200;
        } catch (Response response) {
            status = response.status;
            body = response.body;
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = (body == null ? "null" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws Response, IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");

        if (parts[0].equals("bus") && parts.length >= 2) {
            return bus(method, parts, query.get("auth"), exchange);
        }
        if (path.equals("core_auth/registration") && method.equals("POST")) {
            return register(new JSONObject(read(exchange)));
        }
        if (path.equals("core_auth/login") && method.equals("POST")) {
            return login(new JSONObject(read(exchange)));
        }
        if (!parts[0].equals("core") || parts.length < 2) {
            throw new Response(404, error("Not found"));
        }

        User user = authorize(exchange);
        Organization organization = user.organization;
        String resource = parts[1];
        String id = parts.length > 2 ? parts[2] : null;

        switch (resource) {
            case "current_user":
                return currentUser(user);
            case "package":
                return loadPackage(organization, query);
            case "visitors":
            case "events":
            case "telemetries":
                if (method.equals("POST")) {
                    store(organization, resource, read(exchange));
                    return new JSONObject();
                }
                break;
            case "positions":
                if (method.equals("POST") && "batch".equals(id)) {
                    store(organization, resource, read(exchange));
                    return new JSONObject();
                } else if (method.equals("DELETE") && id != null) {
                    records(organization, resource).removeIf(position -> id.equals(position.optString("visitor_id")));
                    return new JSONObject();
                }
                break;
            default:
                int index = indexOf(COLLECTIONS, resource);
                if (index >= 0) {
                    return collection(organization, index, method, id, query, exchange);
                }
        }
        throw new Response(404, error("Not found"));
    }

    private JSONObject register(JSONObject body) throws Response, JSONException {
        String email = body.optString("email");
        String company = body.optString("company");
        if (!EMAIL.matcher(email).matches()) {
            throw new Response(400, new JSONObject().put("code", 1011));
        }
        if (users.containsKey(email)) {
            throw new Response(409, new JSONObject().put("code", 1012));
        }
        for (Organization organization : organizations.values()) {
            if (organization.name.equalsIgnoreCase(company)) {
                throw new Response(409, new JSONObject().put("code", 1000));
            }
        }
        Organization organization = new Organization(company);
        organizations.put(organization.id, organization);
        users.put(email, new User(body.optString("password"), organization));
        return new JSONObject();
    }

    private JSONObject login(JSONObject body) throws Response, JSONException {
        User user = users.get(body.optString("email"));
        if (user == null || !user.password.equals(body.optString("password"))) {
            throw new Response(401, error("Invalid email or password"));
        }
        return new JSONObject().put("token", user.token).put("organization", organizationJSON(user.organization));
    }

    private JSONObject currentUser(User user) throws JSONException {
        JSONObject result = new JSONObject().put("organization", organizationJSON(user.organization));
        Map<String, JSONObject> applications = user.organization.collections.get("applications");
        if (!applications.isEmpty()) {
            result.put("application", new JSONObject().put("id", applications.keySet().iterator().next()));
        }
        return result;
    }

    private JSONObject organizationJSON(Organization organization) throws JSONException {
        return new JSONObject()
                .put("proximiioBusRef", getURL() + "bus/" + organization.id)
                .put("proximiioBusToken", organization.busToken);
    }

    private User authorize(HttpExchange exchange) throws Response {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            String token = header.substring("Bearer ".length()).trim();
            for (User user : users.values()) {
                if (user.token.equals(token)) {
                    return user;
                }
            }
        }
        throw new Response(401, error("Unauthorized"));
    }

    private Object collection(Organization organization, int index, String method, String id, Map<String, String> query, HttpExchange exchange) throws Response, IOException, JSONException {
        Map<String, JSONObject> objects = organization.collections.get(COLLECTIONS[index]);
        if (id == null && method.equals("GET")) {
            JSONArray list = new JSONArray();
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
            for (JSONObject object : objects.values()) {
                if (list.length() >= limit) {
                    break;
                }
                list.put(object);
            }
            return list;
        }
        if (id == null && method.equals("POST")) {
            JSONObject object = prepare(COLLECTIONS[index], new JSONObject(read(exchange)), UUID.randomUUID().toString());
            objects.put(object.getString("id"), object);
            configChange(organization, "create", TYPES[index], object);
            return object;
        }
        JSONObject existing = id != null ? objects.get(id) : null;
        if (existing == null) {
            throw new Response(404, error("Not found"));
        }
        switch (method) {
            case "GET":
                return existing;
            case "PUT":
                JSONObject object = prepare(COLLECTIONS[index], new JSONObject(read(exchange)), id);
                objects.put(id, object);
                configChange(organization, "update", TYPES[index], object);
                return object;
            case "DELETE":
                objects.remove(id);
                configChange(organization, "delete", TYPES[index], existing);
                return new JSONObject();
        }
        throw new Response(405, error("Method not allowed"));
    }

    /**
     * Sets the id, and gives a polygon geofence sent without area and radius its centroid and the
     * distance to its farthest vertex.
     */
    private JSONObject prepare(String collection, JSONObject object, String id) throws JSONException {
        object.put("id", id);
        JSONArray polygon = object.optJSONArray("polygon");
        if (collection.equals("geofences") && polygon != null && polygon.length() > 0 && (object.isNull("area") || object.isNull("radius"))) {
            double lat = 0;
            double lng = 0;
            for (int i = 0; i < polygon.length(); i++) {
                lat += polygon.getJSONArray(i).getDouble(0) / polygon.length();
                lng += polygon.getJSONArray(i).getDouble(1) / polygon.length();
            }
            double radius = 0;
            for (int i = 0; i < polygon.length(); i++) {
                radius = Math.max(radius, distance(lat, lng, polygon.getJSONArray(i).getDouble(0), polygon.getJSONArray(i).getDouble(1)));
            }
            object.put("area", new JSONObject().put("lat", lat).put("lng", lng));
            object.put("radius", radius);
        }
        return object;
    }

    private void configChange(Organization organization, String operation, String type, JSONObject object) throws JSONException {
        String eventId = String.format(Locale.US, "%013d-%06d", System.currentTimeMillis(), ++eventSequence);
        JSONObject data = new JSONObject().put("operation", operation).put("type", type).put("target", object.getString("id"));
        JSONObject location = location(object);
        if (location != null) {
            data.put("location", new JSONObject().put("lat", location.getDouble("lat")).put("lng", location.getDouble("lng")));
        }
        JSONObject event = new JSONObject()
                .put("id", eventId)
                .put("event", "config-change")
                .put("createdAt", dateFormat.format(new Date()))
                .put("data", data);
        JSONObject global = organization.bus.optJSONObject("global");
        if (global == null) {
            global = new JSONObject();
            organization.bus.put("global", global);
        }
        global.put(eventId, event);
    }

    /**
     * Where an object lies: a place's location, an input's marker or a geofence's area.
     */
    private static JSONObject location(JSONObject object) {
        JSONObject location = object.optJSONObject("location");
        if (location == null && object.optJSONObject("data") != null) {
            location = object.optJSONObject("data").optJSONObject("marker");
        }
        if (location == null) {
            location = object.optJSONObject("area");
        }
        return location != null && location.has("lat") && location.has("lng") ? location : null;
    }

    private JSONObject loadPackage(Organization organization, Map<String, String> query) throws JSONException {
        double lat = Double.parseDouble(query.get("search_latitude"));
        double lng = Double.parseDouble(query.get("search_longitude"));
        double radius = Double.parseDouble(query.get("search_radius"));
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        JSONObject result = new JSONObject();
        for (String collection : PACKAGE_COLLECTIONS) {
            JSONArray list = new JSONArray();
            for (JSONObject object : organization.collections.get(collection).values()) {
                JSONObject location = location(object);
                if (list.length() < limit && (location == null || distance(lat, lng, location.getDouble("lat"), location.getDouble("lng")) <= radius)) {
                    list.put(object);
                }
            }
            result.put(collection, list);
        }
        return result;
    }

    private void store(Organization organization, String kind, String body) throws JSONException {
        Object value = new JSONTokener(body).nextValue();
        List<JSONObject> records = records(organization, kind);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                records.add(array.getJSONObject(i));
            }
        } else {
            records.add((JSONObject) value);
        }
    }

    private static List<JSONObject> records(Organization organization, String kind) {
        return organization.records.computeIfAbsent(kind, key -> new ArrayList<>());
    }

    private Object bus(String method, String[] parts, String auth, HttpExchange exchange) throws Response, IOException, JSONException {
        Organization organization = organizations.get(parts[1]);
        if (organization == null || !organization.busToken.equals(auth)) {
            throw new Response(401, error("Permission denied"));
        }
        List<String> keys = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            keys.add(parts[i]);
        }
        if (!keys.isEmpty() && keys.get(keys.size() - 1).endsWith(".json")) {
            String last = keys.remove(keys.size() - 1);
            last = last.substring(0, last.length() - ".json".length());
            if (!last.isEmpty()) {
                keys.add(last);
            }
        }

        JSONObject parent = organization.bus;
        for (int i = 0; i < keys.size() - 1; i++) {
            JSONObject next = parent.optJSONObject(keys.get(i));
            if (next == null) {
                if (method.equals("GET") || method.equals("DELETE")) {
                    return null;
                }
                next = new JSONObject();
                parent.put(keys.get(i), next);
            }
            parent = next;
        }
        String key = keys.isEmpty() ? null : keys.get(keys.size() - 1);
        switch (method) {
            case "GET":
                return key == null ? organization.bus : parent.opt(key);
            case "PUT":
                Object value = new JSONTokener(read(exchange)).nextValue();
                if (key == null) {
                    throw new Response(400, error("The root cannot be replaced"));
                }
                parent.put(key, value);
                return value;
            case "DELETE":
                if (key != null) {
                    parent.remove(key);
                }
                return null;
        }
        throw new Response(405, error("Method not allowed"));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
