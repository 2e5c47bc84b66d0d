/*
 * Loads a configuration (picture, store, video and title strings) from JSON. getConfiguration
 * starts a background task that reads the "quotesConfData" preference and fetches from the URL
 * only when nothing is cached. The task then parses the JSON with Gson into the shared
 * configuration field and reports it through ConfigurationCallback. The static instance keeps the
 * context passed to the first getInstance call.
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

/**
 * Service to get the configuration from web service
 * 
 */
public class ConfService
{
  /*
   * Singleton pattern
   */
  public static ConfService instance;

  public Conf configuration;

  public Context context;

  public static ConfService getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new ConfService(context);
      return instance;
    }
    return instance;
  }

  public ConfService(Context context)
  {
    this.context = context;
  }

  public void getConfiguration(String url, ConfigurationCallback callback)
  {
    new AsyncCall(url, callback).execute();
  }

  public class Conf
  {
    String picture;
    String store;
    String video;
    String title;
  }

  private class AsyncCall extends AsyncTask
  {
    ConfigurationCallback callback;
    String url;

    public AsyncCall(String url, ConfigurationCallback callback)
    {
      this.callback = callback;
      this.url = url;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
      try
      {
        String jsonString = Preferences.getPreference("quotesConfData",
            context);
        if (jsonString == null)
        {
          jsonString = getStringFromWeb(url);
          Preferences.recordPreference("quotesConfData", jsonString, context);
        }
        Gson gson = new Gson();
        // Gson returns null for an empty document, such as an empty response body, and that case
        // is turned into a parse error below.
        configuration = gson.fromJson(jsonString, Conf.class);
        if (configuration == null)
        {
          throw new JsonParseException(url);
        }
        // Both callbacks run on the background thread, not the UI thread.
        callback.onSucces(configuration);
      }
      catch (IOException | JsonParseException e)
      {
        // Clearing the cached JSON on any read or parse failure makes the next call fetch from the
        // web instead of reusing bad data.
        Preferences.recordPreference("quotesConfData", null, context);
        callback.onError(e);
      }
      return null;
    }
  }

  public static interface ConfigurationCallback
  {
    public void onSucces(Conf conf);

    public void onError(Exception e);
  }

  public String getStringFromWeb(String url) throws IOException
  {
    URL webUrl = new URL(url);
    BufferedReader in = new BufferedReader(new InputStreamReader(webUrl
        .openStream()));

    String inputLine;
    String result = "";
    // readLine strips line terminators, so a body of the two lines "{" and "}" becomes "{}".
    while ((inputLine = in.readLine()) != null)
    {
      result += inputLine;
    }
    in.close();
    return result;
  }

}
