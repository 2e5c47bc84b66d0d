/*
 * Drives QuotesWidget through Robolectric's app widget manager against a local HttpServer bound to
 * the host and port of url_quotes. The server returns the quotes as a JSON array, a configuration
 * naming a picture, and a 3 by 2 PNG. served maps request paths to bodies, so a test removes or
 * empties one to make a fetch fail, and requests counts hits per path. restart resets the app's
 * static state to mimic a new start, and await polls the main looper for about ten seconds.
 */
package com.leo.widget.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

// The widget as the home screen drives it, against a web service of the test's own
// on the addresses that the app's strings name.
@RunWith(RobolectricTestRunner.class)
public class QuotesWidgetTest {
    /**
     * Three quotes, so positions 0 and 2 lie inside the list and -1 and 3 just outside it.
     */
    private static final List<String> QUOTES = Arrays.asList("First quote", "Second quote", "Third quote");

    private Context context = RuntimeEnvironment.getApplication();
    /**
     * A concurrent map because the server reads it on its own thread while the test thread edits
     * it.
     */
    private Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counted before the body is looked up, so requests answered with 404 are counted as well.
     */
    private Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Clears the app's statics and the image loader first, so every test begins like a fresh
        // app start.
        restart();
        URL quotes = new URL(context.getString(R.string.url_quotes));
        // Resolved against the quotes address, so the picture sits in the same directory on the
        // same server: a quotes path of /a/q gives /a/picture.png.
        URL picture = new URL(quotes, "picture.png");
        // Joining with the separator gives [{"text":"First quote"},{"text":"Second
        // quote"},{"text":"Third quote"}].
        served.put(quotes.getPath(), ("[{\"text\":\"" + String.join("\"},{\"text\":\"", QUOTES) + "\"}]").getBytes());
        // The picture field holds the full picture address, so fetching it reaches this same
        // server.
        served.put(path(R.string.url_confs), ("{\"title\":\"Environment\",\"picture\":\"" + picture + "\"}").getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG 3 pixels wide and 2 high, so the picture test can recognise it by its width.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        served.put(picture.getPath(), png.toByteArray());
        // Binding to url_quotes' host and port means url_confs must share them, since only its
        // path is served here; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(quotes.getHost(), quotes.getPort()), 0);
        server.createContext("/", exchange -> {
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which sends no body; a known path gets 200
            // with its exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // close ends the exchange, which also closes the response stream so the body is sent.
            exchange.close();
        });
        server.start();
        // The shadow keeps each placed widget's views, which the helpers below look up by id.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port for the next setUp, which binds to the same one.
        server.stop(0);
    }

    @Test
    public void everyWidgetShowsAServedQuote() throws Exception {
        // Both ids come from one update; each must show some quote from the list, not necessarily
        // the same one.
        int[] ids = widgets.createWidgets(QuotesWidget.class, R.layout.quotes_widget, 2);
        assertTrue(await(() -> QUOTES.contains(quoteOn(ids[0])) && QUOTES.contains(quoteOn(ids[1]))));
    }

    @Test
    public void widgetShowsTheConfiguredPicture() throws Exception {
        int id = widgets.createWidget(QuotesWidget.class, R.layout.quotes_widget);
        assertTrue(await(() -> pictureOn(id) != null));
        // A width of 3 matches the served PNG, so the picture shown was fetched from this server.
        assertEquals(3, ((BitmapDrawable) pictureOn(id)).getBitmap().getWidth());
    }

    @Test
    public void fetchedDataIsKeptForTheNextStart() throws Exception {
        // The first start fetches everything. The quotes and configuration are then removed, while
        // the picture stays served, so the second placement can succeed only from data the app
        // kept.
        place();
        served.remove(path(R.string.url_quotes));
        served.remove(path(R.string.url_confs));
        // restart drops the in-memory services, so anything that survives it must come from
        // storage.
        restart();
        place();
    }

