/*
 * Shows a polled status timeline in a Swing window and posts new status text over HTTP with Basic
 * authentication. main builds the frame and opens the preferences dialog, which sets the
 * credentials, clears the shown timeline and starts a background thread. That thread fetches the
 * friends timeline every three minutes and hands each parsed response to the event thread through
 * run. Posting and polling both store requestXml's result in lastResponse and call renderTimeline,
 * which adds only statuses whose id is not in seenIds and advances sinceId so the next poll asks
 * only for newer entries.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashSet;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TwitterFeedFrame extends JFrame implements ActionListener, Runnable, DocumentListener {

    private String username = "";
    private String password = "";

    private JScrollPane timelineScroll = null;
    private JPanel timelinePanel = null;
    private JTextField statusField = null;
    private JButton updateButton = null;
    private JButton preferencesButton = null;
    private JLabel charCountLabel = null;

    private Document lastResponse = null;
    /**
     * Ids already shown; renderTimeline skips any status whose id is present, so overlapping
     * responses add no duplicates.
     */
    private HashSet seenIds = new HashSet();
    /**
     * Id of the last status added, appended to the poll URL as since_id; null fetches the latest
     * 200 without a lower bound.
     */
    private String sinceId = null;

    /**
     * Names the one poller allowed to keep looping; volatile so a running loop sees a replacement
     * assigned on the event thread.
     */
    private volatile Thread pollThread = null;
    private JLabel statusLabel = null;

    public TwitterFeedFrame() {
        super("5KTwit");

        // window stuff
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(320, 240));

        // initialize components
        statusField = new JTextField(140);
        updateButton = new JButton("Update");
        preferencesButton = new JButton(new ImageIcon(getClass().getResource("/preferences.png")));
        charCountLabel = new JLabel(String.valueOf(140));

        // create input panel
        JPanel temp = new JPanel();
        temp.setLayout(new BorderLayout());
        temp.add(preferencesButton, BorderLayout.WEST);
        temp.add(statusField, BorderLayout.CENTER);
        temp.add(updateButton, BorderLayout.EAST);
        temp.add(charCountLabel, BorderLayout.SOUTH);

        // connect callbacks
        updateButton.addActionListener(this);
        // Enter in the field posts through this listener whether or not Update is enabled, so
        // actionPerformed checks the length itself.
        statusField.addActionListener(this);
        preferencesButton.addActionListener(this);
        statusField.getDocument().addDocumentListener(this);

        // add input panel
        add(temp, BorderLayout.NORTH);

        // create scrolling timeline
        timelinePanel = new JPanel();
        timelinePanel.setLayout(new BoxLayout(timelinePanel, BoxLayout.Y_AXIS));
        timelineScroll = new JScrollPane(timelinePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(timelineScroll, BorderLayout.CENTER);

        // create status bar
        statusLabel = new JLabel(" ");
        add(statusLabel, BorderLayout.SOUTH);

        // set default button
        getRootPane().setDefaultButton(updateButton);
    }

    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == preferencesButton) {
            showPreferences();
        } else {
            // send update
            String text = statusField.getText();
            // Text over 140 characters is neither sent nor cleared.
            if (text.length() <= 140) {
                String url = "http://twitter.com/statuses/update.xml";
                String polledSinceId = sinceId;
                // Posting runs on the event thread and blocks it until the response arrives; any
                // status elements in the response join the timeline like poll results.
                lastResponse = requestXml(url, text);
                renderTimeline();

                // the next poll still has to fetch what friends posted before ours
                sinceId = polledSinceId;

                // keep the text if it wasn't sent
                if (lastResponse != null) {
                    statusField.setText("");
                }
            }
        }
    }

    public void insertUpdate(DocumentEvent e) {
        updateCharCount();
    }

    public void removeUpdate(DocumentEvent e) {
        updateCharCount();
    }

    public void changedUpdate(DocumentEvent e) {
        updateCharCount();
    }

    private void updateCharCount() {
        // For example, 150 typed characters give -10, shown as is, and disable Update; exactly 140
        // gives 0 and keeps it enabled.
        int remaining = 140 - statusField.getText().length();

        charCountLabel.setText(String.valueOf(remaining));
        updateButton.setEnabled(remaining >= 0);
    }

    private void showPreferences() {
        // show preferences dialog
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // Stored values win; the in-memory ones are only defaults for when nothing is stored yet.
        username = prefs.get("5KTwit.user", username);
        password = prefs.get("5KTwit.password", password);

        PreferencesDialog pd = new PreferencesDialog(this, username, password);
        pd.pack();
        pd.setLocationRelativeTo(this);
        pd.setModal(true);
        // Because the dialog is modal, show blocks until actionPerformed hides it, so confirmed is
        // settled when read below.
        pd.show();

        if (pd.confirmed) {
            // store new username and password
            username = pd.usernameField.getText();
            password = pd.passwordField.getText();
            prefs.put("5KTwit.user", username);
            prefs.put("5KTwit.password", password);
            try {
                // A failed flush is ignored; the new values are already in use for this session.
                prefs.flush();
            } catch (Exception ex) {
            }
        }

        // discard previous state to force a full refresh
        sinceId = null;
        // Runs even after Cancel, so every visit to preferences reloads the whole timeline.
        seenIds.clear();
        timelinePanel.removeAll();

        // poll for our timeline
        statusField.requestFocus();
        // Assigning the new thread makes any earlier poll loop see a different pollThread and stop
        // after its current sleep.
        pollThread = new Thread(this);
        pollThread.start();
    }

    public void run() {
        // run serves two roles: on the event thread it is the render callback passed to
        // invokeAndWait; on any other thread it is the polling loop.
        if (SwingUtilities.isEventDispatchThread()) {
            // render Document
            renderTimeline();
        } else {
            // Poll in a loop that ends once another thread replaces this one,
            // e.g. after the user changes accounts.
            while (pollThread == Thread.currentThread()) {
                // request another timeline
                String url = "http://twitter.com/statuses/friends_timeline.xml?count=200";
                if (sinceId != null) {
                    url += "&since_id=" + sinceId;
                }
                // A null result is stored too, and renderTimeline then draws nothing for this
                // round.
                lastResponse = requestXml(url, null);

                try {
                    // Waits until renderTimeline has run, so this thread cannot replace
                    // lastResponse before it is drawn; then sleeps 3 × 60 × 1000 = 180000 ms,
                    // three minutes.
                    SwingUtilities.invokeAndWait(this);
                    Thread.sleep(3 * 60 * 1000);
                } catch (Exception e) {
                    // An interrupt during the sleep, or a failure in the render callback, ends
                    // polling for good.
                    break;
                }
            }
        }
    }

    private Document requestXml(String url, String content) {
        Document doc = null;

        try {
            // send request
            statusLabel.setText("Connecting");
            // The header value is the Base64 form of username, a colon and password, sent on every
            // request.
            String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
            URLConnection ucon = new URL(url).openConnection();
            ucon.setRequestProperty("Authorization", "Basic " + credentials);
            // Only posting passes content; writing the form body status=<UTF-8 URL-encoded text>
            // turns the request into a POST, while polling with null stays a GET.
            if (content != null) {
                ucon.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(ucon.getOutputStream());
                out.write("status=" + URLEncoder.encode(content, "UTF-8"));
                out.close();
            }

            // process returned XML without resolving external entities
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = ucon.getInputStream();
            doc = db.parse(is);
            is.close();
            statusLabel.setText(" ");
        } catch (Exception e) {
            // Any failure, network or parse, returns null and leaves the exception message in the
            // status bar; callers treat null as nothing to render.
            statusLabel.setText(e.getMessage());
        }

        return doc;
    }

    private void renderTimeline() {
        if (lastResponse != null) {
            NodeList nl = lastResponse.getElementsByTagName("status");
            // Walks from the last status to the first and inserts each at the top, so the panel
            // keeps the document's order with item 0 uppermost, and sinceId ends as the id of the
            // earliest-listed new status.
            for (int i = nl.getLength() - 1; i >= 0; i--) {
                Element status = (Element) nl.item(i);
                String id = getNodeText(status.getElementsByTagName("id"));
                if (!seenIds.contains(id)) {
                    // extract message
                    StringBuilder sb = new StringBuilder(getNodeText(status.getElementsByTagName("screen_name")));
                    sb.append(": ");
                    sb.append(getNodeText(status.getElementsByTagName("text")));

                    // display it
                    JEditorPane ep = new JEditorPane();
                    ep.setEditable(false);
                    // Only the &gt; and &lt; entities are turned back into characters; the rest of
                    // the text is shown as received.
                    ep.setText(sb.toString().replaceAll("&gt;", ">").replaceAll("&lt;", "<"));
                    ep.setToolTipText(getNodeText(status.getElementsByTagName("created_at")));
                    // Parity is taken before the id is added, so entries alternate white and light
                    // grey in the order they are added, starting with white.
                    ep.setBackground(seenIds.size() % 2 == 0 ? Color.WHITE :
                            new Color(0xEEEEEE));
                    timelinePanel.add(ep, 0);

                    seenIds.add(id);
                    sinceId = id;
                }
            }

            // fix UI
            processComponentEvent(null);
        }
    }

    protected void processComponentEvent(ComponentEvent e) {
        // process event
        if (e != null) {
            // A null event marks a direct call from renderTimeline, so only the resizing below
            // runs.
            super.processComponentEvent(e);
        }

        // keep timeline from getting wider than the viewport
        for (int i = 0; i < 3; i++) {
            // Three passes let the height settle: fixing the width rewraps the editor panes, which
            // changes the preferred height computed on the next pass.
            timelinePanel.invalidate();
            // Clearing the fixed size makes getPreferredSize compute from the layout again rather
            // than return the size set on the previous pass.
            timelinePanel.setPreferredSize(null);
            int height = timelinePanel.getPreferredSize().height;
            timelinePanel.setPreferredSize(new Dimension(
                    timelineScroll.getViewportBorderBounds().width, height));

            timelineScroll.validate();
        }
    }

    private static String getNodeText(NodeList nodes) {
        // Uses the first matching element, or an empty string when there is none, so a status
        // missing a field renders with a blank.
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent();
        } else {
            return "";
        }
    }

    public static void main(String[] args) {
        TwitterFeedFrame tff = new TwitterFeedFrame();
        tff.pack();
        tff.show();
        // Polling starts only from showPreferences, so opening it here also starts the first poll
        // thread.
        tff.showPreferences();
    }
}
