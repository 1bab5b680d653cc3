/*
 * Replaces the check icon of four Swing menu item kinds in the global UIManager defaults with a
 * blank icon.
 */
package ag.leonardo.commons.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class UICommons {

    private UICommons() {
        /* empty */
    }

    /**
     * Changes the global look-and-feel defaults, so it affects menu components whose UI delegates
     * read these keys after the call.
     */
    public static void applyUIWorkaroundForLEO2449() {
        // LEO-2449 Workaround
        final Icon emptyIcon = buildEmptyIcon();
        UIManager.put("MenuItem.checkIcon", emptyIcon);
        UIManager.put("Menu.checkIcon", emptyIcon);
        UIManager.put("RadioButtonMenuItem.checkIcon", emptyIcon);
        UIManager.put("CheckBoxMenuItem.checkIcon", emptyIcon);
    }

    private static Icon buildEmptyIcon() {
        // Reports zero width, so no horizontal space is set aside for a check mark, while the
        // 16-pixel height still counts toward the item's height; it paints nothing.
        return new Icon() {
            @Override
            public int getIconWidth() {
                return 0;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Nothing to do
            }
        };
    }
}
