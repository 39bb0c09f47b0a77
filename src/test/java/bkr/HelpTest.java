package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help: each topic opens its text page, a long one scrolls; About shows the
 *  credits, text 0, carrying the MIDlet-Version of the JAD. */
public class HelpTest
{
    @Test
    public void helpPagesScrollAndCreditsShowTheJadVersion() throws Exception
    {
        toMainMenu("MIDlet-Version: 2.3.7\n");

        // main menu "Help" (fourth item) -> topics 143..146 and About
        for (int i = 1; i <= 3; i++)
        {
            // Lambdas need an effectively final copy of the loop counter.
            final int c = i;
            press(DOWN, () -> GameMenu.cursor == c);
        }
        assertEquals(21, GameMenu.menuItems[GameMenu.cursor]);
        press(FIRE, () -> GameMenu.currentState == 30);

        int scrolled = 0;
        for (int topic = 0; topic < 4; topic++)
        {
            final int t = topic;
            // Topic 0 is already under the cursor, so press() sends no key for it.
            press(DOWN, () -> GameMenu.cursor == t);
            press(FIRE, () -> GameMenu.currentState == 3);
            // Topic n opens help text 147 + n.
            assertEquals(147 + topic, getInt(GameMenu.class, "helpTextId"));
            // a page longer than the screen scrolls down line by line to its last line, and up again
            int over = getInt(GameMenu.class, "maxScroll") - getInt(GameMenu.class, "visibleCount");
            for (int line = 1; line <= over; line++)
            {
                final int l = line;
                press(DOWN, () -> getInt(GameMenu.class, "scrollPos") == l);
            }
            if (over > 0)
            {
                scrolled++;
                // One step back up shows scrolling works in both directions.
                press(UP, () -> getInt(GameMenu.class, "scrollPos") == over - 1);
            }
            press(SOFT_RIGHT, () -> GameMenu.currentState == 30);
            // Going back leaves the cursor on the topic just read.
            assertEquals(topic, GameMenu.cursor);
        }
        // At least one topic must be long enough to scroll, or the scrolling was never exercised.
        assertTrue(scrolled > 0);

        // About: the credits with the version from the JAD in place of X.X.X
        press(DOWN, () -> GameMenu.cursor == 4);
        assertEquals(24, GameCanvas.gameMenu.helpItems[GameMenu.cursor]);
        press(FIRE, () -> GameMenu.currentState == 2);
        String credits = BitmapFont.getText(0);
        assertTrue(credits, credits.startsWith("Big Kahuna Reef\n\nVersion 2.3.7\n"));
        // the credits scroll up by themselves
        int y0 = getInt(GameCanvas.gameMenu, "scrollY");
        // The credits must move up more than 4 pixels within 2 s with no key pressed.
        assertTrue(waitFor(() -> getInt(GameCanvas.gameMenu, "scrollY") < y0 - 4, 2000));
        press(SOFT_RIGHT, () -> GameMenu.currentState == 30);
        press(SOFT_RIGHT, () -> GameMenu.currentState == 1);
    }
}
