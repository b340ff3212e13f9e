/*
 * Fetches one JSON object from the station server. It appends the endpoint name to the configured
 * API address, reads the whole body as UTF-8 and parses it. Callers get null instead of an
 * exception when connecting, reading or parsing fails.
 */
package com.calteto.m7c9eca69a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station server's JSON endpoints ("NowPlaying", "History") under the settings' API address.
 */
public class APIManager {

    /**
     * Returns the parsed answer, or null on any failure.
     */
    public static JSONObject getDataFromServer(String name) {
        HttpURLConnection connection = null;
        try {
            // Plain concatenation, so the API address must end where the name begins: a base
            // ending in "/" with name "History" gives base + "History".
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // Lines are joined without separators; JSON treats line breaks only as whitespace
            // between tokens, so the parse is unchanged.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();

            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
