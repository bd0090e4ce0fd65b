/*
 * Tests the Swing client end to end against a TwitterStub server started once for the whole class,
 * with Java's HTTP proxy settings pointing the client's requests at it. Each test launches the
 * client through start(), which answers its preferences dialog from a second thread. The tests
 * then reach components by their BorderLayout regions, always on the event thread through edt().
 * They wait for asynchronous polling with await(). The stub keeps every status posted by earlier
 * tests in memory, so assertions count from ids that post() returns rather than from fixed
 * numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class TwitterFeedFrameTest {

    /**
     * Fails any test still running after 60 seconds, so a stuck invokeAndWait cannot hang the
     * build; await() gives up sooner, after about 10 seconds.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private static int port;

    @BeforeClass
    public static void startStub() throws Exception {
        // stand-in on a free port, reached through java's proxy setting
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 makes the OS choose a free port; the socket closes at the end of the try so
            // TwitterStub can bind that number.
            port = socket.getLocalPort();
        }
        // The first argument is the port and the rest are user:password accounts. Bob seeds
        // timelines through post() and alice is the client's account. main returns once the server
        // is started, and the server answers on its own thread.
        TwitterStub.main(new String[] {String.valueOf(port), "alice:secret", "bob:hunter2"});
        // With http.proxyHost and http.proxyPort set, the client's http URL connections are sent
        // to localhost at the stub's port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void closeWindows() throws Exception {
        // Disposing every window keeps dialog() in the next test from finding a window left over
        // from this one.
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    @Test
    public void startShowsWindowAndCountsCharacters() throws Exception {
        Container input = input(start(null, null));
        JTextField field = (JTextField) part(input, BorderLayout.CENTER);
        JButton update = (JButton) part(input, BorderLayout.EAST);
        JLabel count = (JLabel) part(input, BorderLayout.SOUTH);
        assertNotNull(((JButton) part(input, BorderLayout.WEST)).getIcon());
        assertEquals("Update", update.getText());
        assertEquals("140", count.getText());

        // The asserts follow setText directly, so the count and the button state must change
        // within the call itself: "hello" gives 140 - 5 = 135.
        edt(() -> {
            field.setText("hello");
            assertEquals("135", count.getText());
            assertTrue(update.isEnabled());

            // over 140: disabled, and enter sends nothing
            field.setText("x".repeat(141));
            // 141 characters gives 140 - 141 = -1.
            assertEquals("-1", count.getText());
            assertFalse(update.isEnabled());
            field.postActionEvent();
            // The text is still there because a sent post clears the field, as
            // enterPostsStatusAndShowsItOnTop checks.
            assertEquals(141, field.getText().length());
            return null;
        });
    }

    @Test
    public void okStoresPreferencesCancelKeepsThemAndBothRestartPolling() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(TwitterFeedFrame.class);
        // Clearing keeps an account saved by an earlier run out of the dialog, so the fields show
        // only what this test stores.
        prefs.clear();
        post("bob:hunter2", "before");
        TwitterFeedFrame frame = start("alice", "secret");
        assertEquals("alice", prefs.get("5KTwit.user", null));
        assertEquals("secret", prefs.get("5KTwit.password", null));
        JPanel timeline = timeline(frame);
        await(() -> timeline.getComponentCount() > 0);

        // the next dialog shows them; cancel keeps them
        SwingUtilities.invokeLater(((JButton) part(input(frame), BorderLayout.WEST))::doClick);
        PreferencesDialog pd = dialog();
        assertEquals("alice", edt(pd.usernameField::getText));
        assertEquals("secret", edt(() -> new String(pd.passwordField.getPassword())));
        // Ids are the stub's list size plus one, so this id is also the number of statuses it
        // holds; a full reload must show that many entries.
        int total = post("bob:hunter2", "while the dialog is open");
        edt(() -> {
            pd.usernameField.setText("mallory");
            return press(pd, "Cancel");
        });
        assertEquals("alice", prefs.get("5KTwit.user", null));

        // timeline cleared and polled again in full
        await(() -> entry(timeline, 0).equals("bob: while the dialog is open"));
        await(() -> timeline.getComponentCount() == total);
    }

    @Test
    public void timelineShowsNewestOnTop() throws Exception {
        post("bob:hunter2", "first");
        // The stub escapes < and > once for storage and again with & for XML. An entry equal to
        // the raw string means the client undid both layers and shows the text literally.
        post("bob:hunter2", "<b>second</b> & more");
        JPanel timeline = timeline(start("alice", "secret"));

        await(() -> entry(timeline, 0).equals("bob: <b>second</b> & more"));
        assertEquals("bob: first", edt(() -> entry(timeline, 1)));
        String createdAt = edt(((JEditorPane) timeline.getComponent(0))::getToolTipText);
        // Matches the stub's "EEE MMM dd HH:mm:ss Z yyyy" pattern in UTC, where Z prints +0000.
        assertTrue(createdAt, createdAt.matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\+0000 \\d{4}"));
    }

    @Test
    public void enterPostsStatusAndShowsItOnTop() throws Exception {
        int polled = post("bob:hunter2", "hi alice");
        TwitterFeedFrame frame = start("alice", "secret");
        JPanel timeline = timeline(frame);
        await(() -> timeline.getComponentCount() > 0);

        JTextField field = (JTextField) part(input(frame), BorderLayout.CENTER);
        // Posted after the first poll, so the client has not yet seen this status.
        post("bob:hunter2", "posted before ours");
        edt(() -> {
            field.setText("hi bob <3");
            field.postActionEvent();
            return null;
        });
        assertEquals("alice: hi bob <3", edt(() -> entry(timeline, 0)));
        assertEquals("", edt(field::getText));

        // the next poll still asks for what followed the last polled status
        Field sinceId = TwitterFeedFrame.class.getDeclaredField("sinceId");
        sinceId.setAccessible(true);
        assertEquals(String.valueOf(polled), edt(() -> sinceId.get(frame)));
    }

    @Test
    public void failedRequestShowsItsMessageInStatusBar() throws Exception {
        post("bob:hunter2", "not for strangers");
        // The stub answers 401 to any account not in its set.
        TwitterFeedFrame frame = start("alice", "wrong");
        JLabel status = (JLabel) part(frame.getContentPane(), BorderLayout.SOUTH);

        // The text starts the way HttpURLConnection words its IOException for a 401 response.
        await(() -> status.getText().startsWith("Server returned HTTP response code: 401"));
        assertEquals(0, (int) edt(timeline(frame)::getComponentCount));

        // a post that fails keeps its text
        JTextField field = (JTextField) part(input(frame), BorderLayout.CENTER);
        edt(() -> {
            field.setText("not sent");
            field.postActionEvent();
            return null;
        });
        assertEquals("not sent", edt(field::getText));
    }

    // runs main as a user does, answering its preferences dialog: OK with the account, or Cancel without one
    private static TwitterFeedFrame start(String user, String password) throws Exception {
        // The answer runs on its own thread while main is called on this one. get() then returns
        // the dialog's owner, or rethrows a failure wrapped in ExecutionException.
        FutureTask<TwitterFeedFrame> answer = new FutureTask<>(() -> {
            PreferencesDialog pd = dialog();
            edt(() -> {
                if (user != null) {
                    pd.usernameField.setText(user);
                    pd.passwordField.setText(password);
                }
                return press(pd, user != null ? "OK" : "Cancel");
            });
            return (TwitterFeedFrame) pd.getOwner();
        });
        new Thread(answer).start();
        TwitterFeedFrame.main(new String[0]);
        return answer.get();
    }

    private static PreferencesDialog dialog() throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                // isShowing skips dialogs that were already closed, so the newest open one is
                // returned; null makes await try again.
                if (w instanceof PreferencesDialog && w.isShowing()) {
                    return (PreferencesDialog) w;
                }
            }
            return null;
        });
    }

    /**
     * Clicks every button in the dialog's SOUTH panel labelled with the text. It returns the label
     * so it can serve as an edt() result.
     */
    private static String press(PreferencesDialog pd, String text) throws Exception {
        for (Component c : ((Container) part(pd.getContentPane(), BorderLayout.SOUTH)).getComponents()) {
            if (((JButton) c).getText().equals(text)) {
                ((JButton) c).doClick();
            }
        }
        return text;
    }

    private static Container input(TwitterFeedFrame frame) throws Exception {
        return (Container) part(frame.getContentPane(), BorderLayout.NORTH);
    }

    private static Component part(Container c, String where) throws Exception {
        // Returns null when nothing sits in that region.
        return edt(() -> ((BorderLayout) c.getLayout()).getLayoutComponent(where));
    }

    private static JPanel timeline(TwitterFeedFrame frame) throws Exception {
        return (JPanel) ((JScrollPane) part(frame.getContentPane(), BorderLayout.CENTER)).getViewport().getView();
    }

    private static String entry(JPanel timeline, int i) {
        // Gives "" while the timeline is still shorter than i+1, so await can keep comparing
        // without an index error.
        return timeline.getComponentCount() > i ? ((JEditorPane) timeline.getComponent(i)).getText() : "";
    }

    // posts straight to the stand-in and returns the new status id
    private static int post(String account, String text) throws Exception {
        URLConnection con = new URL("http://localhost:" + port + "/statuses/update.xml").openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes()));
        con.setDoOutput(true);
        // URL-encoding keeps & and < intact; the stub's param() decodes them.
        con.getOutputStream().write(("status=" + URLEncoder.encode(text, "UTF-8")).getBytes());
        String xml = new String(con.getInputStream().readAllBytes(), "UTF-8");
        // Takes the digits of the first <id>, which in the stub's reply is the status id:
        // "<id>3</id>" gives 3.
        return Integer.parseInt(xml.replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1"));
    }

    private static <T> T edt(Callable<T> work) throws Exception {
        // Runs inline when already on the event thread, because invokeAndWait throws an Error when
        // called from it.
        if (SwingUtilities.isEventDispatchThread()) {
            return work.call();
        }
        FutureTask<T> task = new FutureTask<>(work);
        SwingUtilities.invokeAndWait(task);
        // get() rethrows anything the work threw, assertion failures included, wrapped in
        // ExecutionException.
        return task.get();
    }

    // polls on the event thread until the answer is neither null nor false
    private static <T> T await(Callable<T> answer) throws Exception {
        // 100 tries 100 ms apart, roughly 10 seconds.
        for (int i = 0; i < 100; i++) {
            T t = edt(answer);
            // Equality with false lets Boolean conditions and nullable lookups share this loop.
            if (t != null && !t.equals(false)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
