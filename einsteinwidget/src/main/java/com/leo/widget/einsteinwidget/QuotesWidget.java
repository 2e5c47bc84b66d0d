package com.leo.widget.einsteinwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Implementation of App Widget functionality.
 */
public class QuotesWidget extends AppWidgetProvider
{
  /**
   * Intent Action to say we should show a notification
   */
  public static final String ACTION_SHOW_NOTIFICATION = "fr.miximum.widget.SHOW_NOTIFICATION";
  /**
   * Quote service
   */
  public static QuotesService service;
  /**
   * Conf service
   */
  public static ConfService conf;
  /**
   * Main picture to display
   */
  public static Bitmap image = null;
  /**
   * Set while the widget shows a configuration error, not to ask for it again
   */
  private static boolean confError = false;

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds)
  {
    // There may be multiple widgets active, so update all of them
    final int N = appWidgetIds.length;
    for (int i = 0; i < N; i++)
    {
      updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
    }
  }

  @Override
  public void onEnabled(Context context)
  {
    // Enter relevant functionality for when the first widget is created
  }

  @Override
  public void onDisabled(Context context)
  {
    // Enter relevant functionality for when the last widget is disabled
  }

  /**
   * Update the widget with the new quote, first check if the image was got
   * 
   * @param context
   * @param appWidgetManager
   * @param appWidgetId
   */
  static void updateAppWidget(Context context,
      AppWidgetManager appWidgetManager, int appWidgetId)
  {
    // Load Main picture
    if (image == null && !confError)
    {
      // Fetched only while no picture is held and no configuration error is being drawn.
      initConfiguration(context, appWidgetManager, appWidgetId);
    }
    // Load quotes
    initQuotes(context, appWidgetManager, appWidgetId);
    // Set a new random quote
    service.setNewQuote();
    // Get our view
    RemoteViews views = new RemoteViews(context.getPackageName(),
        R.layout.quotes_widget);
    // Update the quote
    if (service.currentQuotes != null)
    {
      views.setTextViewText(R.id.labelquote, service.currentQuotes);
    }
    // Set the main picture
    if (image != null)
    {
      views.setImageViewBitmap(R.id.backgroundImage, image);
    }

    // Preparing the event to send a messag on the current activity on click on
    // the Widget view
    Intent intent = new Intent(context, QuotesWidget.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    intent.setAction(ACTION_SHOW_NOTIFICATION);
    // All widgets share one PendingIntent. Request code 0 and the action match for each, and
    // extras are not part of the match.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
        intent, 0);
    views.setOnClickPendingIntent(R.id.widgetlayout, pendingIntent);
    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Read the configuration from the web service, and after reading load the
   * main picture
   * 
   * @param context
   * @param appWidgetManager
   * @param appWidgetId
   */
  private static void initConfiguration(final Context context,
      final AppWidgetManager appWidgetManager, final int appWidgetId)
  {
    // While no configuration has been parsed, each update starts another fetch.
    conf = ConfService.getInstance(context);
    if (conf.configuration == null)
    {
      conf.getConfiguration(context.getString(R.string.url_confs),
          new ConfService.ConfigurationCallback()
          {

            @Override
            public void onSucces(ConfService.Conf conf)
            {
              // When we get The Conf, next step is to load the picture
              loadImage(conf.picture, context, appWidgetManager,
                  appWidgetId);
            }

            @Override
            public void onError(Exception e)
            {
              // The error text takes the quote's place on the widget.
              service.currentQuotes = e.getMessage();
              // confError blocks initConfiguration for this one redraw, so the error handler does
              // not start a fetch from inside itself. It is cleared after, so the next update asks
              // again.
              confError = true;
              updateAppWidget(context, appWidgetManager, appWidgetId);
              confError = false;
            }
          });
    }
  }

  /**
   * Init the quotes data
   * 
   * @param context
   * @param appWidgetManager
   * @param appWidgetId
   */
  private static void initQuotes(final Context context,
      final AppWidgetManager appWidgetManager, final int appWidgetId)
  {
    service = QuotesService.getInstance(context);
    // A non-null currentQuotes means quotes loaded or an error is shown. In either case no new
    // fetch starts.
    if (service.currentQuotes == null)
    {
      service.getQuotes(context.getString(R.string.url_quotes),
          new QuotesService.QuotesCallback()
          {

            @Override
            public void onSucces()
            {
              updateAppWidget(context, appWidgetManager, appWidgetId);
            }

            @Override
            public void onError(Exception e)
            {
              // A non-null message stops later fetches, since currentQuotes is then set. For a
              // parse error the message is the URL.
              service.currentQuotes = e.getMessage();
              updateAppWidget(context, appWidgetManager, appWidgetId);
            }
          });
    }
  }

  /**
   * Search and load the main picture with the right configuration, set at the
   * end the new view content
   * 
   * @param imageUri
   * @param context
   * @param appWidgetManager
   * @param appWidgetId
   */
  private static void loadImage(String imageUri, final Context context,
      final AppWidgetManager appWidgetManager, final int appWidgetId)
  {
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoaderConfiguration configuration = ImageLoaderConfiguration
        .createDefault(context);
    imageLoader.init(configuration);
    imageLoader.loadImage(imageUri, new SimpleImageLoadingListener()
    {
      @Override
      public void onLoadingComplete(String imageUri, View view,
          Bitmap loadedImage)
      {
        // Kept in a static field, so every widget and later update reuses it and initConfiguration
        // is skipped.
        image = loadedImage;
        updateAppWidget(context, appWidgetManager, appWidgetId);
      }
    });
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // super hands the standard widget broadcasts to onUpdate and the rest. Only the tap action is
    // handled here.
    super.onReceive(context, intent);
    String action = intent.getAction();
    if (ACTION_SHOW_NOTIFICATION.equals(action))
    {
      // Static fields are empty in a fresh process, as when a tap is the first event after a
      // restart.
      if (service == null)
      {
        service = QuotesService.getInstance(context);
      }
      if (service.currentQuotes == null)
      {
        service.setNewQuote();
      }
      // The Activity to launch
      Intent i = new Intent();
      i.setClassName(context.getString(R.string.namespace), context.getString(R.string.namespace)+".MainActivity");
      // NEW_TASK is required when starting an activity from a receiver's context, which is not an
      // Activity.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
    }
  }

}
