/*
 * Renders home-screen widgets that show a random quote over a background image and open
 * MainActivity when tapped. State is kept in static fields: the quote service, the configuration
 * service, the downloaded image and an error flag. This state is shared by all widget ids and
 * survives between broadcasts while the process lives. updateAppWidget starts the asynchronous
 * configuration, image and quote loads, and each completion callback calls updateAppWidget again
 * to redraw with the new data. Taps send ACTION_SHOW_NOTIFICATION back to this provider, where
 * onReceive launches the activity.
 */
package com.leo.widget.environment;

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

public class QuotesWidget extends AppWidgetProvider {
    public static final String ACTION_SHOW_NOTIFICATION = "fr.miximum.widget.SHOW_NOTIFICATION";
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The configuration is requested only while there is no image and not during the redraw
        // made from the configuration error callback. The confError guard stops that redraw from
        // starting another request.
        if (image == null && !confError) {
            initConfiguration(context, appWidgetManager, appWidgetId);
        }

        // initQuotes runs before setNewQuote because it assigns the static service field.
        initQuotes(context, appWidgetManager, appWidgetId);
        // A new random quote is picked on every update. With an empty list, the current text,
        // possibly an error message, stays.
        service.setNewQuote();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.quotes_widget);

        if (service.currentQuotes != null) {
            remoteViews.setTextViewText(R.id.labelquote, service.currentQuotes);
        }

        if (image != null) {
            remoteViews.setImageViewBitmap(R.id.backgroundImage,image);
        }

        // The broadcast targets this provider, so a tap is delivered to onReceive.
        Intent intent = new Intent(context, QuotesWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setAction(ACTION_SHOW_NOTIFICATION);

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                0);
        // The whole widget layout is the tap target.
        remoteViews.setOnClickPendingIntent(R.id.widgetlayout, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public static QuotesService service;
    public static ConfService conf;
    // Set while the widget shows a configuration error, not to ask for it again
    private static boolean confError = false;

    /**
     * A request is made only while no configuration has been parsed. On success, the picture URL
     * goes to loadImage, and the redraw happens after the image arrives.
     */
    private static void initConfiguration(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        conf = ConfService.getInstance(context);
        if (conf.configuration == null) {
            conf.getConfiguration(context.getString(R.string.url_confs), new ConfService.ConfigurationCallback() {
                @Override
                public void onSucces(ConfService.Conf configuration) {
                    loadImage(configuration.picture, context, appWidgetManager, appWidgetId);
                }

                @Override
                public void onError(Exception e) {
                    // The exception message is displayed in place of a quote.
                    service.currentQuotes = e.getMessage();
                    // The flag is true only during this redraw and is reset afterwards, so a later
                    // update tries the configuration again.
                    confError = true;
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                    confError = false;
                }
            });
        }
    }

    private static void initQuotes(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        service = QuotesService.getInstance(context);
        // Once currentQuotes is non-null, later updates reuse the loaded list without fetching.
        if (service.currentQuotes == null) {
            service.getQuotes(context.getString(R.string.url_quotes), new QuotesService.QuotesCallback() {
                @Override
                public void onSucces() {
                    // The redraw calls setNewQuote again, so the shown quote may differ from the
                    // one chosen during loading.
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }

                @Override
                public void onError(Exception e) {
                    // Setting currentQuotes to the message also makes later initQuotes calls skip
                    // the fetch.
                    service.currentQuotes = e.getMessage();
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            });
        }
    }

    /**
     * Once this is set, updateAppWidget no longer calls initConfiguration.
     */
    public static Bitmap image = null;

    private static void loadImage(String imageUri, final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The shared loader is initialised with default settings on each call, before loading.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        imageLoader.loadImage(imageUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only completion is handled; no failure method is overridden, so a failed load
                // leaves image null.
                image = loadedImage;
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);
        if (ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {

            // Static fields start empty in a new process, so service may not be assigned yet when
            // a tap arrives.
            if (service == null) {
                service = QuotesService.getInstance(context);
            }
            if (service.currentQuotes == null) {
                service.setNewQuote();
            }

            Intent startMain = new Intent();
            // The activity is named by class string built from R.string.namespace.
            // FLAG_ACTIVITY_NEW_TASK is set because the start comes from a receiver context, not
            // an activity.
            startMain.setClassName(context.getString(R.string.namespace), context.getString(R.string.namespace) + ".MainActivity");
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startMain);
        }
    }
}
