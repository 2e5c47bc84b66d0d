/*
 * Loads a JSON array of quotes from a URL, caching the raw text in preferences under "quotesData".
 * It parses the text with Gson, stores the list in quoteList and picks a random entry into
 * currentQuotes before calling the callback. A cached copy is used first, and any read or parse
 * failure clears the cache. A single shared instance carries quoteList and currentQuotes between
 * callers.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class QuotesService {
    public static QuotesService instance = null;
    public Context context;

    /**
     * Lazily creates one shared instance; the context of later calls is ignored.
     */
    public static QuotesService getInstance(Context context) {
        if (instance == null) {
            instance = new QuotesService(context);
        }
        return instance;
    }

    public interface QuotesCallback {
        void onSucces();
        void onError(Exception e);
    }


    /**
     * Gson fills text from each array element's "text" field.
     */
    private class QuoteElement {
        String text;
    }

    public QuotesService(Context cont) {
        context = cont;
    }

    /**
     * When the callback runs, on the worker thread, currentQuotes has already been set by
     * setNewQuote.
     */
    public void getQuotes(String url, QuotesCallback listener) {
        new AsyncCall(url, listener).execute();
    }

    /**
     * Starts empty so getQuote and setNewQuote work before any load.
     */
    public List<QuoteElement> quoteList = new ArrayList<QuoteElement>();

    private class AsyncCall extends AsyncTask {
        QuotesCallback callback;
        String url;
        public AsyncCall( String url,QuotesCallback callback){
            this.callback = callback;
            this.url = url;
        }
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                String strJson;

                String localQuotesData = Preferences.getPreference("quotesData",context);
                if (localQuotesData != null) {
                    strJson = localQuotesData;
                } else {
                    strJson = getStringFromWeb(url);
                    Preferences.recordPreference("quotesData",strJson,context);
                }

                Gson gson = new Gson();
                // Input such as [{"text":"a"},{"text":"b"}] gives two elements; empty input makes
                // Gson return null.
                QuoteElement[] list = gson.fromJson(strJson, QuoteElement[].class);
                if (list == null) {
                    throw new JsonParseException(url);
                }
                // Arrays.asList gives a fixed-size list backed by the parsed array.
                quoteList = Arrays.asList(list);
                setNewQuote();
                callback.onSucces();

            } catch (IOException | JsonParseException e) {
                // Clearing the cached text makes the next call download again instead of
                // re-reading the same bad data.
                Preferences.recordPreference("quotesData", null, context);
                callback.onError(e);
            }
            return null;
        }
    }

    public String currentQuotes;

    public String getQuote(int position) {
        String quotes = null;
        // Out-of-range positions return null; with two quotes, position 2 or -1 gives null.
        if (quoteList != null && position >= 0 && position < quoteList.size()) {
            quotes = quoteList.get(position).text;
        }
        return quotes;
    }

    public void setNewQuote() {
        // An empty list leaves the previous currentQuotes untouched.
        if (quoteList.size() != 0) {
            Random rand = new Random();
            // nextInt(size) yields 0 to size-1; with three quotes, one of indexes 0, 1 or 2.
            int i = rand.nextInt(quoteList.size());
            // Concatenating with "" turns a null text into the string "null" rather than a null
            // value.
            currentQuotes = "" + quoteList.get(i).text;
        }
    }

    /**
     * Lines are concatenated without separators, dropping newlines.
     */
    public static String getStringFromWeb(String url) throws IOException {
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
