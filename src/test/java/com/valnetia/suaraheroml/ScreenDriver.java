/*
 * Base class for the parameterized screen tests, performing the user's actions on one screen. A
 * subclass passes the screen name, calls launch or open in its setup, and then uses the helpers;
 * each helper performs one action and then runs the ScreenHost, so the service starts and
 * main-thread work it causes are done before it returns. open sets the shared controller, screen
 * and list fields, so it has to come before any helper. close tears down the screen and any server
 * that saveServedList started, and tests also call it mid-test to restart a screen.
 */
package com.valnetia.suaraheroml;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives one screen of a parameterized screen test as the user does: its rows, controls, row menu
 * and options menu. The screen is closed after each test, so its receivers leave the process-wide
 * LocalBroadcastManager.
 */
abstract class ScreenDriver {
    final String name;
    final Class<? extends Activity> type;
    final ScreenHost host = new ScreenHost();
    ActivityController<? extends Activity> controller;
    Activity screen;
    RecyclerView list;
    /**
     * Null unless saveServedList has started a server.
     */
    HttpServer server;

    ScreenDriver(String name) {
        this.name = name;
        // Fails with an IllegalArgumentException naming the screen when no activity class has that
        // name.
        type = ScreenHost.type(name);
    }

    /** Starts the screen from the launcher and lets it load its list. */
    void launch() {
        open(host.launch(type));
    }

    /**
     * Takes a controller that has already been set up, so a test can start the screen some other
     * way than from the launcher.
     */
    void open(ActivityController<? extends Activity> started) {
        controller = started;
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void close() {
        if (controller != null) {
            // Pausing, stopping and destroying the screen removes its receivers; setting the
            // controller to null keeps the @After call from closing the screen twice after a test
            // has already closed it.
            controller.pause().stop().destroy();
            controller = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Saves the screen's list as an asset, a remote file and a live stream, served on 127.0.0.1
     * with the stream's 7.html status page; returns the remote file's uri.
     */
    String saveServedList() throws IOException {
        // Port 0 lets the system pick a free port, so runs never collide here as they can on
        // ScreenCacheTest's fixed 8080.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The /7.html handler answers every request with the same fixed status page and closes the
        // exchange.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base uses the port that was actually bound, read back from the server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(host.app);
        saved.folder = ScreenHost.folder(name);
        // Three tracks given as parallel arrays of equal length: an asset, a remote copy of the
        // tone on this server, and a live stream whose status page is 7.html.
        saved.expand(new String[] {"tone1.wav", base + "/tone1.wav", base + "/stream"},
                new String[] {"Tone A", "Tone A (remote)", "Live radio"},
                new String[] {"440 Hz", "on the test server", "a live stream"},
                new String[] {"asset", "remote", "live"});
        // It is saved under "<screen>_playlist.json", the file name that the screen's EXPAND
        // names.
        new Playlist.PlaylistLoader(saved.build()).save(host.app, name + "_playlist.json");
        return base + "/tone1.wav";
    }

    /** The row, scrolled into view. */
    View row(int position) {
        list.scrollToPosition(position);
        // Running the host after the scroll lets the row be laid out, so the view holder lookup
        // finds it.
        host.run();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    /** Long-presses the row and picks the entry of its menu with that title. */
    void pick(int position, int title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Titles are compared with the string resource; the first match is clicked, and the
            // host run lets the action finish.
            if (((MenuItem) entries.getItem(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        // A missing entry fails the test with the title that was sought.
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** The options menu in the action bar. */
    Menu options() {
        // The options menu lives on the toolbar with id action_bar.
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    void menu(int id) {
        // performIdentifierAction selects the item as a user would, without opening the menu.
        options().performIdentifierAction(id, 0);
        host.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    int index() {
        // The index is read from the player's playlist, not from the screen.
        return host.audio.get().getPlaylist().getCurrentIndex();
    }
}
