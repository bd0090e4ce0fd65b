/*
 * Collects a username and password in a dialog and records whether OK or Cancel closed it. The
 * caller passes in the current values, makes the dialog modal and shows it, then reads confirmed
 * and the two public fields once it is hidden. Both buttons share actionPerformed, which sets
 * confirmed and hides the dialog.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

final class PreferencesDialog extends JDialog implements ActionListener {
    public final JTextField usernameField;
    public final JPasswordField passwordField;
    private final JButton okButton;

    /**
     * Stays false if the window's own close control dismisses the dialog, since no action event
     * fires then.
     */
    public boolean confirmed = false;

    public PreferencesDialog(JFrame owner, String username, String password) {
        super(owner, "Preferences");

        // initialize components
        usernameField = new JTextField(username, 10);
        passwordField = new JPasswordField(password, 10);

        // create data panel
        JPanel temp = new JPanel();
        temp.setLayout(new GridLayout(2, 2, 5, 5));
        temp.add(new JLabel("Username:"));
        temp.add(usernameField);
        temp.add(new JLabel("Password:"));
        temp.add(passwordField);
        
        // add data panel
        add(temp, BorderLayout.CENTER);

        // create button panel
        temp = new JPanel();
        okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        temp.add(cancelButton);
        temp.add(okButton);

        // connect callbacks
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        add(temp, BorderLayout.SOUTH);
        // Pressing Enter in either field clicks OK, so Enter confirms.
        getRootPane().setDefaultButton(okButton);
    }

    public final void actionPerformed(ActionEvent ae) {
        // Cancel is the only other registered source, so it sets false here.
        confirmed = ae.getSource() == okButton;
        hide();
    }
}
