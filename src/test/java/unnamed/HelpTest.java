package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages from the main menu, a long page scrolling, and the ball gallery, where
 *  left/right step through the balls with their names and pictures. */
public class HelpTest extends IncaQTest
{
    @Test
    public void helpPagesAndBallGallery() throws Exception
    {
        startGame(null);
        select(3, 2);                           // help

        // how to play, controls, quest, balls, adventure, survival: each page's text, OK back to the list
        int[] pages = {7, 28, 6, 8, 9, 10};
        int[] bodies = {96, 97, 98, 99, 105, 106};
        for (int i = 0; i < pages.length; i++) {
            select(i, pages[i]);
            assertEquals(90 + i, Engine.menu.items[3]);
            assertEquals(bodies[i], Engine.menu.items[4]);
            if (i == 0) {                       // the long page scrolls
                assertTrue(Engine.menu.scrollLimit > 1);
                press(DOWN, () -> Engine.menu.scroll == 1);
                press(UP, () -> Engine.menu.scroll == 0);
            }
            if (i == 3) {                       // the gallery: 16 balls, wrapping, each with its text
                for (int k = 1; k <= 16; k++) {
                    final int ball = k % 16;
                    press(RIGHT, () -> Engine.menu.cursor == ball && Engine.menu.items[4] == Engine.menu.menuTextIds[ball]);
                }
                press(LEFT, () -> Engine.menu.cursor == 15 && Engine.menu.items[4] == 86);
                Thread.sleep(300);
                AnimationPlayer shown = new AnimationPlayer(Engine.ballSheet);
                shown.setAnimation(Engine.menu.buttonFrames[15] - 1, -1);
                assertSame(shown.getDef(), Engine.ballAnim.getDef());
            }
            press(LEFT_SOFT, () -> onScreen(2));
        }
        press(RIGHT_SOFT, () -> onScreen(0));
    }
}
