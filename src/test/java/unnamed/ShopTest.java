package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The upgrade shop between temples: reached by finishing the last stage of the first temple
 *  (cheat keys clear the board) and reading the next temple's help page. Buying pays the price
 *  and equips the ball in the first free slot, selling refunds it; too few coins or no free slot
 *  show their messages and change nothing. */
public class ShopTest extends IncaQTest
{
    @BeforeClass
    public static void toTheShop() throws Exception
    {
        // With cheats off the key sequence below does nothing, and the wait for the help page then
        // fails.
        startGame("Cheats: true\n");

        // a player at the fifth stage of the first temple: play, temples, the first temple
        Engine.templeProgress = 4;
        press(FIRE, () -> onScreen(15));
        press(DOWN, () -> Engine.menu.selected == 1);
        press(FIRE, () -> onScreen(22));
        press(FIRE, () -> Engine.game != null && Engine.menu.items == null);
        assertTrue(waitFor(() -> Engine.game.mode == 2 && Engine.adventureStage == 4, 20000));
        // Gives the stage a second to start before the cheat keys are typed.
        Thread.sleep(1000);
        for (char c : "7822#3278#".toCharArray()) { // full ammo, clear the board
            tap(c);
            Thread.sleep(100);
        }
        assertTrue(waitFor(() -> onScreen(31), 15000)); // the second temple's help
        assertEquals(1, Engine.templeIndex);
        press(LEFT_SOFT, () -> onScreen(20));
        // Every test starts with the frame on row 0, column 0; a test that moves the frame moves
        // it back there before it ends.
        assertEquals(0, Engine.menu.scroll);
        assertEquals(0, Engine.menu.cursor);
    }

    @Before
    public void emptySlots()
    {
        // The tests share one shop session and run in any order, so each one frees all three slots
        // and sets its own coins.
        Engine.slots[0] = Engine.slots[1] = Engine.slots[2] = 0;
    }

    /** Moves the shop's frame to a row (0, 1: upgrades, 2: slots) and column. */
    static void to(int row, int col) throws Exception
    {
        // Rows first, then columns, one key at a time; each press waits until the frame reaches
        // the next index.
        while (Engine.menu.scroll != row) {
            final int next = Engine.menu.scroll + (Engine.menu.scroll < row ? 1 : -1);
            press(next > Engine.menu.scroll ? DOWN : UP, () -> Engine.menu.scroll == next);
        }
        while (Engine.menu.cursor != col) {
            final int next = Engine.menu.cursor + (Engine.menu.cursor < col ? 1 : -1);
            press(next > Engine.menu.cursor ? RIGHT : LEFT, () -> Engine.menu.cursor == next);
        }
    }

    /** Asks to buy or sell at the frame and answers "yes". */
    static void trade(int screenAfter) throws Exception
    {
        press(LEFT_SOFT, () -> onScreen(21));
        press(LEFT_SOFT, () -> onScreen(screenAfter));
    }

    @Test
    public void buyingEquipsTheBallAndIsSaved() throws Exception
    {
        final int coins = Engine.coins = 300;
        to(0, 1);                               // the second upgrade: 150
        press(LEFT_SOFT, () -> onScreen(21));
        press(RIGHT_SOFT, () -> onScreen(20));  // no
        assertEquals(coins, Engine.coins);
        trade(20);
        assertEquals(coins - 150, Engine.coins);
        assertArrayEquals(new int[] {24, 0, 0}, Engine.slots);
        to(0, 0);                               // the first: 100, into the next free slot
        trade(20);
        assertEquals(coins - 250, Engine.coins);
        assertArrayEquals(new int[] {24, 8, 0}, Engine.slots);
        to(0, 2);                               // the third is not for sale before the third temple
        assertTrue(waitFor(() -> (Engine.menu.flags & 0x10) != 0, 1000));
        // Asking for the closed upgrade leaves the frame and the shop screen as they were; the
        // sleep gives a wrong screen change time to show.
        press(LEFT_SOFT, () -> Engine.menu.cursor == 2);
        Thread.sleep(300);
        assertTrue(onScreen(20));
        to(0, 0);

        // Setting -1 first proves that load() read the coins and start items back from the saved
        // data.
        Engine.coins = -1;
        Engine.startItems[0] = -1;
        load();
        assertEquals(coins - 250, Engine.coins);
        assertArrayEquals(new int[] {24, 8, 0}, Engine.startItems);
        assertArrayEquals(new int[] {24, 8, 0}, Engine.slots);
    }

    @Test
    public void tooFewCoinsBuyNothing() throws Exception
    {
        // One coin short of the first upgrade, which costs 100.
        Engine.coins = 99;
        trade(23);                              // not enough coins
        // The two refusals differ in the message at items[4]: 61 here, 62 when no slot is free.
        assertEquals(61, Engine.menu.items[4]);
        assertEquals(99, Engine.coins);
        assertArrayEquals(new int[] {0, 0, 0}, Engine.slots);
        press(LEFT_SOFT, () -> onScreen(20));
    }

    @Test
    public void sellingRefundsThePrice() throws Exception
    {
        Engine.slots[1] = 24;
        Engine.coins = 10;
        to(2, 1);
        trade(20);
        // 10 coins plus the refund of 150 for the second upgrade's ball = 160.
        assertEquals(160, Engine.coins);
        assertArrayEquals(new int[] {0, 0, 0}, Engine.slots);
        // Selling also clears the start items, so the sale is saved.
        assertArrayEquals(new int[] {0, 0, 0}, Engine.startItems);
        to(2, 0);                               // an empty slot: nothing to sell
        press(LEFT_SOFT, () -> Engine.menu.cursor == 0);
        Thread.sleep(300);
        assertTrue(onScreen(20));
        to(0, 0);
    }

    @Test
    public void fullSlotsBuyNothing() throws Exception
    {
        Engine.slots[0] = Engine.slots[1] = Engine.slots[2] = 8;
        Engine.coins = 1000;
        trade(24);                              // no free slot
        assertEquals(62, Engine.menu.items[4]);
        assertEquals(1000, Engine.coins);
        press(LEFT_SOFT, () -> onScreen(20));
    }
}
