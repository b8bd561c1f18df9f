/*
 * Runs a scrolling fighting game on one full-screen MIDP canvas, moving between screens through
 * the byte field state: a music prompt, an animated logo, the menu, a loading bar, chapter text,
 * play with a pause menu, game over, victory and an exit screen. The loop in run advances
 * per-state logic at a fixed frame delay and then repaints; paint draws the current state and also
 * advances many animation counters and the scripted scenes in drawStoryScene. keyPressed maps keys
 * to inputAction and to per-state actions. loadStage, called once from the loading bar, rebuilds
 * sprites, sheets and lists for worldId and stageId, and sortSprites moves sprites from
 * pendingSprites to activeSprites as the camera reaches them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable that the constructor starts on its own thread, so run writes the
 * same fields that paint and the key handlers read on the UI thread, with no locking between them.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Values for state; paint, keyPressed and run each switch on it, and setState also zeroes
	 * frameTick so timers in the new screen start from zero.
	 */
	public static final byte stateIntro = 0;
	public static final byte stateMenu = 1;
	public static final byte stateFade = 2;
	public static final byte stateGame = 3;
	public static final byte statePause = 4;
	public static final byte stateLevelClear = 5;
	public static final byte stateGameOver = 6;
	public static final byte stateWin = 7;
	public static final byte stateSettings = 8;
	public static final byte stateDialog = 9;
	public static final byte stateLogo = 10;
	public static final byte stateUrl = 11;

	/**
	 * Raw key codes for the digit keys, equal to their character codes, compared directly with the
	 * keyCode passed to keyPressed.
	 */
	public static final byte key0 = '0';
	public static final byte key1 = '1';
	public static final byte key2 = '2';
	public static final byte key3 = '3';
	public static final byte key4 = '4';
	public static final byte key5 = '5';
	public static final byte key6 = '6';
	public static final byte key7 = '7';
	public static final byte key8 = '8';
	public static final byte key9 = '9';

	/**
	 * Negative raw codes for the arrows, fire and the two soft keys; keyPressed compares them with
	 * keyCode directly rather than going through getGameAction.
	 */
	public static final byte keyUp = -1;
	public static final byte keyDown = -2;
	public static final byte keyLeft = -3;
	public static final byte keyRight = -4;
	public static final byte keyFire = -5;
	public static final byte keySoftLeft = -6;
	public static final byte keySoftRight = -7;

	/**
	 * Owner MIDlet, used to build each menu screen, to make a platform request and to exit.
	 */
	MainMIDlet midlet;
	static boolean firstRun = true;
	/**
	 * The loop in run ends when this is true.
	 */
	static boolean stopped = false;
	/**
	 * Whether background music is on; checked each time a track is loaded, so a track only starts
	 * when the player chose music.
	 */
	static boolean musicOn = false;
	/**
	 * Screen width and height as fixed values; layout, clamps and text wrapping all use these
	 * rather than the canvas size.
	 */
	static int sw = 240;
	static int sh = 320;
	/**
	 * Screen centre, used as the anchor point for centred images and text.
	 */
	static int ox = 120;
	static int oy = 160;
	/**
	 * Camera offsets: sprites, effects and the map are drawn at their world coordinate minus cx
	 * and cy. updateCamera keeps cx within the current bounds and cy between -320 and -160.
	 */
	static int cx;
	static int cy = -160;
	/**
	 * Target milliseconds per loop pass; result screens drop it to 20 so their counters finish
	 * sooner, and it goes back to 80 when they end.
	 */
	long frameDelay = 80L;
	/**
	 * Ticks since the last setState or scene reset, wrapped to 0 after 1000; scene scripts use it
	 * as their timer, for example moving on after 20 ticks.
	 */
	int frameTick = 0;
	/**
	 * Starts on the music prompt, so the first soft key decides whether music plays.
	 */
	int state = stateSettings;
	/**
	 * Held direction or fire as a keypad digit, 2, 8, 4, 6 or 5; keyReleased sets it back to 0,
	 * which updatePlayer reads as the end of walking.
	 */
	public int inputAction;
	Font font;
	Image fireLogoImage;
	Image titleImage = null;
	Image musicIcon;
	Image mainBackground;
	/**
	 * Slots 0 to 8 hold the animated logo parts and slot 9 the picture on the music prompt; the
	 * whole array is dropped when the first chapter text loads.
	 */
	Image[] loadImages = new Image[10];
	int[] reserved = new int[6];
	MenuScreen menuCanvas;
	/**
	 * Width of the red progress line on the loading screen; run adds 4 per tick, calls loadStage
	 * at 80 and leaves the screen at sw.
	 */
	int wipeOffset;
	/**
	 * What loadStage builds and where the loading screen leads: 0 chapter text, 1 a fresh stage, 2
	 * a stage resumed from the save record.
	 */
	int loadMode;
	MidiPlayer musicPlayer;
	/**
	 * Colour drawn over the screen by the fade helpers; each call paints the value chosen by the
	 * call before it.
	 */
	int fadeColor = 0;
	/**
	 * Fade step counter, advanced once per drawFadeOut or drawFadeIn call.
	 */
	int fadeStep;
	SpriteSheet titleSprite;
	/**
	 * Index of the block of chapter text in the story data; an odd block is followed by the next
	 * one before play, an even block leads into play.
	 */
	int levelIndex;
	/**
	 * Chapter text phase: -1 while the title animation plays, 0 while lines are wiped in, 1 once
	 * the whole page is shown.
	 */
	int textState = -1;
	/**
	 * Number of lines of dialogText revealed so far; the current page starts at this value rounded
	 * down to a multiple of 4.
	 */
	int dialogTextStart;
	TextWrapper dialogText;
	int titleFrame;
	/**
	 * Visible width in pixels of each of the four lines on the current text page, grown 10 per
	 * frame up to 160.
	 */
	int[] lineReveal = new int[4];
	/**
	 * Y position of the whole text when a full page is shown; each page turn moves it 80 pixels
	 * up, which is four 20-pixel rows.
	 */
	int textScrollY = 200;
	/**
	 * Chapter and stage numbers; together they index the StageData tables and choose the scripts,
	 * spawns and scene triggers everywhere below.
	 */
	int worldId;
	int stageId;
	SpriteSheet[] spriteSets;
	/**
	 * Map of the current stage; its width and height bound the camera and the scene pans.
	 */
	SpriteCell levelCell;
	SpriteCell backgroundMap;
	Sprite player;
	/**
	 * Set when fire is pressed late in a combo hit, so updatePlayer chains into the next hit when
	 * the current one finishes.
	 */
	boolean chargeRequested;
	SpriteSheet gameUiSprite;
	SpriteSheet numberSprite;
	SpriteSheet effectSprite;
	/**
	 * Money shown on the HUD; every 5000 is traded for an extra life while the game screen draws.
	 */
	int coinCount = 0;
	/**
	 * Health bar rectangle as x, y, width, height, read from the HUD sheet in loadStage; mpBar
	 * holds the same for power.
	 */
	int[] hpBar;
	int[] mpBar;
	/**
	 * Pause menu page: -1 the main list, 0 the help text, 1 the quit confirmation.
	 */
	int menuSubState = -1;
	/**
	 * Highlighted pause entry, stored as a HUD frame number: 6 resume, 7 or 8 the music entry
	 * depending on musicOn, 9 help, 10 quit.
	 */
	int menuCursor = 6;
	/**
	 * Help page phase: 0 not yet drawn, 1 drawn and accepting keys, 2 closing.
	 */
	int helpPhase = 0;
	int helpCounter = 0;
	TextWrapper helpText = null;
	SpriteSheet textSprite;
	int skillFrame;
	/**
	 * Sprites of the stage the camera has not reached; sortSprites moves each into activeSprites
	 * once its x lies inside the screen.
	 */
	Vector pendingSprites;
	/**
	 * Sprites that are updated, drawn and hit-tested, ordered by y after every sort.
	 */
	Vector activeSprites;
	Random random;
	/**
	 * World x range the camera and knocked-back enemies may use in the current area, taken from
	 * StageData.spawnPoints.
	 */
	int leftBound;
	int rightBound;
	/**
	 * Area index inside the stage; updateCamera moves to the next one when the kill target is met
	 * and the player reaches the right edge.
	 */
	int phase;
	/**
	 * Kills made in the stage; compared with the kill target of the current area and with the wave
	 * triggers in spawnLevelEnemies.
	 */
	int stageEvent;
	SpriteSheet extraSprite;
	int hitTimer;
	int hitCount;
	int hitFlag = 0;
	int viewWidth = sw;
	int hitTimeout;
	/**
	 * Cleared and set again around each spawnLevelEnemies call after a kill.
	 */
	boolean spawnLock;
	int bulletAnim;
	/**
	 * Step of the scripted scene for the current chapter and stage, read by drawStoryScene and set
	 * by the scene triggers in run and updateCamera.
	 */
	int sceneStep;
	/**
	 * While true, drawStoryScene runs its script each frame and run skips the normal updates,
	 * except the player in one chapter 0 scene.
	 */
	boolean sceneActive = true;
	/**
	 * Sub-step inside a scene step, mostly advanced by fire in keyPressed.
	 */
	int dialogStep = 0;
	int textHeight = 10;
	/**
	 * Set to run drawFadeOut over the menu or chapter text; transitionDone becomes 1 when that
	 * fade finishes.
	 */
	boolean transitionActive;
	int transitionDone;
	/**
	 * Set by updateCamera when the last area is cleared, so paint draws drawWipeTransition until
	 * the next stage starts.
	 */
	boolean endOfLevel;
	/**
	 * Leading x of the black wipe drawn between stages.
	 */
	int wipeX;
	/**
	 * Hits taken in a row from ordinary enemy attacks; more than 5 turns the next hurt into a
	 * knock-down.
	 */
	int hitStreak;
	/**
	 * Sprite marked as the boss by its script row, used for boss bars, scenes and death checks.
	 */
	Sprite bossSprite;
	/**
	 * Hits landed on sprites run by updateMonsterAi since their last counterattack; above 5 a hurt
	 * one counters.
	 */
	int hitCounter;
	Vector unusedList;
	/**
	 * Show the heal or power pop-up above the player; healFxFrame counts its six frames.
	 */
	boolean showHealFx;
	boolean showManaFx;
	int healFxFrame;
	SpriteSheet dialogSprite;
	/**
	 * Frame of the current speaker portrait animation, held at 3 once its text is shown; the
	 * extra-life animation also uses it.
	 */
	int dialogAnimFrame;
	int bonusCounter;
	/**
	 * Which line of a multi-line exchange is shown.
	 */
	int dialogBranch;
	/**
	 * Lives left; shown as icons, spent on each respawn, and a knock-down at zero hp with none
	 * left ends the game.
	 */
	int lives = 3;
	/**
	 * Weapon carried, held as an item sprite whose action is the item kind 16, 17 or 19 and whose
	 * usesLeft counts swings or shots left.
	 */
	Sprite heldWeapon;
	/**
	 * Pickup results waiting for the pickup animation to end: A kind 16, B kind 17, C kind 18, D
	 * kind 19.
	 */
	boolean pickupFlagB;
	boolean pickupFlagA;
	boolean pickupFlagC;
	boolean pickupFlagD;
	/**
	 * Muzzle effect world position and frame, started on frame 3 of a shot.
	 */
	boolean shootFxActive;
	int shootFxX;
	int shootFxY;
	int shootFxFrame;
	int fxFrame1;
	int fxFrame2;
	int fxFrame3;
	int effectFrame;
	int doorOffset;
	/**
	 * Top edges of the upper and lower black bars of the closing effect; each moves 10 pixels per
	 * frame toward the middle.
	 */
	int wipeTop = -160;
	int wipeBottom = 320;
	/**
	 * Keeps the 600 hp knock-down in checkPlayerDamage to one time.
	 */
	boolean bossWarningShown;
	/**
	 * Point the chain hit box is measured from, whether the chain is armed, and its animation
	 * frame.
	 */
	int lastPlayerX;
	int lastPlayerY;
	boolean chainActive;
	int chainFrame;
	/**
	 * Save record of progress, read back as chapter, stage, hp, power, lives and coins by index 0
	 * to 5.
	 */
	RecordStorage saveData;
	/**
	 * Enemy attacks cannot hurt the player while set; cleared after 28 updates.
	 */
	boolean invincible;
	int invincibleTimer;
	static boolean debugMode = false;
	/**
	 * Lives spent on respawns, shown on the result screen.
	 */
	int killTotal;
	/**
	 * Extra lives bought with coins, shown on the result screen.
	 */
	int stageClearCount;
	/**
	 * Help page offset moved by up and down.
	 */
	int menuPointerOffset = 0;
	/**
	 * X of the two result screen headings, which slide in from opposite sides.
	 */
	int missionTextX;
	int completeTextX = sw;
	/**
	 * Set after the surrounded message in chapter 0 stage 1 so it shows once.
	 */
	boolean surroundSeen;
	/**
	 * Result counters as displayed, each counting up one step per frame.
	 */
	int statKills;
	int statScore;
	int statWaves;
	int statKillsShown;
	/**
	 * Set in hideNotify; while set, logic stops and only a resume message is drawn until fire is
	 * pressed.
	 */
	boolean paused;
	/**
	 * Switches the end of chapter 0 to an end-of-demo screen and a return to the menu; the
	 * constructor sets it to false.
	 */
	boolean demoMode;

	/**
	 * Loads what the first screens need, opens the save record and then starts the update thread
	 * on this canvas; the thread starts last so run never sees unset fields.
	 */
	public GameCanvas(MainMIDlet midlet)
	{
		super();
		setFullScreenMode(true);
		demoMode = false;
		if (demoMode) {
			fireLogoImage = ImageUtil.createImage("/other/fireLogo.png");
		}
		musicIcon = ImageUtil.createImage("/other/music.png");
		titleImage = ImageUtil.createImage("/other/006.png");
		loadImages[9] = ImageUtil.createImage("/other/009.png");
		// Builds logo parts 0 to 8 from the packed logo resource; the loop stops one short so slot
		// 9, loaded just above, is kept.
		ResourceImageLoader rsLoader = new ResourceImageLoader();
		rsLoader.open("/LogoData");
		for (int i = 0; i < loadImages.length - 1; i++) {
			loadImages[i] = rsLoader.buildImage(i);
		}
		musicPlayer = new MidiPlayer();
		musicPlayer.load("/mid/tiger.mid", 1);
		// System face, plain style, small size, by the MIDP Font constant values.
		font = Font.getFont(0, 0, 8);
		this.midlet = midlet;
		saveData = new RecordStorage("BYJQ");
		new Thread(this).start();
	}

	/**
	 * Draws the screen for the current state. Several branches also change state, advance
	 * animation counters or finish transitions, so each paint call is also one step of those
	 * animations.
	 */
	protected void paint(Graphics g)
	{
		// Clear to white first; screens that need black fill over it.
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, sw, sh);

		g.setFont(font);
		// While paused nothing else is drawn, so the game stays hidden until fire resumes it.
		if (paused) {
			g.setColor(0x00000000);
			// Anchor 17 is HCENTER | TOP, so the text is centred on ox with its top at oy.
			g.drawString("B\u1ea5m x\u00e1c \u0111\u1ecbnh \u0111\u1ec3 ti\u1ebfp t\u1ee5c!", ox, oy, 17);
			return;
		}

		switch (state) {
		case stateIntro:
			// The intro shows its image for 15 ticks, then releases it and moves to the menu.
			if (frameTick < 15) {
				g.drawImage(fireLogoImage, ox, oy, 3);
			} else {
				fireLogoImage = null;
				setState(stateMenu);
			}
			break;
		case stateMenu:
			// Anchor 3 is HCENTER | VCENTER, centring the background on the screen.
			g.drawImage(mainBackground, ox, oy, 3);
			menuCanvas.render(g);
			// After a new game is chosen the menu fades out over several frames; when the fade
			// reports done, the menu and its background are released, the chapter text tune is
			// loaded and the loading screen starts with loadMode 0 so chapter text follows.
			if (transitionActive) {
				drawFadeOut(g);
				if (transitionDone == 1) {
					mainBackground = null;
					menuCanvas = null;
					transitionActive = false;
					loadMode = 0;
					transitionDone = 0;
					musicPlayer.close();
					musicPlayer.load("/mid/0.mid", -1);
					setState(stateFade);
				}
			}
			break;
		case stateFade:
			// Loading screen: a white line across the bottom, and over it a red line whose width
			// is wipeOffset, grown by run.
			g.setColor(0x00000000);
			g.fillRect(0, 0, sw, sh);
			g.setColor(0x00ffffff);
			g.fillRect(0, sh - 40, sw, 1);
			// The clip limits the red rectangle to the part already loaded.
			g.setClip(0, sh - 40, wipeOffset, 1);
			g.setColor(0x00ff0000);
			g.drawRect(0, sh - 40, wipeOffset, 1);
			break;
		case stateGame:
		case statePause: {
			// Map first, then sprites in activeSprites order, which sortSprites keeps by y so
			// nearer sprites cover farther ones.
			levelCell.draw(g);
			for (int count = 0; count < activeSprites.size(); count++) {
				Sprite sprite = (Sprite) activeSprites.elementAt(count);
				// Scene in chapter 0 stage 2 where the player may move and fight while the script
				// is active; an effect at world x 640 minus doorOffset is layered with the first
				// layer 0 sprite and hurts the player on contact.
				if (sceneActive && worldId == 0 && stageId == 2 && dialogStep == 4 && sceneStep == 1
						&& sprite.layer == 0) {
					// the door is drawn behind or in front of the sprite depending on its depth
					if (sprite.posY - cy > 280) {
						effectSprite.drawFrameAt(640 - doorOffset - cx, 124 - cy, 0, effectFrame, 0, g);
						sprite.paint(g);
					} else {
						sprite.paint(g);
						effectSprite.drawFrameAt(640 - doorOffset - cx, 124 - cy, 0, effectFrame, 0, g);
					}

					// Contact zone: within 20 pixels either side in x and between y 100 and 124.
					// Each frame inside it costs 5 hp and plays the hurt action 5, or the
					// knock-down 7 once hp reaches zero.
					if (player.posX > 640 - doorOffset - 20 && player.posX < 640 - doorOffset + 20
							&& player.posY > 100 && player.posY < 124) {
						player.hp = player.hp - 5;
						if (player.hp > 0) {
							player.setAction(5);
						} else {
							player.hp = 0;
							player.setAction(7);
						}
					}
					// updateCamera does not run during this scene, so paint follows the player
					// vertically here with the same rule and clamp.
					if (player.posY > 40 && player.posY < levelCell.height - 40) {
						cy += player.velY;
					}

					if (cy > -160) {
						cy = -160;
					} else if (cy < -320) {
						cy = -320;
					}
				} else {
					sprite.paint(g);
				}

				// Hit spark over a hurt sprite for its first three steps. The sheet row follows
				// the player's move: finisher 16 uses row 0, skill 21 row 4, weapon attacks 12, 20
				// and 26 row 3, combo hits 13 and 14 row 2 on every third frame, anything else row
				// 2. The last argument switches with the sprite's knockback side, 2 for side 0 and
				// 0 otherwise.
				if (sprite.action == 5 && sprite.hitEffectStep < 3) {
					if (player.action == 16) {
						if (sprite.knockbackDirection == 0) {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 50, 0, sprite.hitEffectStep, 2, g);
						} else {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 50, 0, sprite.hitEffectStep, 0, g);
						}
					} else if (player.action == 21) {
						if (sprite.knockbackDirection == 0) {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 50, 4, sprite.hitEffectStep, 2, g);
						} else {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 50, 4, sprite.hitEffectStep, 0, g);
						}
					} else if (player.action == 12 || player.action == 20 || player.action == 26) {
						if (sprite.knockbackDirection == 0) {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 50, 3, sprite.hitEffectStep, 2, g);
						} else {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 50, 3, sprite.hitEffectStep, 0, g);
						}
					} else if (player.action == 13 || player.action == 14) {
						if (player.frameIndex % 3 == 0) {
							if (sprite.knockbackDirection == 0) {
								textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 40, 2, sprite.hitEffectStep, 2, g);
							} else {
								textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 40, 2, sprite.hitEffectStep, 0, g);
							}
						}
					} else {
						if (sprite.knockbackDirection == 0) {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 40, 2, sprite.hitEffectStep, 2, g);
						} else {
							textSprite.drawFrameAt(sprite.posX - cx, sprite.posY - cy - 40, 2, sprite.hitEffectStep, 0, g);
						}
					}
					// The spark only steps on frames where the player's animation has finished, so
					// it waits for the attack to complete.
					if (player.finished) {
						sprite.hitEffectStep++;
					}
				}

				// Floating damage text: three number-sheet frames drawn over the hurt sprite,
				// rising 8 pixels each frame.
				if (sprite.action == 5) {
					numberSprite.drawFrame(sprite.posX - 6 - cx, sprite.posY - cy - sprite.damageNumberStep * 8, 31, 0, g);
					numberSprite.drawFrame(sprite.posX - 2 - cx, sprite.posY - cy - sprite.damageNumberStep * 8, 32, 0, g);
					numberSprite.drawFrame(sprite.posX + 8 - cx, sprite.posY - cy - sprite.damageNumberStep * 8, 26, 0, g);
					sprite.damageNumberStep++;
					// Layer 2 enemies also get a 35-pixel bar: dark background, red part hp * 35 /
					// maxHp, at least 3 pixels while alive and none at zero. Example: hp 100 of
					// 250 gives 14 pixels; hp 10 gives 1, shown as 3.
					if (sprite.layer == 2) {
						g.setClip(0, 0, sw, sh);
						g.setColor(0x00110000);
						g.fillRect(sprite.posX - 20 - cx, sprite.posY - 65 - cy, 35, 3);
						g.setColor(0x00ff0000);
						int barWidth = 0;
						if (sprite.hp > 0) {
							barWidth = sprite.hp * 35 / sprite.maxHp > 3 ? sprite.hp * 35
									/ sprite.maxHp : 3;
						}
						g.fillRect(sprite.posX - 20 - cx, sprite.posY - 65 - cy, barWidth, 3);
					}
				}
			}
			// Heal or power pop-up: four frames rising 8 pixels each frame over the player and
			// cleared after six frames; the second frame tells which kind.
			if (showHealFx || showManaFx) {
				numberSprite.drawFrame(player.posX - 6 - cx, player.posY - cy - healFxFrame * 8, 30, 0, g);
				if (showHealFx) {
					numberSprite.drawFrame(player.posX - 2 - cx, player.posY - cy - healFxFrame * 8, 34, 0, g);
				} else if (showManaFx) {
					numberSprite.drawFrame(player.posX - 2 - cx, player.posY - cy - healFxFrame * 8, 47, 0, g);
				}
				numberSprite.drawFrame(player.posX + 8 - cx, player.posY - cy - healFxFrame * 8, 37, 0, g);
				numberSprite.drawFrame(player.posX + 12 - cx, player.posY - cy - healFxFrame * 8, 35, 0, g);

				healFxFrame++;
				if (healFxFrame > 5) {
					healFxFrame = 0;
					showHealFx = false;
					showManaFx = false;
				}
			}

			// Coin counter drawn right to left, one digit per 10 pixels from x sw - 20, with digit
			// d as frame d + 10; the do-while draws a single 0 for no coins. Example: 1234 draws
			// 4, 3, 2, 1 at 220, 210, 200, 190 and leaves tx at 180, so the label ends left of the
			// digits.
			int t = coinCount;
			int tx = sw - 20;
			do {
				int m = t % 10;
				t = t / 10;
				numberSprite.drawFrame(tx, 12, m + 10, 0, g);
				tx -= 10;
			} while (t > 0);
			// The label is drawn in yellow one pixel right and one pixel up of the white copy
			// drawn last, giving it an outline.
			g.setColor(0x00fbee91);
			g.drawString("Ti\u1ec1n", tx - 15 - 10, 8, 0);
			g.drawString("Ti\u1ec1n", tx - 16 - 10, 7, 0);
			g.setColor(0x00ffffff);
			g.drawString("Ti\u1ec1n", tx - 16 - 10, 8, 0);

			gameUiSprite.drawFrame(0, 0, 0, 0, g);

			// Full bars are drawn first; the black rectangles below then cover the missing part
			// from the right end.
			gameUiSprite.drawFrame(hpBar[0], hpBar[1], 1, 0, g);
			gameUiSprite.drawFrame(mpBar[0], mpBar[1], 2, 0, g);

			g.setColor(0x00000000);
			// Covered width is the missing fraction of the bar width. Example: maxHp 100, hp 60
			// and a bar 80 wide give 40 * 80 / 100 = 32, so the last 32 pixels turn black.
			// Negative hp skips the cover.
			if (player.hp >= 0) {
				int l = (player.maxHp - player.hp) * hpBar[2] / player.maxHp;
				g.fillRect(hpBar[0] + hpBar[2] - l, hpBar[1], l, hpBar[3]);
			}
			// Same cover for power, without the hp guard; loadStage sets maxPower to 100, so the
			// divisor is non-zero in play.
			int m = (player.maxPower - player.power) * mpBar[2] / player.maxPower;
			g.fillRect(mpBar[0] + mpBar[2] - m, mpBar[1], m, mpBar[3]);

			gameUiSprite.drawFrame(0, sh - 2, 21, 0, g);
			dialogSprite.drawFrame(30, 44, 22, 0, g);
			// One icon per life, 30 pixels apart along the bottom.
			for (int n = 0; n < lives; n++) {
				dialogSprite.drawFrame(35 + 30 * n, sh - 10, 6, 0, g);
			}
			// every 5000 coins are traded for an extra life
			if (coinCount >= 5000) {
				// The extra-life animation plays five frames before the trade happens, so at most
				// one life is bought per five paint calls. Example: 10400 coins buys a life after
				// five frames, another five frames later, and leaves 400.
				dialogSprite.drawFrameAt(player.posX - cx, player.posY - cy, 1, dialogAnimFrame, 0, g);
				dialogAnimFrame++;
				if (dialogAnimFrame > 4) {
					dialogAnimFrame = 0;
					lives++;
					coinCount -= 5000;
					stageClearCount++;
				}
			}
			// The skill effect frame cycles 0 to 3 while the skill is active.
			if (player.action == 21) {
				skillFrame++;
				if (skillFrame > 3) {
					skillFrame = 0;
				}
			}
			// Shot effect at the world point set in updatePlayer, four frames long.
			if (shootFxActive) {
				spriteSets[2].drawFrameAt(shootFxX - cx, shootFxY - cy, 22, shootFxFrame, 0, g);
				shootFxFrame++;
				if (shootFxFrame > 3) {
					shootFxActive = false;
					shootFxFrame = 0;
				}
			}
			// When kills equal the current area's target, an animated marker is drawn 20 pixels
			// inside the right bound; updateCamera moves on once the player walks past rightBound
			// - 40.
			if (stageEvent == StageData.spawnPoints[worldId][stageId][phase][2]) {
				gameUiSprite.drawFrameAt(rightBound - 20 - cx, oy + 30, 1, bulletAnim, 0, g);
				bulletAnim++;
				if (bulletAnim > 8) {
					bulletAnim = 0;
				}
			}

			// Boss health bar on the boss stages: black border, yellow frame, red fill, then black
			// over the lost part by clipping to 196 - hp * 196 / maxHp from the left. Example: hp
			// 300 of 600 covers 98 of the 196 pixels.
			if (worldId == 0 && stageId == 2 && phase == 1) {
				dialogSprite.drawFrame(sw, sh, 11, 0, g);
				g.setColor(0x00000000);
				g.fillRect(40, sh - 16, 200, 16);
				g.setColor(0x00ffff00);
				g.fillRect(41, sh - 15, 198, 14);
				g.setColor(0x00ff0000);
				g.fillRect(42, sh - 14, 196, 12);
				g.setColor(0x00000000);
				g.setClip(42, sh - 14, 196 - bossSprite.hp * 196 / bossSprite.maxHp, 12);
				g.fillRect(42, sh - 14, 196, 12);
			} else if (worldId == 1 && stageId == 1 && phase == 1) {
				g.setColor(0x00000000);
				g.fillRect(40, sh - 16, 200, 16);
				g.setColor(0x00ffff00);
				g.fillRect(41, sh - 15, 198, 14);
				g.setColor(0x00ff0000);
				g.fillRect(42, sh - 14, 196, 12);
				g.setColor(0x00000000);
				g.setClip(42, sh - 14, 196 - bossSprite.hp * 196 / bossSprite.maxHp, 12);
				g.fillRect(42, sh - 14, 196, 12);
				dialogSprite.drawFrame(sw, sh, 14, 0, g);
			} else if (worldId == 3 && stageId == 2 && phase == 1) {
				g.setColor(0x00000000);
				g.fillRect(40, sh - 16, 200, 16);
				g.setColor(0x00ffff00);
				g.fillRect(41, sh - 15, 198, 14);
				g.setColor(0x00ff0000);
				g.fillRect(42, sh - 14, 196, 12);
				g.setColor(0x00000000);
				g.setClip(42, sh - 14, 196 - bossSprite.hp * 196 / bossSprite.maxHp, 12);
				g.fillRect(42, sh - 14, 196, 12);
				dialogSprite.drawFrame(sw, sh, 11, 0, g);
			} else if (worldId == 4 && stageId == 1 && phase == 1) {
				g.setColor(0x00000000);
				g.fillRect(40, sh - 16, 200, 16);
				g.setColor(0x00ffff00);
				g.fillRect(41, sh - 15, 198, 14);
				g.setColor(0x00ff0000);
				g.fillRect(42, sh - 14, 196, 12);
				g.setColor(0x00000000);
				g.setClip(42, sh - 14, 196 - bossSprite.hp * 196 / bossSprite.maxHp, 12);
				g.fillRect(42, sh - 14, 196, 12);
				dialogSprite.drawFrame(sw, sh, 13, 0, g);
			} else if (worldId == 5 && stageId == 1 && phase == 1) {
				g.setColor(0x00000000);
				g.fillRect(40, sh - 16, 200, 16);
				g.setColor(0x00ffff00);
				g.fillRect(41, sh - 15, 198, 14);
				g.setColor(0x00ff0000);
				g.fillRect(42, sh - 14, 196, 12);
				g.setColor(0x00000000);
				g.setClip(42, sh - 14, 196 - bossSprite.hp * 196 / bossSprite.maxHp, 12);
				g.fillRect(42, sh - 14, 196, 12);
			}
			// Overlays go on top of the game screen in this order: pause menu, scene script,
			// stage-end wipe.
			if (state == statePause) {
				drawPauseMenu(g);
			}
			if (sceneActive) {
				drawStoryScene(g);
			}
			if (endOfLevel) {
				drawWipeTransition(g);
			}
			break;
		}
		case stateGameOver:
			// Continue prompt: text centred, labels anchored bottom-left (36) and bottom-right
			// (40) above the soft keys, which keyPressed acts on.
			g.setColor(0x00000000);
			g.fillRect(0, 0, sw, sh);
			g.setColor(0x00ffffff);
			g.drawString("C\u00f3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i?", ox, oy, 17);
			g.drawString("Kh\u00f4ng", 0, sh - 4, 36);
			g.drawString("C\u00f3", sw, sh - 4, 40);
			break;
		// Victory screen; only the right soft key leaves it.
		case stateWin:
			g.setColor(0x00000000);
			g.fillRect(0, 0, sw, sh);
			g.setColor(0x00ffffff);
			g.drawString("Chi\u1ebfn th\u1eafng", ox, oy, 17);
			g.drawString("Xin tr\u1edf l\u1ea1i menu ch\u00ednh", ox, oy + 20, 17);
			g.drawString("Tr\u1edf v\u1ec1", sw, sh - 4, 40);
			break;
		// Music prompt. Both images are centred horizontally; the second sits three quarters of
		// the free height down.
		case stateSettings:
			g.setColor(0x00000000);
			g.fillRect(0, 0, sw, sh);
			g.drawImage(loadImages[9], (sw - loadImages[9].getWidth()) / 2, 50, 0);
			g.drawImage(titleImage, (sw - titleImage.getWidth()) / 2,
					(sh - titleImage.getHeight()) * 3 / 4, 0);
			g.setClip(0, 0, sw, sh);
			g.drawImage(musicIcon, ox, sh - 30, 3);
			break;
		// Chapter text screen: a title frame, then its animation row picked from worldId and
		// levelIndex, where titleFrame is advanced by run from 0 to 3.
		case stateDialog:
			g.setColor(0x00000000);
			g.fillRect(0, 0, sw, sh);
			titleSprite.drawFrame(ox, oy, 0, 0, g);
			if (worldId == 0) {
				titleSprite.drawFrameAt(ox, oy, 0, titleFrame, 0, g);
			} else if (worldId == 1) {
				if (levelIndex == 1) {
					titleSprite.drawFrameAt(ox, oy, 2, titleFrame, 0, g);
				} else if (levelIndex == 2) {
					titleSprite.drawFrameAt(ox, oy, 1, titleFrame, 0, g);
				}
			} else if (worldId == 2) {
				if (levelIndex == 3) {
					titleSprite.drawFrameAt(ox, oy, 2, titleFrame, 0, g);
				} else if (levelIndex == 4) {
					titleSprite.drawFrameAt(ox, oy, 0, titleFrame, 0, g);
				}
			} else if (worldId == 3) {
				if (levelIndex == 5) {
					titleSprite.drawFrameAt(ox, oy, 2, titleFrame, 0, g);
				} else if (levelIndex == 6) {
					titleSprite.drawFrameAt(ox, oy, 0, titleFrame, 0, g);
				}
			} else if (worldId == 4) {
				if (levelIndex == 7) {
					titleSprite.drawFrameAt(ox, oy, 2, titleFrame, 0, g);
				} else if (levelIndex == 8) {
					titleSprite.drawFrameAt(ox, oy, 0, titleFrame, 0, g);
				}
			} else if (worldId == 5) {
				if (levelIndex == 9) {
					titleSprite.drawFrameAt(ox, oy, 2, titleFrame, 0, g);
				} else if (levelIndex == 10) {
					titleSprite.drawFrameAt(ox, oy, 0, titleFrame, 0, g);
				}
			} else if (worldId == 6 && levelIndex == 11) {
				titleSprite.drawFrameAt(ox, oy, 2, titleFrame, 0, g);
			}

			// Blocks 12 and above have no text.
			if (levelIndex < 12) {
				// Draws the lines revealed so far on this page plus the one being wiped in:
				// dialogTextStart % 4 + 1 rows. Example: dialogTextStart 5 draws rows 4 and 5. The
				// bound is re-read each pass, so a finished line lets the next one start in the
				// same frame.
				if (textState == 0) {
					// reveal up to four lines, each wiped in from the left
					for (int i = 0; i < dialogTextStart % 4 + 1; i++) {
						// Text shorter than the page switches straight to the full-page phase.
						if (dialogTextStart < dialogText.lineCount) {
							g.setClip(30, 200 + 20 * i, lineReveal[i], 20);
							// The clip widens 10 pixels per frame; at 160 it jumps to 180 so the
							// completion step runs once, then the next line starts or, after the
							// fourth, the page counts as complete.
							if (lineReveal[i] < 160) {
								lineReveal[i] += 10;
							} else if (lineReveal[i] == 160) {
								lineReveal[i] = 180;
								if (i < 3) {
									dialogTextStart++;
								} else {
									textState = 1;
								}
							}
							// Two dark passes offset by one pixel, then the light pass, give each
							// row a shadow; the colours are set back to white and red before the
							// light pass.
							dialogText.activeColor = 0x005a572e;
							dialogText.highlightColor = 0x005a0000;
							dialogText.drawRow(g, 31, 200 + 20 * i, dialogTextStart / 4 * 4 + i);
							dialogText.drawRow(g, 30, 201 + 20 * i, dialogTextStart / 4 * 4 + i);
							dialogText.highlightColor = 0x00ff0000;
							dialogText.activeColor = 0x00ffffff;
							dialogText.drawRow(g, 30, 200 + 20 * i, dialogTextStart / 4 * 4 + i);
						} else {
							textState = 1;
						}
					}
				} else if (textState == 1) {
					// Full page: the clip shows four 20-pixel rows from y 200, and textScrollY
					// decides which page of the text falls inside it.
					g.setClip(30, 200, sw, 80);
					dialogText.activeColor = 0x005a572e;
					dialogText.highlightColor = 0x005a0000;
					dialogText.draw(g, 31, textScrollY, 20, 0);
					dialogText.draw(g, 30, textScrollY + 1, 20, 0);
					dialogText.activeColor = 0x00ffffff;
					dialogText.highlightColor = 0x00ff0000;
					dialogText.draw(g, 30, textScrollY, 20, 0);
				}
			}
			g.setColor(0x00ffffff);
			g.setClip(0, 0, sw, sh);

			// Fade out after the last block, then reset the scene state and start the loading
			// screen with loadMode 1 for stage 0 of this chapter.
			if (transitionActive) {
				drawFadeOut(g);
				if (transitionDone == 1) {
					transitionDone = 0;
					transitionActive = false;
					textScrollY = 200;
					titleSprite = null;
					dialogText = null;
					stageId = 0;
					sceneActive = true;
					sceneStep = 0;
					dialogStep = 0;
					musicPlayer.close();
					musicPlayer.load("/mid/1.mid", -1);
					loadMode = 1;
					setState(stateFade);
				}
			}
			break;
		case stateLogo:
			drawIntroLogo(g);
			break;
		case stateUrl:
			g.drawImage(fireLogoImage, 0, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles each key press: resume from pause, map the key to inputAction, then act by state.
	 * Movement in play is not applied here; updatePlayer reads inputAction each tick.
	 */
	protected void keyPressed(int keyCode) {
		// hideNotify closed the music player, so resuming reloads the track for the state: the
		// prompt tune on the prompt and logo, the chapter text tune in chapter text, the stage
		// tune elsewhere.
		if (paused && keyCode == keyFire) {
			paused = false;
			if (state != stateSettings && state != stateLogo) {
				if (state == stateDialog) {
					musicPlayer.load("/mid/0.mid", -1);
				} else {
					musicPlayer.load("/mid/1.mid", -1);
				}
			} else {
				musicPlayer.load("/mid/tiger.mid", 1);
			}
			if (musicOn) {
				musicPlayer.start();
			}
			return;
		}
		// Other keys are ignored while paused.
		if (paused) {
			return;
		}
		// Keypad digits and arrows give the same action; any other key leaves inputAction
		// unchanged.
		if (keyCode == key2 || keyCode == keyUp) {
			inputAction = 2;
		} else if (keyCode == key8 || keyCode == keyDown) {
			inputAction = 8;
		} else if (keyCode == key4 || keyCode == keyLeft) {
			inputAction = 4;
		} else if (keyCode == key6 || keyCode == keyRight) {
			inputAction = 6;
		} else if (keyCode == key5 || keyCode == keyFire) {
			inputAction = 5;
		}

		switch (state) {
		case stateMenu:
			menuCanvas.handleKey(keyCode);
			// screenState 0 starts a new game through a fade; -1 with entry 3 and fire applies the
			// music setting; 1 continues from the save record.
			if (menuCanvas.screenState == 0) {
				transitionActive = true;
			} else if (menuCanvas.screenState == -1 && menuCanvas.menuIndex == 3
					&& (keyCode == keyFire || keyCode == key5)) {
				if (musicOn) {
					musicPlayer.start();
				} else {
					musicPlayer.stop();
				}
			} else if (menuCanvas.screenState == 1) {
				if (!saveData.isEmpty()) {
					// Continue: chapter, stage, lives and coins come from save slots 0, 1, 4 and
					// 5, and loadMode 2 rebuilds the stage from them.
					worldId = saveData.loadValues()[0];
					stageId = saveData.loadValues()[1];
					lives = saveData.loadValues()[4];
					coinCount = saveData.loadValues()[5];
					loadMode = 2;
					setState(stateFade);
				} else {
					// With no save, the menu goes back to its list.
					menuCanvas.screenState = -1;
				}
			}
			break;
		case stateGame:
			// In the chapter 0 stage 2 scene the player may attack even though a scene is active.
			if (sceneActive && worldId == 0 && stageId == 2 && dialogStep == 4 && sceneStep == 1) {
				handleAttackKey(keyCode);
			}

			// Outside scenes, keys drive attacks and pickups and the left soft key pauses. Inside
			// scenes, fire advances whichever dialogue step drawStoryScene is waiting on, chapter
			// by chapter.
			if (!sceneActive) {
				handleAttackKey(keyCode);
				if (keyCode == keySoftLeft) {
					setState(statePause);
				}
			} else if (worldId == 0) {
				if (sceneStep == 7) {
					if (dialogStep == 0 && (keyCode == keyFire || keyCode == key5)) {
						dialogStep++;
					}
				} else if (sceneStep == 0) {
					if (dialogStep == 1 || dialogStep == 2 || dialogStep == 5) {
						if (keyCode == keyFire || keyCode == key5) {
							dialogStep++;
						}
					}
				} else if (sceneStep == 1) {
					if (dialogStep == 1) {
						// Fire only counts once the portrait animation reaches its last frame, so
						// a line cannot be skipped before it is drawn. After the fourth line the
						// scene moves on to its mission card.
						if (dialogAnimFrame == 3 && (keyCode == keyFire || keyCode == key5)) {
							dialogAnimFrame = 0;
							dialogBranch++;
							if (dialogBranch > 3) {
								dialogBranch = 0;
								dialogStep++;
							}
						}
					}
				} else if (sceneStep == 3) {
					if (dialogAnimFrame == 3 && (keyCode == keyFire || keyCode == key5)) {
						dialogAnimFrame = 0;
						dialogBranch++;
					}
				}
			} else if (worldId == 1) {
				if (sceneStep == 0) {
					if (dialogStep == 1 && (keyCode == keyFire || keyCode == key5)) {
						dialogStep++;
					}
				} else if (sceneStep == 2) {
					// First press shows the second speaker and sets the boss to action 0; the
					// second press starts the camera return in step 3.
					if (dialogBranch == 0) {
						if (keyCode == keyFire || keyCode == key5) {
							dialogBranch = 1;
							dialogAnimFrame = 0;
							bossSprite.setAction(0);
						}
					} else if (dialogBranch == 1) {
						if (keyCode == keyFire || keyCode == key5) {
							dialogStep = 0;
							dialogBranch = 0;
							sceneStep = 3;
							dialogAnimFrame = 0;
						}
					}
				}
			} else if (worldId == 2) {
				if (sceneStep == 0) {
					if (dialogStep == 1 || dialogStep == 2) {
						if (keyCode == keyFire || keyCode == key5) {
							dialogStep++;
						}
					}
				}
			} else if (worldId == 3 || worldId == 4 || worldId == 5) {
				if (sceneStep == 0) {
					if (dialogStep == 1) {
						if (keyCode == keyFire || keyCode == key5) {
							dialogStep++;
						}
					}
				}
			}
			break;
		case statePause:
			handleMenuKey(keyCode);
			break;
		case stateGameOver:
			// Right soft key continues: lives become 3, progress is saved and the stage reloads
			// from the save with loadMode 2. Left soft key saves and returns to a new menu with
			// chapter, stage and story reset. An existing record is deleted before each save.
			if (keyCode == keySoftRight) {
				if (!saveData.isEmpty()) {
					saveData.delete();
				}
				lives = 3;
				saveData.saveValues(worldId, stageId, player.hp, player.power, lives, coinCount);
				loadMode = 2;
				setState(stateFade);
			} else if (keyCode == keySoftLeft) {
				if (!saveData.isEmpty()) {
					saveData.delete();
				}
				saveData.saveValues(worldId, stageId, player.hp, player.power, lives, coinCount);
				mainBackground = ImageUtil.createImage("/other/MAIN.png");
				ResourceImageLoader mltLoader = new ResourceImageLoader();
				mltLoader.open("/menuData");
				SpriteSheet spriteSet = new SpriteSheet(mltLoader, 0);
				menuCanvas = new MenuScreen(spriteSet, midlet);
				worldId = 0;
				stageId = 0;
				phase = 0;
				loadMode = 0;
				levelIndex = 0;
				sceneActive = true;
				setState(stateMenu);
			}
			break;
		case stateWin:
			// Back to a new menu, with chapter and story index reset.
			if (keyCode == keySoftRight) {
				worldId = 0;
				stageId = 0;
				levelIndex = 0;
				sceneActive = true;
				mainBackground = ImageUtil.createImage("/other/MAIN.png");
				ResourceImageLoader mltLoader = new ResourceImageLoader();
				mltLoader.open("/menuData");
				SpriteSheet spriteSet = new SpriteSheet(mltLoader, 0);
				menuCanvas = new MenuScreen(spriteSet, midlet);
				setState(stateMenu);
			}
			break;
		case stateSettings:
			// Left soft key turns music on, right turns it off; either one releases the prompt
			// images and starts the logo animation.
			if (keyCode == keySoftLeft) {
				if (!musicOn) {
					musicPlayer.start();
					musicOn = true;
				}
				fireLogoImage = null;
				musicIcon = null;
				titleImage = null;
				setState(stateLogo);
			} else if (keyCode == keySoftRight) {
				if (musicOn) {
					musicPlayer.stop();
					musicOn = false;
				}
				fireLogoImage = null;
				musicIcon = null;
				titleImage = null;
				setState(stateLogo);
			}
			break;
		case stateDialog:
			// Fire first completes the page at once, then turns it: textScrollY moves up one page,
			// dialogTextStart rounds up to the next multiple of 4 and the line wipes restart.
			// Example: 6 becomes 8.
			if (keyCode == keyFire || keyCode == key5) {
				if (textState == 0) {
					textState = 1;
				} else if (textState == 1) {
					textScrollY -= 80;
					textState = 0;
					dialogTextStart = dialogTextStart / 4 * 4 + 4;
					lineReveal = new int[4];
					// When no lines are left, an even block index fades into play; an odd one
					// loads the next block, so an odd block is always followed by one more.
					if (dialogText.lineCount - dialogTextStart <= 0) {
						if (levelIndex % 2 == 0) {
							loadMode = 1;
							transitionActive = true;
						} else {
							levelIndex++;
							textState = 0;
							dialogTextStart = 0;
							lineReveal = new int[4];
							textScrollY = 200;
							if (levelIndex < 12) {
								StageData stageData = new StageData();
								dialogText = new TextWrapper(stageData.dialogueLines[levelIndex], font, sw - 60, 0);
							}
						}
					}
				}
			} else if (keyCode == keySoftRight) {
				// The right soft key skips the rest of the current block the same way.
				if (levelIndex % 2 == 0) {
					loadMode = 1;
					transitionActive = true;
				} else {
					levelIndex++;
					textState = 0;
					dialogTextStart = 0;
					lineReveal = new int[4];
					textScrollY = 200;
					if (levelIndex < 12) {
						StageData stageData = new StageData();
						dialogText = new TextWrapper(stageData.dialogueLines[levelIndex], font, sw - 60, 0);
					}
				}
			}
			// In the final chapter text any key ends on the victory screen.
			if (levelIndex == 8 && worldId == 6) {
				setState(stateWin);
				transitionActive = false;
			}
			break;
		case stateUrl:
			// Right soft key exits; left makes a platform request for a page and exits whether or
			// not the request succeeds.
			if (keyCode == keySoftRight) {
				midlet.exitApp();
			} else if (keyCode == keySoftLeft) {
				try {
					midlet.platformRequest("http://games.example/go/more");
				} catch (ConnectionNotFoundException exception) {
					exception.printStackTrace();
				}
				midlet.exitApp();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any release clears the held direction, even while another key is still down.
	 */
	protected void keyReleased(int keyCode) {
		inputAction = 0;
	}

	/**
	 * Update loop on the thread started by the constructor: one pass per frameDelay, logic only
	 * when not paused, then repaint. paint runs later on the UI thread and may overlap the next
	 * pass.
	 */
	public void run() {
		while (!stopped) {
			long time1 = System.currentTimeMillis();
			frameTick++;
			// frameTick wraps so it never grows without bound; the script timers all check values
			// far below 1000.
			if (frameTick > 1000) {
				frameTick = 0;
			}
			if (!paused) {
				switch (state) {
				case stateFade:
					// Starting from 0 in steps of 4, wipeOffset equals 80 exactly on tick 20, so
					// loadStage runs once; at sw, 240, after 60 ticks the loading screen ends.
					wipeOffset += 4;
					if (wipeOffset == 80) {
						loadStage();
					} else if (wipeOffset >= sw) {
						// loadMode 0 leads to chapter text, 1 and 2 to play; music only starts if
						// it is switched on.
						if (loadMode == 0) {
							if (musicOn) {
								musicPlayer.start();
							}
							setState(stateDialog);
						} else if (loadMode == 1 || loadMode == 2) {
							if (musicOn) {
								musicPlayer.start();
							}
							setState(stateGame);
						}
						wipeOffset = 0;
					}
					break;
				case stateGame:
					// During the chapter 0 stage 2 scene only the player is updated; everything
					// else waits.
					if (sceneActive && worldId == 0 && stageId == 2 && dialogStep == 4 && sceneStep == 1) {
						updatePlayer();
					}
					if (!sceneActive) {
						// Normal play: player, camera, then each active sprite by its layer, 2 for
						// ordinary enemies, 1 for bosses, 11 for breakable objects, 3 for items.
						updatePlayer();
						updateCamera();

						for (int i = 0; i < activeSprites.size(); i++) {
							Sprite sprite = (Sprite) activeSprites.elementAt(i);
							if (sprite.layer == 2) {
								// Chapter 2 stage 0 enemies only walk forward, so they use
								// updateProjectile; in chapter 0 the sprite with index 4 uses the
								// boss routine.
								if (worldId == 0 || worldId == 3) {
									if (worldId == 0 && sprite.spriteIndex == 4) {
										updateMonsterAi(sprite);
									} else {
										updateEnemyAi(sprite);
									}
								} else if (worldId == 2 && stageId == 0) {
									updateProjectile(sprite);
								} else if (worldId == 5) {
									updateEnemyAi(sprite);
								} else {
									updateEnemyAi(sprite);
								}
							} else if (sprite.layer == 1) {
								if (worldId == 0) {
									updateMonsterAi(sprite);
								} else if (worldId == 1) {
									updateMonsterAi(sprite);
								} else if (worldId == 3) {
									updateMonsterAi(sprite);
									// Chapter 3 boss: before 15 kills its hp refills every tick,
									// so it cannot be worn down. During scene step 4 it is held at
									// 2000 until 17 kills, and during step 5 at 1000 until 19.
									if (stageEvent < 15) {
										sprite.hp = sprite.maxHp;
									} else if (stageEvent < 17 && sceneStep == 4) {
										sprite.hp = 2000;
									} else if (stageEvent < 19 && sceneStep == 5) {
										sprite.hp = 1000;
									}

									// Each time its hp drops below the next mark the fight pauses
									// for a scene: below 2000 in step 3 starts step 4, below 1000
									// in step 4 starts step 5. The scripts in drawStoryScene then
									// spawn helpers and resume play.
									if (sprite.hp < 2000 && sceneStep == 3) {
										sprite.hp = 2000;
										sceneActive = true;
										sceneStep = 4;
										sprite.setAction(0);
										player.setAction(0);
										frameTick = 0;
									} else if (sprite.hp < 1000 && sceneStep == 4) {
										sprite.hp = 1000;
										sceneActive = true;
										sceneStep = 5;
										sprite.setAction(0);
										frameTick = 0;
										player.setAction(0);
									}
								} else if (worldId == 4) {
									updateEnemyAi(sprite);
								} else if (worldId == 5) {
									updateMonsterAi(sprite);
								}
							} else if (sprite.layer == 11) {
								updateBreakable(sprite);
							} else if (sprite.layer == 3) {
								// Items: bounceStep counts up to 12 and stays there. Steps 1 to 5
								// move with the item's own velocity, steps 6 to 11 fall 4 pixels
								// per tick, step 12 rests. A dropped weapon starts at 9 so it
								// falls for two ticks; an item from a breakable starts at 12 and
								// does not move.
								sprite.bounceStep++;
								if (sprite.bounceStep > 12) {
									sprite.bounceStep = 12;
								}
								if (sprite.bounceStep < 6) {
									sprite.move();
								} else if (sprite.bounceStep < 12) {
									sprite.velY = 4;
									sprite.move();
								}
							}
						}
						// Sorting after the updates lets sprites the camera just reached join the
						// active list and keeps draw order by y.
						sortSprites();

						// Chapter 0 boss stage: once a layer 1 sprite is dead and the boss
						// animation has finished, the fight stops for scene step 3.
						if (worldId == 0 && stageId == 2 && phase == 1) {
							for (int i = 0; i < activeSprites.size(); i++) {
								Sprite spr = (Sprite) activeSprites.elementAt(i);
								if (spr.layer == 1 && spr.hp <= 0 && bossSprite.finished) {
									dialogStep = 0;
									sceneStep = 3;
									frameTick = 0;
									spr.setAction(6);
									player.setAction(0);
									sceneActive = true;
								}
							}
						}
						// Chapter 1 boss killed, which updateMonsterAi marks with action 16: on
						// its second frame every layer 2 enemy dies; when the animation ends the
						// boss is removed and closing scene 7 starts.
						if (worldId == 1 && stageId == 1 && bossSprite.action == 16) {
							if (bossSprite.frameIndex == 1) {
								for (int i = 0; i < activeSprites.size(); i++) {
									Sprite spr = (Sprite) activeSprites.elementAt(i);
									if (spr.layer == 2) {
										spr.setAction(7);
										spr.hp = 0;
									}
								}
							} else if (bossSprite.finished) {
								sceneStep = 7;
								player.setAction(0);
								activeSprites.removeElement(bossSprite);
								sceneActive = true;
							}
						}
						if (worldId == 2) {
							if (stageId == 0) {
								// Chapter 2 stage 0: an enemy that walks off the left edge costs a
								// life, counts in killTotal and plays the respawn action 32.
								for (int i = 0; i < activeSprites.size(); i++) {
									Sprite spr = (Sprite) activeSprites.elementAt(i);
									if (spr.layer == 2 && spr.posX < 0) {
										player.setAction(32);
										lives--;
										killTotal++;
										activeSprites.removeElementAt(i);
									}
								}
								// When only two sprites remain and the player is not respawning,
								// the wave is over and the next scene step starts the next wave.
								if (activeSprites.size() == 2 && player.action != 32) {
									sceneActive = true;
									sceneStep++;
								}
							} else {
								// Chapter 2 stage 1 scenes start at fixed kill counts: 10 during
								// step 2 and 22 during step 5.
								if (stageEvent == 10 && sceneStep == 2) {
									sceneActive = true;
									player.setAction(0);
									sceneStep++;
								} else if (stageEvent == 22 && sceneStep == 5) {
									sceneActive = true;
									player.setAction(0);
									sceneStep++;
								}
							}
						}
						// Kill counts that end chapter 3 stage 2 and chapter 4 stage 1 with their
						// closing scenes.
						if (worldId == 3 && stageId == 2 && stageEvent == 20) {
							sceneActive = true;
							sceneStep = 6;
						}
						if (worldId == 4 && stageId == 1 && stageEvent == 26) {
							sceneActive = true;
							sceneStep = 5;
						}
						// Chapter 5 boss dead: other enemies freeze in action 0, and once the boss
						// animation has finished the layer 1 sprite gets action 6 and closing
						// scene step 4 starts.
						if (worldId == 5 && stageId == 1 && bossSprite.hp <= 0) {
							for (int i = 0; i < activeSprites.size(); i++) {
								Sprite spr = (Sprite) activeSprites.elementAt(i);
								if (spr.layer == 1 && bossSprite.finished) {
									dialogStep = 0;
									sceneStep = 4;
									frameTick = 0;
									spr.setAction(6);
									player.setAction(0);
									sceneActive = true;
								} else if (spr.layer == 2) {
									spr.setAction(0);
								}
							}
						}
					}
					break;
				case stateDialog:
					// Chapter text title animation: four frames, then the line reveal begins.
					if (textState == -1) {
						titleFrame++;
						if (titleFrame > 3) {
							titleFrame = 3;
							textState = 0;
						}
					}
					break;
				default:
					break;
				}
			}
			// Sleep only for the rest of the frame. Example: with 80 ms per frame and 30 ms of
			// work the thread sleeps 50 ms; a pass longer than 80 ms does not sleep at all.
			long elapsed = System.currentTimeMillis() - time1;
			try {
				if (elapsed < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// repaint only queues a paint, so drawing happens afterwards on the UI thread.
			repaint();
		}
	}

	public void drawEmpty(Graphics g) {
	}

	/**
	 * Animated logo: a centred background part and three parts 52 pixels apart. Each part cycles
	 * through images 3 to 5, starting after 10, 13 and 15 ticks and staying one image ahead of its
	 * neighbour, then settles on 6, 7 and 8 after 32, 40 and 45 ticks. Example: at tick 16 the
	 * left, middle and right parts show 3, 5 and 4. After 60 ticks the menu is built and shown.
	 */
	public void drawIntroLogo(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, sw, sh);
		g.clipRect(0, 0, sw + 1, sh + 1);
		g.drawImage(loadImages[0], sw >> 1, sh >> 1, 3);
		int rightImage = 2;
		int middleImage = 1;
		int leftImage = 6;
		if (frameTick > 10) {
			rightImage = frameTick % 3 + 3;
		}
		if (frameTick > 13) {
			if (rightImage == 5) {
				middleImage = 3;
			} else {
				middleImage = rightImage + 1;
			}
		}
		if (frameTick > 15) {
			if (middleImage == 5) {
				leftImage = 3;
			} else {
				leftImage = middleImage + 1;
			}
		}
		if (frameTick > 32) {
			middleImage = 6;
		}
		if (frameTick > 40) {
			rightImage = 7;
		}
		if (frameTick > 45) {
			leftImage = 8;
		}
		g.drawImage(loadImages[leftImage], (sw >> 1) - 53, sh >> 1, 3);
		g.drawImage(loadImages[middleImage], (sw >> 1) - 1, sh >> 1, 3);
		g.drawImage(loadImages[rightImage], (sw >> 1) + 51, sh >> 1, 3);
		// After 60 ticks the menu is built, the prompt tune is swapped for the menu tune, which
		// starts only if music is on; setState zeroes frameTick so this runs once.
		if (frameTick > 60) {
			ResourceImageLoader mltLoader = new ResourceImageLoader();
			mltLoader.open("/menuData");
			SpriteSheet spriteSet = new SpriteSheet(mltLoader, 0);
			menuCanvas = new MenuScreen(spriteSet, midlet);
			mainBackground = ImageUtil.createImage("/other/MAIN.png");
			musicPlayer.stop();
			musicPlayer.load("/mid/1.mid", -1);
			if (musicOn) {
				musicPlayer.start();
			}
			setState(stateMenu);
		}
	}

	/**
	 * Changes screen and restarts frameTick; code that assigns state directly keeps the old tick
	 * count.
	 */
	protected void setState(byte newState) {
		state = newState;
		frameTick = 0;
	}

	/**
	 * Builds data for the next screen, called once from the loading screen. loadMode 0 prepares
	 * chapter text; 1 resets every stage field and builds a fresh stage for worldId and stageId; 2
	 * does the same but takes lives from the save record.
	 */
	public void loadStage() {
		StageData data = new StageData();
		ResourceImageLoader mltLoader = new ResourceImageLoader();
		switch (loadMode) {
		case 0: {
			// Chapter text no longer needs the logo images, the menu or the previous stage's
			// weapon and sheets, so they are released before the text sheet loads.
			if (loadImages != null) {
				for (int i = 0; i < loadImages.length; i++) {
					loadImages[i] = null;
				}
			}
			loadImages = null;
			menuCanvas = null;
			pickupFlagB = false;
			pickupFlagA = false;
			pickupFlagC = false;
			pickupFlagD = false;
			heldWeapon = null;
			spriteSets = null;
			mltLoader.open("/UIData");
			titleSprite = new SpriteSheet(mltLoader, 0);
			// Text is wrapped to sw - 60, 180 pixels, matching the 30-pixel margins used when it
			// is drawn.
			dialogText = new TextWrapper(data.dialogueLines[levelIndex], font, sw - 60, 0);
			break;
		}
		case 1: {
			// Every per-stage field is reset here so a new stage does not inherit counters, scene
			// steps or camera from the last one; lives also go back to 3.
			phase = 0;
			cx = 0;
			cy = 0;
			this.random = new Random();
			pendingSprites = new Vector();
			activeSprites = new Vector();
			unusedList = new Vector();
			stageEvent = 0;
			textState = -1;
			dialogTextStart = 0;
			titleFrame = 0;
			lineReveal = new int[4];
			textScrollY = 200;
			chargeRequested = false;
			menuSubState = -1;
			menuCursor = 6;
			helpPhase = 0;
			helpCounter = 0;
			skillFrame = 0;
			hitTimer = 0;
			hitCount = 0;
			hitFlag = 0;
			viewWidth = sw;
			hitTimeout = 0;
			spawnLock = false;
			bulletAnim = 0;
			sceneStep = 0;
			lives = 3;
			mltLoader.open("/gameUIData");
			gameUiSprite = new SpriteSheet(mltLoader, 0);
			mltLoader.open("/numberData");
			numberSprite = new SpriteSheet(mltLoader, 0);
			mltLoader.open("/txData");
			textSprite = new SpriteSheet(mltLoader, 0);
			mltLoader.open("/diaLogData");
			dialogSprite = new SpriteSheet(mltLoader, 0);

			// Frame 0 of the HUD sheet stores bar corners: columns 4 to 7 are the health bar's x1,
			// y1, x2, y2 and 8 to 11 the power bar's. Example: 10, 20, 90, 26 gives a bar at 10,
			// 20 that is 80 wide and 6 high.
			hpBar = new int[4];
			hpBar[0] = gameUiSprite.matrixData[0][4];
			hpBar[1] = gameUiSprite.matrixData[0][5];
			hpBar[2] = gameUiSprite.matrixData[0][6] - gameUiSprite.matrixData[0][4];
			hpBar[3] = gameUiSprite.matrixData[0][7] - gameUiSprite.matrixData[0][5];

			mpBar = new int[4];
			mpBar[0] = gameUiSprite.matrixData[0][8];
			mpBar[1] = gameUiSprite.matrixData[0][9];
			mpBar[2] = gameUiSprite.matrixData[0][10] - gameUiSprite.matrixData[0][8];
			mpBar[3] = gameUiSprite.matrixData[0][11] - gameUiSprite.matrixData[0][9];

			// Row 0 of the stage script becomes the player; later rows with 1 in column 6 become
			// bossSprite, the rest ordinary sprites.
			int[][] stageSprites = data.eventScripts[worldId][stageId];
			// Sheets per chapter. Slot 2 is the one paint and the scenes use for shot effects,
			// animation 22, and bursts, animation 23; slot 4 is not loaded on every stage.
			if (worldId == 0) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/001Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/003Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				if (stageId == 2) {
					mltLoader.open("/boss1Data");
					spriteSets[4] = new SpriteSheet(mltLoader, 0);
				}
			} else if (worldId == 1) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/011Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/008Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				if (stageId == 1) {
					mltLoader.open("/boss2Data");
					spriteSets[4] = new SpriteSheet(mltLoader, 0);
				}
			} else if (worldId == 2) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/012Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/003Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/NofightBossData");
				spriteSets[4] = new SpriteSheet(mltLoader, 0);
			} else if (worldId == 3) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/013Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/005Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				if (stageId != 1) {
					mltLoader.open("/boss1Data");
					spriteSets[4] = new SpriteSheet(mltLoader, 0);
				}
			} else if (worldId == 4) {
				spriteSets = new SpriteSheet[7];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/014Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/003Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/004Data");
				spriteSets[4] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/005Data");
				spriteSets[5] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/008Data");
				spriteSets[6] = new SpriteSheet(mltLoader, 0);
			} else if (worldId == 5) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/015Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/004Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/boss3Data");
				spriteSets[4] = new SpriteSheet(mltLoader, 0);
				// Chapter 5 stage 1 starts in its second area with its opening scene.
				if (stageId == 1) {
					phase = 1;
					sceneActive = true;
				}
			}
			// Power starts full at 100; hp is whatever setup gives the player.
			player = new Sprite(stageSprites[0]);
			player.game = this;
			player.setup();
			player.maxPower = 100;
			player.power = 100;

			levelCell = new SpriteCell(1, worldId, stageId, 0);
			levelCell.game = this;
			levelCell.updateSize();
			// Columns 0 and 1 of a spawnPoints area row are its left and right bounds; column 2 is
			// the kill target checked by updateCamera and paint.
			leftBound = StageData.spawnPoints[worldId][stageId][0][0];
			rightBound = StageData.spawnPoints[worldId][stageId][0][1];

			// Everything starts pending; updateCamera then sortSprites make the sprites already on
			// screen active.
			pendingSprites.addElement(player);
			for (int i = 1; i < stageSprites.length; i++) {
				if (stageSprites[i][6] == 1) {
					bossSprite = new Sprite(stageSprites[i]);
					bossSprite.game = this;
					bossSprite.setup();
					pendingSprites.addElement(bossSprite);
				} else {
					Sprite sprite = new Sprite(stageSprites[i]);
					sprite.game = this;
					sprite.setup();
					pendingSprites.addElement(sprite);
				}
			}
			updateCamera();
			sortSprites();
			break;
		}
		case 2: {
			// Same reset as a fresh stage except lives, which are read from the save record below.
			phase = 0;
			cx = 0;
			cy = 0;
			this.random = new Random();
			pendingSprites = new Vector();
			activeSprites = new Vector();
			unusedList = new Vector();
			stageEvent = 0;
			textState = -1;
			dialogTextStart = 0;
			titleFrame = 0;
			lineReveal = new int[4];
			textScrollY = 200;
			chargeRequested = false;
			menuSubState = -1;
			menuCursor = 6;
			helpPhase = 0;
			helpCounter = 0;
			skillFrame = 0;
			hitTimer = 0;
			hitCount = 0;
			hitFlag = 0;
			viewWidth = sw;
			hitTimeout = 0;
			spawnLock = false;
			bulletAnim = 0;
			sceneStep = 0;

			mltLoader.open("/gameUIData");
			gameUiSprite = new SpriteSheet(mltLoader, 0);
			mltLoader.open("/numberData");
			numberSprite = new SpriteSheet(mltLoader, 0);
			mltLoader.open("/txData");
			textSprite = new SpriteSheet(mltLoader, 0);
			mltLoader.open("/diaLogData");
			dialogSprite = new SpriteSheet(mltLoader, 0);

			hpBar = new int[4];
			hpBar[0] = gameUiSprite.matrixData[0][4];
			hpBar[1] = gameUiSprite.matrixData[0][5];
			hpBar[2] = gameUiSprite.matrixData[0][6] - gameUiSprite.matrixData[0][4];
			hpBar[3] = gameUiSprite.matrixData[0][7] - gameUiSprite.matrixData[0][5];

			mpBar = new int[4];
			mpBar[0] = gameUiSprite.matrixData[0][8];
			mpBar[1] = gameUiSprite.matrixData[0][9];
			mpBar[2] = gameUiSprite.matrixData[0][10] - gameUiSprite.matrixData[0][8];
			mpBar[3] = gameUiSprite.matrixData[0][11] - gameUiSprite.matrixData[0][9];

			int[][] stageSprites = data.eventScripts[worldId][stageId];
			if (worldId == 0) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/001Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/003Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				if (stageId == 2) {
					mltLoader.open("/boss1Data");
					spriteSets[4] = new SpriteSheet(mltLoader, 0);
				}
			} else if (worldId == 1) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/011Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/008Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				if (stageId == 1) {
					mltLoader.open("/boss2Data");
					spriteSets[4] = new SpriteSheet(mltLoader, 0);
				}
			} else if (worldId == 2) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/012Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/003Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/NofightBossData");
				spriteSets[4] = new SpriteSheet(mltLoader, 0);
			} else if (worldId == 3) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/013Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/005Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				if (stageId != 1) {
					mltLoader.open("/boss1Data");
					spriteSets[4] = new SpriteSheet(mltLoader, 0);
				}
			} else if (worldId == 4) {
				spriteSets = new SpriteSheet[7];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/014Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/003Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/004Data");
				spriteSets[4] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/005Data");
				spriteSets[5] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/008Data");
				spriteSets[6] = new SpriteSheet(mltLoader, 0);
			} else if (worldId == 5) {
				spriteSets = new SpriteSheet[5];
				mltLoader.open("/000Data");
				spriteSets[0] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/015Data");
				spriteSets[1] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/002Data");
				spriteSets[2] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/004Data");
				spriteSets[3] = new SpriteSheet(mltLoader, 0);
				mltLoader.open("/boss3Data");
				spriteSets[4] = new SpriteSheet(mltLoader, 0);
				if (stageId == 1) {
					phase = 1;
					sceneActive = true;
				}
			}
			player = new Sprite(stageSprites[0]);
			player.game = this;
			player.setup();
			player.hp = saveData.loadValues()[2];
			player.power = saveData.loadValues()[3];
			// Lives come from save slot 4; power has a maximum of 100 as on a fresh stage.
			lives = saveData.loadValues()[4];
			player.maxPower = 100;
			player.hp = 100;
			player.power = 100;

			pendingSprites.addElement(player);
			levelCell = new SpriteCell(1, worldId, stageId, 0);
			levelCell.game = this;
			levelCell.updateSize();
			leftBound = StageData.spawnPoints[worldId][stageId][0][0];
			rightBound = StageData.spawnPoints[worldId][stageId][0][1];

			for (int i = 1; i < stageSprites.length; i++) {
				if (stageSprites[i][6] == 1) {
					bossSprite = new Sprite(stageSprites[i]);
					bossSprite.game = this;
					bossSprite.setup();
					pendingSprites.addElement(bossSprite);
				} else {
					Sprite sprite = new Sprite(stageSprites[i]);
					sprite.game = this;
					sprite.setup();
					pendingSprites.addElement(sprite);
				}
			}
			updateCamera();
			sortSprites();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Acts on a key in play while the player is in an idle pose: 0 unarmed, or 1, 30 and 31
	 * holding weapon kinds 16, 17 and 19. Left and right only turn, fire picks up an item or
	 * attacks, 0 starts the skill. During combo hits 13 to 15 fire queues the next hit.
	 */
	public void handleAttackKey(int keyCode) {
		switch (player.action) {
		case 0:
		case 1:
		case 30:
		case 31:
			if (keyCode == key4 || keyCode == keyLeft) {
				player.setFacing(0);
			} else if (keyCode == key6 || keyCode == keyRight) {
				player.setFacing(1);
			} else if (keyCode == key5 || keyCode == keyFire) {
				// Fire first looks for an item touching the player. Only the first touching item
				// is handled, because the loop breaks after it even when that item is refused.
				boolean hit = false;
				for (int i = 0; i < activeSprites.size(); i++) {
					Sprite spr = (Sprite) activeSprites.elementAt(i);
					if (spr.layer == 3) {
						spr.updateBoxes();
						player.updateBoxes();
						if (spr.touches(player)) {
							hit = true;
							// Flags from an earlier pickup are cleared so only this item's flag
							// reaches updatePlayer.
							pickupFlagA = false;
							pickupFlagB = false;
							pickupFlagC = false;
							pickupFlagD = false;
							// Item kinds: 12 and 13 heal 40 and 20 hp, 14 and 15 restore 40 and 20
							// power, 20 and 21 give 200 and 100 coins, 16, 17 and 19 are weapons
							// refused when the same kind is already held, 18 only sets its flag.
							if (spr.action == 12) {
								player.hp += 40;
								showHealFx = true;
							} else if (spr.action == 13) {
								player.hp += 20;
								showHealFx = true;
							} else if (spr.action == 14) {
								player.power += 40;
								showManaFx = true;
							} else if (spr.action == 15) {
								player.power += 20;
								showManaFx = true;
							} else if (spr.action == 20) {
								coinCount += 200;
							} else if (spr.action == 21) {
								coinCount += 100;
							} else if (spr.action == 16) {
								if (heldWeapon != null && heldWeapon.action == 16) {
									hit = false;
								} else {
									pickupFlagA = true;
								}
							} else if (spr.action == 17) {
								if (heldWeapon != null && heldWeapon.action == 17) {
									hit = false;
								} else {
									pickupFlagB = true;
								}
							} else if (spr.action == 18) {
								pickupFlagC = true;
							} else if (spr.action == 19) {
								if (heldWeapon != null && heldWeapon.action == 19) {
									hit = false;
								} else {
									pickupFlagD = true;
								}
							}
							// hp and power are capped at their maximums after any gain.
							if (player.hp > player.maxHp) {
								player.hp = player.maxHp;
							}
							if (player.power > player.maxPower) {
								player.power = player.maxPower;
							}
							if (hit) {
								activeSprites.removeElementAt(i);
							}
							break;
						}
					}
				}
				// A pickup plays action 25, after which updatePlayer equips any weapon. Otherwise
				// the idle pose picks the attack: 0 starts the unarmed combo 13, 1 swings as 20,
				// 30 swings as 26, 31 shoots as 12 once the pose animation has finished.
				if (hit) {
					player.setAction(25);
				} else {
					if (player.action == 0) {
						player.setAction(13);
					} else if (player.action == 1) {
						player.setAction(20);
					} else if (player.action == 30) {
						player.setAction(26);
					} else if (player.action == 31) {
						if (player.finished)
							player.setAction(12);
					}
				}
			} else if (keyCode == key0) {
				// The skill needs more than 30 power and the unarmed idle pose, and costs 30.
				// Example: 31 power allows it and leaves 1; exactly 30 is refused.
				if (player.power > 30 && player.action == 0) {
					player.setAction(21);
					player.power -= 30;
				}
			}
			break;
		case 13:
		case 14:
		case 15:
			// Pressing after frame 1 of a combo hit queues the next one; earlier presses are
			// ignored.
			if (keyCode == key5 || keyCode == keyFire) {
				if (player.frameIndex > 1) {
					chargeRequested = true;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the player one tick as a state machine on player.action, reading inputAction and
	 * the finished flag of the current animation, and runs the invincibility and hit-streak
	 * timers.
	 */
	public void updatePlayer() {
		// Invincibility lasts 28 ticks from when it starts.
		if (invincible) {
			invincibleTimer++;
			if (invincibleTimer > 27) {
				invincibleTimer = 0;
				invincible = false;
			}
		}
		// More than 5 ticks since the last landed hit sets hitFlag to 2; the next landed hit
		// resets hitTimeout and sets hitFlag to 1 again.
		if (hitCount > 0) {
			hitTimeout++;
			if (hitTimeout > 5) {
				hitFlag = 2;
			}
		}
		int[] dropData;
		Sprite newSprite;
		switch (this.player.action) {
		case 0:
		case 1:
		case 30:
		case 31:
			// Any direction turns the idle pose into its walking pose: 0 to 3, 1 to 4, 30 to 28,
			// 31 to 29.
			if (this.inputAction == 2 || this.inputAction == 8 || this.inputAction == 4 || this.inputAction == 6) {
				if (player.action == 0) {
					player.setAction(3);
				} else if (player.action == 1) {
					player.setAction(4);
				} else if (this.player.action == 30) {
					player.setAction(28);
				} else if (this.player.action == 31) {
					player.setAction(29);
				}
			}
			// Vertical steps are 6 pixels and horizontal 10; left and right also set facing, which
			// the camera uses.
			if (this.inputAction == 2) {
				player.setVelocity(0, -6);
			} else if (this.inputAction == 8) {
				player.setVelocity(0, 6);
			} else if (this.inputAction == 4) {
				player.setFacing(0);
				player.setVelocity(-10, 0);
			} else if (this.inputAction == 6) {
				player.setFacing(1);
				player.setVelocity(10, 0);
			}
			break;
		case 3:
		case 4:
		case 28:
		case 29:
			// Walking poses move by the velocity set above and return to their idle pose once the
			// key is released.
			player.move();
			if (inputAction == 0) {
				if (player.action == 3) {
					player.setAction(0);
				} else if (player.action == 4) {
					player.setAction(1);
				} else if (this.player.action == 28) {
					player.setAction(30);
				} else if (this.player.action == 29) {
					player.setAction(31);
				}
			}
			break;
		case 5:
			// Hurt: when the animation ends, more than 5 hits in a row become a knock-down,
			// otherwise the player goes idle. Any weapon is dropped as an item at the player's
			// tile, position / 16, keeping its remaining uses.
			if (player.finished) {
				if (hitStreak > 5) {
					hitStreak = 0;
					player.setAction(7);
				} else {
					player.setAction(0);
				}
				if (heldWeapon != null) {
					dropData = new int[]{2, player.posX / 16, player.posY / 16, 0, heldWeapon.action, 0, 3, 0,
							0, 0, 0};
					newSprite = new Sprite(dropData);
					newSprite.game = this;
					newSprite.setup();
					newSprite.usesLeft = heldWeapon.usesLeft;
					newSprite.bounceStep = 9;
					heldWeapon = null;
					activeSprites.addElement(newSprite);
				}
			}
			// hp below zero during the hurt animation knocks the player down at once.
			if (player.hp < 0) {
				player.hp = 0;
				hitStreak = 0;
				player.setAction(7);
			}
			break;
		case 6:
			if (player.finished) {
				player.setAction(8);
			}
			break;
		case 7:
			// Knocked down: slide 10 pixels per tick away from the hit, kept at least 20 pixels
			// inside the screen. When the animation ends the player gets up (6), or with zero hp
			// respawns (32) if lives remain, or the game is over.
			if (player.knockbackDirection == 0) {
				player.posX -= 10;
				if (player.posX - cx < 20) {
					player.posX = cx + 20;
				}
			} else if (player.knockbackDirection == 1) {
				player.posX += 10;
				if (player.posX - cx > sw - 20) {
					player.posX = cx + sw - 20;
				}
			}
			if (player.finished) {
				player.setAction(6);
				if (lives > 0) {
					if (player.hp <= 0) {
						player.setAction(32);
					}
				} else {
					if (player.hp <= 0) {
						state = stateGameOver;
					}
				}
			}
			// Starts invincibility on the first tick of a knock-down; later ticks leave the
			// running timer alone.
			if (!invincible) {
				invincible = true;
				invincibleTimer = 0;
			}
			break;
		case 8:
			if (player.finished) {
				player.setAction(0);
			}
			break;
		case 12:
			// Shot: frame 3 starts the shot effect 80 pixels ahead. When the shot ends the player
			// returns to the armed pose and, outside chapter 2, uses up one shot; at zero uses the
			// weapon is gone.
			if (player.frameIndex == 3) {
				shootFxActive = true;
				if (player.facing == 0) {
					shootFxX = player.posX - 80;
				} else if (player.facing == 1) {
					shootFxX = player.posX + 80;
				}
				shootFxY = player.posY;
			}
			if (player.finished) {
				player.setAction(31);
				if (worldId != 2) {
					heldWeapon.usesLeft--;
					if (heldWeapon.usesLeft <= 0) {
						player.setAction(0);
						heldWeapon = null;
					}
				}
			}
			break;
		case 13:
		case 14:
		case 15:
			// Combo: if another hit was queued, move to the next action, 13 to 14 to 15 to 16;
			// otherwise stop. The queue is cleared either way.
			if (player.finished) {
				if (chargeRequested) {
					player.setAction(player.action + 1);
				} else {
					player.setAction(0);
				}
				this.chargeRequested = false;
			}
			break;
		case 16:
			if (player.finished) {
				player.setAction(0);
				chargeRequested = false;
			}
			break;
		// Swing 20 spends one of the weapon's uses when it ends.
		case 20:
			if (player.finished) {
				player.setAction(1);
				if (heldWeapon != null) {
					heldWeapon.usesLeft--;
					if (heldWeapon.usesLeft <= 0) {
						player.setAction(0);
						heldWeapon = null;
					}
				}
			}
			break;
		case 21:
			if (player.finished) {
				player.setAction(0);
			}
			break;
		case 25:
			// Pickup ends: a new weapon replaces any held one, which is dropped as an item with
			// its uses. Kind 16 gives 3 uses and pose 1, 17 gives 3 and pose 30, 19 gives 1 and
			// pose 31. Without a weapon flag the pose matches what is held.
			if (player.finished) {
				if (pickupFlagA) {
					if (heldWeapon != null) {
						dropData = new int[]{2, player.posX / 16, player.posY / 16, 0, heldWeapon.action, 0, 3, 0,
								0, 0, 0};
						newSprite = new Sprite(dropData);
						newSprite.game = this;
						newSprite.setup();
						newSprite.usesLeft = heldWeapon.usesLeft;
						newSprite.bounceStep = 9;
						activeSprites.addElement(newSprite);
					}
					dropData = new int[]{2, player.posX / 16, player.posY / 16, 0, 16, 0, 3, 0, 0, 0, 0};
					heldWeapon = new Sprite(dropData);
					heldWeapon.game = this;
					heldWeapon.setup();
					heldWeapon.usesLeft = 3;
					player.setAction(1);
					pickupFlagA = false;
				} else if (pickupFlagB) {
					if (heldWeapon != null) {
						dropData = new int[]{2, player.posX / 16, player.posY / 16, 0, heldWeapon.action, 0, 3, 0,
								0, 0, 0};
						newSprite = new Sprite(dropData);
						newSprite.game = this;
						newSprite.setup();
						newSprite.usesLeft = heldWeapon.usesLeft;
						newSprite.bounceStep = 9;
						activeSprites.addElement(newSprite);
					}
					dropData = new int[]{2, player.posX / 16, player.posY / 16, 0, 17, 0, 3, 0, 0, 0, 0};
					heldWeapon = new Sprite(dropData);
					heldWeapon.game = this;
					heldWeapon.setup();
					heldWeapon.usesLeft = 3;
					player.setAction(30);
					pickupFlagB = false;
				} else if (pickupFlagD) {
					if (heldWeapon != null) {
						dropData = new int[]{2, player.posX / 16, player.posY / 16, 0, heldWeapon.action, 0, 3, 0,
								0, 0, 0};
						newSprite = new Sprite(dropData);
						newSprite.game = this;
						newSprite.setup();
						newSprite.usesLeft = heldWeapon.usesLeft;
						newSprite.bounceStep = 9;
						activeSprites.addElement(newSprite);
					}
					dropData = new int[]{2, player.posX / 16, player.posY / 16, 0, 19, 0, 3, 0, 0, 0, 0};
					heldWeapon = new Sprite(dropData);
					heldWeapon.game = this;
					heldWeapon.setup();
					heldWeapon.usesLeft = 1;
					player.setAction(31);
					pickupFlagD = false;
				} else {
					if (heldWeapon == null) {
						player.setAction(0);
					} else if (heldWeapon.action == 16) {
						player.setAction(1);
					} else if (heldWeapon.action == 17) {
						player.setAction(30);
					} else if (heldWeapon.action == 19) {
						player.setAction(31);
					}
				}
			}
			break;
		case 26:
			// Swing 26 with kind 17 spends one use when it ends.
			if (player.finished) {
				player.setAction(30);
				heldWeapon.usesLeft--;
				if (heldWeapon.usesLeft <= 0) {
					player.setAction(0);
					heldWeapon = null;
				}
			}
			break;
		case 32:
			// Respawn: full hp, one life spent and counted in killTotal; in chapter 2 stage 0 the
			// player comes back in pose 31.
			if (player.finished) {
				player.hp = player.maxHp;
				lives--;
				killTotal++;
				if (worldId == 2 && stageId == 0) {
					player.setAction(31);
				} else {
					player.setAction(0);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Update for chapter 2 stage 0 enemies, which only walk in a straight line.
	 */
	public void updateProjectile(Sprite sprite) {
		switch (sprite.action) {
		case 3:
			// Walks by velX every tick and is hurt when the player's attack box touches it, losing
			// the player's attackPower.
			sprite.posX += sprite.velX;
			player.updateBoxes();
			sprite.updateBoxes();
			if (player.hitsAttack(sprite)) {
				sprite.setAction(5);
				sprite.hp -= player.attackPower;
			}
			break;
		// Hurt leads to a fall (7), then lying down (6); when that ends, its attackPower is added
		// to coins and it is removed.
		case 5:
			if (sprite.finished) {
				sprite.setAction(7);
			}
			break;
		case 6:
			if (sprite.finished) {
				coinCount += sprite.attackPower;
				activeSprites.removeElement(sprite);
			}
			break;
		case 7:
			if (sprite.finished) {
				sprite.setAction(6);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Update for ordinary enemies: face the player, pick the next move with random rolls when the
	 * idle animation ends, attack, react to hits and die.
	 */
	public void updateEnemyAi(Sprite sprite) {
		// mirrorTransform is 2 when facing left and 0 when facing right.
		if (sprite.posX > player.posX) {
			sprite.facing = 0;
			sprite.mirrorTransform = 2;
		} else {
			sprite.facing = 1;
			sprite.mirrorTransform = 0;
		}
		switch (sprite.action) {
		case 0:
			if (sprite.finished) {
				// r is 0 to 9, so r < 4 is about a 40 % chance. Distance is horizontal only. Over
				// 200 pixels: 40 % walk toward the player, 6 pixels across and 4 up or down, 20 %
				// idle, 40 % action 2.
				int r = Math.abs(random.nextInt() % 10);
				int distance = Math.abs(sprite.posX - player.posX);
				if (distance > 200) {
					if (r < 4) {
						if (sprite.posX > player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							sprite.velY = 4;
						}
					} else if (r < 6) {
						sprite.setAction(0);
					} else {
						sprite.setAction(2);
					}
				} else if (distance > 80) {
					// 81 to 200 pixels: 70 % walk toward the player, otherwise idle.
					if (r < 7) {
						if (sprite.posX > player.posX + 40) {
							sprite.setAction(3);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX - 40) {
							sprite.setAction(3);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							sprite.velY = 4;
						}
					} else {
						sprite.setAction(0);
					}
				} else if (distance > 40) {
					// 41 to 80 pixels: 20 % idle, 30 % attack 13 when within 24 pixels vertically,
					// otherwise walk toward the player.
					if (r < 2) {
						sprite.setAction(0);
					} else if (r < 5 && Math.abs(sprite.posY - player.posY) < 24) {
						sprite.setAction(13);
					} else {
						if (sprite.posX > player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							if (sprite.action != 3) {
								sprite.setAction(3);
							}
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							if (sprite.action != 3) {
								sprite.setAction(3);
							}
							sprite.velY = 4;
						}
					}
				} else {
					// 40 pixels or less: when vertically aligned 30 % attack 14 and 20 % idle,
					// when not aligned walk vertically toward the player; then 10 % step right, 10
					// % step left, 30 % idle.
					if (r < 5) {
						if (Math.abs(sprite.posY - player.posY) < 24) {
							if (r < 3) {
								sprite.setAction(14);
							} else {
								sprite.setAction(0);
							}
						} else {
							sprite.setAction(3);
							if (sprite.posY > player.posY) {
								sprite.velY = -4;
							} else if (sprite.posY < player.posY) {
								sprite.velY = 4;
							}
						}
					} else if (r < 6) {
						sprite.setAction(3);
						sprite.setVelocity(6, 0);
					} else if (r < 7) {
						sprite.setAction(3);
						sprite.setVelocity(-6, 0);
					} else {
						sprite.setAction(0);
					}
				}
			}
			break;
		// Action 2 repeats or returns to idle with even chance.
		case 2:
			if (sprite.finished) {
				if (Math.abs(random.nextInt() % 10) < 5) {
					sprite.setAction(0);
				} else {
					sprite.setAction(2);
				}
			}
			break;
		case 3:
			// While walking, touching the player gives about a 40 % chance per tick to attack; the
			// walk ends with its animation.
			sprite.move();
			sprite.updateBoxes();
			if (sprite.touches(player) && Math.abs(random.nextInt() % 10) < 4) {
				sprite.setAction(13);
			}
			if (sprite.finished) {
				sprite.setAction(0);
			}
			break;
		case 5:
			// Hurt: heavy player moves knock it down, the late frames of finisher 16, the skill
			// 21, swing 20 and shot 12. The skill sends it the opposite way from its facing.
			if (player.action == 16 && player.frameIndex > 4 || player.action == 21 || player.action == 20
					|| player.action == 12) {
				sprite.setAction(7);
				if (player.action == 21) {
					sprite.knockbackDirection = 1 - sprite.facing;
				}
			}
			// While the player's shot lasts, the enemy also loses its own attackPower each tick.
			if (player.action == 12) {
				sprite.setAction(7);
				sprite.hp -= sprite.attackPower;
			}
			if (sprite.finished) {
				sprite.setAction(0);
			}
			break;
		case 6:
			// Down: if alive it gets up (8); if dead it pays its attackPower in coins, is removed
			// and counts as a kill, and spawnLevelEnemies is called, which only adds a wave when
			// the new kill count is a trigger.
			if (sprite.finished) {
				if (sprite.hp > 0) {
					sprite.setAction(8);
				} else {
					coinCount += sprite.attackPower;
					activeSprites.removeElement(sprite);
					stageEvent++;
					spawnLock = false;
					if (!spawnLock) {
						spawnLevelEnemies();
						spawnLock = true;
					}
				}
			}
			break;
		case 7:
			// Knocked back 8 pixels per tick, kept 20 pixels inside the area bounds.
			if (sprite.knockbackDirection == 0) {
				sprite.posX -= 8;
				if (sprite.posX < leftBound + 20) {
					sprite.posX = leftBound + 20;
				}
			} else {
				sprite.posX += 8;
				if (sprite.posX > rightBound - 20) {
					sprite.posX = rightBound - 20;
				}
			}
			if (sprite.finished) {
				sprite.setAction(6);
			}
			break;
		case 8:
			if (sprite.finished) {
				sprite.setAction(0);
			}
			break;
		case 13:
		// Attack: hurts the player only in an idle or walking pose and when not invincible, for
		// half the enemy's attackPower, pushing the player the way the enemy faces.
		case 14:
			if ((player.action == 0 || player.action == 3 || player.action == 1 || player.action == 4
					|| player.action == 28 || player.action == 29 || player.action == 30 || player.action == 31)
					&& sprite.hitsAttack(player) && !invincible) {
				player.setAction(5);
				player.knockbackDirection = sprite.facing;
				player.hitEffectStep = 0;
				player.hp -= sprite.attackPower / 2;
				hitStreak++;
			}
			if (sprite.finished) {
				sprite.setAction(0);
			}
			break;
		// Actions 15 to 17 are a second set of idle, walk and attack with the same distance rules;
		// 17 does no damage here.
		case 15:
			if (sprite.finished) {
				int r = Math.abs(random.nextInt() % 10);
				int distance = Math.abs(sprite.posX - player.posX);
				if (distance > 200) {
					if (r < 4) {
						if (sprite.posX > player.posX) {
							sprite.setAction(16);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX) {
							sprite.setAction(16);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							sprite.velY = 4;
						}
					} else if (r < 6) {
						sprite.setAction(15);
					} else {
						sprite.setAction(15);
					}
				} else if (distance > 80) {
					if (r < 7) {
						if (sprite.posX > player.posX + 40) {
							sprite.setAction(16);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX - 40) {
							sprite.setAction(16);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							sprite.velY = 4;
						}
					} else {
						sprite.setAction(15);
					}
				} else if (distance > 40) {
					if (r < 2) {
						sprite.setAction(15);
					} else {
						if (sprite.posX > player.posX) {
							sprite.setAction(16);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX) {
							sprite.setAction(16);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							if (sprite.action != 16) {
								sprite.setAction(16);
							}
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							if (sprite.action != 16) {
								sprite.setAction(16);
							}
							sprite.velY = 4;
						}
					}
				} else {
					if (r < 5) {
						if (Math.abs(sprite.posY - player.posY) < 24) {
							if (r < 3) {
								sprite.setAction(17);
							} else {
								sprite.setAction(0);
							}
						} else {
							sprite.setAction(16);
							if (sprite.posY > player.posY) {
								sprite.velY = -4;
							} else if (sprite.posY < player.posY) {
								sprite.velY = 4;
							}
						}
					} else if (r < 6) {
						sprite.setAction(16);
						sprite.setVelocity(6, 0);
					} else if (r < 7) {
						sprite.setAction(16);
						sprite.setVelocity(-6, 0);
					} else {
						sprite.setAction(15);
					}
				}
			}
			break;
		case 16:
			sprite.move();
			sprite.updateBoxes();
			if (sprite.touches(player)) {
				sprite.setAction(17);
			}
			if (sprite.finished) {
				sprite.setAction(15);
			}
			break;
		case 17:
			if (sprite.finished) {
				sprite.setAction(0);
			}
			break;
		default:
			break;
		}
		// Enemies in idle, 2, walk or attack can be hit. Damage is 10 times the player's
		// attackPower for the skill and 5 times otherwise, and normal hits give the player 2
		// power. Example: attackPower 4 deals 20, or 40 with the skill.
		if (sprite.action == 0 || sprite.action == 2 || sprite.action == 3 || sprite.action == 13) {
			player.updateBoxes();
			sprite.updateBoxes();
			if (player.hitsAttack(sprite)) {
				sprite.knockbackDirection = player.facing;
				skillFrame = 0;
				if (player.action == 21) {
					sprite.hp -= 10 * player.attackPower;
				} else {
					sprite.hp -= 5 * player.attackPower;
				}
				if (player.action != 21) {
					player.power += 2;
					if (player.power > player.maxPower) {
						player.power = player.maxPower;
					}
				}
				// Landing a hit restarts the hit timers checked in updatePlayer.
				hitFlag = 1;
				hitCount++;
				hitTimeout = 0;
				hitTimer = 0;

				if (sprite.hp > 0) {
					sprite.setAction(5);
				} else {
					sprite.setAction(7);
					// drop codes above 100 spawn an item of kind (code - 100)
					if (sprite.dropId > 100) {
						int[] dropData = {2, sprite.posX / 16, sprite.posY / 16, 0, sprite.dropId - 100, 0, 3, 0, 0,
								0, 0};
						Sprite newSprite = new Sprite(dropData);
						newSprite.game = this;
						newSprite.setup();
						// The item is thrown toward the knock-back side, 8 pixels across and 4 up
						// per tick while rising. Example: dropId 113 gives kind 13, a 20 hp heal;
						// 120 gives kind 20, worth 200 coins.
						if (sprite.knockbackDirection == 0) {
							newSprite.setVelocity(-8, -4);
						} else {
							newSprite.setVelocity(8, -4);
						}
						activeSprites.addElement(newSprite);
					}
				}
			}
		}
	}

	/**
	 * Boss hit check for shots: each tick the player's attack box touches it during a shot costs
	 * 100 hp. At exactly 600 hp, the first time, it is knocked down; at zero the fight stops for
	 * scene step 2. Example: a boss at 800 is knocked down after two shot ticks.
	 */
	public void checkPlayerDamage(Sprite sprite) {
		if (player.hitsAttack(sprite)) {
			if (player.action == 12) {
				sprite.hp -= 100;
				sprite.damaged = true;
			}
			if (sprite.hp == 600 && !bossWarningShown) {
				sprite.setAction(7);
				bossWarningShown = true;
			}
			if (sprite.hp <= 0) {
				dialogStep = 0;
				sceneStep = 2;
				frameTick = 0;
				player.setAction(0);
				sceneActive = true;
			}
		}
	}

	/**
	 * Update for bosses and stronger enemies. Works like updateEnemyAi with its own move odds, no
	 * action 2, and a counterattack: after more than 5 hits or after getting up it goes to action
	 * 1 and then the charge 15.
	 */
	public void updateMonsterAi(Sprite sprite) {
		if (sprite.posX > player.posX) {
			sprite.facing = 0;
			sprite.mirrorTransform = 2;
		} else {
			sprite.facing = 1;
			sprite.mirrorTransform = 0;
		}
		switch (sprite.action) {
		case 0:
			if (sprite.finished) {
				int r = Math.abs(random.nextInt() % 10);
				int distance = Math.abs(sprite.posX - player.posX);
				// Over 200 pixels: 40 % walk toward the player, otherwise idle.
				if (distance > 200) {
					if (r < 4) {
						if (sprite.posX > player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							sprite.velY = 4;
						}
					} else {
						sprite.setAction(0);
					}
				} else if (distance > 80) {
					if (r < 7) {
						if (sprite.posX > player.posX + 40) {
							sprite.setAction(3);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX - 40) {
							sprite.setAction(3);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							sprite.velY = 4;
						}
					} else {
						sprite.setAction(0);
					}
				} else if (distance > 40) {
					// 41 to 80 pixels: half idle, half walk toward the player.
					if (r < 5) {
						sprite.setAction(0);
					} else {
						if (sprite.posX > player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(-6, 0);
						} else if (sprite.posX < player.posX) {
							sprite.setAction(3);
							sprite.setVelocity(6, 0);
						}
						if (sprite.posY > player.posY) {
							if (sprite.action != 3) {
								sprite.setAction(3);
							}
							sprite.velY = -4;
						} else if (sprite.posY < player.posY) {
							if (sprite.action != 3) {
								sprite.setAction(3);
							}
							sprite.velY = 4;
						}
					}
				} else {
					// 40 pixels or less: when aligned 20 % attack 13, 20 % attack 14, 10 % idle;
					// when not aligned walk vertically; then 10 % step right, 10 % step left, 30 %
					// idle.
					if (r < 5) {
						if (Math.abs(sprite.posY - player.posY) < 24) {
							if (r < 2) {
								sprite.setAction(13);
							} else if (r < 4) {
								sprite.setAction(14);
							} else {
								sprite.setAction(0);
							}
						} else {
							sprite.setAction(3);
							if (sprite.posY > player.posY) {
								sprite.velY = -4;
							} else if (sprite.posY < player.posY) {
								sprite.velY = 4;
							}
						}
					} else if (r < 6) {
						sprite.setAction(3);
						sprite.setVelocity(6, 0);
					} else if (r < 7) {
						sprite.setAction(3);
						sprite.setVelocity(-6, 0);
					} else {
						sprite.setAction(0);
					}
				}
			}
			break;
		case 1:
			if (sprite.finished) {
				sprite.setAction(15);
			}
			break;
		case 3:
			sprite.move();
			sprite.updateBoxes();
			// Walking into the player: 20 % attack 13, 20 % attack 14, otherwise keep walking.
			if (sprite.touches(player)) {
				int r = Math.abs(random.nextInt() % 10);
				if (r < 2) {
					sprite.setAction(13);
				} else if (r < 4) {
					sprite.setAction(14);
				}
			}
			if (sprite.finished) {
				sprite.setAction(0);
			}
			break;
		case 5:
			// Knocked down by late finisher frames, the skill or action 28. More than 5 hits since
			// the last counter (hitCounter) start the counterattack instead.
			if (player.action == 16 && player.frameIndex > 4 || player.action == 21 || player.action == 28) {
				sprite.setAction(7);
			}
			if (sprite.finished) {
				sprite.setAction(0);
			}
			if (hitCounter > 5) {
				sprite.setAction(1);
				hitCounter = 0;
			}
			break;
		case 6:
			// Dead: coins, a kill count and a wave check as for ordinary enemies.
			if (sprite.finished) {
				if (sprite.hp > 0) {
					sprite.setAction(8);
				} else {
					coinCount += sprite.attackPower;
					// a boss stays for the death scene that takes it away
					if (sprite.layer == 2) {
						activeSprites.removeElement(sprite);
					}
					stageEvent++;
					spawnLock = false;
					if (!spawnLock) {
						spawnLevelEnemies();
						spawnLock = true;
					}
				}
			}
			break;
		case 7:
			if (sprite.knockbackDirection == 0) {
				sprite.posX -= 8;
				if (sprite.posX < leftBound + 20) {
					sprite.posX = leftBound + 20;
				}
			} else {
				sprite.posX += 8;
				if (sprite.posX > rightBound - 20) {
					sprite.posX = rightBound - 20;
				}
			}
			if (sprite.finished) {
				sprite.setAction(6);
			}
			break;
		case 8:
			if (sprite.finished) {
				sprite.setAction(1);
			}
			break;
		case 13:
		// Attack hurts only when the player is idle, walking unarmed or in combo hits 13 to 15,
		// and not invincible.
		case 14:
			if ((player.action == 0 || player.action == 3 || player.action == 13 || player.action == 14
					|| player.action == 15) && sprite.hitsAttack(player) && !invincible) {
				player.setAction(5);
				player.knockbackDirection = sprite.facing;
				player.hitEffectStep = 0;
				player.hp -= sprite.attackPower / 2;
				hitStreak++;
			}
			if (sprite.finished) {
				if (sprite.action == 13) {
					sprite.setAction(0);
				} else {
					sprite.setAction(0);
				}
			}
			break;
		case 15:
			// Charge: a touch knocks the player down for half the attackPower and resets
			// hitStreak. In chapters 0 and 3 the sprite then reappears 20 pixels inside the screen
			// edge on the side it faces.
			if (sprite.hitsAttack(player) && !invincible) {
				player.setAction(7);
				player.knockbackDirection = sprite.facing;
				player.hitEffectStep = 0;
				player.hp -= sprite.attackPower / 2;
				hitStreak = 0;
			}
			if (sprite.finished) {
				if (worldId == 0 || worldId == 3) {
					if (sprite.facing == 0) {
						sprite.posX = cx + 20;
					} else {
						sprite.posX = cx + sw - 20;
					}
				}
				sprite.setAction(0);
			}
			break;
		default:
			break;
		}
		// Same hit rules as ordinary enemies, without the power gain, and each hit counts toward
		// the counterattack. In chapter 1 a kill goes straight to action 16 and is counted here,
		// since run handles the rest of that death.
		if (sprite.action == 0 || sprite.action == 2 || sprite.action == 3 || sprite.action == 13) {
			player.updateBoxes();
			sprite.updateBoxes();
			if (player.hitsAttack(sprite)) {
				sprite.knockbackDirection = player.facing;
				skillFrame = 0;
				if (player.action == 21) {
					sprite.hp -= 10 * player.attackPower;
				} else {
					sprite.hp -= 5 * player.attackPower;
				}
				hitFlag = 1;
				hitCount++;
				hitTimeout = 0;
				hitTimer = 0;
				hitCounter++;
				if (sprite.hp > 0) {
					sprite.setAction(5);
				} else {
					sprite.setAction(7);
					if (worldId == 1) {
						coinCount += sprite.attackPower;
						stageEvent++;
						spawnLock = false;
						sprite.setAction(16);
					}
				}
			}
		}
	}

	/**
	 * Alternates actions 4 and 5; each time 4 ends it stores the player's position and arms the
	 * chain. While armed and the player is not down, the box of the current chain frame around
	 * that point is tested against the player's hit box, and overlap knocks the player down for 20
	 * hp.
	 */
	public void updateChainAttack(Sprite sprite) {
		switch (sprite.action) {
		case 4:
			if (sprite.finished) {
				lastPlayerX = player.posX;
				lastPlayerY = player.posY;
				chainActive = true;
				chainFrame = 0;
				sprite.setAction(5);
			}
			break;
		case 5:
			if (sprite.finished) {
				sprite.setAction(4);
			}
			break;
		default:
			break;
		}

		if (chainActive && player.action != 7) {
			player.updateBoxes();
			// indexData maps frame chainFrame of animation 23 to a row of matrixData; columns 4 to
			// 7 of that row are box corners relative to the stored point.
			short frame = spriteSets[2].indexData[23][chainFrame];
			int[] chainBox = new int[4];
			chainBox[0] = lastPlayerX + spriteSets[2].matrixData[frame][4];
			chainBox[1] = lastPlayerY + spriteSets[2].matrixData[frame][5];
			chainBox[2] = chainBox[0] + spriteSets[2].matrixData[frame][6] - spriteSets[2].matrixData[frame][4];
			chainBox[3] = chainBox[1] + spriteSets[2].matrixData[frame][7] - spriteSets[2].matrixData[frame][5];

			if (player.overlaps(player.hitBox[0], player.hitBox[1], player.hitBox[2], player.hitBox[3], chainBox[0],
					chainBox[1], chainBox[2], chainBox[3])) {
				player.setAction(7);
				player.hp -= 20;
			}
		}
	}

	/**
	 * Breakable objects use actions in threes: action % 3 == 0 waits to be hit, 1 plays the break,
	 * 2 ends with an optional item drop and removal. Example: 3 is hit and becomes 4, then 5, then
	 * the object is gone.
	 */
	public void updateBreakable(Sprite sprite) {
		if (sprite.action % 3 == 0) {
			sprite.updateBoxes();
			player.updateBoxes();
			if (player.hitsAttack(sprite)) {
				sprite.setAction(sprite.action + 1);
			}
		} else if (sprite.action % 3 == 1) {
			if (sprite.finished) {
				sprite.setAction(sprite.action + 1);
			}
		} else if (sprite.action % 3 == 2 && sprite.finished) {
			// Drop codes above 100 work as in the enemy code; the item starts at bounceStep 12 so
			// it stays where it appears.
			if (sprite.dropId > 100) {
				int[] dropData = {2, sprite.posX / 16, sprite.posY / 16, 0, sprite.dropId - 100, 0, 3, 0, 0, 0, 0};
				Sprite newSprite = new Sprite(dropData);
				newSprite.game = this;
				newSprite.setup();
				newSprite.bounceStep = 12;
				activeSprites.addElement(newSprite);
			}
			activeSprites.removeElement(sprite);
		}
	}

	/**
	 * Keys for the pause overlay, by menuSubState.
	 */
	public void handleMenuKey(int keyCode) {
		if (menuSubState == -1) {
			// Up and down cycle 6, the music entry, 9, 10 and back to 6; the music entry is 7 when
			// music is off and 8 when on, and drawPauseMenu uses these numbers as frames.
			if (keyCode == keyUp || keyCode == key2) {
				if (menuCursor == 6) {
					menuCursor = 10;
				} else if (menuCursor == 7 || menuCursor == 8) {
					menuCursor = 6;
				} else if (menuCursor == 9) {
					if (!musicOn) {
						menuCursor = 7;
					} else {
						menuCursor = 8;
					}
				} else if (menuCursor == 10) {
					menuCursor = 9;
				}
			} else if (keyCode == keyDown || keyCode == key8) {
				if (menuCursor == 6) {
					if (!musicOn) {
						menuCursor = 7;
					} else {
						menuCursor = 8;
					}
				} else if (menuCursor == 7 || menuCursor == 8) {
					menuCursor = 9;
				} else if (menuCursor == 9) {
					menuCursor = 10;
				} else if (menuCursor == 10) {
					menuCursor = 6;
				}
			} else if (keyCode == keyFire || keyCode == key5) {
				// 6 resumes play, 7 turns music on, 8 turns it off, 9 opens help wrapped to sw -
				// 20, 10 asks to quit.
				if (menuCursor == 6) {
					setState(stateGame);
				} else if (menuCursor == 7) {
					if (!musicOn) {
						musicOn = !musicOn;
						musicPlayer.start();
					}
					menuCursor = 8;
				} else if (menuCursor == 8) {
					menuCursor = 7;
					if (musicOn) {
						musicOn = !musicOn;
						musicPlayer.stop();
					}
				} else if (menuCursor == 9) {
					StageData controlData = new StageData();
					helpText = new TextWrapper(font);
					helpText.setText(controlData.controlHelp, sw - 20, 0);
					menuSubState = 0;
				} else if (menuCursor == 10) {
					menuSubState = 1;
				}
			}
		} else if (menuSubState == 0) {
			// Help accepts keys only after drawPauseMenu has drawn it once, in phase 1; the right
			// soft key closes it.
			if (helpPhase == 1 && keyCode == keySoftRight) {
				menuPointerOffset = 0;
				helpPhase = 2;
			}
			if (helpPhase == 1 && keyCode == keyUp) {
				menuPointerOffset++;
			}
			if (helpPhase == 1 && keyCode == keyDown) {
				menuPointerOffset--;
			}
		} else if (menuSubState == 1) {
			// Confirming quit saves progress, then rebuilds the menu and resets chapter, stage and
			// story so a new game starts from the beginning; the left soft key cancels.
			if (keyCode == keySoftRight) {
				if (!saveData.isEmpty()) {
					saveData.delete();
				}
				saveData.saveValues(worldId, stageId, player.hp, player.power, lives, coinCount);
				mainBackground = ImageUtil.createImage("/other/MAIN.png");
				ResourceImageLoader mltLoader = new ResourceImageLoader();
				mltLoader.open("/menuData");
				SpriteSheet spriteSet = new SpriteSheet(mltLoader, 0);
				menuCanvas = new MenuScreen(spriteSet, midlet);
				worldId = 0;
				stageId = 0;
				phase = 0;
				loadMode = 0;
				levelIndex = 0;
				sceneActive = true;
				setState(stateMenu);
			} else if (keyCode == keySoftLeft) {
				menuSubState = -1;
			}
		}
	}

	/**
	 * Moves newly visible sprites to the active list and orders that list for drawing.
	 */
	public void sortSprites() {
		// move sprites that have scrolled into view to the active list
		for (int i = 0; i < pendingSprites.size(); i++) {
			Sprite sprite = (Sprite) pendingSprites.elementAt(i);
			// Visible means strictly inside cx to cx + sw. i-- keeps the index on the element that
			// slides into the removed slot.
			if (sprite.posX - cx > 0 && sprite.posX - cx < sw) {
				activeSprites.addElement(sprite);
				pendingSprites.removeElementAt(i--);
			}
		}

		// order by depth so lower sprites are drawn last
		for (int i = 0; i < this.activeSprites.size() - 1; i++) {
			for (int k = i + 1; k < this.activeSprites.size(); k++) {
				Sprite spriteI = (Sprite) this.activeSprites.elementAt(i);
				Sprite spriteK = (Sprite) this.activeSprites.elementAt(k);
				if (spriteI.posY > spriteK.posY) {
					this.activeSprites.setElementAt(spriteK, i);
					this.activeSprites.setElementAt(spriteI, k);
				}
			}
		}
		// During the skill the list is regrouped by spriteIndex: index 2 sprites first, then the
		// index 0 sprite, then the rest. Every index 0 sprite is written to the same slot, so this
		// layout relies on exactly one being active.
		if (player.action == 21) {
			Vector frontList = new Vector();
			Vector backList = new Vector();
			Vector middleList = new Vector();
			for (int i = 0; i < this.activeSprites.size(); i++) {
				Sprite sprite = (Sprite) this.activeSprites.elementAt(i);
				if (sprite.spriteIndex == 2) {
					frontList.addElement(sprite);
				}
				if (sprite.spriteIndex != 2 && sprite.spriteIndex != 0) {
					backList.addElement(sprite);
				}
				if (sprite.spriteIndex == 0) {
					middleList.addElement(sprite);
				}
			}
			for (int i = 0; i < frontList.size(); i++) {
				Sprite spriteK = (Sprite) frontList.elementAt(i);
				this.activeSprites.setElementAt(spriteK, i);
			}
			for (int i = 0; i < middleList.size(); i++) {
				Sprite spriteK = (Sprite) middleList.elementAt(i);
				this.activeSprites.setElementAt(spriteK, frontList.size());
			}
			for (int i = 0; i < backList.size(); i++) {
				Sprite spriteK = (Sprite) backList.elementAt(i);
				this.activeSprites.setElementAt(spriteK, frontList.size() + 1 + i);
			}
			frontList.removeAllElements();
			backList.removeAllElements();
			middleList.removeAllElements();
			frontList = null;
			backList = null;
			middleList = null;
		}
	}

	/**
	 * Moves to the next area when its kill target is met, then moves and clamps the camera.
	 */
	public void updateCamera() {
		new StageData();
		// Each area row holds left bound, right bound, kill target.
		int[][] phases = StageData.spawnPoints[worldId][stageId];

		// Chapter 3 stage 0 has three areas, the third opening a scene; other stages have two. A
		// move needs the exact kill target and the player within 40 pixels of the right bound.
		// Example: target 8 and right bound 480 need 8 kills and x above 440.
		if (worldId == 3 && stageId == 0) {
			if (phase == 0) {
				if (stageEvent == phases[0][2] && player.posX > rightBound - 40) {
					phase = 1;
					leftBound = phases[1][0];
					rightBound = phases[1][1];
				}
			} else if (phase == 1) {
				if (stageEvent == phases[1][2] && player.posX > rightBound - 40) {
					phase = 2;
					leftBound = phases[2][0];
					rightBound = levelCell.width;
					sceneActive = true;
					sceneStep = 1;
					dialogStep = 0;
				}
			} else {
				if (stageEvent == phases[2][2] && player.posX > rightBound - 40) {
					endOfLevel = true;
				}
			}
		} else {
			if (phase == 0) {
				// Chapter 0 stage 1 opens with the surrounded message until surroundSeen is set.
				if (worldId == 0 && stageId == 1 && !surroundSeen) {
					sceneActive = true;
					sceneStep = 7;
					player.setAction(0);
				}
				if (stageEvent == phases[0][2] && player.posX > rightBound - 40) {
					// The second area runs to the map's end; boss stages open their boss scene
					// here.
					phase = 1;
					leftBound = phases[1][0];
					rightBound = levelCell.width;
					if (worldId == 0 && stageId == 2) {
						sceneActive = true;
						sceneStep = 1;
						player.setAction(0);
					} else if (worldId == 1 && stageId == 1) {
						sceneActive = true;
						sceneStep = 1;
						player.setAction(0);
					} else if (worldId == 3 && stageId == 2) {
						sceneActive = true;
						sceneStep = 0;
						player.setAction(0);
					} else if (worldId == 4 && stageId == 1) {
						sceneActive = true;
						sceneStep = 0;
						player.setAction(0);
					} else if (worldId == 5 && stageId == 1) {
						sceneActive = true;
						sceneStep = 0;
						player.setAction(0);
					}
				}
			} else {
				// Meeting the last target at the right edge ends the stage with the wipe.
				if (stageEvent == phases[1][2] && player.posX > rightBound - 40) {
					endOfLevel = true;
				}
			}
		}

		// Standing: the camera eases 24 pixels per tick until the player is 60 pixels from the
		// left edge when facing right, or 180 (60 from the right edge) when facing left, leaving
		// room ahead. Example: player at 500 facing right targets 440, so from 400 it goes 424
		// then 440.
		if (player.action == 0 || player.action == 1
				|| player.action == 30 || player.action == 31) {
			if (player.facing == 1) {
				if (cx < player.posX - 60) {
					cx += 24;
					if (cx > player.posX - 60) {
						cx = player.posX - 60;
					}
				} else if (cx > player.posX - 60) {
					cx -= 24;
					if (cx < player.posX - 60) {
						cx = player.posX - 60;
					}
				}
			} else if (player.facing == 0) {
				if (cx < player.posX - 180) {
					cx += 24;
					if (cx > player.posX - 180) {
						cx = player.posX - 180;
					}
				} else if (cx > player.posX - 180) {
					cx -= 24;
					if (cx < player.posX - 180) {
						cx = player.posX - 180;
					}
				}
			}
		} else if (player.action == 3 || player.action == 4
				|| player.action == 28 || player.action == 29) {
			// Walking: the camera moves with the player's velocity only while the player is more
			// than 60 pixels inside the bounds; chapter 5 keeps a fixed vertical offset.
			if (player.posX > leftBound + 60 && player.posX < rightBound - 60) {
				cx += player.velX;
			}
			if (player.posY > 40 && player.posY < levelCell.height - 40
					&& worldId != 5) {
				cy += player.velY;
			}
			if (worldId == 5) {
				cy = -160;
			}
		}
		// Final clamps: cx within leftBound to rightBound - sw, cy within -320 to -160.
		if (cx < leftBound) {
			cx = leftBound;
		} else if (cx > rightBound - sw) {
			cx = rightBound - sw;
		}

		if (cy > -160) {
			cy = -160;
		} else if (cy < -320) {
			cy = -320;
		}
	}

	/**
	 * Adds a wave when the kill count matches a trigger for the current chapter and stage. It is
	 * called after kills, and the count rises by one each time, so each trigger fires once.
	 */
	public void spawnLevelEnemies() {
		int[][] spawnData = null;
		switch (worldId) {
		case 0:
			if (stageId == 0) {
				if (stageEvent == 4 || stageEvent == 10 || stageEvent == 14) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 113, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				}
			} else if (stageId == 1) {
				if (stageEvent == 6 || stageEvent == 11) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				}
			} else if (stageId == 2) {
				if (stageEvent == 8) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 113, 250, 30, 50}};
				} else if (stageEvent == 12 || stageEvent == 16) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 113, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 120, 250, 30, 50}};
				}
			}
			break;
		case 1:
			if (stageId == 0) {
				if (stageEvent == 1 || stageEvent == 6 || stageEvent == 10) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 113, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				}
			} else if (stageId == 1) {
				if (stageEvent == 4 || stageEvent == 14 || stageEvent == 18) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 113, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				}
			}
			break;
		case 2:
			if (stageId == 1) {
				if (stageEvent == 4 || stageEvent == 10 || stageEvent == 12 || stageEvent == 16) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 115, 250, 30, 50}};
				}
			}
			break;
		case 3:
			if (stageId == 0) {
				if (stageEvent == 2 || stageEvent == 10 || stageEvent == 21) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 113, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				}
			} else if (stageId == 1) {
				if (stageEvent == 4) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, 4, 4, 0, 15, 1, 2, 113, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				} else if (stageEvent == 14 || stageEvent == 16) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				}
			} else if (stageId == 2) {
				if (stageEvent == 4 || stageEvent == 6) {
					spawnData = new int[][]{
						{3, -2, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 9, 0, 15, 0, 2, 120, 250, 30, 50},
						{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50}};
				}
			}
			break;
		case 4:
			if (stageId == 0) {
				if (stageEvent == 6 || stageEvent == 12 || stageEvent == 18 || stageEvent == 30 || stageEvent == 36
						|| stageEvent == 42) {
					spawnData = new int[][]{
						{6, -2, 2, 0, 3, 0, 2, 0, 12, 8, 100},
						{4, -3, 4, 0, 3, 0, 2, 0, 12, 8, 100},
						{6, -2, 8, 0, 3, 0, 2, 0, 12, 8, 100},
						{6, 2, 3, 0, 3, 1, 2, 0, 12, 8, 100},
						{4, 3, 6, 0, 3, 1, 2, 0, 12, 8, 100},
						{6, 2, 8, 0, 3, 1, 2, 0, 12, 8, 100}};
				}
			} else if (stageId == 1) {
				if (stageEvent == 4 || stageEvent == 8) {
					spawnData = new int[][]{
						{4, -3, 2, 0, 3, 0, 2, 0, 48, 10, 100},
						{4, -6, 4, 0, 3, 0, 2, 0, 48, 10, 100},
						{3, 2, 4, 0, 3, 1, 2, 0, 48, 12, 100},
						{3, 3, 8, 0, 3, 1, 2, 113, 48, 12, 100}};
				} else if (stageEvent == 16 || stageEvent == 18 || stageEvent == 20) {
					spawnData = new int[][]{
						{5, 2, 4, 0, 3, 1, 2, 0, 60, 16, 300},
						{5, 3, 8, 0, 3, 1, 2, 113, 60, 16, 300}};
				}
			}
			break;
		case 5:
			if (stageId == 0) {
				if (stageEvent == 6 || stageEvent == 12 || stageEvent == 24 || stageEvent == 30 || stageEvent == 36) {
					spawnData = new int[][]{
						{3, -2, 2, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -3, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 8, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, 2, 3, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 3, 6, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 2, 8, 0, 15, 1, 2, 113, 250, 30, 50}};
				}
			} else if (stageId == 1) {
				if (stageEvent == 6 || stageEvent == 12) {
					spawnData = new int[][]{
						{3, -2, 2, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -3, 4, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, -2, 8, 0, 15, 0, 2, 0, 250, 30, 50},
						{3, 2, 3, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 3, 6, 0, 15, 1, 2, 0, 250, 30, 50},
						{3, 2, 8, 0, 15, 1, 2, 112, 250, 30, 50}};
				}
			}
			break;
		default:
			break;
		}
		if (spawnData != null) {
			for (int i = 0; i < spawnData.length; i++) {
				Sprite sprite = new Sprite(spawnData[i]);
				sprite.game = this;
				sprite.setup();
				// Column 1 is a tile offset: negative rows start that many tiles left of the
				// screen and walk right, others start that many tiles past the right edge and walk
				// left, both at 6 pixels. Example: cx 100 and offset -2 give x 68; offset 4 gives
				// 100 + 64 + 240 = 404.
				if (spawnData[i][1] < 0) {
					sprite.posX = cx + spawnData[i][1] * 16;
					sprite.setVelocity(6, 0);
				} else {
					sprite.posX = cx + spawnData[i][1] * 16 + sw;
					sprite.setVelocity(-6, 0);
				}
				activeSprites.addElement(sprite);
			}
		}
	}

	/**
	 * Darkens the screen one step per call. Each call paints the colour picked by the previous
	 * call, then picks the next, 0x22 more in the top byte per step; step 8 reports done and
	 * resets. Because fadeStep is incremented after the reset, later fades begin at step 1.
	 */
	public void drawFadeOut(Graphics g) {
		ImageUtil.fillAlphaRect(g, 0, 0, sw, sh, fadeColor);
		switch (fadeStep) {
		case 0:
			fadeColor = 0x00000000;
			break;
		case 1:
			fadeColor = 0x22000000;
			break;
		case 2:
			fadeColor = 0x44000000;
			break;
		case 3:
			fadeColor = 0x66000000;
			break;
		case 4:
			fadeColor = 0x88000000;
			break;
		case 5:
			fadeColor = 0xaa000000;
			break;
		case 6:
			fadeColor = 0xcc000000;
			break;
		case 7:
			fadeColor = 0xee000000;
			break;
		case 8:
			fadeColor = 0x00000000;
			fadeStep = 0;
			transitionDone = 1;
			break;
		default:
			break;
		}
		fadeStep++;
	}

	/**
	 * White-to-clear counterpart that acts on even steps only, so it takes 15 calls and reports
	 * done on the last one.
	 */
	public void drawFadeIn(Graphics g) {
		ImageUtil.fillAlphaRect(g, 0, 0, sw, sh, fadeColor);
		switch (fadeStep) {
		case 0:
			fadeColor = 0xffffffff;
			break;
		case 2:
			fadeColor = 0xeeffffff;
			break;
		case 4:
			fadeColor = 0xccffffff;
			break;
		case 6:
			fadeColor = 0x88ffffff;
			break;
		case 8:
			fadeColor = 0x66ffffff;
			break;
		case 10:
			fadeColor = 0x44ffffff;
			break;
		case 12:
			fadeColor = 0x22ffffff;
			break;
		case 14:
			fadeColor = 0x00ffffff;
			fadeStep = 0;
			transitionDone = 1;
			break;
		default:
			break;
		}
		fadeStep++;
	}

	/**
	 * Draws the pause overlay for menuSubState.
	 */
	public void drawPauseMenu(Graphics g) {
		switch (menuSubState) {
		case -1:
			g.setClip(0, 0, sw, sh);
			g.setColor(0x00ff0000);
			// Three nested red outlines make a 3-pixel border around a 100-pixel square, filled
			// black inside.
			for (int i = 0; i < 3; i++) {
				g.drawRect(ox - 50 + i, 95 + i, 100 - 2 * i, 100 - 2 * i);
			}
			g.setColor(0x00000000);
			g.fillRect(ox - 50 + 2, 97, 100 - 4, 100 - 4);
			// Frame 4 or 5 is the menu base for music off or on; the highlighted entry is drawn
			// over it with menuCursor as the frame, and the music entry follows musicOn.
			if (!musicOn) {
				gameUiSprite.drawFrame(ox, oy, 4, 0, g);
			} else {
				gameUiSprite.drawFrame(ox, oy, 5, 0, g);
			}
			if (menuCursor == 7 || menuSubState == 8) {
				if (!musicOn) {
					gameUiSprite.drawFrame(ox, oy, 7, 0, g);
				} else {
					gameUiSprite.drawFrame(ox, oy, 8, 0, g);
				}
			} else {
				gameUiSprite.drawFrame(ox, oy, menuCursor, 0, g);
			}
			break;
		case 0:
			g.setColor(0x00000000);
			g.setClip(0, 0, sw, sh);
			g.fillRect(0, 0, sw, sh);
			// The first draw only moves help to phase 1, so handleMenuKey starts accepting keys
			// once the page is on screen; phase 2 clears help and returns to the list.
			if (helpPhase == 0) {
				helpPhase = 1;
			} else if (helpPhase == 1) {
				g.setColor(0x00ffffff);
				g.drawString("Tr\u1edf v\u1ec1", sw, sh - 4, 40);
				g.drawString("Tr\u1ee3 gi\u00fap", sw / 2, 10, 17);
				helpText.drawViewportAligned(g, 15, 40, 20, 40, sh - 40, 0);
			} else if (helpPhase == 2) {
				helpCounter = 0;
				helpPhase = 0;
				helpText = null;
				menuSubState = -1;
			}
			break;
		case 1:
			// Quit confirmation on a black screen, with soft key labels in the bottom corners.
			g.setClip(0, 0, sw, sh);
			g.setColor(0x00000000);
			g.fillRect(0, 0, sw, sh);
			g.setColor(0x00ffffff);
			g.drawString("C\u00f3 tr\u1edf v\u1ec1 menu ch\u00ednh", ox, oy, 17);
			g.drawString("Kh\u00f4ng", 0, sh - 4, 36);
			g.drawString("C\u00f3", sw, sh - 4, 40);
			break;
		default:
			break;
		}
	}

	/**
	 * Stage-end wipe: black stripes trailing wipeX and a solid block behind them, moving 30 pixels
	 * per frame. After 13 frames wipeX passes 360 and the next stage loads.
	 */
	public void drawWipeTransition(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(wipeX - 2, 0, 2, sh);
		g.fillRect(wipeX - 8, 0, 4, sh);
		g.fillRect(wipeX - 15, 0, 5, sh);
		g.fillRect(wipeX - 40, 0, 15, sh);
		g.fillRect(wipeX - 50, 0, 5, sh);
		g.fillRect(wipeX - 55, 0, 2, sh);
		g.fillRect(wipeX - 65, 0, 4, sh);
		g.fillRect(wipeX - 85, 0, 15, sh);
		g.fillRect(wipeX - 105, 0, 16, sh);
		g.fillRect(wipeX - 400, 0, 295, sh);
		wipeX += 30;
		if (wipeX > 360) {
			wipeX = 0;
			phase = 0;
			stageId += 1;
			stageEvent = 0;
			endOfLevel = false;
			// stageId 3 resets to 0 and the next story block is shown with the chapter text tune;
			// lower stage numbers load directly as a fresh stage.
			if (stageId < 3) {
				loadMode = 1;
				musicPlayer.close();
				musicPlayer.load("/mid/1.mid", -1);
				setState(stateFade);
			} else {
				stageId = 0;
				levelIndex += 1;
				loadMode = 0;
				musicPlayer.close();
				musicPlayer.load("/mid/0.mid", -1);
				setState(stateFade);
			}
		}
	}

	/**
	 * Runs the cutscene scripts while sceneActive: each chapter and stage has a numbered sequence
	 * in sceneStep, with dialogStep and dialogBranch for lines. Steps pan the camera, play speaker
	 * portraits, show text, spawn sprites, close black bars and show results; most move on after
	 * frameTick passes 20 or on fire in keyPressed. Clearing sceneActive hands control back to
	 * run.
	 */
	public void drawStoryScene(Graphics g) {
		sortSprites();
		// Mission box height, 126 for a 320-pixel screen.
		textHeight = sh / 3 + 20;
		String s;
		if (worldId == 0) {
			if (sceneStep == 0) {
				if (dialogStep != 5 && dialogStep != 6) {
					// The box is filled with the current colour, then outlined in yellow.
					g.fillRect(30, oy - textHeight / 2, sw - 60, textHeight + 30);
					g.setColor(0x00e9e93a);
					g.drawRect(30, oy - textHeight / 2, sw - 60, textHeight + 30);
				}
				// dialogStep 0 only moves to 1, so the box shows for one frame before its text.
				if (dialogStep == 0) {
					dialogStep = 1;
				} else if (dialogStep == 1) {
					s = "#[Nhi\u1ec7m v\u1ee5]#/\u0111\u00e1nh ch\u1ebft ng\u01b0\u1eddi \u0111\u1ea7u tr\u00e2u";
					TextWrapper title1 = new TextWrapper(s, font, sw - 80, 0);
					title1.draw(g, ox, oy - textHeight / 2 + 20, 40, 1);
				} else if (dialogStep == 2) {
					s = "#[Thao t\u00e1c]#";
					TextWrapper title2 = new TextWrapper(s, font, sw - 80, 0);
					title2.draw(g, ox, oy - textHeight / 2 + 10, 40, 1);
					s = "B\u1ea5m L\u1ea1i#2#,#4#,#6#,#8# \u0111\u1ec3 di chuy\u1ec3n,/b\u1ea5m#5# \u0111\u1ec3 c\u00f4ng k\u00edch./b\u1ea5m#0# \u0111\u1ec3 s\u1eed d\u1ee5ng k\u1ef9 n\u0103ng.";
					TextWrapper title3 = new TextWrapper(s, font, sw - 80, 0);
					title3.draw(g, 40, oy - textHeight / 2 + 30, 20, 0);
					// frameTick is zeroed every frame here so the reminder page that follows gets
					// its full 30 ticks; this page waits for fire.
					frameTick = 0;
				} else if (dialogStep == 3) {
					s = "#[Nh\u1eafc nh\u1edf]#";
					TextWrapper title4 = new TextWrapper(s, font, sw - 80, 0);
					title4.draw(g, ox, oy - textHeight / 2 + 10, 40, 1);
					s = "C\u01a1 \u0111\u1ea1i bi\u1ec3u nh\u00e2n v\u1eadt ch\u00ednh sinh m\u1ea1ng c\u00e1i \u0111\u1ebfm./ph\u1ea7n l\u1edbn h\u1ecdc sinh \u0111\u00e3 b\u1ecb#ma h\u00f3a#, khi h\u1ecdc sinh \u0111\u1ebfn g\u1ea7n nh\u00e2n v\u1eadt ch\u00ednh l\u00fac, s\u1ebd bi\u1ebfn th\u00e2n l\u00e0m \u00e1c ma.";
					TextWrapper title5 = new TextWrapper(s, font, sw - 80, 0);
					title5.draw(g, 40, oy - textHeight / 2 + 30, 20, 0);
					// Blinking outline, drawn on two of every three ticks.
					if (frameTick % 3 < 2) {
						g.setColor(0xff);
						g.drawRect(45, 50, 24, 20);
						g.drawRect(44, 49, 26, 22);
					}
					if (frameTick > 30) {
						dialogStep = 4;
					}
				} else if (dialogStep == 4) {
					// Step 4 moves straight on to the speaker page; the box is not drawn for 5 and
					// 6.
					dialogStep = 0;
					textHeight = 0;
					dialogStep = 5;
				} else if (dialogStep == 5) {
					// Portrait at the bottom left with the line beside it; fire moves to 6, which
					// ends the scene.
					dialogSprite.drawFrame(0, sh, 0, 0, g);
					s = "Gh\u00ea t\u1edfm \u0111\u1ebfn ch\u1eadm m\u1ed9t b\u01b0\u1edbc! Ph\u1ea7n l\u1edbn ng\u01b0\u1eddi c\u0169ng \u0111\u00e3 nh\u1eadn \u0111\u01b0\u1ee3c nguy\u1ec1n r\u1ee7a, nh\u1ea5t \u0111\u1ecbnh ph\u1ea3i v\u1ed9i v\u00e0ng ch\u1ea1y t\u1edbi thi\u00ean thai ng\u0103n c\u1ea3n#Ma V\u01b0\u01a1ng#k\u1ebf ho\u1ea1ch!";
					TextWrapper title6 = new TextWrapper(s, font, sw - 120, 0);
					title6.activeColor = 0x00ffffff;
					title6.draw(g, 100, oy - 80, 20, 0);
				} else if (dialogStep == 6) {
					frameTick = 0;
					sceneActive = false;
					dialogStep = 0;
				}
			} else if (sceneStep == 1) {
				sortSprites();
				// Boss intro: pan right 10 pixels per frame to the map's end.
				if (dialogStep == 0) {
					cx = cx + 10;
					if (cx > levelCell.width - sw) {
						cx = levelCell.width - sw;
						dialogStep = 1;
					}
				} else if (dialogStep == 1) {
					// Four lines from two speakers; each portrait animates to frame 3 before its
					// text appears, and fire moves to the next line.
					if (dialogBranch == 0) {
						dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
						dialogAnimFrame++;
						if (dialogAnimFrame > 3) {
							dialogAnimFrame = 3;
							s = "S\u1eafc tr\u1eddi t\u1ed1i xu\u1ed1ng, c\u00f3 tr\u1ed3ng d\u1ef1 c\u1ea3m x\u1ea5u, d\u01b0\u1eddng nh\u01b0 ng\u00e0y t\u1eadn th\u1ebf s\u1ebd ph\u1ea3i l\u1ea1i t\u1edbi m\u1ed9t d\u1ea1ng";
							TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
							title7.activeColor = 0x00ffffff;
							title7.draw(g, 100, oy - 80, 20, 0);
						}
					} else if (dialogBranch == 1) {
						dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
						dialogAnimFrame++;
						if (dialogAnimFrame > 3) {
							dialogAnimFrame = 3;
							s = "Ch\u1eb3ng l\u1ebd Ma V\u01b0\u01a1ng \u0111ang \u1edf ph\u1ee5 c\u1eadn";
							TextWrapper title8 = new TextWrapper(s, font, sw - 120, 0);
							title8.activeColor = 0x00ffffff;
							title8.draw(g, 100, oy - 60, 20, 0);
						}
					} else if (dialogBranch == 2) {
						dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
						dialogAnimFrame++;
						if (dialogAnimFrame > 3) {
							dialogAnimFrame = 3;
							s = "Ng\u01b0\u01a1i n\u00f3i \u0111\u00fang r\u1ed3i, ta h\u00f4m nay s\u1ebd ph\u1ea3i h\u1ee7y di\u1ec7t c\u00e1i th\u1ebf gi\u1edbi n\u00e0y, kh\u00f4ng ng\u01b0\u1eddi n\u00e0o c\u00f3 th\u1ec3 ng\u0103n c\u1ea3n ta, nh\u00e2n lo\u1ea1i nh\u1ecf b\u00e9, c\u00f2n si t\u00e2m v\u1ecdng t\u01b0\u1edfng,";
							TextWrapper title9 = new TextWrapper(s, font, sw - 130, 0);
							title9.activeColor = 0x00000000;
							title9.draw(g, 30, oy - 75, 20, 0);
						}
					} else if (dialogBranch == 3) {
						dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
						dialogAnimFrame++;
						if (dialogAnimFrame > 3) {
							dialogAnimFrame = 3;
							s = "Mu\u1ed1n \u0111\u00e1nh b\u1ea1i ta, ta s\u1ebd \u0111\u1ec3 cho ng\u01b0\u01a1i bi\u1ebft ta l\u1ef1c l\u01b0\u1ee3ng ch\u00e2n ch\u00ednh \u0111i.";
							TextWrapper title10 = new TextWrapper(s, font, sw - 130, 0);
							title10.activeColor = 0x00000000;
							title10.draw(g, 30, oy - 75, 20, 0);
						}
					}
					frameTick = 0;
					textHeight = 0;
				} else if (dialogStep == 2) {
					g.setClip(0, 0, sw, sh);
					g.fillRect(30, oy - textHeight / 2, sw - 60, textHeight);
					g.setColor(0x00e9e93a);
					g.drawRect(30, oy - textHeight / 2, sw - 60, textHeight);
					s = "#[v\u01b0\u1ee3t qua ki\u1ec3m tra ngo\u1ea1n ph\u00e1p]#";
					TextWrapper title6 = new TextWrapper(s, font, sw - 80, 0);
					title6.draw(g, ox, oy - textHeight / 2 + 10, 40, 1);
					s = "\u0110\u00e1nh b\u1ea1i Ma V\u01b0\u01a1ng th\u1ee7 h\u1ea1 c\u01b0\u1eddng \u0111\u1ea1i qu\u00e1i th\u00fa";
					TextWrapper title7 = new TextWrapper(s, font, sw - 80, 0);
					title7.draw(g, 40, oy - textHeight / 2 + 30, 20, 0);
					if (frameTick > 50) {
						dialogStep = 0;
						sceneActive = false;
					}
				}
			} else if (sceneStep == 7) {
				// Message stays until fire; surroundSeen then keeps it from returning.
				if (dialogStep == 0) {
					dialogSprite.drawFrame(0, sh, 0, 0, g);
					s = "L\u1ea1i b\u1ecb bao v\u00e2y!";
					TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
					title7.activeColor = 0x00ffffff;
					title7.draw(g, 100, oy - 60, 20, 0);
				} else if (dialogStep == 1) {
					dialogStep = 0;
					sceneActive = false;
					surroundSeen = true;
				}
			} else if (sceneStep == 2) {
				// Boss death: on tick 3 the player and layer 2 sprites stop. Bursts from animation
				// 23 play over the boss for 20 ticks, then more bursts until tick 40; then the
				// boss is removed, the camera jumps so the sprite with index 4 appears at screen
				// point 160, 240, and step 3 starts.
				if (frameTick == 3) {
					for (int i = 0; i < activeSprites.size(); i++) {
						Sprite spr = (Sprite) activeSprites.elementAt(i);
						if (spr.layer == 0 || spr.layer == 2) {
							spr.setAction(0);
						}
					}
				}
				if (frameTick < 20) {
					spriteSets[2].drawFrameAt(bossSprite.posX - cx, bossSprite.posY - cy + 10, 23, fxFrame1, 0, g);
					fxFrame1++;
					if (fxFrame1 > 17) {
						fxFrame1 = 0;
					}
				} else if (frameTick < 40) {
					spriteSets[2].drawFrameAt(bossSprite.posX - cx, bossSprite.posY - cy + 10, 23, fxFrame1, 0, g);
					fxFrame1++;
					if (fxFrame1 > 17) {
						fxFrame1 = 0;
					}
					spriteSets[2].drawFrameAt(bossSprite.posX - cx - 40, bossSprite.posY - cy + 50, 23, fxFrame2, 0, g);
					fxFrame2++;
					if (fxFrame2 > 17) {
						fxFrame2 = 0;
					}
					spriteSets[2].drawFrameAt(50, 40 - cy, 23, fxFrame3, 0, g);
					spriteSets[2].drawFrameAt(150, 150 - cy, 23, fxFrame3, 0, g);
					fxFrame3++;
					if (fxFrame3 > 17) {
						fxFrame3 = 0;
					}
				} else {
					sceneStep = 3;
					frameTick = 0;
					activeSprites.removeElement(bossSprite);
					for (int i = 0; i < activeSprites.size(); i++) {
						Sprite spr = (Sprite) activeSprites.elementAt(i);
						if (spr.layer == 2 && spr.spriteIndex == 4) {
							cx = spr.posX - 160;
							cy = spr.posY - 240;
							spr.setAction(0);
						}
					}
				}
			} else if (sceneStep == 3) {
				// Speaker line until fire raises dialogBranch, then the closing bars.
				if (dialogBranch == 0) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "C\u0169ng kh\u00f4ng t\u1ec7 l\u1eafm, l\u1ea1i \u0111\u00e1nh b\u1ea1i ta \u0111\u1eafc l\u1ef1c chi\u1ebfn t\u01b0\u1edbng, \u0111\u1ebfn thi\u00ean thai \u0111\u1ebfn \u0111\u00e2y \u0111i, ta s\u1ebd nh\u01b0\u1eddng ng\u01b0\u01a1i bi\u1ebft kinh kh\u1ee7ng ch\u00e2n ch\u00ednh h\u00e0m ngh\u0129a";
						TextWrapper title9 = new TextWrapper(s, font, sw - 130, 0);
						title9.activeColor = 0x00000000;
						title9.draw(g, 30, oy - 75, 20, 0);
					}
				} else if (dialogBranch == 1) {
					sceneStep = 5;
				}
			} else if (sceneStep == 5) {
				// Closing bars: from -160 and 320 they move 10 pixels per frame and meet after 16
				// frames; then the sprites are cleared and the results follow.
				g.setClip(0, 0, sw, sh);
				g.setColor(0x00000000);
				g.fillRect(0, wipeTop, sw, sh / 2);
				g.fillRect(0, wipeBottom, sw, sh / 2);
				wipeTop += 10;
				wipeBottom -= 10;
				if (wipeTop >= 0) {
					wipeTop = 0;
					wipeBottom = 160;
					sceneStep = 6;
					frameTick = 0;
					activeSprites.removeAllElements();
				}
			} else if (sceneStep == 6) {
				// Results for 80 ticks, then the stats reset and chapter 1's text loads with
				// levelIndex 1.
				if (!demoMode) {
					drawResultScreen(g);
				} else {
					g.setColor(0x00000000);
					g.setClip(0, 0, sw, sh);
					g.fillRect(0, 0, sw, sh);
					g.setColor(0x00ff0000);
					g.drawString("Demo \u0111\u00e3 k\u1ebft th\u00fac", ox, oy - 40, 17);
					g.drawString("C\u00e1m \u01a1n th\u01b0\u1edfng th\u1ee9c!", ox, oy, 17);
				}
				if (frameTick > 80) {
					missionTextX = 0;
					completeTextX = sw;
					killTotal = 0;
					stageClearCount = 0;
					statKillsShown = 0;
					statKills = 0;
					statScore = 0;
					stageId = 0;
					loadMode = 0;
					if (!demoMode) {
						levelIndex = 1;
						worldId = 1;
						setState(stateFade);
					} else {
						mainBackground = ImageUtil.createImage("/other/MAIN.png");
						ResourceImageLoader mltLoader = new ResourceImageLoader();
						mltLoader.open("/menuData");
						SpriteSheet spriteSet = new SpriteSheet(mltLoader, 0);
						menuCanvas = new MenuScreen(spriteSet, midlet);
						worldId = 0;
						stageId = 0;
						phase = 0;
						loadMode = 0;
						levelIndex = 0;
						sceneActive = true;
						setState(stateMenu);
					}
				}
			}
		} else if (worldId == 1) {
			// Chapter 1: mission card, then the fight; step 1 pans to the boss when the second
			// area opens.
			if (sceneStep == 0) {
				g.fillRect(30, oy - textHeight / 2, sw - 60, textHeight);
				g.setColor(0x00e9e93a);
				g.drawRect(30, oy - textHeight / 2, sw - 60, textHeight);
				if (dialogStep == 0) {
					dialogStep = 1;
				} else if (dialogStep == 1) {
					s = "#[Nhi\u1ec7m v\u1ee5]#/\u0111\u00e1nh ch\u1ebft con th\u1eb1n l\u1eb1n ng\u01b0\u1eddi";
					TextWrapper title1 = new TextWrapper(s, font, sw - 80, 0);
					title1.draw(g, ox, oy - textHeight / 2 + 20, 40, 1);
				} else if (dialogStep == 2) {
					dialogStep = 0;
					textHeight = 0;
					sceneActive = false;
				}
			} else if (sceneStep == 1) {
				player.setAction(0);
				cx += 10;
				if (cx > rightBound - sw) {
					cx = rightBound - sw;
					sceneStep = 2;
					dialogAnimFrame = 0;
				}
			} else if (sceneStep == 2) {
				// Two lines, each advanced by fire in keyPressed.
				if (dialogBranch == 0) {
					dialogSprite.drawFrameAt(0, sh, 8, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "C\u00f3 ng\u01b0\u1eddi s\u1ed1ng m\u00f9i, ta mu\u1ed1n \u0103n th\u1ecbt ng\u01b0\u1eddi.";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00ffffff;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
				} else if (dialogBranch == 1) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "L\u00e0m c\u00f2n kh\u00f4ng h\u01b0, nh\u01b0ng l\u1ea7n n\u00e0y s\u1ebd kh\u00f4ng \u0111\u1ec3 cho ng\u01b0\u01a1i may m\u1eafn nh\u01b0 th\u1ebf.";
						TextWrapper title9 = new TextWrapper(s, font, sw - 120, 0);
						title9.activeColor = 0x00000000;
						title9.draw(g, 40, oy - 75, 20, 0);
					}
				}
			} else if (sceneStep == 3) {
				// Pan back until the player is 48 pixels from the left edge, then play resumes.
				cx -= 10;
				if (cx < player.posX - 48) {
					cx = player.posX - 48;
					sceneActive = false;
				}
			} else if (sceneStep == 7) {
				// Closing bars as in chapter 0; frameDelay drops to 20 for the result count.
				g.setColor(0x00000000);
				g.fillRect(0, wipeTop, sw, sh / 2);
				g.fillRect(0, wipeBottom, sw, sh / 2);
				wipeTop += 10;
				wipeBottom -= 10;
				if (wipeTop >= 0) {
					wipeTop = 0;
					wipeBottom = 160;
					sceneStep = 8;
					frameTick = 0;
					activeSprites.removeAllElements();
					frameDelay = 20L;
				}
			} else if (sceneStep == 8) {
				// At 20 ms a frame, 130 ticks last about 2.6 seconds; then chapter 2's text, with
				// frameDelay back at 80.
				drawResultScreen(g);
				if (frameTick > 130) {
					missionTextX = 0;
					completeTextX = sw;
					killTotal = 0;
					stageClearCount = 0;
					statKillsShown = 0;
					statKills = 0;
					statScore = 0;
					stageId = 0;
					worldId = 2;
					loadMode = 0;
					levelIndex = 3;
					frameDelay = 80L;
					setState(stateFade);
				}
			}
		} else if (worldId == 2) {
			// Chapter 2 stage 0 runs in waves: the boss taunts, enemies come from the right, the
			// camera returns and play resumes, and run raises the step once a wave is gone. This
			// happens three times before the boss leaves and stage 1 loads.
			if (stageId == 0) {
				if (sceneStep == 0) {
					g.fillRect(30, oy - textHeight / 2, sw - 60, textHeight);
					g.setColor(0x00e9e93a);
					g.drawRect(30, oy - textHeight / 2, sw - 60, textHeight);
					if (dialogStep == 0) {
						dialogStep = 1;
					} else if (dialogStep == 1) {
						s = "#[Nhi\u1ec7m v\u1ee5]#/\u0111\u1ed9t xu\u1ea5t v\u00f2ng v\u00e2y";
						TextWrapper title1 = new TextWrapper(s, font, sw - 80, 0);
						title1.draw(g, ox, oy - textHeight / 2 + 20, 40, 1);
					} else if (dialogStep == 2) {
						s = "#[Nh\u1eafc nh\u1edf]#";
						TextWrapper title2 = new TextWrapper(s, font, sw - 80, 0);
						title2.draw(g, ox, oy - textHeight / 2 + 10, 40, 1);
						s = "Kh\u00f4ng mu\u1ed1n \u0111\u1ec3 m\u1eb7c cho h\u00e0 m\u1ed9t \u0111\u1ecbch nh\u00e2n th\u00f4ng qua! S\u1eed d\u1ee5ng uy l\u1ef1c c\u00f9ng kho\u1ea3ng c\u00e1ch c\u0169ng r\u1ea5t l\u1edbn t\u1ea1c \u0111\u1ea1n \u0111i.";
						TextWrapper title3 = new TextWrapper(s, font, sw - 80, 0);
						title3.draw(g, 40, oy - textHeight / 2 + 30, 20, 0);
					} else if (dialogStep == 3) {
						dialogStep = 0;
						textHeight = 0;
						sceneStep = 1;
					}
				} else if (sceneStep == 1) {
					cx += 12;
					if (cx > rightBound - sw) {
						cx = rightBound - sw;
						sceneStep = 2;
					}
				} else if (sceneStep == 2) {
					// The boss walks in 6 pixels per frame until it is 160 pixels inside the right
					// bound.
					bossSprite.posX -= 6;
					if (bossSprite.posX < rightBound - 160) {
						bossSprite.posX = rightBound - 160;
						sceneStep = 3;
						frameTick = 0;
						dialogAnimFrame = 0;
					}
				} else if (sceneStep == 3) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "H\u01b0\u1edbng \u0111i! Gi\u1ebft s\u1ea1ch t\u1ea5t c\u1ea3 m\u1ecdi ng\u01b0\u1eddi!";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					// After 20 ticks the boss switches to action 1 and four enemies spawn past the
					// right edge, walking left at 4 pixels.
					if (frameTick > 20) {
						frameTick = 0;
						sceneStep = 4;
						bossSprite.setAction(1);
						int[][] eventData = {
							{3, 4, 3, 0, 3, 0, 2, 0, 1, 4, 50},
							{3, 4, 4, 0, 3, 0, 2, 120, 6, 4, 50},
							{3, 4, 5, 0, 3, 0, 2, 113, 6, 7, 50},
							{3, 4, 6, 0, 3, 0, 2, 0, 1, 6, 50}};
						if (eventData != null) {
							for (int i = 0; i < eventData.length; i++) {
								Sprite sprite = new Sprite(eventData[i]);
								sprite.game = this;
								sprite.setup();
								sprite.posX = cx + eventData[i][1] * 16 + sw;
								sprite.setVelocity(-4, 0);
								activeSprites.addElement(sprite);
							}
						}
					}
				} else if (sceneStep == 4) {
					// Enemies walk in for 60 ticks while the scene holds the camera.
					for (int i = 0; i < activeSprites.size(); i++) {
						Sprite spr = (Sprite) activeSprites.elementAt(i);
						if (spr.layer == 2) {
							spr.move();
						}
					}
					if (frameTick > 60) {
						sceneStep = 5;
					}
				} else if (sceneStep == 5) {
					// Pan back and hand control to play; run raises sceneStep to 6 once the wave
					// is cleared.
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						bossSprite.setAction(0);
						sceneActive = false;
					}
				} else if (sceneStep == 6) {
					// Second wave: pan right, boss action 2, wait for it to finish, a line, then
					// six enemies.
					cx += 12;
					if (cx > rightBound - sw) {
						cx = rightBound - sw;
						sceneStep++;
						bossSprite.setAction(2);
					}
				} else if (sceneStep == 7) {
					if (bossSprite.finished) {
						bossSprite.setAction(0);
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 8) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "H\u00f4m nay, \u0111\u1ec3 cho c\u00e1c ng\u01b0\u01a1i \u0103n \u0111\u1ee7, th\u1ee9c \u0103n t\u1edbi!";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						frameTick = 0;
						sceneStep++;
						bossSprite.setAction(1);
						int[][] eventData = {
							{3, 4, 2, 0, 3, 0, 2, 0, 1, 4, 50},
							{3, 4, 3, 0, 3, 0, 2, 120, 6, 4, 50},
							{3, 4, 4, 0, 3, 0, 2, 113, 6, 7, 50},
							{3, 4, 5, 0, 3, 0, 2, 0, 1, 6, 50},
							{3, 4, 6, 0, 3, 0, 2, 0, 1, 6, 50},
							{3, 4, 7, 0, 3, 0, 2, 0, 1, 6, 50}};
						if (eventData != null) {
							for (int i = 0; i < eventData.length; i++) {
								Sprite sprite = new Sprite(eventData[i]);
								sprite.game = this;
								sprite.setup();
								sprite.posX = cx + eventData[i][1] * 16 + sw;
								sprite.setVelocity(-4, 0);
								activeSprites.addElement(sprite);
							}
						}
					}
				} else if (sceneStep == 9) {
					for (int i = 0; i < activeSprites.size(); i++) {
						Sprite spr = (Sprite) activeSprites.elementAt(i);
						if (spr.layer == 2) {
							spr.move();
						}
					}
					if (frameTick > 60) {
						sceneStep++;
					}
				} else if (sceneStep == 10) {
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						bossSprite.setAction(0);
						sceneActive = false;
					}
				} else if (sceneStep == 11) {
					cx += 12;
					if (cx > rightBound - sw) {
						cx = rightBound - sw;
						sceneStep++;
						bossSprite.setAction(2);
					}
				} else if (sceneStep == 12) {
					if (bossSprite.finished) {
						bossSprite.setAction(0);
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 13) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "M\u1ed9t \u0111\u00e1m ph\u1ebf v\u1eadt, ti\u1ebfp t\u1ee5c h\u01b0\u1edbng!";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						frameTick = 0;
						sceneStep++;
						bossSprite.setAction(1);
						int[][] eventData = {
							{3, 4, 2, 0, 3, 0, 2, 0, 1, 4, 50},
							{3, 4, 3, 0, 3, 0, 2, 120, 6, 4, 50},
							{3, 4, 4, 0, 3, 0, 2, 113, 6, 7, 50},
							{3, 4, 5, 0, 3, 0, 2, 0, 1, 6, 50},
							{3, 4, 6, 0, 3, 0, 2, 0, 1, 6, 50},
							{3, 4, 7, 0, 3, 0, 2, 0, 1, 6, 50}};
						if (eventData != null) {
							for (int i = 0; i < eventData.length; i++) {
								Sprite sprite = new Sprite(eventData[i]);
								sprite.game = this;
								sprite.setup();
								sprite.posX = cx + eventData[i][1] * 16 + sw;
								sprite.setVelocity(-4, 0);
								activeSprites.addElement(sprite);
							}
						}
					}
				} else if (sceneStep == 14) {
					for (int i = 0; i < activeSprites.size(); i++) {
						Sprite spr = (Sprite) activeSprites.elementAt(i);
						if (spr.layer == 2) {
							spr.move();
						}
					}
					if (frameTick > 60) {
						sceneStep++;
					}
				} else if (sceneStep == 15) {
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						bossSprite.setAction(0);
						sceneActive = false;
					}
				} else if (sceneStep == 16) {
					cx += 12;
					if (cx > rightBound - sw) {
						cx = rightBound - sw;
						sceneStep++;
						bossSprite.setAction(2);
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 17) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Kh\u00f4ng mu\u1ed1n mu\u1ed1n ng\u01b0\u01a1i c\u01b0 nhi\u00ean, \u0111\u00e1nh t\u1edbi ta \u0111\u00e2y sao nhi\u1ec1u th\u1ee7 h\u1ea1!";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
					}
				} else if (sceneStep == 18) {
					// The boss walks off to the right; 60 pixels past the bound stage 1 loads
					// directly with loadMode 1.
					bossSprite.posX += 6;
					if (bossSprite.posX > rightBound + 60) {
						loadMode = 1;
						stageId = 1;
						phase = 0;
						sceneStep = 0;
						dialogStep = 0;
						sceneActive = true;
						setState(stateFade);
					}
				}
			} else if (stageId == 1) {
				// Chapter 2 stage 1: three visits to the boss at the map's end, at the start,
				// after 10 kills and after 22, each a line then a pan back; the third ends with
				// the boss leaving, closing bars and results.
				if (sceneStep == 0) {
					cx += 12;
					if (cx > levelCell.width - sw) {
						cx = levelCell.width - sw;
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 1) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Ng\u01b0\u01a1i l\u00e0 ta tr\u01b0\u1edbc m\u1eaft ra m\u1eaft l\u1ee3i h\u1ea1i nh\u1ea5t \u00e1c ma th\u1ee3 s\u0103n.";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
					}
				} else if (sceneStep == 2) {
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						sceneActive = false;
					}
				} else if (sceneStep == 3) {
					cx += 12;
					if (cx > levelCell.width - sw) {
						cx = levelCell.width - sw;
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 4) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "B\u1ea5t qu\u00e1 tr\u00f2 ch\u01a1i \u0111\u1ebfn ch\u1ed7 n\u00e0y v\u1ecb tr\u00ed, ng\u01b0\u01a1i n\u00ean v\u00ec ng\u01b0\u01a1i tr\u01b0\u1edbc kia \u0111\u00e3 l\u00e0m chuy\u1ec7n c\u1ee7a tr\u1ea3 gi\u00e1 th\u1eadt l\u1edbn.";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
					}
				} else if (sceneStep == 5) {
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						sceneActive = false;
					}
				} else if (sceneStep == 6) {
					cx += 12;
					if (cx > levelCell.width - sw) {
						cx = levelCell.width - sw;
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 7) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "B\u00e2y gi\u1edd kh\u00f4ng c\u00f3 th\u1eddi gian ng\u01b0\u01a1i \u0111i theo c\u00e1i n\u00e0y l\u00e3ng ph\u00ed, ta nh\u1ea5t \u0111\u1ecbnh ph\u1ea3i ho\u00e0n th\u00e0nh cho g\u1ecdi.";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
					}
				} else if (sceneStep == 8) {
					bossSprite.posX += 6;
					if (bossSprite.posX > levelCell.width + 60) {
						sceneStep++;
					}
				} else if (sceneStep == 9) {
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						sceneStep++;
						// Bars start again from -oy and sh for this closing.
						wipeTop = -oy;
						wipeBottom = sh;
					}
				} else if (sceneStep == 10) {
					g.setColor(0x00000000);
					g.fillRect(0, wipeTop, sw, sh / 2);
					g.fillRect(0, wipeBottom, sw, sh / 2);
					wipeTop += 10;
					wipeBottom -= 10;
					if (wipeTop >= 0) {
						wipeTop = 0;
						wipeBottom = 160;
						sceneStep = 11;
						frameTick = 0;
						activeSprites.removeAllElements();
						frameDelay = 20L;
					}
				} else if (sceneStep == 11) {
					drawResultScreen(g);
					if (frameTick > 130) {
						missionTextX = 0;
						completeTextX = sw;
						killTotal = 0;
						stageClearCount = 0;
						statKillsShown = 0;
						statKills = 0;
						statScore = 0;
						stageId = 0;
						worldId = 3;
						loadMode = 0;
						levelIndex = 5;
						frameDelay = 80L;
						setState(stateFade);
					}
				}
			}
		} else if (worldId == 3) {
			// Chapter 3 stage 0: mission card; step 1 starts when the third area opens, pans to
			// two lines, then the boss walks off and is removed past the map's end.
			if (stageId == 0) {
				if (sceneStep == 0) {
					g.fillRect(30, oy - textHeight / 2, sw - 60, textHeight);
					g.setColor(0x00e9e93a);
					g.drawRect(30, oy - textHeight / 2, sw - 60, textHeight);
					if (dialogStep == 0) {
						dialogStep = 1;
					} else if (dialogStep == 1) {
						s = "#[Nhi\u1ec7m v\u1ee5]#/tr\u1ea3m y\u00eau tr\u1eeb ma";
						TextWrapper title1 = new TextWrapper(s, font, sw - 80, 0);
						title1.draw(g, ox, oy - textHeight / 2 + 20, 40, 1);
					} else if (dialogStep == 2) {
						dialogStep = 0;
						textHeight = 0;
						sceneActive = false;
					}
				} else if (sceneStep == 1) {
					player.setAction(0);
					cx += 12;
					if (cx > levelCell.width - sw) {
						cx = levelCell.width - sw;
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 2) {
					dialogSprite.drawFrameAt(0, sh, 4, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Ta s\u1ebd kh\u00f4ng \u0111\u1ec3 cho ng\u01b0\u1eddi s\u1ed1ng th\u00f4ng qua n\u01a1i n\u00e0y.";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 3) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "N\u01a1i n\u00e0y giao cho ng\u01b0\u01a1i.";
						TextWrapper title7 = new TextWrapper(s, font, sw - 120, 0);
						title7.activeColor = 0x00000000;
						title7.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
						bossSprite.setAction(3);
						bossSprite.setVelocity(4, 0);
					}
				} else if (sceneStep == 4) {
					// The boss moves by its velocity, 4 pixels per frame.
					bossSprite.posX += bossSprite.velX;
					if (bossSprite.posX > levelCell.width + 20) {
						sceneStep++;
						activeSprites.removeElement(bossSprite);
					}
				} else if (sceneStep == 5) {
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						sceneActive = false;
					}
				}
			} else if (stageId == 2) {
				// Chapter 3 stage 2: intro lines, then play; steps 4 and 5 start from run at the
				// boss hp marks and each spawns two enemies from the right; step 6 starts at 20
				// kills.
				if (sceneStep == 0) {
					cx += 12;
					if (cx > levelCell.width - sw) {
						cx = levelCell.width - sw;
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 1) {
					dialogSprite.drawFrameAt(0, sh, 4, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Gi\u1ebft!!!!!";
						TextWrapper title10 = new TextWrapper(s, font, sw - 120, 0);
						title10.activeColor = 0x00000000;
						title10.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 2) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Tr\u1eddi s\u00e1ng mau qu\u00e1, ng\u01b0\u01a1i s\u1ebd ch\u1ebft v\u00f4 c\u00f9ng th\u1ed1ng kh\u1ed5.";
						TextWrapper title11 = new TextWrapper(s, font, sw - 120, 0);
						title11.activeColor = 0x00000000;
						title11.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 3) {
					dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "V\u00f4 lu\u1eadn nh\u01b0 th\u1ebf n\u00e0o ta \u0111\u1ec1u ph\u1ea3i ng\u0103n c\u1ea3n ng\u01b0\u01a1i.";
						TextWrapper title11 = new TextWrapper(s, font, sw - 120, 0);
						title11.activeColor = 0x00ffffff;
						title11.draw(g, 80, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						dialogAnimFrame = 0;
						frameTick = 0;
						sceneActive = false;
					}
				} else if (sceneStep == 4) {
					dialogSprite.drawFrameAt(0, sh, 4, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Mau t\u1edbi b\u1ea3o v\u1ec7 ta, \u0111\u1ec1u \u1edf \u0111\u00e2y l\u00e0m g\u00ec ch\u1ee9!!!!";
						TextWrapper title10 = new TextWrapper(s, font, sw - 120, 0);
						title10.activeColor = 0x00000000;
						title10.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						int[][] eventData = {
							{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50},
							{3, 4, 4, 0, 15, 1, 2, 0, 250, 30, 50}};
						if (eventData != null) {
							for (int i = 0; i < eventData.length; i++) {
								Sprite sprite = new Sprite(eventData[i]);
								sprite.game = this;
								sprite.setup();
								if (eventData[i][1] < 0) {
									sprite.posX = cx + eventData[i][1] * 16;
									sprite.setVelocity(6, 0);
								} else {
									sprite.posX = cx + eventData[i][1] * 16 + sw;
									sprite.setVelocity(-6, 0);
								}
								activeSprites.addElement(sprite);
							}
						}
						sceneActive = false;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 5) {
					dialogSprite.drawFrameAt(0, sh, 4, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "A a a a!!!!!";
						TextWrapper title10 = new TextWrapper(s, font, sw - 120, 0);
						title10.activeColor = 0x00000000;
						title10.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						int[][] eventData = {
							{3, 4, 9, 0, 15, 1, 2, 0, 250, 30, 50},
							{3, 4, 4, 0, 15, 1, 2, 0, 250, 30, 50}};
						if (eventData != null) {
							for (int i = 0; i < eventData.length; i++) {
								Sprite sprite = new Sprite(eventData[i]);
								sprite.game = this;
								sprite.setup();
								if (eventData[i][1] < 0) {
									sprite.posX = cx + eventData[i][1] * 16;
									sprite.setVelocity(6, 0);
								} else {
									sprite.posX = cx + eventData[i][1] * 16 + sw;
									sprite.setVelocity(-6, 0);
								}
								activeSprites.addElement(sprite);
							}
						}
						sceneActive = false;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 6) {
					g.setColor(0x00000000);
					g.fillRect(0, wipeTop, sw, sh / 2);
					g.fillRect(0, wipeBottom, sw, sh / 2);
					wipeTop += 10;
					wipeBottom -= 10;
					if (wipeTop >= 0) {
						wipeTop = 0;
						wipeBottom = 160;
						sceneStep = 7;
						frameTick = 0;
						activeSprites.removeAllElements();
					}
				} else if (sceneStep == 7) {
					drawResultScreen(g);
					if (frameTick > 130) {
						missionTextX = 0;
						completeTextX = sw;
						killTotal = 0;
						stageClearCount = 0;
						statKillsShown = 0;
						statKills = 0;
						statScore = 0;
						stageId = 0;
						worldId = 4;
						loadMode = 0;
						levelIndex = 7;
						setState(stateFade);
					}
				}
			}
		} else if (worldId == 4) {
			// Chapter 4 stage 0: mission card followed by three lines, then play.
			if (stageId == 0) {
				if (sceneStep == 0) {
					g.fillRect(30, oy - textHeight / 2, sw - 60, textHeight);
					g.setColor(0x00e9e93a);
					g.drawRect(30, oy - textHeight / 2, sw - 60, textHeight);
					if (dialogStep == 0) {
						dialogStep = 1;
					} else if (dialogStep == 1) {
						s = "#[Nhi\u1ec7m v\u1ee5]#/m\u1ed9t m\u00ecnh l\u1ebbn v\u00e0o \u0111u\u1ed5i gi\u00e1n \u0111i\u1ec7p";
						TextWrapper title1 = new TextWrapper(s, font, sw - 80, 0);
						title1.draw(g, ox, oy - textHeight / 2 + 20, 40, 1);
					} else if (dialogStep == 2) {
						dialogStep = 0;
						textHeight = 0;
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 1) {
					dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Huy\u1ec7n th\u00e0nh c\u00f3 \u0111\u1ecbch nh\u00e2n tr\u1ecdng binh canh gi\u1eef, kh\u1eafp n\u01a1i nguy hi\u1ec3m, ta t\u1ed1t nh\u1ea5t c\u1ea3i trang m\u1ed9t c\u00e1i.";
						TextWrapper title10 = new TextWrapper(s, font, sw - 110, 0);
						title10.activeColor = 0x00ffffff;
						title10.draw(g, 75, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						dialogAnimFrame = 0;
						frameTick = 0;
						sceneStep++;
					}
				} else if (sceneStep == 2) {
					dialogSprite.drawFrameAt(0, sh, 4, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "T\u00e1m \u0111\u01b0\u1eddng v\u00e0o th\u00e0nh\n\n ch\u00ednh l\u00e0 h\u1eafn\n\n h\u00f3a th\u00e0nh tro ta c\u0169ng nh\u1eadn \u0111\u01b0\u1ee3c!!!";
						TextWrapper title11 = new TextWrapper(s, font, sw - 100, 0);
						title11.activeColor = 0x00000000;
						title11.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 3) {
					dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Ha ha, c\u0169ng t\u1ed1t, d\u00e8 \u0111\u1eb7t phi\u1ec1n to\u00e1i ....";
						TextWrapper title11 = new TextWrapper(s, font, sw - 120, 0);
						title11.activeColor = 0x00ffffff;
						title11.draw(g, 80, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						dialogAnimFrame = 0;
						frameTick = 0;
						sceneActive = false;
					}
				}
			} else if (stageId == 1) {
				// Chapter 4 stage 1: pan to the boss, three lines, pan back; step 5 starts at 26
				// kills.
				if (sceneStep == 0) {
					cx += 12;
					if (cx > rightBound - sw) {
						cx = rightBound - sw;
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 1) {
					dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "R\u1ed1t c\u1ee5c \u0111u\u1ed5i theo ng\u01b0\u01a1i, mau \u0111\u01b0a t\u00ecnh b\u00e1o giao ra \u0111\u00e2y!!";
						TextWrapper title11 = new TextWrapper(s, font, sw - 120, 0);
						title11.activeColor = 0x00ffffff;
						title11.draw(g, 80, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						dialogAnimFrame = 0;
						frameTick = 0;
						sceneStep++;
					}
				} else if (sceneStep == 2) {
					dialogSprite.drawFrameAt(0, sh, 6, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "H\u1eeb h\u1eeb\n ng\u01b0\u01a1i tr\u01b0\u1edbc b\u1eaft \u0111\u01b0\u1ee3c ta l\u1ea1i n\u00f3i\n!!!";
						TextWrapper title11 = new TextWrapper(s, font, sw - 120, 0);
						title11.activeColor = 0x00000000;
						title11.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						sceneStep++;
						dialogAnimFrame = 0;
						frameTick = 0;
					}
				} else if (sceneStep == 3) {
					dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Nh\u1ee9c \u0111\u1ea7u, r\u1ed1t cu\u1ed9c c\u00e1i n\u00e0o m\u1edbi l\u00e0 ta mu\u1ed1n t\u00ecm n\u1eef gi\u00e1n \u0111i\u1ec7p??";
						TextWrapper title11 = new TextWrapper(s, font, sw - 120, 0);
						title11.activeColor = 0x00ffffff;
						title11.draw(g, 80, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						dialogAnimFrame = 0;
						frameTick = 0;
						sceneStep++;
					}
				} else if (sceneStep == 4) {
					cx -= 12;
					if (cx < leftBound) {
						cx = leftBound;
						sceneActive = false;
					}
				} else if (sceneStep == 5) {
					g.setColor(0x00000000);
					g.fillRect(0, wipeTop, sw, sh / 2);
					g.fillRect(0, wipeBottom, sw, sh / 2);
					wipeTop += 10;
					wipeBottom -= 10;
					if (wipeTop >= 0) {
						wipeTop = 0;
						wipeBottom = 160;
						sceneStep = 6;
						frameTick = 0;
						activeSprites.removeAllElements();
					}
				} else if (sceneStep == 6) {
					drawResultScreen(g);
					if (frameTick > 130) {
						missionTextX = 0;
						completeTextX = sw;
						killTotal = 0;
						stageClearCount = 0;
						statKillsShown = 0;
						statKills = 0;
						statScore = 0;
						stageId = 0;
						worldId = 5;
						loadMode = 0;
						levelIndex = 9;
						setState(stateFade);
					}
				}
			}
		} else if (worldId == 5) {
			// Chapter 5 stage 0: mission card only.
			if (stageId == 0) {
				g.fillRect(30, oy - textHeight / 2, sw - 60, textHeight);
				g.setColor(0x00e9e93a);
				g.drawRect(30, oy - textHeight / 2, sw - 60, textHeight);
				if (dialogStep == 0) {
					dialogStep = 1;
				} else if (dialogStep == 1) {
					s = "#[Nhi\u1ec7m v\u1ee5]#/quy\u1ebft nh\u1ea5t t\u1eed chi\u1ebfn";
					TextWrapper title1 = new TextWrapper(s, font, sw - 80, 0);
					title1.draw(g, ox, oy - textHeight / 2 + 20, 40, 1);
				} else if (dialogStep == 2) {
					dialogStep = 0;
					textHeight = 0;
					sceneActive = false;
				}
			} else if (stageId == 1) {
				// Chapter 5 stage 1 starts in the boss area: pan, three timed lines, pan back to
				// the player. Step 4 starts from run when the boss dies: pan, a last line, then
				// the closing bars and results.
				if (sceneStep == 0) {
					player.setAction(0);
					cx += 12;
					if (cx > rightBound - sw) {
						cx = rightBound - sw;
						sceneStep = 1;
						dialogAnimFrame = 0;
						frameTick = 0;
						dialogBranch = 0;
					}
				} else if (sceneStep == 1) {
					if (dialogBranch == 0) {
						dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
						dialogAnimFrame++;
						if (dialogAnimFrame > 3) {
							dialogAnimFrame = 3;
							s = "Ng\u01b0\u01a1i \u0111\u00e3 \u0111\u1ebfn r\u1ed3i, \u0111\u00e1nh b\u1ea1i ta v\u1ec7 binh, ng\u01b0\u01a1i c\u0169ng c\u1ea3m gi\u00e1c m\u00ecnh r\u1ea5t m\u1ea1nh l\u1edbn sao, ha ha, c\u00f4ng t\u00e1c c\u1ee7a ta th\u00e0nh qu\u00e1 l\u00e0 kh\u00f4ng cho ph\u00e9p ng\u01b0\u01a1i ph\u00e1 h\u01b0.";
							TextWrapper title12 = new TextWrapper(s, font, sw - 100, 0);
							title12.activeColor = 0x00000000;
							title12.draw(g, 40, oy - 75, 20, 0);
						}
						if (frameTick > 20) {
							dialogAnimFrame = 0;
							frameTick = 0;
							dialogBranch = 1;
						}
					} else if (dialogBranch == 1) {
						dialogSprite.drawFrameAt(0, sh, 3, dialogAnimFrame, 0, g);
						dialogAnimFrame++;
						if (dialogAnimFrame > 3) {
							dialogAnimFrame = 3;
							s = "Xem ra ng\u01b0\u01a1i ph\u1ea3i th\u1ea5t v\u1ecdng, ta b\u00e2y gi\u1edd s\u1ebd ph\u1ea3i ng\u0103n c\u1ea3n ng\u01b0\u01a1i l\u00e0m h\u1ebft th\u1ea3y.";
							TextWrapper title13 = new TextWrapper(s, font, sw - 120, 0);
							title13.activeColor = 0x00ffffff;
							title13.draw(g, 80, oy - 75, 20, 0);
						}
						if (frameTick > 20) {
							dialogAnimFrame = 0;
							frameTick = 0;
							dialogBranch = 2;
						}
					} else if (dialogBranch == 2) {
						dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
						dialogAnimFrame++;
						if (dialogAnimFrame > 3) {
							dialogAnimFrame = 3;
							s = "V\u1eady th\u00ec \u0111\u1ebfn \u0111\u00e2y \u0111i!";
							TextWrapper title14 = new TextWrapper(s, font, sw - 120, 0);
							title14.activeColor = 0x00000000;
							title14.draw(g, 40, oy - 75, 20, 0);
						}
						if (frameTick > 20) {
							dialogAnimFrame = 0;
							frameTick = 0;
							dialogBranch = 0;
							sceneStep = 3;
						}
					}
				} else if (sceneStep == 2) {
					for (int i = 0; i < activeSprites.size(); i++) {
						Sprite spr = (Sprite) activeSprites.elementAt(i);
						if (spr.layer == 2) {
							spr.move();
						}
					}
					if (frameTick > 30) {
						sceneStep = 3;
					}
				} else if (sceneStep == 3) {
					cx -= 12;
					if (cx < player.posX - 48) {
						cx = player.posX - 48;
						sceneActive = false;
					}
				} else if (sceneStep == 4) {
					player.setAction(0);
					cx += 12;
					if (cx > rightBound - sw) {
						cx = rightBound - sw;
						sceneStep = 5;
						dialogAnimFrame = 0;
						frameTick = 0;
						dialogBranch = 0;
					}
				} else if (sceneStep == 5) {
					dialogSprite.drawFrameAt(0, sh, 5, dialogAnimFrame, 0, g);
					dialogAnimFrame++;
					if (dialogAnimFrame > 3) {
						dialogAnimFrame = 3;
						s = "Kh\u00f4ng th\u1ec3 n\u00e0o, t\u1ea1i sao ph\u1ea3i nh\u01b0 v\u1eady!";
						TextWrapper title15 = new TextWrapper(s, font, sw - 120, 0);
						title15.activeColor = 0x00000000;
						title15.draw(g, 40, oy - 75, 20, 0);
					}
					if (frameTick > 20) {
						dialogAnimFrame = 0;
						frameTick = 0;
						dialogBranch = 1;
						sceneStep = 7;
						lastPlayerX = ox;
						lastPlayerY = oy + 80;
					}
				} else if (sceneStep == 6) {
					spriteSets[2].drawFrameAt(lastPlayerX - cx, lastPlayerY - cy, 23, chainFrame, 0, g);
					chainFrame++;
					if (chainFrame > 17) {
						chainFrame = 0;
						chainActive = false;
						sceneStep = 7;
					}
				} else if (sceneStep == 7) {
					g.setColor(0x00000000);
					g.fillRect(0, wipeTop, sw, sh / 2);
					g.fillRect(0, wipeBottom, sw, sh / 2);
					wipeTop += 10;
					wipeBottom -= 10;
					if (wipeTop >= 0) {
						wipeTop = 0;
						wipeBottom = 160;
						sceneStep = 8;
						frameTick = 0;
						activeSprites.removeAllElements();
					}
				} else if (sceneStep == 8) {
					drawResultScreen(g);
					if (frameTick > 130) {
						missionTextX = 0;
						completeTextX = sw;
						killTotal = 0;
						stageClearCount = 0;
						statKillsShown = 0;
						statKills = 0;
						statScore = 0;
						stageId = 0;
						// After the last results, chapter 6 text block 8 loads, and any key there
						// leads to the victory screen.
						worldId = 6;
						loadMode = 0;
						levelIndex = 8;
						setState(stateFade);
					}
				}
			}
		}
	}

	/**
	 * Result screen, drawn each frame of a closing scene.
	 */
	public void drawResultScreen(Graphics g) {
		g.setColor(0x00000000);
		g.setClip(0, 0, sw, sh);
		g.fillRect(0, 0, sw, sh);

		g.setColor(0x00ff0000);
		g.drawString("Nhi\u1ec7m v\u1ee5", missionTextX, oy - 40, 0);
		g.drawString("Ho\u00e0n th\u00e0nh", completeTextX, oy - 40, 0);

		// The two headings slide 10 pixels per frame toward each other until missionTextX reaches
		// ox - 40, after 8 frames; then the four rows appear.
		if (missionTextX < ox - 40) {
			missionTextX += 10;
			completeTextX -= 10;
		} else {
			g.setColor(0x00ff0000);
			g.drawString("Gi\u1ebft ch\u1ebft s\u1ed1 l\u01b0\u1ee3ng \u0111\u1ecbch nh\u00e2n", 40, oy, 0);
			g.drawString("\u0110\u1ea1t \u0111\u01b0\u1ee3c ph\u1ea7n th\u01b0\u1edfng t\u00edch ph\u00e2n", 40, oy + 20, 0);
			g.drawString("Nh\u00e2n v\u1eadt ch\u00ednh t\u1eed vong s\u1ed1 l\u1ea7n", 40, oy + 40, 0);
			g.drawString("Nh\u00e2n v\u1eadt ch\u00ednh k\u00e9o d\u00e0i t\u00e1nh m\u1ea1ng s\u1ed1 l\u1ea7n", 40, oy + 60, 0);

			// Each counter rises one step per frame: the third to killTotal, the fourth to
			// stageClearCount, the first two to fixed targets per chapter.
			g.setColor(0x00ffffff);
			g.drawString("" + statKills, 160, oy, 0);
			g.drawString("" + statScore, 160, oy + 20, 0);
			g.drawString("" + statKillsShown, 160, oy + 40, 0);
			g.drawString("" + statWaves, 160, oy + 60, 0);
			if (statKillsShown < killTotal) {
				statKillsShown++;
			}
			if (statWaves < stageClearCount) {
				statWaves++;
			}
			// Example: chapter 0 counts the first row to 88 over 88 frames and the second by 100
			// to 9800 over 98 frames.
			switch (worldId) {
			case 0:
				if (statKills < 88) {
					statKills++;
				}
				if (statScore < 9800) {
					statScore += 100;
				}
				break;
			case 1:
				if (statKills < 57) {
					statKills++;
				}
				if (statScore < 7700) {
					statScore += 100;
				}
				break;
			case 2:
				if (statKills < 62) {
					statKills++;
				}
				if (statScore < 7200) {
					statScore += 100;
				}
				break;
			case 3:
				if (statKills < 85) {
					statKills++;
				}
				if (statScore < 9500) {
					statScore += 100;
				}
				break;
			case 4:
				if (statKills < 80) {
					statKills++;
				}
				if (statScore < 9000) {
					statScore += 100;
				}
				break;
			case 5:
				if (statKills < 78) {
					statKills++;
				}
				if (statScore < 8800) {
					statScore += 100;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Called when the canvas is hidden: closes the music player and pauses; keyPressed reloads the
	 * track on resume.
	 */
	protected void hideNotify() {
		super.hideNotify();
		musicPlayer.close();
		paused = true;
	}
}