    @Test
    public void widgetShowsTheErrorWhenQuotesCannotBeFetched() throws Exception {
        String url = context.getString(R.string.url_quotes);
        // With the quotes path gone the server answers 404, while the picture is still served, so
        // the widget shows both.
        served.remove(path(R.string.url_quotes));
        int id = widgets.createWidget(QuotesWidget.class, R.layout.quotes_widget);
        // the error's message is the address that could not be read
        assertTrue(await(() -> url.equals(quoteOn(id)) && pictureOn(id) != null));
    }

    @Test
    public void badDataShowsAnErrorAndIsNotKept() throws Exception {
        String url = context.getString(R.string.url_confs);
        String confs = path(R.string.url_confs);
        // put returns the good bodies so they can be served again later; empty bodies make both
        // fetches return data that cannot be parsed.
        byte[] conf = served.put(confs, new byte[0]);
        byte[] quotes = served.put(path(R.string.url_quotes), new byte[0]);
        int id = widgets.createWidget(QuotesWidget.class, R.layout.quotes_widget);
        // the configuration is asked for once more after the quotes' error, and no more
        assertTrue(await(() -> url.equals(quoteOn(id)) && requests.getOrDefault(confs, 0) == 2));
        // Half a second more would let any third request for the configuration show up in the
        // count checked next.
        Thread.sleep(500);
        assertEquals(2, (int) requests.get(confs));
        // With the good bodies back and a fresh start, place must still see quotes and the picture
        // after the failed start.
        served.put(confs, conf);
        served.put(path(R.string.url_quotes), quotes);
        restart();
        place();
    }

    @Test
    public void tapOpensTheApp() throws Exception {
        // place returns only once the widget shows everything, so the click acts on finished
        // views; idle runs the click's work before the intent is read.
        widgets.getViewFor(place()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If the tap started nothing this is null, and the next line throws NullPointerException
        // rather than failing the assertion.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(context, MainActivity.class), started.getComponent());
    }

    @Test
    public void quoteAtAPositionIsNullOutsideTheList() throws Exception {
        // place runs first so that service holds the served quotes.
        place();
        assertEquals(QUOTES.get(0), QuotesWidget.service.getQuote(0));
        assertEquals(QUOTES.get(2), QuotesWidget.service.getQuote(2));
        // -1 and 3 sit one step outside the three-item list on each side, and both give null
        // rather than an exception.
        assertNull(QuotesWidget.service.getQuote(-1));
        assertNull(QuotesWidget.service.getQuote(3));
    }

    // A new start of the app: its services are made again
    private void restart() {
        // Shared preferences are not cleared here, so anything the app stored survives this
        // restart.
        QuotesService.instance = null;
        ConfService.instance = null;
        QuotesWidget.image = null;
        // The ImageLoader singleton keeps its setup until destroyed; the isInited check skips
        // destroy when nothing was set up.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    // Places a widget and waits until it shows a served quote and the picture
    private int place() throws Exception {
        int id = widgets.createWidget(QuotesWidget.class, R.layout.quotes_widget);
        assertTrue(await(() -> QUOTES.contains(quoteOn(id)) && pictureOn(id) != null));
        return id;
    }

    private boolean await(BooleanSupplier shown) throws Exception {
        // At most 100 passes, 100 ms apart, so about ten seconds; each runs the main looper's
        // queue, then sleeps so any other work gets time.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The condition is read once more after the loop, so a result that arrived during the last
        // sleep still counts.
        return shown.getAsBoolean();
    }

    private String path(int url) throws Exception {
        // Only the path is kept, because served and requests are keyed by the path the handler
        // sees.
        return new URL(context.getString(url)).getPath();
    }

    private String quoteOn(int id) {
        TextView quote = widgets.getViewFor(id).findViewById(R.id.labelquote);
        return quote.getText().toString();
    }

    private Drawable pictureOn(int id) {
        ImageView picture = widgets.getViewFor(id).findViewById(R.id.backgroundImage);
        // null until an image has been set on the view.
        return picture.getDrawable();
    }
}
