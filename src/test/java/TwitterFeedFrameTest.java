import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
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

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private static int port;

    @BeforeClass
    public static void startStub() throws Exception {
        // stand-in on a free port, reached through java's proxy setting
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TwitterStub.main(new String[] {String.valueOf(port), "alice:secret", "bob:hunter2"});
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void closeWindows() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    @Test
    public void startShowsWindowAndCountsCharacters() throws Exception {
        Container input = (Container) part(start(null, null).getContentPane(), BorderLayout.NORTH);
        JTextField field = (JTextField) part(input, BorderLayout.CENTER);
        JButton update = (JButton) part(input, BorderLayout.EAST);
        JLabel count = (JLabel) part(input, BorderLayout.SOUTH);
        assertNotNull(((JButton) part(input, BorderLayout.WEST)).getIcon());
        assertEquals("Update", update.getText());
        assertEquals("140", count.getText());

        edt(() -> {
            field.setText("hello");
            assertEquals("135", count.getText());
            assertTrue(update.isEnabled());

            // over 140: disabled, and enter sends nothing
            field.setText("x".repeat(141));
            assertEquals("-1", count.getText());
            assertFalse(update.isEnabled());
            field.postActionEvent();
            assertEquals(141, field.getText().length());
            return null;
        });
    }

    @Test
    public void okStoresPreferencesCancelKeepsThemAndBothRestartPolling() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(TwitterFeedFrame.class);
        prefs.clear();
        post("bob:hunter2", "before");
        TwitterFeedFrame frame = start("alice", "secret");
        assertEquals("alice", prefs.get("5KTwit.user", null));
        assertEquals("secret", prefs.get("5KTwit.password", null));
        JPanel timeline = timeline(frame);
        await(() -> timeline.getComponentCount() > 0);

        // the next dialog shows them; cancel keeps them
        SwingUtilities.invokeLater(((AbstractButton) part((Container) part(frame.getContentPane(), BorderLayout.NORTH), BorderLayout.WEST))::doClick);
        PreferencesDialog pd = dialog();
        assertEquals("alice", edt(pd.usernameField::getText));
        assertEquals("secret", edt(() -> new String(pd.passwordField.getPassword())));
        int total = post("bob:hunter2", "while the dialog is open");
        edt(() -> {
            pd.usernameField.setText("mallory");
            button(pd, "Cancel").doClick();
            return null;
        });
        assertEquals("alice", prefs.get("5KTwit.user", null));

        // timeline cleared and polled again in full
        await(() -> entry(timeline, 0).equals("bob: while the dialog is open"));
        await(() -> timeline.getComponentCount() == total);
    }

    @Test
    public void timelineShowsNewestOnTop() throws Exception {
        post("bob:hunter2", "first");
        post("bob:hunter2", "<b>second</b> & more");
        JPanel timeline = timeline(start("alice", "secret"));

        await(() -> entry(timeline, 0).equals("bob: <b>second</b> & more"));
        assertEquals("bob: first", edt(() -> entry(timeline, 1)));
        String createdAt = edt(() -> ((JEditorPane) timeline.getComponent(0)).getToolTipText());
        assertTrue(createdAt, createdAt.matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\+0000 \\d{4}"));
    }

    @Test
    public void enterPostsStatusAndShowsItOnTop() throws Exception {
        post("bob:hunter2", "hi alice");
        TwitterFeedFrame frame = start("alice", "secret");
        JPanel timeline = timeline(frame);
        await(() -> timeline.getComponentCount() > 0);

        JTextField field = (JTextField) part((Container) part(frame.getContentPane(), BorderLayout.NORTH), BorderLayout.CENTER);
        edt(() -> {
            field.setText("hi bob <3");
            field.postActionEvent();
            return null;
        });
        assertEquals("alice: hi bob <3", edt(() -> entry(timeline, 0)));
        assertEquals("", edt(field::getText));
    }

    @Test
    public void failedRequestShowsItsMessageInStatusBar() throws Exception {
        post("bob:hunter2", "not for strangers");
        TwitterFeedFrame frame = start("alice", "wrong");
        JLabel status = (JLabel) part(frame.getContentPane(), BorderLayout.SOUTH);

        await(() -> status.getText().startsWith("Server returned HTTP response code: 401"));
        assertEquals(0, (int) edt(timeline(frame)::getComponentCount));
    }

    // runs main as a user does, answering its preferences dialog: OK with the account, or Cancel without one
    private static TwitterFeedFrame start(String user, String password) throws Exception {
        Thread answer = new Thread(() -> {
            try {
                PreferencesDialog pd = dialog();
                edt(() -> {
                    if (user != null) {
                        pd.usernameField.setText(user);
                        pd.passwordField.setText(password);
                    }
                    button(pd, user != null ? "OK" : "Cancel").doClick();
                    return null;
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        TwitterFeedFrame.main(new String[0]);
        answer.join();
        return (TwitterFeedFrame) edt(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isDisplayable() && f.getTitle().equals("5KTwit")) {
                    return f;
                }
            }
            return null;
        });
    }

    private static PreferencesDialog dialog() throws Exception {
        await(() -> showingDialog() != null);
        return edt(TwitterFeedFrameTest::showingDialog);
    }

    private static PreferencesDialog showingDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof PreferencesDialog && w.isShowing()) {
                return (PreferencesDialog) w;
            }
        }
        return null;
    }

    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && ((JButton) child).getText().equals(text)) {
                return (JButton) child;
            }
            if (child instanceof Container && button((Container) child, text) != null) {
                return button((Container) child, text);
            }
        }
        return null;
    }

    private static Component part(Container c, String where) throws Exception {
        return edt(() -> ((BorderLayout) c.getLayout()).getLayoutComponent(where));
    }

    private static JPanel timeline(TwitterFeedFrame frame) throws Exception {
        return edt(() -> (JPanel) ((JScrollPane) part(frame.getContentPane(), BorderLayout.CENTER)).getViewport().getView());
    }

    private static String entry(JPanel timeline, int i) {
        return timeline.getComponentCount() > i ? ((JEditorPane) timeline.getComponent(i)).getText() : "";
    }

    // posts straight to the stand-in and returns the new status id
    private static int post(String account, String text) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/statuses/update.xml").openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes()));
        con.setDoOutput(true);
        con.getOutputStream().write(("status=" + URLEncoder.encode(text, "UTF-8")).getBytes());
        String xml = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return Integer.parseInt(xml.replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1"));
    }

    private static <T> T edt(Callable<T> work) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return work.call();
        }
        FutureTask<T> task = new FutureTask<>(work);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !edt(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(edt(condition));
    }
}
