/*
 * Keeps up to 20 swimmer sprites on screen in static arrays shared by all callers: sprites holds
 * each slot's sprite id, or -1 when free, and positions holds its x and y. The constructor must
 * run before any static method because it builds those arrays. activate or spawn then fill slots,
 * update moves and animates them each tick, and draw paints each one from an eight-frame strip
 * image in GameFlow.images. updateEnabled decides from saved progress which ids may appear.
 */
package bkr;

import javax.microedition.lcdui.Graphics;

public final class SwimmerPool {

	/**
	 * Indexed by sprite id in activate, giving each of the 12 sprites a fixed starting spot.
	 */
	public static final int[][] slotPositions = {
            {3, 3}, {51, 3}, {104, 3}, {147, 3}, 
            {3, 40}, {3, 77}, {3, 114}, 
            {3, 151}, {147, 40}, {147, 77},
            {147, 114}, {147, 151}
        };
	
	// progress thresholds that unlock each swimmer
	public static byte[] unlockLevels = { 0, 3, 6, 9, 12, 16, 20, 24, 28, 32, 99, 99 };
	
	// the speeds our swimmers swim in
	public final byte[] speeds = { 1, 1, 3, 1, 1, 3, 1, 2, 3, 1, 2, 3 };

	public static int[][] positions;
	
	public static boolean[] enabled; 
	public static byte[] sprites;
	
	// animation frame counter
	public static byte frame = 0;
	public static int direction = 1;
	
	public SwimmerPool(GameCanvas game) {
		
		sprites = new byte[20];
		enabled = new boolean[12];
		positions = new int[20][];
		
		// no swimmers enabled at first
		for(int i=0;i<enabled.length;i++) {
			enabled[i] = false;
		}
		
		// no sprites placed at first
		for(int i=0;i<sprites.length;i++) {
			positions[i] = new int[2];
			positions[i][0] = 0;
			positions[i][1] = 0;
			sprites[i] = -1;
		}
	}
	
	public static void start() {
		GameFlow.initImages();
		GameFlow.loadLevelSelectImages();
	}
	
	/**
	 * check saved player progression and enable as many swimmers as player has earned
	 */
	public static void updateEnabled() {
		
		for(int i=0;i<10;i++) {
			// Any saved best score above zero enables all of ids 0 to 9 regardless of bonus.
			if(GameStore.getBestBonus() >= unlockLevels[i] || GameStore.getBestScore() > 0) {
				enabled[i] = true;
			} else {
				enabled[i] = false;
		
			}
		}
		
		enabled[11] = enabled[10] = false;
		
		if(GameStore.getBestScore() >= 1) {
			enable((byte) 10);
		}
		if(GameStore.getBestScore() == 2) {
			enable((byte) 11); 
		}
	}
	
	public static void enable(byte sprite) {
		enabled[sprite] = true;	
	}
	
	public static void draw(Graphics g) {
		
		for(int i=0;i<sprites.length;i++) {
			
			if(sprites[i] < 0) continue;
			
			// Each image is a strip of eight equal frames; the clip shows one frame and the image
			// is shifted left by whole frames. Example: width 160 gives fw 20, and frame 3 draws
			// the image at x-60, so columns 60 to 79 show.
			int fw = GameFlow.images[sprites[i]].getWidth() / 8;
			g.setClip(positions[i][0], positions[i][1], fw, GameFlow.images[sprites[i]].getHeight());
			g.drawImage(GameFlow.images[sprites[i]], positions[i][0]-(fw*frame), positions[i][1], Graphics.TOP|Graphics.LEFT);
		}
	}
	
	private static int nextSlot = 0;
	/**
	 * Returns the first free slot. When all slots are taken it overwrites the slot at nextSlot and
	 * moves nextSlot on, wrapping from 19 to 0, so older swimmers are replaced in turn.
	 */
	private static int allocSlot(byte sprite) {

		// try to get a free slot in our swimmers 
		for(int i=0;i<sprites.length;i++) {
			if(sprites[i] == -1) {
				sprites[i] = sprite;
				return i;
			}
		}
		
		// else pick the next slot
		sprites[nextSlot] = sprite;
		
		// update next slot for next activation
		int r = nextSlot;
		nextSlot = nextSlot == sprites.length-1 ? 0 : nextSlot+1;
		return r;
	}
	
	public static void clear() {
		// mark all slots free
		for(int i=0;i<sprites.length;i++) {
			sprites[i] = -1;
		}
	}
	
	
	public static void spawn(int x, int y) {

		byte seg = 0;
        
                // seg ends at the first id from 1 upward that is not enabled, or at 12. Example:
                // ids 1 to 3 enabled and 4 not gives seg 4, so the pick below is 0 to 3. The &
                // 0x7fff keeps the random value non-negative for the modulo.
                do {
                    seg++;
                } while (seg < 12 && enabled[seg]);

                seg = ((byte) ((GameCanvas.random.nextInt() & 0x7fff) % seg));// selected sprite id
	
		for(int i=0;i<sprites.length;i++) {
			if(sprites[i] == -1) {
				sprites[i] = seg;
				positions[i][0] = x;
				positions[i][1] = y;
				return;
			}
		}
	}
	
	public static void activate(byte sprite) {

		if(!enabled[sprite]) return;
		
		int idx = allocSlot(sprite);
		positions[idx][0] = slotPositions[sprite][0];
		positions[idx][1] = slotPositions[sprite][1];
	}
		
	public final void update() {
		
		direction = GameCanvas.random.nextInt() % 32 == 0 ? (direction * -1) : direction;
		// frame advances only on even frameCounter values and wraps from 7 to 0, matching the
		// eight frames draw expects.
		frame = ((GameCanvas.frameCounter & 1) == 0) ? (byte) (frame + 1) : frame;
		if (frame > 7) {
                    frame = 0;
                }
		
		if(GameFlow.images == null) return;
		
		for(int i=0;i<sprites.length;i++) {
			
			if(sprites[i] < 0) continue;
			
			// Even ids swim right and odd ids swim left. On leaving the screen a swimmer reappears
			// at the opposite edge at a random y from 0 to screenHeight-16, except in state 1,
			// where its slot is freed.
			if ((sprites[i] & 1) == 0) {
				
				positions[i][0] += speeds[sprites[i]];
				if(positions[i][0] >= GameCanvas.screenWidth) {
				
					positions[i][0] = -(GameFlow.images[sprites[i]].getWidth() / 8);
					positions[i][1] = (GameCanvas.random.nextInt() & 0x7fff) % (GameCanvas.screenHeight -15);
					if (GameCanvas.state == 1) {
						sprites[i] = -1; 
					}
				}
			} else {
			        
				positions[i][0] -= speeds[sprites[i]];
				if(positions[i][0] <= -(GameFlow.images[sprites[i]].getWidth() / 8)) {
				
					positions[i][0] = GameCanvas.screenWidth;
					positions[i][1] = (GameCanvas.random.nextInt() & 0x7fff) % (GameCanvas.screenHeight -15);
					if (GameCanvas.state == 1) {
						sprites[i] = -1; 
					}
				}
			}
			
			// random vertical drift
			positions[i][1] += ((sprites[i] & 1) == 0?-1 : 1) * (((GameCanvas.random.nextInt() & 1) == 0) ? direction: 0);
		}
	}
}
