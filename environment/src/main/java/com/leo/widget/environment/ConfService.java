/*
 * Loads a JSON configuration from a URL and parses it with Gson into a Conf holding title, video,
 * picture and store strings. The raw text is cached in preferences under "quotesConfData". A
 * cached copy is used ahead of the network, and the cache is cleared on any read or parse failure.
 * The parsed result is kept in the shared configuration field and passed to the caller's callback.
 */
package com.leo.widget.environment;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class ConfService {
    public static ConfService instance = null;
    public Context context;

    /**
     * Lazily creates one shared instance; later calls return it and ignore their context argument.
     */
    public static ConfService getInstance(Context context) {
        if (instance == null) {
            instance = new ConfService(context);
        }
        return instance;
    }

    public interface ConfigurationCallback {
        void onSucces(Conf configuration);
        void onError(Exception e);
    }

    public ConfService(Context cont) {
        context = cont;
    }

    /**
     * The callback is invoked from doInBackground, so it runs on the AsyncTask worker thread, not
     * the UI thread.
     */
    public void getConfiguration(String url, ConfigurationCallback listener) {
        new AsyncCall(url, listener).execute();
    }

    public Conf configuration;

    public class Conf {
        String title;
        String video;
        String picture;
        String store;
    }

    private class AsyncCall extends AsyncTask {
        ConfigurationCallback callback;
        String url;
        public AsyncCall(String url,ConfigurationCallback callback){
            this.callback = callback;
            this.url = url;
        }
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                String strJson;

                // Once text has been recorded, the URL is not contacted again until a failure
                // clears the key.
                String localConfData = Preferences.getPreference("quotesConfData", context);
                if (localConfData != null) {
                    strJson = localConfData;
                } else {
                    strJson = getStringFromWeb(url);
                    // The downloaded text is stored before parsing, so bad text is cached until
                    // the catch block below clears it.
                    Preferences.recordPreference("quotesConfData", strJson, context);
                }

                Gson gson = new Gson();
                configuration = gson.fromJson(strJson, Conf.class);
                // Gson returns null for empty input, such as an empty response body; this turns
                // that case into a parse error.
                if (configuration == null) {
                    throw new JsonParseException(url);
                }
                callback.onSucces(configuration);

            } catch (IOException | JsonParseException e) {
                Preferences.recordPreference("quotesConfData", null, context);
                callback.onError(e);
            }
            return null;
        }
    }

    /**
     * Lines are joined without separators, so a body of "{\n}" becomes "{}".
     */
    public String getStringFromWeb(String url) throws IOException {
        URL webUrl = new URL(url);
        BufferedReader in = new BufferedReader(new InputStreamReader(webUrl.openStream()));
        String result = "";
        String inputLine;
        while ((inputLine = in.readLine()) != null){
            result += inputLine;
        }
        in.close();
        return result;
    }
}
