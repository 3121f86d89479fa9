/*
 * Shows an always-on-top dialog giving the path of a saved language file in a read-only field,
 * with instructions for translating it and mailing it back. buildUi must be called after
 * construction to size the dialog and install the panel. The Translate and Submit buttons appear
 * only when the desktop supports editing or opening files, or composing mail. Each getter creates
 * its component once and caches it in a field.
 */
package app;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class TranslationDialog extends JDialog {
  private static final String TITLE = "Translation";
  private static final String TRANSLATE_LABEL = "Translate";
  private static final String SUBMIT_LABEL = "Submit";
  private static final String SAVED_MESSAGE = "<html>Language file has been saved to:</html>";
  private static final String INSTRUCTIONS = "<html>Translate and submit it to contact@acme.example.<br><i><u>Note:</u> The file is a txt file in UTF-8 format.</i><br>Thanks in advance for your time !</html>";
  /**
   * Template for the mailto scheme-specific part, where %s receives the file's absolute path; the
   * three-argument URI constructor quotes characters such as spaces.
   */
  private static final String MAIL_FORMAT = "contact@acme.example?SUBJECT=Acme tool trad&BODY=Please attach the trad file: %s.";
  private static final String MAIL_FAILED_MESSAGE = "Please submit trad file to: contact@acme.example";

  private final File file;
  private JPanel panel;
  private JTextField pathField;
  private JButton translateButton, submitButton;

  public final void buildUi() {
    setSize(347, 165);
    setTitle(TITLE);
    setAlwaysOnTop(true);
    setContentPane(getPanel());

    setLocationRelativeTo(null);
  }

  /**
   * Lays out a two-column grid. Row 0 holds the saved message, row 1 the path field and row 2 the
   * instructions, each spanning both columns. Row 3 puts Translate on the left and Submit on the
   * right.
   */
  private JPanel getPanel() {
    if (this.panel == null) {
      GridBagConstraints submitConstraints = new GridBagConstraints();
      submitConstraints.gridx = 1;
      submitConstraints.weightx = 1.0;
      submitConstraints.gridy = 3;
      GridBagConstraints translateConstraints = new GridBagConstraints();
      translateConstraints.gridx = 0;
      translateConstraints.weightx = 1.0;
      translateConstraints.gridy = 3;
      GridBagConstraints instructionsConstraints = new GridBagConstraints();
      instructionsConstraints.gridx = 0;
      instructionsConstraints.fill = GridBagConstraints.HORIZONTAL;
      instructionsConstraints.gridwidth = 2;
      instructionsConstraints.gridy = 2;
      JLabel instructionsLabel = new JLabel();
      instructionsLabel.setText(INSTRUCTIONS);
      GridBagConstraints pathConstraints = new GridBagConstraints();
      pathConstraints.fill = GridBagConstraints.HORIZONTAL;
      pathConstraints.gridy = 1;
      pathConstraints.weightx = 1.0;
      pathConstraints.gridwidth = 2;
      pathConstraints.gridx = 0;
      GridBagConstraints savedConstraints = new GridBagConstraints();
      savedConstraints.gridx = 0;
      savedConstraints.fill = GridBagConstraints.HORIZONTAL;
      savedConstraints.gridwidth = 2;
      savedConstraints.gridy = 0;
      JLabel savedLabel = new JLabel();
      savedLabel.setText(SAVED_MESSAGE);
      this.panel = new JPanel();
      this.panel.setLayout(new GridBagLayout());
      this.panel.add(savedLabel, savedConstraints);
      this.panel.add(getPathField(), pathConstraints);
      this.panel.add(instructionsLabel, instructionsConstraints);
      // Without desktop support neither button is added, leaving only the three informational
      // rows.
      if (Desktop.isDesktopSupported()) {
        Desktop desktop = java.awt.Desktop.getDesktop();
        // Translate is shown if either action exists, because its listener tries edit first and
        // falls back to open.
        if (desktop.isSupported(Desktop.Action.EDIT) || desktop.isSupported(Desktop.Action.OPEN)) {
          this.panel.add(getTranslateButton(), translateConstraints);
        }
        if (desktop.isSupported(Desktop.Action.MAIL)) {
          this.panel.add(getSubmitButton(), submitConstraints);
        }
      }
    }

    return this.panel;
  }

  private JTextField getPathField() {
    if (this.pathField == null) {
      this.pathField = new JTextField();
      // Read-only so the path can be selected and copied but not changed.
      this.pathField.setEditable(false);
      this.pathField.setText(this.file.getAbsolutePath());
    }
    return this.pathField;
  }

  private JButton getTranslateButton() {
    if (this.translateButton == null) {
      this.translateButton = new JButton();
      this.translateButton.setText(TRANSLATE_LABEL);
      // Editing is preferred: a successful edit returns early, while a failure or missing EDIT
      // support falls through to opening the file. Errors from both attempts are swallowed, so a
      // click may do nothing visible.
      this.translateButton.addActionListener((e) -> {
        Desktop desktop = java.awt.Desktop.getDesktop();
        try {
          if (desktop.isSupported(Desktop.Action.EDIT)) {
            desktop.edit(this.file);
            return;
          }
        }
        catch (Throwable err) {
        }

        try {
          if (desktop.isSupported(Desktop.Action.OPEN)) {
            desktop.open(this.file);
          }
        }
        catch (Throwable err) {
        }
      });
    }

    return this.translateButton;
  }

  private JButton getSubmitButton() {
    if (this.submitButton == null) {
      this.submitButton = new JButton();
      this.submitButton.setText(SUBMIT_LABEL);
      this.submitButton.addActionListener((e) -> {
        Desktop desktop = java.awt.Desktop.getDesktop();
        try {
          // The whole string becomes the scheme-specific part, so the query after the address
          // carries the subject and a body that includes the path.
          String url = String.format(MAIL_FORMAT, this.file.getAbsolutePath());
          desktop.mail(new URI("mailto", url, null));
        }
        catch (Throwable err) {
          // Any failure, whether a malformed URI or no mail client, falls back to a message saying
          // where to send the file.
          JOptionPane.showMessageDialog(this, MAIL_FAILED_MESSAGE);
        }
      });
    }

    return this.submitButton;
  }

  /**
   * Only stores the file; no components exist until buildUi runs.
   */
  public TranslationDialog(File file) {
    this.file = file;
  }
}
