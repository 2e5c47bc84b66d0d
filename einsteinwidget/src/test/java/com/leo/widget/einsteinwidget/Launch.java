/*
 * Runs the app's start-up path under Robolectric and prints what it finds instead of asserting
 * anything. It opens MainActivity from the package's launch intent and prints the address its
 * WebView loaded. It then places a QuotesWidget and waits for a quote and a picture. Last, it taps
 * the widget and prints which activity that started.
 */
package com.leo.widget.einsteinwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app under Robolectric, the host's part only: the launcher opens
 * MainActivity, the home screen places the widget, the user taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
  @Test
  public void start() throws Exception
  {
    Context context = RuntimeEnvironment.getApplication();
    // The launch intent comes from the manifest's launcher entry, so the activity receives the
    // same intent the launcher would send.
    Intent launcher = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    // setup takes the activity through create, start, postCreate, resume and visible, so its
    // content view already exists.
    MainActivity activity = Robolectric
        .buildActivity(MainActivity.class, launcher).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The cast holds only while the WebView is the first child of the content frame; any other
    // view there throws ClassCastException.
    WebView webview = (WebView) content.getChildAt(0);
    System.out.println("site: " + shadowOf(webview).getLastLoadedUrl());

    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager
        .getInstance(context));
    int id = widgets.createWidget(QuotesWidget.class, R.layout.quotes_widget);
    View widget = widgets.getViewFor(id);
    TextView quote = widget.findViewById(R.id.labelquote);
    ImageView picture = widget.findViewById(R.id.backgroundImage);
    // Polls at most 100 times, 100 ms apart, so about ten seconds in all. Each pass runs what is
    // queued on the main looper, then sleeps so any work outside it gets time. The loop stops once
    // both the quote text and the picture are set.
    for (int i = 0; i < 100 && (quote.getText().length() == 0
        || picture.getDrawable() == null); i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    // Printed even when the wait ran out, so an empty quote or false below means nothing arrived
    // within those ten seconds.
    System.out.println("quote: " + quote.getText());
    System.out.println("picture set: " + (picture.getDrawable() != null));

    // performClick acts on the widget's root view, and idle runs whatever the click queued before
    // the started activity is read.
    widget.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(activity.getApplication())
        .getNextStartedActivity();
    // getNextStartedActivity is null when the tap started nothing, hence the check before reading
    // the component.
    System.out.println("tap started: "
        + (started == null ? null : started.getComponent().getClassName()));
  }
}
