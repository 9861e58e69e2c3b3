/*
 * Robolectric tests of listing, installing, rating and uninstalling level packs against a local
 * PackServer. Before each test, the server starts on a free port with the packs under
 * stubs/gameserver/packs, and the server.url system property points the app at it; after each
 * test, both are undone. openDownloads reaches DownloadActivity through the main screen's menu,
 * then pumps the main looper until the title text arrives. Tests that need other server behaviour
 * start a JDK HttpServer and repoint server.url at it. An installed pack is a private file named
 * by pack name, "*-*" and id.
 */
package com.fennerel.games.blopper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gameserver.PackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    PackServer server;
    DownloadActivity downloads;
    ListView list;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the address to use.
        server = new PackServer(0, Paths.get("stubs/gameserver/packs"));
        // The app reads this property, so each test talks to this server unless it changes the
        // property.
        System.setProperty("server.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps one test's server address from leaking into the next test.
        System.clearProperty("server.url");
    }

    /** Opens the download screen from the main screen's menu and waits for its list. */
    void openDownloads() throws Exception {
        BlopperActivity main = MainScreenTest.start();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findMenuItem("Download")));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Started intents are taken in order, skipping any that are not for DownloadActivity.
        while (!intent.getComponent().getClassName().equals(DownloadActivity.class.getName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        downloads = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        TextView title = downloads.findViewById(R.id.text_title);
        // Polls for up to 10 seconds. The pack list is answered off the main thread, and what it
        // posts back runs only when the test idles the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (title.getText().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list is looked up only after the title shows that the reply has arrived.
        list = downloads.findViewById(R.id.ListView01);
    }

    View row(int position) {
        // A null convertView makes the adapter build a new row, so checks see its current data.
        return list.getAdapter().getView(position, null, list);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // Idling after the click runs whatever the button's handler posted.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker thread's reply shows a toast past the first shown. */
    static String toastAfter(int shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // shown is the toast count from before the action. The loop ends on a new toast or after
        // 10 seconds, and the latest text is returned either way, so a timeout shows up as a wrong
        // text in the assertion.
        while (ShadowToast.shownToastCount() == shown && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsThePacksAndMarksTheInstalledOnes() throws Exception {
        // A private file named "Portal Hop*-*502", holding just its id line, is enough for pack
        // 502 to count as installed.
        PrivateStorage.write_private_file(RuntimeEnvironment.getApplication(), "Portal Hop*-*502", "502\n");
        openDownloads();
        assertEquals("list of packs: ", text(downloads.getWindow().getDecorView(), R.id.text_title));
        // The server lists two packs; only row 1 matches an installed file.
        assertEquals(2, list.getAdapter().getCount());
        View starter = row(0);
        assertEquals("Starter Trip", text(starter, R.id.textViewPackName));
        assertEquals("Anna", text(starter, R.id.textViewBy));
        assertEquals("Downloads: 0", text(starter, R.id.textViewPackDownloads));
        assertEquals("Two easy hops to warm up.", text(starter, R.id.textViewPackAbout));
        assertEquals("Raters: 0", text(starter, R.id.textViewRaters));
        // The rate button is hidden on packs that are not installed and shown on installed ones.
        assertEquals(View.GONE, starter.findViewById(R.id.buttonRate).getVisibility());
        View hop = row(1);
        assertEquals("4.5", text(hop, R.id.textViewRating));
        assertEquals(4.5f, ((RatingBar) hop.findViewById(R.id.ratingBar1)).getRating(), 0.01);
        assertEquals(View.VISIBLE, hop.findViewById(R.id.buttonRate).getVisibility());
        // Installed rows also get the installedtext background.
        assertEquals(R.drawable.installedtext, shadowOf(hop.getBackground()).getCreatedFromResId());
    }

    @Test
    public void installsAPackThatThenPlaysFromTheMainScreen() throws Exception {
        openDownloads();
        // Clicking a row asks for confirmation before anything is downloaded.
        list.performItemClick(row(0), 0, 0);
        AlertDialog confirm = latestDialog();
        assertEquals("Download and install Starter Trip?", shadowOf(confirm).getTitle().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("installed pack", toastAfter(1));
        // The saved file is named by pack name and id joined by "*-*", and starts with the id
        // line.
        String pack = PrivateStorage.read_private_file(downloads, "Starter Trip*-*501");
        assertTrue(pack.startsWith("501\n3-LDL;"));
        // Row 0 now counts as installed, so its rate button shows.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.buttonRate).getVisibility());

        BlopperActivity main = MainScreenTest.start();
        Gallery gallery = main.findViewById(R.id.gallery1);
        // The gallery grows by one: the built-in count is 6, as uninstallsFromTheMainScreen shows,
        // plus this pack.
        assertEquals(7, gallery.getCount());
        gallery.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the pack is first opened the counts read 0 and the total reads ?; opening it
        // below stores 501_totals.
        assertEquals("Starter Trip\n0 optimals, 0 done\n0 locked, 0 skipps\nOf ? total levels",
                ((TextView) main.findViewById(R.id.textViewLevelsInfo)).getText().toString());
        assertEquals("Downloaded", ((TextView) main.findViewById(R.id.TextViewLevelPacks)).getText().toString());
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!open.getComponent().getClassName().equals(LoadedPackActivity.class.getName())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        // The main screen passes the installed file's text unchanged as the pack extra, and marks
        // a downloaded pack as not a story pack.
        assertEquals(pack, open.getStringExtra("pack"));
        assertFalse(open.getBooleanExtra("isstory", true));
        LoadedPackActivity levels = Robolectric.buildActivity(LoadedPackActivity.class, open).setup().get();
        assertEquals(2, levels.levels.length);
        // setup() runs onCreate, whose setupList stores the totals under the pack's id line, 501.
        assertEquals(2, levels.getSharedPreferences(BlopperActivity.LEVEL_PACK_STATUS_PREFS, 0).getInt("501_totals", 0));
    }

    @Test
    public void ratesInstalledPacksOnly() throws Exception {
        PrivateStorage.write_private_file(RuntimeEnvironment.getApplication(), "Portal Hop*-*502", "502\n");
        openDownloads();
        // A long click on the uninstalled row 0 only shows a toast; no rating dialog opens.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        assertEquals("Cant rate a uninstalled pack", ShadowToast.getTextOfLatestToast());

        // The rate button and a long click on an installed row open the same rating dialog.
        row(1).findViewById(R.id.buttonRate).performClick();
        AlertDialog rating = latestDialog();
        ((RatingBar) rating.findViewById(R.id.RatingBar01)).setRating(3);
        rating.findViewById(R.id.ButtonUploadRate).performClick();
        // the server is asked off the screen's thread, which the reply's toast then waits for
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Thanks for rating! Rating now 4.0", toastAfter(2));
        // The server's reply carries the new average, and the chosen rate is also kept locally
        // under packId + "_rating".
        assertEquals(3, downloads.level_preferences.getInt("502_rating", 0));

        // rating again replaces the rate rather than adding a rater
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        rating = latestDialog();
        ((RatingBar) rating.findViewById(R.id.RatingBar01)).setRating(5);
        rating.findViewById(R.id.ButtonUploadRate).performClick();
        assertEquals("Thanks for rating! Rating now 4.7", toastAfter(3));
        assertEquals(5, downloads.level_preferences.getInt("502_rating", 0));
    }

    @Test
    public void serverDownShowsTheErrorAndPlaceholderRows() throws Exception {
        // Stopping the server before the screen opens makes the list request fail.
        server.stop();
        openDownloads();
        assertEquals("Error, server is down. Try later.", text(downloads.getWindow().getDecorView(), R.id.text_title));
        // With no server, the adapter still shows two fixed placeholder rows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("packName", text(row(0), R.id.textViewPackName));
        assertEquals("packName2", text(row(1), R.id.textViewPackName));
    }

    @Test
    public void installWaitsForTheServerOffTheScreensThreadAndKeepsTheCopyWhenItIsDown() throws Exception {
        openDownloads();
        // The latch holds the /getpack.php reply for up to 2 seconds, so the test can look for a
        // file before the server answers.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/getpack.php", exchange -> {
            try {
                answer.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] body = "501\n1,3,0,0,,,C:3:1:0,".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        // Repointing only after openDownloads means the list comes from PackServer, but the
        // download comes from this slow server.
        System.setProperty("server.url", "http://127.0.0.1:" + slow.getAddress().getPort());
        list.performItemClick(row(0), 0, 0);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The press has already returned while the reply is still held and no file exists yet,
        // which shows the download runs off the main thread.
        assertEquals(0, PrivateStorage.get_private_files(downloads).length);
        answer.countDown();
        assertEquals("installed pack", toastAfter(1));
        assertEquals("501\n1,3,0,0,,,C:3:1:0,", PrivateStorage.read_private_file(downloads, "Starter Trip*-*501"));

        // stop(0) closes the server at once, so the second install fails. The copy from the first
        // install is left as it was.
        slow.stop(0);
        list.performItemClick(row(0), 0, 0);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error, server is down. Try later.", toastAfter(2));
        assertEquals("501\n1,3,0,0,,,C:3:1:0,", PrivateStorage.read_private_file(downloads, "Starter Trip*-*501"));
    }

    @Test
    public void uninstallsFromTheMainScreen() {
        // Two installed packs on top of the built-in ones give 8 gallery items.
        PrivateStorage.write_private_file(RuntimeEnvironment.getApplication(), "Starter Trip*-*501", "501\n");
        PrivateStorage.write_private_file(RuntimeEnvironment.getApplication(), "Portal Hop*-*502", "502\n");
        BlopperActivity main = MainScreenTest.start();
        Gallery gallery = main.findViewById(R.id.gallery1);
        assertEquals(8, gallery.getCount());
        // a long press asks for the pack pressed, whichever is selected, and not for a story pack
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
        // Confirming removes the pack at position 0, leaving 7.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, gallery.getAdapter().getCount());

        gallery = main.findViewById(R.id.gallery1);
        gallery.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 3 is a story pack, so no new dialog opens, and the latest dialog is the one
        // already dismissed.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 3, 0);
        assertFalse(latestDialog().isShowing());
        // The uninstall button in a row removes the remaining downloaded pack. That leaves only
        // the built-in packs and no private files.
        gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.buttonUninstall).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, gallery.getAdapter().getCount());
        assertEquals(0, PrivateStorage.get_private_files(main).length);
    }

    @Test
    public void getFromServerEncodesPairsJoinsLinesAndSaysErrorOnFailure() throws Exception {
        // /echo returns the request body plus a second line; /empty answers 200 with no body.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/echo", exchange -> {
            byte[] body = (new String(exchange.getRequestBody().readAllBytes()) + "\nsecond line\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        echo.start();
        System.setProperty("server.url", "http://127.0.0.1:" + echo.getAddress().getPort());
        try {
            // Pairs are URL-encoded with a key pair first, and the last element, "no value", has
            // no partner so it is dropped. The reply's lines are joined with newlines, without a
            // final one.
            assertEquals("key=YOUR_SERVER_KEY&name=a+b%26c\nsecond line",
                    Server.getFromServer("/echo", new String[]{"name", "a b&c", "no value"}));
            // An empty reply gives "ERROR".
            assertEquals("ERROR", Server.getFromServer("/empty", null));
        } finally {
            echo.stop(0);
        }
        // Once the server is stopped the connection fails, which also gives "ERROR".
        assertEquals("ERROR", Server.getFromServer("/echo", null));
    }
}
