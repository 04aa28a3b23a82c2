/*
 * Runs the game's scripted sequences, tracks key input as bitmasks, keeps a 512-byte save block in
 * a record store, and draws a scrolling text screen, all through static state shared with the rest
 * of the game. Key events map each key code to one bit and OR it into the pressed, new and held
 * masks, and the is-key queries test those masks. Each tick, runScripts walks every active
 * animation's byte tracks, moves the camera or actors toward keyframe targets and carries out
 * commands that change modes, timers, flags and text. drawMenuScreen renders the text screen one
 * frame at a time and leaves it on an exit key.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Listener, Runnable {
	private static Sprite font;
	public static Sprite[] sprites;
	private static Graphics graphics;
	public static int screen;
	public static int prevScreen;
	public static long frameStartTime;
	public static boolean running;
	public static int camX;
	public static int camY;
	public static int levelId;
	public static int checkpoint;
	public static int lives;
	public static int score;
	public static int health;
	public static int frameCount;
	public static int baseIndex;
	public static boolean soundEnabled;
	static int loadStep;
	private static int messageTimer;
	private static String pendingText;
	public static int[][] levelTable;
	public static int selectedItem;
	public static int[] menuItems;
	public static boolean needsRepaint;
	public static long pauseTime;
	public static long elapsedTime;
	public static int menuIndex;
	private static int inputMode;
	public static int menuCount;
	public static int animTimer;
	public static int alpha;
	public static int actionTimer;
	private static boolean loading;
	public static Actor player;
	private static int objectCapacity;
	private static Actor[] extras;
	private static int extraCount;
	private static int mapWidth;
	private static int mapHeight2;
	private static int pageOffset;
	/**
	 * One entry per animation, and in it one byte script per track; frameLengths holds each
	 * track's current read offset and animState holds the animation's frame counter, negative
	 * while the animation is stopped.
	 */
	private static byte[][][] frameData;
	private static short[] animIds;
	private static short[] animState;
	private static int[][] frameLengths;
	private static boolean busy;
	private static boolean confirmed;
	private static boolean controlsLocked;
	/**
	 * Quick-time prompt state: [0] is the accepted key mask, [1] is the result (0 none, 1 correct
	 * key, 2 other digit), and [2] is the bit index that selects the prompt animation from
	 * timings.
	 */
	private static int[] cursorState;
	/**
	 * Indexed by command minus 100, it gives how many bytes a command of 100 or more occupies; a
	 * negative entry ends runScripts for the tick.
	 */
	private static int[] jumpTable;
	private static int[] timings;
	public static Actor activeActor;
	static byte[] saveData;
	/**
	 * Used as a set of progress flags: setFlags only ORs in the low 16 bits, and isFlagClear tests
	 * them.
	 */
	private static int checksum;
	private static int keysDown;
	private static int keysPressed;
	private static int keysHeld;
	private static int keysNew;
	private static int keysReleased;
	private static int keysUpBits;
	private static int lastKeyState;
	private static int repeatCount;
	private static boolean keyLock;
	public static boolean fireTrigger;
	public static boolean fireHeld;
	private static int bannerY;
	private static String footerText;
	private static int markerIndex;
	private static int scoreStep;
	private static int bannerW;
	private static int bannerH;
	private static Image bannerImage;
	private static Graphics bannerGraphics;
	private static boolean bannerDirty;
	private static int[] lineOffsets;
	private static int lineCount;
	private static boolean effectsEnabled;

 	/**
 	 * Advances every running animation by one frame. busy is set when command 36/39 opens a text
 	 * range, and while it holds, no script moves.
 	 */
 	private static void runScripts() {
		if (busy) {
			return;
		}
		// set by commands 34-36; such a command only runs when that actor is missing
		Actor scopedActor = null;
		// Holding the 131072 key during a locked sequence sets confirmed, which silences later
		// sound and text commands, and it stops the current sound.
		if (isKeyHeld(131072) && controlsLocked) { confirmed = true; if (isPlayingSound()) { releaseSound(); } }
		for (int i = 0; i < animIds.length; i++) {
			if (animState[i] >= 0) {
				boolean finished = true;
				byte[][] scripts = frameData[i];
				// Post-increment, so this tick works on the old frame value and the next tick sees
				// it plus one.
				short frame = animState[i]++;
				for (int j = 0; j < scripts.length; j++) {
					Actor obj = null;
					byte[] script = scripts[j];
					// A track runs until its offset reaches the last two bytes. Byte 0 is the
					// track type, and types 2 and 3 carry a little-endian actor id in bytes 2-3.
					if (frameLengths[i][j] < script.length - 2) {
						byte type = script[0];
						switch (type) {
						case 2: // '\002'
							obj = findActorById((script[2] & 0xff) + ((script[3] & 0xff) << 8));
							break;

						case 3: // '\003'
							short id = (short) ((script[2] & 0xff) + ((script[3] & 0xff) << 8));
							// Packs id, animation and track into one key, for example id 5, i 2, j
							// 1 gives 327680 + 512 + 1 = 328193. This stays unique only while i
							// and j are below 256.
							int uid = (id << 16) + (i << 8) + j;
							obj = null;
							for (int n=0; n<extraCount; n++) {
								if (extras[n] != null && extras[n].scriptId == uid) {
									obj = extras[n];
									break;
								}
							}
							if (obj == null) {
								player.spawn(0, id, 0, 200);
								obj = Actor.lastSpawned;
								Actor.lastSpawned = null;
								obj.scriptId = uid;
								obj.visible = false;
								// When extras is full, the new actor is not stored, so the search
								// above cannot find it on a later frame.
								if (extraCount < objectCapacity) {
									extras[extraCount++] = obj;
								}
							}
							break;

						default:
							break;
						}
						int off = frameLengths[i][j];
int x = 0;
int y = 0;
short val3 = -1;
						// Each block starts with a 2-byte keyframe number val2 and a 1-byte
						// command count, then the commands.
						short val2 = (short) ((script[off] & 0xff) + ((script[off + 1] & 0xff) << 8));
						off += 2;
						int count = script[off++];
						for (int k = 0; k < count; k++) {
							byte cmd = script[off++];
							// For these commands off always advances by the table size, whether or
							// not the command ran this frame.
							if (cmd >= 100) {
								// arguments are read from a copy of the offset; the table gives their size
								int pos = off;
								int jump = getJumpTarget(cmd);
								// Command 106 runs on every frame of its block, so it can poll
								// keys before the keyframe. All others run only on the keyframe
								// itself.
								if (frame == val2 || cmd == 106) {
									switch (cmd) {
									case 100: // 'd'
									{
										short id = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
										pos += 2;
										short x2 = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
										pos += 2;
										short y2 = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
										findActorById(id).setPosition(x2, y2);
										break;
									}
									case 102: // 'f'
										if (!confirmed) { playSoundEffect((short)((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8))); }
										break;
									case 103: // 'g'
										releaseSound();
										break;
									case 105: // 'i'
									{
int dir = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
cursorState[0] = dir;
int dir2 = 0;
while ((cursorState[0] >> dir2) > 1) ++dir2;
// Adds the bit that keyCodeToMask gives for key codes 1-5 to the matching digit bit, so either key
// answers the prompt.
if (cursorState[0] == 32) { cursorState[0] = 32 + 65536; } else if (cursorState[0] == 4) { cursorState[0] = 4 + 16384; } else if (cursorState[0] == 16) { cursorState[0] = 16 + 4096; } else if (cursorState[0] == 64) { cursorState[0] = 64 + 8192; } else if (cursorState[0] == 256) { cursorState[0] = 256 + 32768; }
cursorState[2] = dir2;
cursorState[1] = 0;
if (activeActor == null) {
// The prompt actor is spawned only once, with its animation taken from timings for this bit index,
// and it stays until the prompt ends.
player.spawn(12, 9, timings[dir2], 302);
activeActor = Actor.lastSpawned;
activeActor.visible = false;
}
										break;
									}
									case 106: // 'j'
									{
int val = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
pos += 2;
int missVal = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
// Only the first press before the keyframe counts. The accepted key shows animation +1, and any
// other digit 2-9 (mask 1020) shows +2.
if (frame < val2) {
if (isKeyHeld(cursorState[0]) && cursorState[1] == 0) {
cursorState[1] = 1;
activeActor.setAnim(timings[cursorState[2]] + 1);
} else if (isKeyHeld(1020) && cursorState[1] == 0) {
cursorState[1] = 2;
activeActor.setAnim(timings[cursorState[2]] + 2);
}
}
// At the keyframe, a hit jumps to animation val and anything else to missVal. With neither set, a
// missed prompt calls setMode(12). Every path returns, so no other script runs for the rest of
// this tick.
if (frame == val2) {
if (cursorState[1] == 1 && val > 0) {
resetAnimations();
startAnim(indexOfId(val));
cursorState[0] = 0;
return;
}
if (cursorState[1] != 1 && missVal > 0) {
if (cursorState[1] == 0) { activeActor.setAnim(timings[cursorState[2]] + 2); }
resetAnimations();
startAnim(indexOfId(missVal));
cursorState[0] = 0;
return;
}
if (val <= 0 && missVal <= 0) {
if (cursorState[1] == 0) {
setMode(12);
}
activeActor = null;
return;
}
}
										break;
									}
									case 107: // 'k'
									{
int idx = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
pos += 2;
int dur = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
// The message text comes from string table 1 + baseIndex and stays for dur ticks of messageTimer.
pendingText = getString(1 + baseIndex, idx);
messageTimer = dur;
										break;
									}
									default:
										break;
									}
								}
								if (jump < 0) {
									return;
								}
								off += jump;
							} else {
								switch (cmd) {
								case 11: // '\013'
								case 12: // '\f'
								case 21:
								case 31:
								case 41: // ')'
								{
									short x3 = (short) ((script[off] & 0xff) + ((script[off + 1] & 0xff) << 8));
									off += 2;
									short y3 = (short) ((script[off] & 0xff) + ((script[off + 1] & 0xff) << 8));
									off += 2;
	                                // Before and on the keyframe, the block's point becomes the
	                                // target for interpolation, and val3 remembers its frame.
	                                if (frame <= val2) {
		                                x = x3;
		                                y = y3;
		                                // Command 12 offsets the point by 64 and 54, so the target
		                                // is treated as the centre of the view.
		                                if (cmd == 12) {
			                                x -= 64;
			                                y -= 54;
			                            }
		                                // Commands 11 and 12 keep a 128 by 108 view inside the
		                                // map, for example x 900 on a 960-wide map clamps to 832.
		                                if (cmd == 11 || cmd == 12) {
		                                	if (x < 0) {
		                                		x = 0;
		                                	} else if (x > mapWidth - 128) {
		                                		x = mapWidth - 128;
		                                	}
		                                	if (y < 0) {
		                                		y = 0;
		                                	} else if (y > mapHeight2 - 108) {
		                                		y = mapHeight2 - 108;
		                                	}
		                                }
 		                                val3 = val2;
                                    }
                                    // On a spawned actor's first keyframe at frame 0, the actor is
                                    // placed at the point at once instead of gliding there.
                                    if (type == 3 && frame == 0 && val2 == 0) {
                                    	obj.posX = x3;
                                    	obj.posY = y3;
                                    }
									continue;
								}

								case 22: // '\026'
								case 32:
								case 42: // '*'
									if (val2 <= frame) {
										// The animation index is the unsigned byte, so 0xFF gives
										// 255 rather than -1.
										int v = script[off]; if (v < 0) { v += 256; }
										obj.setAnim(v);
// Kind 9 going to animation 14 arms the actor, makes it Actor.focus and starts a 60-tick
// actionTimer.
if (obj.kind == 9 && v == 0xE) {
obj.triggered = true;
obj.phase = 1;
Actor.focus = obj;
actionTimer = 60;
}
									}
									off++;
									continue;

								case 23: // '\027'
								case 43: // '+'
									if (val2 <= frame) {
										// the shift applies to the sum of the first three bytes, by 16
										int fl = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8)
												+ (script[off + 2] & 0xff) << 16 + ((script[off + 3] & 0xff) << 24);
                                        // Only bits from the top 16 of the decoded value reach
                                        // flags, and visibility then follows bit 0.
                                        obj.flags |= fl >> 16;
                                        obj.visible = (obj.flags & 1) != 0;
									}
									off += 4;
									continue;

								case 24: // '\030'
								case 44: // ','
									if (val2 <= frame) {
										// the shift applies to the sum of the first three bytes, by 16
										int fl = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8)
												+ (script[off + 2] & 0xff) << 16 + ((script[off + 3] & 0xff) << 24);
                                        obj.flags &= ~(fl >> 16);
                                        // Clearing bit 0 hides the actor, and otherwise visibility
                                        // is left as it was.
                                        obj.visible = (fl >> 16 & 1) == 0 ? obj.visible : false;
									}
									off += 4;
									continue;

								case 34: // '"'
								case 35: // '#'
								case 36: // '$'
								{
									int id = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
									scopedActor = findActorById(id);
									break;
								}

								case 37:
								case 38:
								case 39: // '\''
									break;

								default:
									continue;
								}
								// Gives the argument count: 34/37 → 1, 35/38 → 2, 36/39 → 3. For
								// 34-36 these values come after the actor id read above.
								int num = (cmd - 34) % 3 + 1;
								int v3 = -1;
								int v2 = -1;
								int v1 = -1;
								if (num > 0) {
									v1 = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
								}
								if (num >= 2) {
									v2 = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
								}
								if (num >= 3) {
									v3 = (script[off] & 0xff) + ((script[off + 1] & 0xff) << 8);
									off += 2;
								}
								// The arguments are still consumed even when the command is
								// skipped, so the offset stays aligned.
								if (scopedActor != null) {
									scopedActor = null;
								} else if (val2 == frame) {
									int vv3 = v3;
									int vv2 = v2;
									int vv1 = v1;
                                    if (num == 1) {
                                    	switch (vv1) {
                                    	case 4:
                                    		controlsLocked = true;
                                    		break;
                                    	case 5:
                                    		controlsLocked = false;
                                    		break;
                                    	}
                                    } else if (num == 2) {
                                    	switch (vv1) {
                                    	case 0:
                                    		animTimer = 64;
                                    		break;
                                    	case 1:
                                    		animTimer = 20;
                                    		break;
                                    	case 2:
                                    		animTimer = 0;
                                    		break;
                                    	case 3:
                                    		setMode(15);
                                    		break;
                                    	case 4:
                                    		setMode(13);
                                    		break;
                                    	case 5:
                                    		try {
                                    			openResource("/5");
                                    			// Reloads sprite slot 0 from resource "/5" using vv2
                                    			// and gives it to the player. Any failure leaves the
                                    			// old sprite in place.
                                    			sprites[0] = loadFont(vv2);
                                    			player.sprite = sprites[0];
                                    			closeAndCollect();
                                    		} catch (Exception e) {
                                    			new String("" + e);
                                    		}
                                    		break;
                                    	case 6:
                                    		if (vv2 == 0) {
                                    			alpha = 64;
                                    			animTimer = 64;
                                    		} else {
                                    			animTimer = 64;
                                    		}
                                    		break;
                                    	}
                                    } else if (num == 3) {
                                    	switch (vv1) {
                                    	case 0:
                                    		if (!confirmed) {
		                                    	playSoundEffect(10);
		                                        // Opens text entries vv2 to vv3 and, if that
		                                        // succeeds, switches to mode 21 and freezes scripts
		                                        // through busy.
		                                        if (setTextRange(2, 1 + baseIndex, vv2, vv3)) {
		                                        	setMode(21);
		                                        	busy = true;
		                                        }
                                    		}
                                    		break;
                                    	case 1:
                                    		if (!confirmed) {
                                    			showText(vv2, 1 << vv3);
                                    		}
                                    		break;
                                    	}
                                    }
								}
							}
						}
						// Once the keyframe is reached or passed, the cursor moves past this
						// block. Before that it stays, so the same block is read again each tick.
						if (val2 == frame) {
							frameLengths[i][j] = off;
						} else if (val2 < frame) {
							frameLengths[i][j] = off;
						}
						if (frameLengths[i][j] < script.length - 2) {
							finished = false;
						} else if (type == 3) {
							removeActor(obj);
						}
						if (val3 >= 0) {
							if (type == 1) {
								// Moves by the remaining distance over the frames left, for
								// example camX 0, x 100, val3 10, frame 6 gives 100 / 5 = 20. At
								// frame val3 the divisor is 1, so the target is reached exactly.
								camX += (x - camX) / (val3 - frame + 1);
								camY += (y - camY) / (val3 - frame + 1);
							} else {
								obj.posX += (x - obj.posX) / (val3 - frame + 1);
								obj.posY += (y - obj.posY) / (val3 - frame + 1);
								obj.update();
							}
						}
					}
				}
				// The animation stops only when every track has run out.
				if (finished) {
					stopAnim(i);
				}
			}
		}
	}

	private static int getJumpTarget(int jump) {
		return jumpTable[jump - 100];
	}

	/**
	 * Keeps saveData in record 1 of the store. A write replaces it or adds it, a read needs an
	 * existing record, and all exceptions are ignored. saveData must hold at least 512 bytes.
	 */
	private static void syncSaveData(boolean write) {
		try {
			RecordStore store = RecordStore.openRecordStore("/DarkKnightRises.sav", true);
			if (store.getNumRecords() > 0) {
				if (write) {
					store.setRecord(1, saveData, 0, 512);
				} else {
					store.getRecord(1, saveData, 0);
				}
			} else if (write) {
				store.addRecord(saveData, 0, 512);
			} else {
				// With no record and a read requested, saveData keeps its current contents.
				store.closeRecordStore();
				return;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static boolean isFlagClear(int flag) {
		if ((checksum & flag) == 0) {
			return true;
		}
		return false;
	}

	private static void setFlags(int flags) {
		checksum |= flags & 0xffff;
	}

	/**
	 * Negative codes map the same as positive ones. Digits '0'-'9' become bits 0-9, '#' and '*'
	 * become 1024 and 2048, codes 1-7 take the higher bits, and any other code gives 0.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1:
			return 16384;

		case 2:
			return 32768;

		case 3:
			return 4096;

		case 4:
			return 8192;

		case 5:
			return 65536;

		case 6:
			return 262144;

		case 7:
			return 131072;

		case 48:
			return 1;

		case 49:
			return 2;

		case 50:
			return 4;

		case 51:
			return 8;

		case 52:
			return 16;

		case 53:
			return 32;

		case 54:
			return 64;

		case 55:
			return 128;

		case 56:
			return 256;

		case 57:
			return 512;

		case 42:
			return 2048;

		case 35:
			return 1024;
		}
		return 0;
	}

	/**
	 * keyLock lets only one key through until a release, and the masks grow from that key alone.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyLock) {
			return;
		}
		keyLock = true;
		keysPressed |= keyCodeToMask(keyCode);
		if (isAnimating()) {
			// In mode 8, while an animation plays, any key other than 131072, 262144 or the
			// prompt's key wipes all input and is not recorded.
			if (keysPressed != 131072 && keysPressed != 262144 && (cursorState[0] & keysPressed) == 0 && screen == 8) {
				advance();
				return;
			}
		}
		keysNew |= keysPressed;
		keysHeld |= keysPressed;
		// 0x4004 is the '2' bit plus the code 1 bit. It fires only when the player's action is 0,
		// 1 or 8 in mode 8.
		if ((keysHeld & 0x4004) != 0 && player != null) {
			if (player.action == 1 || player.action == 0 || player.action == 8) {
				if (screen == 8) { fireTrigger = true; }
			}
		}
		if ((keysHeld & 0x4004) != 0) {
			fireHeld = true;
		} else {
			fireHeld = false;
		}
	}

	/**
	 * Every release clears the pressed, new and held masks together with the lock, and only adds
	 * the released key's bit to keysUpBits.
	 */
	protected final void keyReleased(int keyCode) {
		keyLock = false;
		keysHeld = 0;
		keysNew = 0;
		keysPressed = 0;
		keysUpBits |= keyCodeToMask(keyCode);
	}

	public static boolean isKeyNew(int mask) {
		if ((keysNew & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int mask) {
		if ((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyReleased(int mask) {
		if ((keysReleased & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only while the key set is unchanged from lastKeyState and repeatCount is below 5.
	 */
	public static boolean isKeyHeldStable(int mask) {
		if ((keysDown & mask) != 0 && keysDown == lastKeyState && repeatCount < 5) {
			return true;
		}
		return false;
	}

	/**
	 * Drops all recorded input, so no key query is true until new input arrives.
	 */
	public static void advance() {
		keysHeld = 0;
		keysNew = 0;
		keysDown = 0;
		keysReleased = 0;
		keysPressed = 0;
		keysUpBits = 0;
	}

	/**
	 * Draws one frame of the scrolling text screen for modes 6, 20, 24 and 25 and handles their
	 * exit keys. The text scrolls up by scoreStep pixels a frame and restarts from the bottom
	 * after its last line.
	 */
	private static void drawMenuScreen() {
		if (effectsEnabled && !isPlayingSound()) {
			if (screen == 6 || screen == 25) {
				playSoundEffect((short)0);
			}
		}
		setClipRect(graphics, 0, 0, 128, 128);
		graphics.setColor(0);
		fillRect(graphics, 0, 0, 128, 128);
		if (screen != 24) {
			font.drawString(graphics, getString(0, 6), 64, 1, 17);
		}
		if (screen == 24 || screen == 25) {
			sprites[20].drawFrame(graphics, 16, 1, 111, 4);
		}
		setClipRect(graphics, 0, 0, 128, 112);
		setClipRect(graphics, 0, 30, 128, bannerW - 20);
		if (footerText == null) {
			footerText = getString(0, 43);
			if (screen == 6 || screen == 25) {
				footerText = getString(0, 26);
				int idx = footerText.indexOf("$VVV");
				// Replaces the 4-character "$VVV" token with the MIDlet-Version application
				// property.
				footerText = new StringBuffer().append(footerText.substring(0, idx)).append(((MIDlet)GloftTDKM.midlet).getAppProperty("MIDlet-Version")).append(footerText.substring(idx + 4)).toString();
			} else if (screen == 24) {
				footerText = getString(0, 43);
			}
		}
		String text = footerText;
		int startY = bannerY;
		// the scrolling text is drawn one 13-pixel row at a time into a wrapping buffer image
		int rowH = (bannerW / 13 + 1) * 13;
		if (bannerDirty) {
			wrapText(text);
			bannerDirty = false;
		}
		boolean looped;
		// The text row now entering at the bottom. Each frame draws just that row into its wrapped
		// slot ry of the buffer.
		int line = (bannerH - startY) / 13;
		// Scrolling ends once every line plus a full screen of rows has passed, and then bannerY
		// resets to bannerH.
		if (line >= lineCount + bannerH / 13) {
			looped = true;
		} else {
			int ry = line * 13 % rowH;
			bannerGraphics.setColor(0);
			fillRect(bannerGraphics, 0, ry, 128, 13);
			if (screen != 6 && screen != 25) {
				font.setColorIndex(7);
			} else {
				font.setColorIndex(markerIndex);
			}
			// Wrapped lines after the first skip their break character, or two characters when the
			// line starts with a backslash. textStart and textEnd limit what drawPartial prints.
			if (lineOffsets[line] >= 0 && lineOffsets[line] < text.length() && text.charAt(lineOffsets[line]) == '\\') {
				ImageFilter.textStart = lineOffsets[line] + ((line > 0) ? 2 : 0);
				ImageFilter.textEnd = lineOffsets[line + 1];
			} else {
				ImageFilter.textStart = lineOffsets[line] + ((line > 0) ? 1 : 0);
				ImageFilter.textEnd = lineOffsets[line + 1];
			}
			font.drawPartial(bannerGraphics, text, 64, ry + 2, 17, false);
			if (screen == 6 || screen == 25) {
				// Keeps the colour index from the end of the row, so the next row continues in the
				// same colour.
				markerIndex = font.getColorIndex();
			}
			int drawY = (startY - 10) % rowH;
			graphics.drawImage(bannerImage, 0, drawY + 10, 20);
			// A second copy is drawn one buffer height lower when the wrapped buffer does not fill
			// the area.
			if (drawY + rowH < bannerW) {
				graphics.drawImage(bannerImage, 0, drawY + 10 + rowH, 20);
			}
			looped = false;
		}
		bannerY -= scoreStep;
		if (looped) {
			bannerY = bannerH;
		}
		ImageFilter.textStart = -1;
		ImageFilter.textEnd = -1;
		font.setColorIndex(7);
		drawBanner((screen == 24 || screen == 25) ? "" : getString(0, 17), (screen == 6) ? "" : getString(0, 16));
		// scoreStep is reset to 2 each frame. A new 65568 key in modes 6 or 25 sets it to 4, which
		// only speeds the next frame's scroll.
		scoreStep = 2;
		// Each exit clears footerText and markerIndex, so the text is rebuilt and recoloured on
		// the next visit.
		if (isKeyHeld(327712) && screen == 20) {
			setMode(9);
			releaseImages();
			footerText = null;
			markerIndex = -1;
			return;
		}
		if (isKeyHeld(262144) && screen == 24) {
			playSoundEffect(10);
			releaseImages();
			footerText = null;
			markerIndex = -1;
			setMode(25);
			return;
		}
		if (isKeyHeld(262144) && screen == 25) {
			playSoundEffect(10);
			setMode(2);
			releaseImages();
			footerText = null;
			markerIndex = -1;
			return;
		}
		if (isKeyNew(65568) && (screen == 25 || screen == 6)) {
			scoreStep = 4;
			return;
		}
		if (isKeyHeld(131072) && screen != 24 && screen != 25 && screen != 20) {
			setMode(2);
			inputMode = 8;
			releaseImages();
			pageOffset = 0;
			footerText = null;
			scoreStep = 2;
			markerIndex = -1;
			playSoundEffect(11);
		}
	}

	/**
	 * The drawing branch of drawMenuScreen uses bannerGraphics, so the buffer must be created
	 * again before that screen draws.
	 */
	private static void releaseImages() {
		bannerImage = null;
		bannerGraphics = null;
		System.gc();
	}
}
