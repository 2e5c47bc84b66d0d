/*
 * Loads an array of quotes as JSON and keeps them in quoteList, with one randomly chosen quote in
 * currentQuotes. The data comes from the "quotesData" preference when cached, otherwise from the
 * given URL. getQuotes runs the load on a background task, which replaces the list and picks a
 * quote with setNewQuote before calling QuotesCallback, so the callback can read currentQuotes.
 * One static instance holds this state and keeps only the context from the first getInstance call.
 */
package com.leo.widget.einsteinwidget;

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

/**
 * Service to get quotes from web service
 * 
 */
public class QuotesService
{

  /*
   * Singleton pattern
   */
  public static QuotesService instance;

  /**
   * List of quotes
   */
  public List<QuoteElement> quoteList = new ArrayList<>();
  /**
   * Quote to display
   */
  public String currentQuotes;

  public Context context;

  public static QuotesService getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new QuotesService(context);
      return instance;
    }
    return instance;
  }

  public QuotesService(Context context)
  {
    this.context = context;
  }

  public void getQuotes(String url, QuotesCallback callback)
  {
    new AsyncCall(url, callback).execute();
  }

  /**
   * Out-of-range positions return null; with three quotes, positions 0 to 2 are valid and 3 gives
   * null.
   */
  public String getQuote(int position)
  {
    if (quoteList != null && position >= 0 && position < quoteList.size())
    {
      return quoteList.get(position).text;
    }
    return null;
  }

  public void setNewQuote()
  {
    // With no quotes, currentQuotes keeps its previous value.
    if (quoteList.size() == 0)
    {
      return;
    }
    Random r = new Random();
    // nextInt(size) returns an index from 0 to size-1; with five quotes it yields 0 to 4.
    int index = r.nextInt(quoteList.size());
    // Concatenating with "" turns a quote whose text is missing into the string "null".
    currentQuotes = "" + this.quoteList.get(index).text;
  }

  private class QuoteElement
  {
    String text;
  }

  private class AsyncCall extends AsyncTask
  {
    QuotesCallback callback;
    String url;

    public AsyncCall(String url, QuotesCallback callback)
    {
      this.callback = callback;
      this.url = url;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
      try
      {
        String jsonString = Preferences.getPreference("quotesData",
            context);
        if (jsonString == null)
        {
          jsonString = getStringFromWeb(url);
          Preferences.recordPreference("quotesData", jsonString, context);
        }
        Gson gson = new Gson();
        QuoteElement[] list = gson.fromJson(jsonString,
            QuoteElement[].class);
        if (list == null)
        {
          throw new JsonParseException(url);
        }
        // Arrays.asList returns a fixed-size list backed by the parsed array, so adding or
        // removing elements throws.
        quoteList = Arrays.asList(list);
        setNewQuote();
        callback.onSucces();
      }
      catch (IOException | JsonParseException e)
      {
        // Clearing the cache on failure makes the next call fetch from the web again.
        Preferences.recordPreference("quotesData", null, context);
        callback.onError(e);
      }
      return null;
    }
  }

  /**
   * Get The content string
   * 
   * @throws IOException
   */
  public static String getStringFromWeb(String url) throws IOException
  {
    URL webUrl = new URL(url);
    BufferedReader in = new BufferedReader(new InputStreamReader(webUrl
        .openStream()));

    String inputLine;
    String result = "";
    while ((inputLine = in.readLine()) != null)
    {
      result += inputLine;
    }
    in.close();
    return result;
  }

  public static interface QuotesCallback
  {
    public void onSucces();

    public void onError(Exception e);
  }

}
