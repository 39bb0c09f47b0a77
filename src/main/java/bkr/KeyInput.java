/*
 * Collects key presses into one static bit mask for the game to poll. Each handleKey call ORs in
 * the bits for the raw key code and for the game action the canvas maps that key to. Bits stay set
 * until clearKeys runs, so every hasKey check sees a press until then. A KeyInput must be
 * constructed first, because its constructor stores the canvas that handleKey asks for game
 * actions.
 */
package bkr;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {
    private static int keyState = 0;
    private static GameCanvas canvas;
    
    /**
     * Only sets the shared static canvas; the instance holds no state of its own, and a later
     * construction replaces the canvas for every caller.
     */
    public KeyInput(GameCanvas canvas) {
       KeyInput.canvas = canvas;
    }
    
    public static void clearKeys() {
        keyState = 0;
    }

    public static void handleKey(int key) {

        // key codes and game actions are collected as separate bits, game actions differ between devices
        int ga = 0;
        
        // Any RuntimeException leaves ga at 0, so only the raw key code bits get set; this
        // includes the NullPointerException thrown when no KeyInput has been built yet.
        try {
            ga = canvas.getGameAction(key);
        } catch (RuntimeException e) {
        	
        }
        
        switch (key) {
            
            case -8: keyState |= SHIFT_PRESSED; break;

            // soft keys count only when the device maps no game action on them
            case -7: if(ga == 0) { keyState |= SOFT_R; } break;
            case -6: if(ga == 0) { keyState |= SOFT_L; } break;

            case Canvas.KEY_POUND: keyState |= POUND_PRESSED; break;
            case Canvas.KEY_STAR: keyState |= STAR_PRESSED; break;
            case Canvas.KEY_NUM0: keyState |= NUM0_PRESSED; break;
            case Canvas.KEY_NUM1: keyState |= NUM1_PRESSED; break;

            // number pad also works as a dpad
            case Canvas.KEY_NUM2: keyState |= (UP_PRESSED | NUM2_PRESSED); break; 
            case Canvas.KEY_NUM3: keyState |= NUM3_PRESSED; break;
            case Canvas.KEY_NUM4: keyState |= (LEFT_PRESSED | NUM4_PRESSED); break;
            case Canvas.KEY_NUM5: keyState |= (FIRE_PRESSED | NUM5_PRESSED); break;
            case Canvas.KEY_NUM6: keyState |= (RIGHT_PRESSED | NUM6_PRESSED); break;
            case Canvas.KEY_NUM7: keyState |= NUM7_PRESSED; break;
            case Canvas.KEY_NUM8: keyState |= (DOWN_PRESSED | NUM8_PRESSED); break;
            case Canvas.KEY_NUM9: keyState |= NUM9_PRESSED; break;
        }
        
        // game actions from keys other than the number pad also set a separate flag
        switch(ga) {
        
        	// Example: NUM2 on a device that maps it to UP sets UP_PRESSED and NUM2_PRESSED in the
        	// first switch and nothing new here. A separate dpad key mapped to UP sets UP_PRESSED
        	// and G_UP_PRESSED, which lets callers tell the two apart.
        	case Canvas.UP: keyState|= UP_PRESSED; if(key != Canvas.KEY_NUM2) { keyState|= G_UP_PRESSED; } break;
        	case Canvas.LEFT: keyState|= LEFT_PRESSED; if(key != Canvas.KEY_NUM4) { keyState|= G_LEFT_PRESSED; } break;
        	case Canvas.RIGHT: keyState|= RIGHT_PRESSED; if(key != Canvas.KEY_NUM6) { keyState|= G_RIGHT_PRESSED; } break;
        	case Canvas.DOWN: keyState|= DOWN_PRESSED; if(key != Canvas.KEY_NUM8) { keyState|= G_DOWN_PRESSED; } break;
        	case Canvas.FIRE: keyState|= FIRE_PRESSED; if(key != Canvas.KEY_NUM5) { keyState|= G_FIRE_PRESSED; } break;
        	
        	case Canvas.GAME_A: keyState|= GAME_A_PRESSED; break;
        	case Canvas.GAME_B: keyState|= GAME_B_PRESSED; break;
        	case Canvas.GAME_C: keyState|= GAME_C_PRESSED; break;
        	case Canvas.GAME_D: keyState|= GAME_D_PRESSED; break;
        }
    }

    // returns the pressed bits of the given mask
    public static final int hasKey(int k) {
        // The result is the masked bits, not a boolean, so test it against 0; a mask that includes
        // SHIFT_PRESSED yields a negative result.
        return (keyState & k);
    }

    // dpad
    public static final int UP_PRESSED = 1 << 0;
    public static final int DOWN_PRESSED = 1 << 1;    
    public static final int LEFT_PRESSED = 1 << 2;    
    public static final int RIGHT_PRESSED = 1 << 3;   
    public static final int FIRE_PRESSED = 1 << 4;

    // keypad
    public static final int STAR_PRESSED = 1 << 5;
    public static final int NUM0_PRESSED = 1 << 6;
    public static final int POUND_PRESSED = 1 << 7;        
    public static final int NUM1_PRESSED = 1 << 8;
    public static final int NUM2_PRESSED = 1 << 9;
    public static final int NUM3_PRESSED = 1 << 10;
    public static final int NUM4_PRESSED = 1 << 11;
    public static final int NUM5_PRESSED = 1 << 12;
    public static final int NUM6_PRESSED = 1 << 13;
    public static final int NUM7_PRESSED = 1 << 14;
    public static final int NUM8_PRESSED = 1 << 15;
    public static final int NUM9_PRESSED = 1 << 16;

    // soft keys
    public static final int SOFT_L = 1 << 17;
    public static final int SOFT_R = 1 << 18;
    
    // game actions not coming from the number pad
    public static final int G_UP_PRESSED = 1 << 20;
    public static final int G_DOWN_PRESSED = 1 << 21;
    public static final int G_LEFT_PRESSED = 1 << 22;
    public static final int G_RIGHT_PRESSED = 1 << 23;
    public static final int GAME_A_PRESSED = 1 << 24;    
    public static final int GAME_B_PRESSED = 1 << 25;    
    public static final int GAME_C_PRESSED = 1 << 26;    
    public static final int GAME_D_PRESSED = 1 << 27;    
    public static final int G_FIRE_PRESSED = 1 << 28;

    /**
     * Uses bit 31, the sign bit of an int, so keyState is negative while this bit is set.
     */
    public static final int SHIFT_PRESSED = 1 << 31;
}
