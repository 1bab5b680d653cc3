package ag.leonardo.licensefacade.internal.ui.dialogs;

import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.api.util.LicenseServiceMessages;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Modal dialog listing the startup warnings, each with its own "Don't show again" check box.
 */
public final class StartupWarningDialog {

    private StartupWarningDialog() {}

    /**
     * Shows the warnings over {@code owner} and waits until the dialog is closed.
     *
     * @return the warnings whose "Don't show again" box was ticked.
     */
    public static Set<StartupWarning> show(final Component owner, final List<StartupWarning> warnings) {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Insertion order keeps the boxes in the order of the warnings. Equal warnings share one
        // entry, so only the last box for them is read.
        final Map<StartupWarning, JCheckBox> boxes = new LinkedHashMap<>();
        for (final StartupWarning warning : warnings) {
            // Zero rows and 45 columns: the columns fix the width, and the height follows the
            // wrapped text.
            final JTextArea message = new JTextArea(warning.message(), 0, 45);
            message.setEditable(false);
            // Not opaque, so the text sits on the dialog's background like a label.
            message.setOpaque(false);
            message.setLineWrap(true);
            message.setWrapStyleWord(true);
            message.setBorder(BorderFactory.createEmptyBorder());
            message.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Lays the text out at its column width first, so that the wrapped height is packed.
            message.setSize(message.getPreferredSize().width, Short.MAX_VALUE);
            final JCheckBox box = new JCheckBox(LicenseServiceMessages.format("license.startup.dialog.dontShowAgain"));
            box.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(message);
            panel.add(box);
            panel.add(Box.createVerticalStrut(12));
            boxes.put(warning, box);
        }
        // showMessageDialog blocks until the dialog is closed, however it is closed. The boxes are
        // therefore read only after the user is done.
        JOptionPane.showMessageDialog(owner, panel,
            LicenseServiceMessages.format("license.startup.dialog.title"), JOptionPane.WARNING_MESSAGE);
        // The result is an unordered set, and it is empty when no box was ticked.
        return boxes.entrySet().stream()
            .filter(entry -> entry.getValue().isSelected())
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }
}
