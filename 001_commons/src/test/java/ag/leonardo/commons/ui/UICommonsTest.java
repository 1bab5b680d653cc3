/*
 * Checks that after the workaround call, every menu check icon in the UIManager defaults is 0
 * pixels wide and 16 pixels high, so it takes no horizontal space.
 */
package ag.leonardo.commons.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class UICommonsTest {

    @Test
    void menuCheckIconsAreEmpty() {
        UICommons.applyUIWorkaroundForLEO2449();

        for (final String key : new String[] {"MenuItem.checkIcon", "Menu.checkIcon",
                "RadioButtonMenuItem.checkIcon", "CheckBoxMenuItem.checkIcon"}) {
            final Icon icon = UIManager.getIcon(key);
            // Passing the key as the assertion message makes a failure name the icon at fault.
            assertEquals(0, icon.getIconWidth(), key);
            assertEquals(16, icon.getIconHeight(), key);
        }
    }
}
