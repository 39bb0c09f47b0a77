/*
 * Runs up to 20 particles, each an AnimationPlayer on one shared sprite sheet with its own speed.
 * init must run first to build the players. spawn takes the first free slot, updateAll moves and
 * animates each live particle by the elapsed game time, and drawAll renders them. states holds -1
 * for a free slot and otherwise an index into acceleration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This class implements a simple pool of created animation players, for particles.
 */
final class ParticlePool
{
    private static final int NUM_PARTICLES = 20;
    
    private static AnimationPlayer[] pool = new AnimationPlayer[NUM_PARTICLES];
    public static int[] states = new int[NUM_PARTICLES];

    private static int[] speedX = new int[NUM_PARTICLES];
    private static int[] speedY = new int[NUM_PARTICLES];

    private static final int[] acceleration = { 300 };
    
    public static void init(SpriteSheet sheet) {

        for(int i=0;i<NUM_PARTICLES;i++) {
            
            pool[i] = new AnimationPlayer(sheet);
            states[i] = -1;
        }
    }
    
    public static boolean spawn(String anim, int x, int y, int sx, int sy) {

        int id = -1;
 
        for(int i=0;i<NUM_PARTICLES;i++) {
            
            if(states[i] == -1) {
                
                id = i;
                break;
            }
        }
        
        // unable to spawn...
        if(id == -1) return false;

        states[id] = 0;
        
        speedX[id] = Engine.randomSpread(sx);
        speedY[id] = Engine.randomSpread(sy);

        pool[id].setPosition(x, y);
        pool[id].playByName(anim);
      
        return true;
    }

    public static void updateAll() {

        int delta = Engine.getDelta();

        for(int i=0;i<NUM_PARTICLES;i++) {
            
            if(states[i] == -1) continue;
            
            AnimationPlayer player = pool[i];
            player.advance(false);

            // Position uses the speed from before this step's acceleration. Example: speedY 200
            // and delta 50 move the particle down 10, then speedY grows by 15.
            int setX = (player.getX() + (speedX[i] * delta) / 1000);
            int setY = (player.getY() + (speedY[i] * delta) / 1000);
            
            speedY[i] += (acceleration[states[i]] * delta) / 1000;
            
            player.setPosition(setX, setY);
            
            // A particle exactly on a screen edge still counts as on screen. A slot is freed once
            // its animation ends, which makes getDef return null, or once the particle leaves
            // those bounds.
            boolean kill = ((setX < 0) || (setX > Engine.screenWidth) || (setY < 0) || (setY > Engine.screenHeight));

            // is finished or off screen?
            if ((pool[i].getDef() == null) || kill) {
                states[i] = -1;
            }
        }
    }

    /**
     * Draws all player particles to graphics context
     */
    
    public static void drawAll(Graphics g) {
        
        for(int i=0;i<NUM_PARTICLES;i++) {
            if(states[i] != -1) {
                pool[i].render(g);
            }
        }
    }
}
