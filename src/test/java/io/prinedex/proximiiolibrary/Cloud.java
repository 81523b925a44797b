/*
 * Starts a local CloudServer when the class is first used, publishes its URL in the prinedex.api
 * system property, and gives tests plain JSON-over-HTTP calls to it. Account registers a fresh
 * organization, logs in, and keeps the bearer token and the bus reference and token from the login
 * reply. Its create method posts records under core/ with that token, and its bus method writes to
 * the bus URL with the bus token as a query parameter. Every call goes through http, which fails
 * on any status but 200.
 */
package io.prinedex.proximiiolibrary;

import io.prinedex.cloud.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The stand-in cloud server, started once, before the SDK's network classes read prinedex.api,
 * and the cloud's own part in the tests: accounts and data made as the web console would make
 * them, and writes to the bus.
 */
class Cloud {
    /**
     * A failed start surfaces as an IllegalStateException wrapping the IOException, so
     * initializing the class fails and every later use of Cloud fails with it.
     */
    static final CloudServer server = start();

    private static CloudServer start() {
        try {
            CloudServer server = new CloudServer();
            System.setProperty("prinedex.api", server.getURL());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A registered account of a new organization, logged in.
     */
    static class Account {
        /**
         * The random UUID makes each Account's email unique, so registrations from different tests
         * never collide; the same email is also sent as the company name.
         */
        final String email = "user-" + UUID.randomUUID() + "@example.com";
        final String password = "secret";
        final String token;
        final String busRef;
        final String busToken;

        Account() throws Exception {
            // The registration reply is dropped; what matters is that http throws on any status
            // other than 200.
            http("POST", server.getURL() + "core_auth/registration", null, new JSONObject().put("email", email).put("password", password).put("company", email));
            JSONObject login = (JSONObject) http("POST", server.getURL() + "core_auth/login", null, new JSONObject().put("email", email).put("password", password));
            token = login.getString("token");
            busRef = login.getJSONObject("organization").getString("proximiioBusRef");
            busToken = login.getJSONObject("organization").getString("proximiioBusToken");
        }

        JSONObject create(String collection, JSONObject object) throws Exception {
            return (JSONObject) http("POST", server.getURL() + "core/" + collection, token, object);
        }

        /**
         * The path becomes a JSON resource under the bus reference, so bus("PUT", "a/b", v) calls
         * busRef + "/a/b.json?auth=" + busToken with v as the body.
         */
        Object bus(String method, String path, Object value) throws Exception {
            return http(method, busRef + "/" + path + ".json?auth=" + busToken, null, value);
        }
    }

    /**
     * The settings start empty; CloudTest.login replaces them with put before creating the
     * application.
     */
    static JSONObject application(String name) throws JSONException {
        return new JSONObject().put("name", name).put("type", "mobile").put("settings", new JSONObject());
    }

    static Object http(String method, String url, String token, Object body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above the body is read from the error stream, because
        // getInputStream throws for those.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        in.transferTo(response);
        // Any status other than 200, including 201 or 204, throws with the reply body in the
        // message.
        if (status != 200) {
            throw new IOException(method + " " + url + ": " + status + " " + response);
        }
        // nextValue yields a JSONObject, JSONArray, string, number, boolean or JSONObject.NULL
        // according to the reply, and callers cast it; an empty body makes it throw JSONException.
        return new JSONTokener(response.toString(StandardCharsets.UTF_8)).nextValue();
    }
}
