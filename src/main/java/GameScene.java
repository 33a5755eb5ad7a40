/*
 * Runs a group of menu screens on one object, picked by the inherited sceneId: player creation
 * (name entry, colour swatches, first point allocation), a main menu with stats, a record table,
 * rankings, training points and opponent choice with a 3D preview. enter() loads sprites, sounds
 * and the 3D stage in steps, builds the roster and the opponent list, then opens the first screen.
 * update, paintScene and handleKey each branch on sceneId, and changeScene prepares a screen's
 * state before storing its id. Screens reached through startFade set pendingScene first, and
 * update switches to it once the fade ends. The point fields, the four swatch indices and the
 * allItems/candidates/eligibleIndex lists are shared by input, painting and the profile writes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;

public class GameScene extends BaseScene {

	// Text ids of the five stat labels.
	private final short[] statIconIds = new short[5];

	// Text ids of the six rows on the record screen.
	private final short[] barLabelIds = new short[6];

	// Camera pose for the point screens: position (x,y,z) followed by target (x,y,z).
	private final int[] cameraStartPose = new int[6];

	/**
	 * Created in enter() and handed to cameraRig; renderWorld and the opponent preview both
	 * project through it, and exit() clears it.
	 */
	private Camera camera;

	/**
	 * Actor from Game.getLeftActor(), set up in enter(). renderWorld draws it, update advances it
	 * only in scenes 0, 1, 2 and 7, and saveSelection gives it the recoloured fighter. It is also
	 * passed into every Opponent that buildItems creates, so buildItems must run after it is set.
	 */
	private SceneGraph stage;

	// Flips between 0 and 1 on each up/down press in the dialog scenes.
	private int toggleState;

	/**
	 * Steers the shared camera. changeScene and handleKey give it poses through lookAt, or through
	 * moveTo with two extra durations, and update() advances it each tick in scenes 0, 1, 2 and 7.
	 */
	private CameraRig cameraRig = new CameraRig();

	// Stat row currently selected on the point screens.
	private byte selectedSlot;

	/**
	 * Pool still to spend on the point screens. transferPoints moves points between this pool and
	 * one entry of allocatedPoints at a time, and keeps the pool between 0 and maxPoints.
	 */
	private short unspentPoints;

	// Most points the player may hold at once.
	private short maxPoints;

	// Most points that may be put into a single stat.
	private short stepLimit;

	// Points put into each of the five stats.
	private short[] allocatedPoints;

	// Cursor on the name-entry grid: 0-25 A..Z, 26 space, then extra letters,
	// 50 and 51 for the two buttons.
	private int cursorIndex;

	// The player's chosen name, at most ten letters.
	private String playerName;

	/**
	 * Ten sprites, two per stat row on the point screens. Entry 2*j is drawn left of row j's value
	 * and plays animation 12 when a point is removed. Entry 2*j+1 is drawn to the right and plays
	 * animation 14 when one is added.
	 */
	private final EffectSprite[] effects;

	// Swatch colours for the first customisation row.
	private final int[] headerColors = new int[6];

	// Swatch colours for the other customisation rows.
	private final int[] barColors = new int[6];

	// Text ids of the five customisation rows.
	private final int[] labelTextIds = new int[5];

	// Camera position for each customisation row.
	private final int[][] cameraPositions = new int[5][3];

	// Camera target for each customisation row.
	private final int[][] cameraTargets = new int[5][3];

	// Key-repeat timers in milliseconds.
	private short repeatDelay;

	private short repeatTimer;

	// Keys for which auto-repeat is currently armed.
	private int heldKeys;

	private boolean keyHeld;

	// Selected row on the customisation screen: 0-3 for the four rows,
	// 4 for the button.
	private int menuRow;

	/**
	 * Swatch index 0-5 chosen on customisation row 1; statOne, statThree and statFour hold rows 0,
	 * 2 and 3. saveSelection writes all four into a fighter's colourOne..colourFour, and
	 * confirming dialog 13 passes them to profile.applyAll.
	 */
	private int statTwo;

	private int statOne;

	private int statThree;

	private int statFour;

	/**
	 * Every fighter from Game.audioManager, in its order, with rosterIds at the same indices;
	 * buildItems turns slices of both into Opponent entries.
	 */
	private Fighter[] roster;

	// Name-table id for each roster fighter.
	private int[] rosterIds;

	// The player's fighter.
	private Fighter selectedFighter;

	// Scene to switch to once the pending transition is done.
	private int pendingScene;

	// Target and argument passed on when leaving for another screen.
	private int transitionId;

	/**
	 * -1 means no argument; changeScene(16) resets it to -1 after use.
	 */
	private int transitionArg;

	// Main-menu item text ids, in screen order.
	private static int[] menuItemIds = new int[4];

	// Highlighted main-menu row.
	private int menuCursor;

	/**
	 * Index into candidates on the opponent screen. It wraps at both ends, and outside career mode
	 * assignSelection takes the matchup from it.
	 */
	private int selectedPlayer;

	// Model of the opponent shown in the preview window.
	private SceneGraph previewModel;

	/**
	 * Countdown in update() calls, used by two waits: the deferred colour refresh on scene 0
	 * (delayActive) and the preview model build on scene 23.
	 */
	private int delayFrames;

	// Whether delayFrames is counting down to a deferred refresh of the fighter.
	private boolean delayActive;

	// Index in allItems of each candidate.
	private int[] eligibleIndex;

	// Opponents eligible for the current choice, in display order.
	private Opponent[] candidates;

	/**
	 * Full opponent list built by buildItems for the current mode. candidates is drawn from it,
	 * the rankings table lists it, and profile.selectedOpponent indexes into it.
	 */
	private Opponent[] allItems;

	/**
	 * Static: the constructor writes A..Z at 0-25 and a space at 26, and the name-entry screen
	 * shows it as three rows of nine.
	 */
	private static char[] letterGrid = new char[27];

	/**
	 * Fills the fixed tables the screens read and takes ten effect sprites from Game.spriteBank.
	 * Because letterGrid and menuItemIds are static, every GameScene shares and rewrites them.
	 */
	public GameScene() {
		statIconIds[0] = 19;
		statIconIds[1] = 20;
		statIconIds[2] = 21;
		statIconIds[3] = 22;
		statIconIds[4] = 23;

		barLabelIds[0] = 49;
		barLabelIds[1] = 50;
		barLabelIds[2] = 51;
		barLabelIds[3] = 52;
		barLabelIds[4] = 53;
		barLabelIds[5] = 54;

		labelTextIds[0] = 55;
		labelTextIds[1] = 56;
		labelTextIds[2] = 57;
		labelTextIds[3] = 58;
		labelTextIds[4] = 59;

		headerColors[0] = 11829352;
		headerColors[1] = 9595726;
		headerColors[2] = 7755836;
		headerColors[3] = 11958618;
		headerColors[4] = 14128758;
		headerColors[5] = 13534814;

		barColors[0] = 3158064;
		barColors[1] = 1052927;
		barColors[2] = 65280;
		barColors[3] = 16743936;
		barColors[4] = 16711680;
		barColors[5] = 16777215;

		// Row r of cameraPositions and cameraTargets together give the camera pose for
		// customisation row r. Row 4 (the button row) equals cameraStartPose, which the point
		// screens use.
		cameraPositions[0][0] = 98304;
		cameraPositions[0][1] = 393216;
		cameraPositions[0][2] = 524288;
		cameraPositions[1][0] = -262144;
		cameraPositions[1][1] = 327680;
		cameraPositions[1][2] = 262144;
		cameraPositions[2][0] = 327680;
		cameraPositions[2][1] = 262144;
		cameraPositions[2][2] = 262144;
		cameraPositions[3][0] = 393216;
		cameraPositions[3][1] = 262144;
		cameraPositions[3][2] = 393216;
		cameraPositions[4][0] = -393216;
		cameraPositions[4][1] = 262144;
		cameraPositions[4][2] = 851968;

		cameraTargets[0][0] = 98304;
		cameraTargets[0][1] = 393216;
		cameraTargets[0][2] = 0;
		cameraTargets[1][0] = 65536;
		cameraTargets[1][1] = 327680;
		cameraTargets[1][2] = 98304;
		cameraTargets[2][0] = 65536;
		cameraTargets[2][1] = 262144;
		cameraTargets[2][2] = -32768;
		cameraTargets[3][0] = 65536;
		cameraTargets[3][1] = 65536;
		cameraTargets[3][2] = -65536;
		cameraTargets[4][0] = 163840;
		cameraTargets[4][1] = 262144;
		cameraTargets[4][2] = 32768;

		cameraStartPose[0] = -393216;
		cameraStartPose[1] = 262144;
		cameraStartPose[2] = 851968;
		cameraStartPose[3] = 163840;
		cameraStartPose[4] = 262144;
		cameraStartPose[5] = 32768;

		for (int i = 0; i < 26; i++) {
			letterGrid[i] = (char) (65 + i);
		}
		letterGrid[26] = ' ';

		playerName = "";
		allocatedPoints = new short[5];

		for (int i = 0; i < 5; i++) {
			allocatedPoints[i] = 0;
		}

		effects = new EffectSprite[10];
		for (int i = 0; i < 10; i++) {
			effects[i] = Game.spriteBank.newEffect();
		}
	}

	// Loads the scene's resources step by step, stopping early when cancelled.
	public final void enter() {
		super.loadStep = 1;
		Game.spriteBank.loadSprite(Game.resourceLoader, 1, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 2, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 3, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 4, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 0, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 5, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 6, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 7, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 8, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 9, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 11, false);
		super.loadStep = 5;
		// Each isStopped() check returns with ready set but active still false, so update and
		// paintScene stay idle for a load that was cancelled.
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}
		super.loadStep = 10;
		Game.spriteBank.loadSprite(Game.resourceLoader, 13, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 15, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 12, false);
		Game.spriteBank.loadSprite(Game.resourceLoader, 14, false);
		super.loadStep = 15;
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}
		camera = new Camera();
		cameraRig.camera = camera;

		// The player's fighter is chosen and stored in the profile before the stage is set up,
		// because stage.setFighter uses it next.
		selectedFighter = Game.audioManager.pickFighter();
		Game.current().profile.setFighter(selectedFighter);
		super.loadStep = 20;
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}
		Game.current().repaint();

		stage = Game.getLeftActor();
		stage.owner = this;
		stage.reset();
		stage.setFighter(10, selectedFighter);
		stage.prepare(0, true, false);
		super.loadStep = 30;
		stage.start();
		stage.setAnimation(1);
		super.loadStep = 55;
		Game.current().loadSounds();
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}
		Game.current().repaint();
		Game.current().loadEffects();
		short rosterCount = Game.audioManager.count();
		roster = new Fighter[rosterCount];
		rosterIds = new int[rosterCount];
		for (int i = 0; i < rosterCount; i++) {
			roster[i] = Game.audioManager.fighterAt(i);
			int nameId;
			// Each roster fighter's name is looked up in the name table. A result of -1 falls back
			// to the id of one fixed entry, so an unknown name still gets a usable id.
			if ((nameId = Game.configLoader.lookup(roster[i].getName())) != -1) {
				rosterIds[i] = nameId;
			} else {
				rosterIds[i] = Game.configLoader.lookup("Career Guy");
			}
		}
		super.loadStep = 65;
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}
		Game.current().repaint();

		// buildItems reads stage, selectedFighter, roster and rosterIds, all of which are set
		// above.
		buildItems();
		super.loadStep = 66;
		// In bonus mode a stored rank beyond the list is pulled back to one past the last entry.
		// With 15 entries, rank 20 becomes 16.
		if (Game.current().profile.bonusMode
				&& Game.current().profile.rankPosition > allItems.length) {
			Game.current().profile.rankPosition = allItems.length + 1;
		}
		super.loadStep = 67;
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}

		// The first menu entry depends on the career state.
		int firstMenuLabel = 106;
		if (Game.current().profile.careerMode
				&& !Game.current().profile.careerWon) {
			firstMenuLabel = 101;
		} else if (Game.current().profile.careerMode
				&& Game.current().profile.careerWon) {
			firstMenuLabel = 107;
		}
		super.loadStep = 68;
		// assignSelection runs only in career mode (label 101 or 107). That way Game.matchup is
		// rebuilt from profile.selectedOpponent before the menu can start that fight.
		if (firstMenuLabel != 106) {
			assignSelection();
		}
		super.loadStep = 69;

		menuItemIds[0] = firstMenuLabel;
		menuItemIds[1] = 102;
		menuItemIds[2] = 104;
		menuItemIds[3] = 103;
		super.loadStep = 70;
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}
		Game.current().repaint();

		// Even effects belong to the left column, odd ones to the right.
		for (int i = 0; i < 10; i++) {
			if ((i & 1) == 0) {
				EffectSprite.play(effects[i], 13, true, true);
			} else {
				EffectSprite.play(effects[i], 15, true, true);
			}
		}
		super.loadStep = 80;
		Game.current().profile.loaded = true;
		Game.current().profile.refresh();
		super.loadStep = 90;
		if (Game.current().isStopped()) {
			ready = true;
			return;
		}
		Game.current().repaint();
		// A queued request for scene 7 comes first. Otherwise a profile marked careerReady goes to
		// the main menu, and anything else starts name entry.
		if (queuedScene == 7) {
			changeScene(7);
			queuedScene = -1;
		} else if (Game.current().profile.careerReady) {
			changeScene(2);
		} else {
			// first start: create the player
			startNameEntry();
		}
		super.loadStep = 100;
		Game.current().repaint();
		// ready and active are set only after the first screen has been chosen, so update and
		// paint never see a screen that is not yet set up.
		ready = true;
		active = true;
		stopped = false;
		Game.current().loading = false;
	}

	public final void onPause() {
	}

	public final void exit() {
		// Clears the 3D references and marks the scene inactive, so update and paintScene return
		// at once until enter runs again.
		active = false;
		camera = null;
		stage = null;
		previewModel = null;
		Game.current().loading = false;
		stopped = true;
	}

	public final void update(long delta) {
		if (!active) {
			return;
		}

		try {
			// repeatTimer keeps counting down until it first drops below zero, and handleSlotInput
			// reads a negative value as a key held long enough for ten-point steps. repeatDelay
			// stops at 0 and spaces point steps at least 100 ms of update time apart.
			if (repeatTimer >= 0) {
				repeatTimer -= delta;
			}
			repeatDelay -= delta;
			if (repeatDelay < 0) {
				repeatDelay = 0;
			}
			// Screens reached through startFade() switch here once the fade reports it is
			// done; pendingScene must be set before startFade() is called.
			if (Game.current().isFadeDone()) {
				changeScene(pendingScene);
				Game.current().resetFade();
			}
			Game.spriteBank.update(delta);

			// Stage and camera motion advance only in the scenes that show the stage window.
			if ((sceneId == 0 || sceneId == 1 || sceneId == 2 || sceneId == 7)
					&& stage != null) {
				cameraRig.update(delta);
				stage.update(delta);
			}

			// Deferred refresh of the fighter after a customisation change.
			if (delayActive && sceneId == 0) {
				// handleKey sets delayFrames to 5, so five calls count it down and the sixth runs
				// saveSelection. Each further swatch press restarts the count, so the stage is
				// given a fighter only after the presses stop.
				if (delayFrames < 1) {
					saveSelection();
					delayActive = false;
				} else {
					delayFrames--;
				}
			}

			// While the promo banner is showing, the point screens skip their effect updates and
			// soft-key changes.
			if (!Game.current().promoBanner.active
					&& (sceneId == 1 || sceneId == 7)) {
				// Restart any effect that has finished its loop.
				for (int i = 0; i < effects.length; i++) {
					if (!EffectSprite.isPlaying(effects[i])) {
						if (i % 2 == 0) {
							EffectSprite.play(effects[i], 13, true, true);
						} else {
							EffectSprite.play(effects[i], 15, true, true);
						}
					}
					EffectSprite.update(effects[i], delta);
				}

				// Confirming is only offered once no point can be spent any more.
				int confirmKey = unspentPoints > 0
						&& (Game.current().profile.power
								+ allocatedPoints[0] < 100
								|| Game.current().profile.speed
										+ allocatedPoints[1] < 100
								|| Game.current().profile.defense
										+ allocatedPoints[2] < 100
								|| Game.current().profile.stamina
										+ allocatedPoints[3] < 100
								|| Game.current().profile.agility
										+ allocatedPoints[4] < 100) ? -1 : 2;

				// The confirm soft key is -1 while points remain and some stat is below 100, and 2
				// otherwise. For example, 3 points left with speed plus its allocation at 80 gives
				// -1. handleKey in scene 7 commits under the same test.
				Game.current().setSoftKeys(confirmKey, 64);
			}

			// Build the preview model once the delay has run out.
			if (sceneId == 23) {
				if (delayFrames < 1) {
					try {
						// previewModel stays null until built, so each selection builds its model
						// once. handleKey nulls it and resets delayFrames to 10 on every change,
						// so scrolling quickly restarts the wait instead of building each model
						// passed over.
						if (selectedPlayer >= 0 && previewModel == null) {
							previewModel = candidates[selectedPlayer].buildModel(this);
							previewModel.setAnimation(1);
						}
					} catch (Exception e) {
						Game.current().showError(e.getMessage());
					}
				} else {
					delayFrames--;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Renders the 3D stage into the viewport used by the current scene.
	private void renderWorld(Graphics g) {
		int id = sceneId;

		Graphics3D r = Graphics3D.getInstance();

		// Scenes 2, 27, 9 and 31 draw the stage in a fixed 140x236 window at (22,46). Scenes 1 and
		// 7 use the screen width minus 30 from y 128 down, and the rest the full width from y 128.
		// The camera's aspect ratio follows whichever window is chosen.
		int vpY = (id == 2 || id == 27 || id == 9 || id == 31) ? 46 : 128;
		int vpX = 0;
		int vpH = Game.current().getHeight() - vpY;
		int vpW = Game.current().getWidth();
		if (id == 2 || id == 27 || id == 9 || id == 31) {
			vpX = 22;
			vpW = 140;
			vpH = 236;
		} else if (id == 1 || id == 7) {
			vpW -= 30;
		}
		r.bindTarget(g);
		// Released even when this render fails, so the next paint can bind again.
		try {
			camera.setPerspective(40.0F, vpW / (float) vpH, 1.0F, 35.0F);
			r.setViewport(0, 0, Game.current().getWidth(),
					Game.current().getHeight());
			r.setViewport(vpX, vpY, vpW, vpH);
			if (stage != null) {
				stage.render(r, camera);
			}
		} finally {
			r.releaseTarget();
		}
	}

	/**
	 * Paints the current screen, then the dialog text for scenes 13, 27 and 31, then the HUD. An
	 * exception skips the rest of the frame without reporting it.
	 */
	public final void paintScene(Graphics g) {
		if (!active) {
			return;
		}

		try {
			int id = sceneId;
			Game game = Game.current();
			switch (id) {
			// customisation screen
			case 0: {
				Game.spriteBank.drawSprite(g, 6, 0, 0, 0);
				renderWorld(g);
				Game.spriteBank.drawSprite(g, 8, 0, 0, 0);
				game.drawText(g, 115, game.fontValue, 28, 10, 20);
				int gridX = game.getWidth() - 160;
				int barX = gridX - 6;
				// Rows are 54 pixels apart from y 154, and the bar is centred on the selected row,
				// so row 2 puts it at 154 + 108 - 27 = 235. Row 4, the button, uses bar style 0
				// and the swatch rows style 1.
				int barStyle = menuRow == 4 ? 0 : 1;
				game.drawBar(g, barX, 154 + menuRow * 54 - 27, 220, barStyle);
				for (int i = 0; i < 4; i++) {
					game.drawText(g, labelTextIds[i], game.font, gridX, 154 + i * 54
							- 20, 20);
					// only the selected row shows its chosen swatch
					int selectedCell = -1;
					if (i == 0) {
						selectedCell = statOne;
					} else if (i == 1) {
						selectedCell = statTwo;
					} else if (i == 2) {
						selectedCell = statThree;
					} else if (i == 3) {
						selectedCell = statFour;
					}
					if (i != menuRow) {
						selectedCell = -1;
					}
					for (int cell = 0; cell < 6; cell++) {
						g.setColor(0);
						g.drawRect(gridX + cell * 26, 154 + i * 54, 19, 19);
						if (cell == selectedCell) {
							Game.spriteBank.drawAnimation(g, 1,
									gridX + cell * 26, 154 + i * 54);
						}
						// Row 0 draws its six swatches from headerColors and rows 1-3 from
						// barColors, one swatch every 26 pixels.
						if (i == 0) {
							drawBevelBox(g, gridX + 1 + cell * 26,
									154 + i * 54 + 1, 18, 18,
									headerColors[cell]);
						} else {
							drawBevelBox(g, gridX + 1 + cell * 26,
									154 + i * 54 + 1, 18, 18,
									barColors[cell]);
						}
					}
				}
				// Row 4 is the button label at y 352 and has no swatches.
				game.drawText(g, labelTextIds[4], game.font, gridX, 352, 20);
				break;
			}
			// point allocation screens
			case 1:
			case 7: {
				Game.spriteBank.drawSprite(g, 6, 0, 0, 0);
				renderWorld(g);
				Game.spriteBank.drawSprite(g, 9, 0, 0, 0);
				int titleId = -1;
				if (id == 1) {
					titleId = 116;
				} else if (id == 7) {
					titleId = 45;
				}
				if (titleId != -1) {
					game.drawText(g, titleId, game.fontValue, 28, 10, 20);
				}
				int rowHeight = Game.spriteBank.getHeight(22, 0);
				int halfRow = rowHeight >> 1;
				int pointsY = 158 + (18 + game.font.height >> 1);
				game.drawText(g, 29, game.font, 156, 158, 20);
				game.drawText(g, 30, game.font, 156, 176, 20);
				game.font.drawString(g, Integer.toString(unspentPoints),
						334 - game.font.charWidth('a'), pointsY, 10);
				game.drawBar(g, 153, 204 + selectedSlot * rowHeight, 220, 0);
				int[] values = new int[5];
				// Scene 1 shows the allocations alone. Scene 7 adds them to the profile stats, so
				// power 60 with 4 allocated shows 64.
				switch (id) {
				case 1:
					values[0] = allocatedPoints[0];
					values[1] = allocatedPoints[1];
					values[2] = allocatedPoints[2];
					values[3] = allocatedPoints[3];
					values[4] = allocatedPoints[4];
					break;

				case 7:
					values[0] = game.profile.power + allocatedPoints[0];
					values[1] = game.profile.speed + allocatedPoints[1];
					values[2] = game.profile.defense + allocatedPoints[2];
					values[3] = game.profile.stamina + allocatedPoints[3];
					values[4] = game.profile.agility + allocatedPoints[4];
					break;

				default:
					values[0] = game.profile.power;
					values[1] = game.profile.speed;
					values[2] = game.profile.defense;
					values[3] = game.profile.stamina;
					values[4] = game.profile.agility;
					break;
				}
				// Each stat row draws its label, its value followed by text 37, and that stat's
				// two effect sprites.
				for (int j = 0; j < 5; j++) {
					int rowY = 204 + j * rowHeight + halfRow;
					game.drawText(g, statIconIds[j], game.font, 156, rowY, 6);
					String valueText = new StringBuffer().append(values[j])
							.append(game.getText(37)).toString();
					game.font.drawString(g, valueText, 334, rowY, 10);
					EffectSprite.draw(effects[2 * j], g, 280, rowY);
					EffectSprite.draw(effects[2 * j + 1], g, 336, rowY);
				}
				break;
			}
			case 2:
			case 27:
			case 31:
				paintStats(g);
				break;

			// record screen
			case 4: {
				Game.spriteBank.drawSprite(g, 0, 0, 0, 0);
				int width = game.getWidth();
				int shadowWidth = width - 16;
				int panelWidth = width - 16;
				int stripeWidth = panelWidth - 8;
				g.setColor(0);
				g.fillRect(8, 106, shadowWidth, 252);
				g.setColor(12682593);
				g.fillRect(8, 100, panelWidth, 256);
				g.setClip(12, 116, stripeWidth, 224);
				// y grows by 8 inside the body and by 8 more in the loop header, so each pass
				// paints one band of each colour: 16 pixels per pass, 14 passes over the 224-pixel
				// clip.
				for (int y = 116; y - 116 < 224; y += 8) {
					g.setColor(3088921);
					g.fillRect(12, y, stripeWidth, 8);
					y += 8;
					g.setColor(0);
					g.fillRect(12, y, stripeWidth, 8);
				}

				g.setColor(9791567);
				g.fillRect(13, 117, stripeWidth - 2, 20);
				g.setClip(0, 0, game.getWidth(), game.getHeight());
				Game.spriteBank.drawSprite(g, 11, 0, 8,
						99 - Game.spriteBank.getHeight(11, 0));
				game.drawText(g, 112, game.fontValue, 268, 74, 17);
				int valueX = game.getWidth() - 14;
				int percentX = game.getWidth() - 36;
				int maxX = percentX - 56;
				int currentX = maxX - 56;
				game.drawText(g, 35, game.font, currentX, 120, 17);
				game.drawText(g, 36, game.font, maxX, 120, 17);
				game.drawText(g, 34, game.font, percentX, 120, 17);

				// Six rows from profile.statTable. Current and max values are capped at 9999 for
				// display, and the integer percentage comes from getStat kind 4, so 37 of 50 shows
				// 74.
				for (int row = 0; row < 6; row++) {
					int rowY = 142 + row * 18;
					game.drawText(g, barLabelIds[row], game.font, 30, rowY, 20);
					int current;
					if ((current = getStat(row, 0)) > 9999) {
						current = 9999;
					}
					game.font.drawString(g, Integer.toString(current), currentX, rowY, 17);
					int max;
					if ((max = getStat(row, 1)) > 9999) {
						max = 9999;
					}
					game.font.drawString(g, Integer.toString(max), maxX, rowY, 17);
					String percentText = (new StringBuffer()).append(getStat(row, 4))
							.append(game.getText(39)).toString();
					game.font.drawString(g, percentText, percentX, rowY, 17);
				}

				g.setColor(12682593);
				g.fillRect(8, 250, panelWidth, 4);

				game.drawText(g, 73, game.font, 30, 262, 20);
				game.font.drawString(g, Integer.toString(game.profile.koCount), valueX,
						262, 24);
				game.drawText(g, 74, game.font, 30, 280, 20);
				game.font.drawString(g, Integer.toString(game.profile.careerPoints),
						valueX, 280, 24);
				game.drawText(g, 75, game.font, 30, 298, 20);
				String moneyText = (new StringBuffer())
						.append("$")
						.append(Integer.toString(game.profile.money)).toString();
				game.font.drawString(g, moneyText, valueX, 298, 24);
				// The rank line appears only in bonus mode.
				if (game.profile.bonusMode) {
					game.drawText(g, 32, game.font, 30, 316, 20);
					game.font.drawString(g, Integer
							.toString(game.profile.rankPosition), valueX, 316, 24);
				}

				g.setColor(12682593);
				g.fillRect(16, 336, width - 32, 24);
				g.setColor(0);
				g.fillRect(18, 338, width - 36, 20);
				game.drawText(g, 43, game.font, 113, 342, 24);
				game.drawText(g, 44, game.font, 297, 342, 24);
				game.font.drawString(g, Integer.toString(game.profile.wins), 115,
						342, 20);
				game.font.drawString(g, Integer.toString(game.profile.losses), 299,
						342, 20);
				break;
			}
			case 9: {
				paintStats(g);
				int[] options = new int[2];
				options[0] = 64;
				options[1] = 65;
				game.drawDialog(g, '\0', 240, 100, options, -1, -1);
				break;
			}
			// rankings
			case 14: {
				Game.spriteBank.drawSprite(g, 0, 0, 0, 0);
				game.drawText(g, 104, game.fontValue, 28, 10, 20);
				int playerRank = game.profile.rankPosition;
				int tableWidth = game.getWidth() - 40;
				int splitX = 20 + (tableWidth >> 1);
				int rightX = splitX + 30;
				int modeTextId = 130;
				if (!game.profile.rankMode && !game.profile.fullRoster) {
					if (game.profile.bonusMode) {
						modeTextId = 131;
					}
				} else {
					modeTextId = 132;
				}
				game.drawText(g, modeTextId, game.font, splitX, 76, 33);
				g.setColor(-10928336);
				for (int row = 0; row < 6; row++) {
					g.fillRect(20, 80 + row * 2 * 20, tableWidth, 20);
				}

				g.setColor(-13819880);
				for (int row = 0; row < 6; row++) {
					g.fillRect(20, 80 + row * 2 * 20 + 20, tableWidth, 20);
				}

				g.setColor(-4094623);
				g.drawRect(20, 80, tableWidth, 240);
				g.drawLine(50, 80, 50, 319);
				g.drawLine(splitX, 80, splitX, 319);
				g.drawLine(rightX, 80, rightX, 319);
				// long tables are split over two columns
				int entryCount = allItems.length + 1;
				int leftCount;
				// buildItems skips the player's rank when numbering opponents, so the player's row
				// fits into the gap. With more than 11 entries the left column takes half, one
				// fewer if the player falls in it. For 15 opponents (16 entries) that is 8, or 7
				// when playerRank is 8 or less; the left column then holds 7 opponents plus the
				// player.
				if (entryCount > 11) {
					if ((leftCount = entryCount >> 1) >= playerRank) {
						leftCount--;
					}
				} else {
					leftCount = allItems.length;
				}
				for (int j = 0; j < leftCount; j++) {
					int rowY;
					// Opponents ranked below the player keep row j, and the rest move down one row
					// to leave the player's gap.
					if (allItems[j].rank < playerRank) {
						rowY = j * 20;
					} else {
						rowY = j * 20 + 20;
					}
					game.font.drawString(g, Integer.toString(allItems[j].rank), 46,
							86 + rowY, 24);
					String name = allItems[j].fighter.getName();
					game.font.drawString(g, name, 54, 86 + rowY, 20);
				}

				for (int j = leftCount; j < allItems.length; j++) {
					int rowY;
					// In the right column, rows move down only when the player's own row is also
					// in that column.
					if (allItems[j].rank >= playerRank && playerRank > (allItems.length + 1) >> 1) {
						rowY = (j - leftCount) * 20 + 20;
					} else {
						rowY = (j - leftCount) * 20;
					}
					game.font.drawString(g, Integer.toString(allItems[j].rank), rightX - 4, 86 + rowY, 24);
					String name = allItems[j].fighter.getName();
					game.font.drawString(g, name, rightX + 4, 86 + rowY, 20);
				}

				// The player's row goes in the right column when the table is split and the rank
				// is past the halfway point. For example, playerRank 12 with leftCount 8 is drawn
				// at right row 3; otherwise it is drawn at left row playerRank - 1.
				if (leftCount != allItems.length && game.profile.rankPosition > (allItems.length + 1) >> 1) {
					int rowY = (playerRank - 1 - leftCount) * 20;
					game.font.drawString(g, Integer.toString(playerRank), rightX - 4, 86 + rowY, 24);
					String name = game.profile.getFighter().getName();
					game.font.drawString(g, name, rightX + 4, 86 + rowY, 20);
				} else {
					int rowY = (playerRank - 1) * 20;
					game.font.drawString(g, Integer.toString(playerRank), 46, 86 + rowY, 24);
					String name = game.profile.getFighter().getName();
					game.font.drawString(g, name, 54, 86 + rowY, 20);
				}
				break;
			}
			// name entry
			case 15: {
				// Keeps the cursor on a letter that exists. With 4 extra letters the last index is
				// 30, so a cursor at 31-49 becomes 30; the button indices 50 and 51 are left
				// alone.
				if (cursorIndex < 50 && cursorIndex > 26 + Game.current().getTextLength(159)) {
					cursorIndex = 26 + Game.current().getTextLength(159);
				}
				Game.spriteBank.drawSprite(g, 6, 0, 0, 0);
				renderWorld(g);
				Game.spriteBank.drawSprite(g, 7, 0, 0, 0);
				game.drawText(g, 113, game.fontValue, 28, 10, 20);
				game.drawText(g, 114, game.font, 60, 148, 20);
				int rows = 3;
				int startX = 60 + (game.fontValue.charWidth('M') >> 1);
				for (int row = 0; row < 3; row++) {
					for (int col = 0; col < 9; col++) {
						// Index 26, the space, is drawn as text 48 instead of a glyph.
						if (letterGrid[row * 9 + col] == ' ') {
							game.drawText(g, 48, game.fontValue, startX + 26 * col,
									176 + 28 * row, 17);
						} else {
							game.fontValue.drawChars(g, letterGrid, row * 9 + col, 1,
									startX + 26 * col, 176 + 28 * row, 17);
						}
						if (cursorIndex == row * 9 + col) {
							Game.spriteBank.drawAnimation(g, 1, startX + 26 * col - 10,
									176 + 28 * row);
						}
					}
				}

				// extra letters of the current language follow the alphabet
				int extraCount;
				// The extra letters of text 159 continue the grid from index 27 at row 3, nine per
				// row, and rows ends as the number of letter rows. Four extras give 3 + 1 = 4
				// rows, nine extras also 4, and ten extras 5.
				if ((extraCount = Game.current().getTextLength(159)) != 0) {
					String extraLetters = Game.current().getText(159);
					int col = 0;
					int row = 0;
					for (int n = 0; n < extraCount; n++) {
						game.fontValue.drawChar(g, extraLetters.charAt(row * 9 + col),
								startX + 26 * col - 7, 176 + 28 * (3 + row), 16);
						if (cursorIndex == (3 + row) * 9 + col) {
							Game.spriteBank.drawAnimation(g, 1, startX + 26 * col - 10,
									176 + 28 * (3 + row));
						}
						if (++col == 9) {
							col = 0;
							row++;
						}
					}

					if (col == 0) {
						row--;
					}
					rows = 3 + (row + 1);
				}
				// The buttons and the name box sit below the last letter row, so their y positions
				// shift with the number of extra letters.
				int buttonY = 176 + 28 * rows + 6;
				game.drawText(g, 47, game.fontValue, 60, buttonY, 20);
				if (cursorIndex == 50) {
					Game.spriteBank.drawAnimation(g, 2, 42, buttonY - 4);
				}
				game.drawText(g, 46, game.fontValue, 293, buttonY, 24);
				if (cursorIndex == 51) {
					Game.spriteBank.drawAnimation(g, 3, 305, buttonY - 4);
				}
				g.setColor(16716800);
				int boxY = 176 + 28 * (rows + 1) + 6;
				g.fillRect(28, boxY, game.getWidth() - 56, 30);
				g.setColor(10690316);
				g.drawLine(28, boxY, game.getWidth() - 28, boxY);
				g.drawLine(28, boxY + 30 - 1, game.getWidth() - 28, boxY + 30 - 1);
				int textY = boxY + 2;
				// A caret animation follows the name while it is shorter than ten letters; an
				// empty name shows it centred.
				if (playerName.length() > 0) {
					game.fontValue.drawString(g, playerName, game.getWidth() >> 1, textY, 17);
					if (playerName.length() < 10) {
						int halfWidth = game.fontValue.stringWidth(playerName) >> 1;
						Game.spriteBank.drawAnimation(g, 4, (game.getWidth() >> 1)
								+ halfWidth + 6, textY + 22);
					}
					break;
				}
				Game.spriteBank.drawAnimation(g, 4, game.getWidth() >> 1, textY + 22);
				break;
			}
			// opponent selection
			case 23: {
				Game.spriteBank.drawSprite(g, 0, 0, 0, 0);
				g.setColor(-1);
				drawBevelBox(g, 8, 22, 136, 148, 16777215);
				g.setColor(-13619152);
				g.fillRect(12, 26, 128, 128);

				// The opponent model is drawn into the 128x128 window inside the bevelled frame.
				// Until update has built it, text 24 is drawn there instead.
				Graphics3D r = Graphics3D.getInstance();
				camera.setPerspective(40.0F, game.getWidth() / (float) game.getHeight(), 1.0F, 35.0F);
				r.bindTarget(g);
				r.setViewport(0, 0, game.getWidth(), game.getHeight());
				r.setViewport(12, 26, 128, 128);
				camera.setPerspective(40.0F, game.getWidth() / (float) game.getHeight(), 1.0F, 35.0F);
				if (previewModel != null) {
					Group root = previewModel.root;
					root.setOrientation(27.0F, 0.0F, 1.0F, 0.0F);
					root.setTranslation(0.0F, 0.0F, 0.0F);
					root.setRenderingEnable(true);
					// The preview moves the shared camera on every paint; changeScene calls
					// cameraRig.reset() when leaving scene 23.
					cameraRig.lookAt(0, 425984, 327680, 0, 491520, -327680);
					previewModel.setAnimation(1);
					previewModel.render(r, camera);
				}
				r.releaseTarget();
				if (selectedPlayer >= 0 && previewModel == null) {
					game.drawText(g, 24, game.fontValue, 78, 88, 17);
				}
				String pageText;
				// The '<>' prefix appears only when there is more than one candidate to cycle
				// through. The second of three reads "<> 2", then text 105, then "3".
				if (candidates.length > 1) {
					pageText = new StringBuffer().append("<> ").append(selectedPlayer + 1)
							.append(game.getText(105)).append(candidates.length).toString();
				} else {
					pageText = new StringBuffer().append("   ").append(selectedPlayer + 1)
							.append(game.getText(105)).append(candidates.length).toString();
				}
				game.font.drawString(g, pageText, 254, 126, 3);
				game.font.drawString(g, candidates[selectedPlayer].fighter.getTitle(), 34, 210, 20);
				game.font.drawString(g, candidates[selectedPlayer].fighter.getName(), 34, 230, 20);
				// A selectable candidate shows its tier label (127 for tier 1, 129 for tier 4, 128
				// otherwise) and text 133. One that is not selectable shows 129 if it is tier 4,
				// or else 134 when the profile reports its allItems index as unlocked.
				if (candidates[selectedPlayer].isSelectable()) {
					int tierTextId = 128;
					if (candidates[selectedPlayer].tier == 1) {
						tierTextId = 127;
					} else if (candidates[selectedPlayer].tier == 4) {
						tierTextId = 129;
					}
					game.drawText(g, tierTextId, game.fontValue, 248, 48, 17);
					game.drawText(g, 133, game.fontValue, 248, 76, 17);
				} else if (candidates[selectedPlayer].tier == 4) {
					game.drawText(g, 129, game.fontValue, 248, 48, 17);
				} else if (game.profile.isUnlocked(eligibleIndex[selectedPlayer])) {
					game.drawText(g, 134, game.fontValue, 248, 76, 17);
				}
				Fighter fighter = candidates[selectedPlayer].fighter;
				game.drawText(g, 19, game.font, 186, 156, 20);
				game.font.drawString(g, Integer.toString(fighter.power), 284, 156, 20);
				game.drawText(g, 20, game.font, 186, 176, 20);
				game.font.drawString(g, Integer.toString(fighter.speed), 284, 176, 20);
				game.drawText(g, 21, game.font, 186, 196, 20);
				game.font.drawString(g, Integer.toString(fighter.defense), 284, 196, 20);
				game.drawText(g, 22, game.font, 186, 216, 20);
				game.font.drawString(g, Integer.toString(fighter.stamina), 284, 216, 20);
				game.drawText(g, 23, game.font, 186, 236, 20);
				game.font.drawString(g, Integer.toString(fighter.agility), 284, 236, 20);
				game.drawText(g, 135, game.font, 18, 282, 20);
				game.drawText(g, 124, game.font, 102, 282, 20);
				game.drawText(g, 136, game.font, 18, 302, 20);
				game.font.drawString(g, Integer
						.toString(candidates[selectedPlayer].price), 106, 302, 20);
				int currencyWidth = game.font.stringWidth(game.getText(38));
				game.drawText(g, 137, game.font, 18, 322, 20);
				game.drawText(g, 38, game.font, 102, 322, 20);
				game.font.drawString(g, Integer
						.toString(candidates[selectedPlayer].reward), 102 + currencyWidth, 322, 20);
				if (game.profile.bonusMode && !game.profile.rankMode) {
					// the column offset depends on the language
					int offset = 0;
					if (game.profile.language == 1) {
						offset = -25;
					} else if (game.profile.language == 3) {
						offset = 5;
					} else if (game.profile.language == 4) {
						offset = -20;
					} else if (game.profile.language == 0) {
						offset = -20;
					} else if (game.profile.language == 2) {
						offset = 20;
					}
					game.drawText(g, 32, game.font, 18, 342, 20);
					game.font.drawString(g, Integer
							.toString(candidates[selectedPlayer].rank), 102 + offset, 342, 20);
				}
				break;
			}
			default:
				break;
			}
			// These dialog scenes draw the dialog over whatever the switch painted. Scene 13 has
			// no case above, so it shows the dialog alone.
			if (id == 13 || id == 27 || id == 31) {
				game.drawDialogStrings(g, '\0', 240, 100, null, -1, -1);
			}

			game.drawHud(g);
			return;
		} catch (Exception exc) {
			return;
		}
	}

	/**
	 * Main-menu panel used by scenes 2, 9, 27 and 31. It draws the stage in its fixed window, the
	 * menuItemIds list with a bar on menuCursor, and the profile's rank, money, record, mode
	 * label, fighter name and five stats.
	 */
	public final void paintStats(Graphics g) {
		Game game = Game.current();
		Game.spriteBank.drawSprite(g, 5, 0, 0, 0);
		g.setColor(7930882);
		g.fillRect(16, 308, 160, 44);
		g.setColor(15765006);
		g.drawRect(16, 308, 160, 44);
		g.setColor(16763674);
		g.drawRect(17, 309, 158, 42);
		g.setColor(15765006);
		g.drawRect(18, 310, 156, 40);
		renderWorld(g);
		game.drawText(g, 118, Game.current().fontValue, 28, 10, 20);

		// Menu rows are 24 pixels apart from y 68, and each label is centred vertically on a row
		// one sprite-22 frame tall.
		int halfRow = Game.spriteBank.getHeight(22, 0) >> 1;
		game.drawBar(g, 182, 68 + menuCursor * 24, game.getWidth()
				- 182 + 40, 0);
		for (int j = 0; j < menuItemIds.length; j++) {
			game.drawText(g, menuItemIds[j], Game.current().font, 188, 68
					+ 24 * j + halfRow, 6);
		}

		// The rank number is shown only in bonus mode while it is at most the roster count plus
		// one; otherwise text 33 takes its place. The x offset depends on the language.
		if (Game.current().profile.bonusMode
				&& Game.current().profile.rankPosition <= Game.audioManager.count() + 1) {
			int offset = 0;
			if (Game.current().profile.language == 1) {
				offset = 65;
			} else if (Game.current().profile.language == 3) {
				offset = 33;
			} else if (Game.current().profile.language == 4) {
				offset = 75;
			} else if (Game.current().profile.language == 0) {
				offset = 60;
			} else if (Game.current().profile.language == 2) {
				offset = 18;
			}

			Game.current().drawText(g, 32, Game.current().font, 188, 352, 36);
			Game.current().font.drawString(g, Integer
					.toString(Game.current().profile.rankPosition), 320 - offset,
					352, 40);
		} else {
			Game.current().drawText(g, 33, Game.current().font, 188, 352, 36);
		}

		int money;
		// Money is capped at 9999999 for display. Language 2 puts the currency text after the
		// amount, language 3 adds a space before the colon, and the others put the currency before
		// the amount.
		if ((money = Game.current().profile.money) > 9999999) {
			money = 9999999;
		}
		String s;
		if (game.profile.language == 2) {
			s = (new StringBuffer()).append(game.getText(76)).append(":").append(
					money).append(game.getText(38)).toString();
		} else if (game.profile.language == 3) {
			s = (new StringBuffer()).append(game.getText(76)).append(" :").append(
					game.getText(38)).append(money).toString();
		} else {
			s = (new StringBuffer()).append(game.getText(76)).append(":").append(
					game.getText(38)).append(money).toString();
		}

		Game.current().font.drawString(g, s, 188, 334, 36);
		int wins = Game.current().profile.wins;
		int losses = Game.current().profile.losses;
		int kos;
		// KOs are capped at wins. 12 wins, 3 losses and 9 KOs read "12-3-0 9 KO".
		if ((kos = Game.current().profile.koCount) > wins) {
			kos = wins;
		}
		String record = (new StringBuffer()).append("").append(wins).append("-").append(losses)
				.append("-").append(0).append(" ").append(kos).append(" KO")
				.toString();
		Game.current().font.drawString(g, record, 188, 316, 36);

		// The mode label is 129 in rank or full-roster mode, 128 in bonus mode and 127 otherwise.
		int modeTextId = 127;
		if (!Game.current().profile.rankMode && !Game.current().profile.fullRoster) {
			if (Game.current().profile.bonusMode) {
				modeTextId = 128;
			}
		} else {
			modeTextId = 129;
		}
		Game.current().drawText(g, modeTextId, Game.current().font, 188, 298, 36);
		Game.current().font.drawString(g, selectedFighter.getName(), 96, 330, 3);
		int[] stats = { Game.current().profile.power,
				Game.current().profile.speed, Game.current().profile.defense,
				Game.current().profile.stamina, Game.current().profile.agility };

		for (int j = 0; j < 5; j++) {
			Game.current().drawText(g, statIconIds[j],
					Game.current().font, 188, 184 + j * 18, 20);
			Game.current().drawText(g, 37,
					Game.current().font, 308 + Game.current().font.gap,
					184 + j * 18, 20);
			Game.current().font.drawString(g, Integer
					.toString(stats[j]), 308, 184 + j * 18, 24);
		}
	}

	/**
	 * Handles one input event for the current scene: keyCode carries key bits tested by mask, and
	 * exitCode a soft-key code. Events are ignored while a fade runs, so pendingScene cannot
	 * change under a running fade. At the end, a keyCode of exactly 0x80000 opens the banner
	 * unless a branch cleared finishInput.
	 */
	public final void handleKey(int keyCode, int exitCode) {
		if (Game.current().fadeActive) {
			return;
		}
		int finishInput = keyCode == 524288 ? 1 : 0;
		// exitCode 64, the second soft key set on most screens, opens the banner before any scene
		// handling.
		if (exitCode == 64) {
			Game.current().openBanner();
			return;
		}
		switch (sceneId) {
		case 0:
			// Mask 0x8010 steps the selected row's swatch down and 0x10040 steps it up modulo 6.
			// Java's % keeps the sign, so --x % 6 leaves -1 for x = 0, hence the reset to 5. Both
			// start the delayed refresh in update instead of recolouring at once, and each
			// releaseKeys argument is the decimal form of the mask just tested.
			if ((keyCode & 0x8010) > 0) {
				switch (menuRow) {
				case 0:
					statOne = --statOne % 6;
					if (0 > statOne) {
						statOne = 5;
					}
					break;

				case 1:
					statTwo = --statTwo % 6;
					if (0 > statTwo) {
						statTwo = 5;
					}
					break;

				case 2:
					statThree = --statThree % 6;
					if (0 > statThree) {
						statThree = 5;
					}
					break;

				case 3:
					statFour = --statFour % 6;
					if (0 > statFour) {
						statFour = 5;
					}
					break;

				default:
					break;
				}
				delayActive = true;
				delayFrames = 5;
				Game.current().releaseKeys(32784);
				break;
			}
			if ((keyCode & 0x10040) > 0) {
				switch (menuRow) {
				case 0:
					statOne = ++statOne % 6;
					break;

				case 1:
					statTwo = ++statTwo % 6;
					break;

				case 2:
					statThree = ++statThree % 6;
					break;

				case 3:
					statFour = ++statFour % 6;
					break;

				default:
					break;
				}
				delayActive = true;
				delayFrames = 5;
				Game.current().releaseKeys(65600);
				break;
			}
			// Changing rows wraps menuRow over 0-4 and sends the camera to that row's pose with
			// 500 ms durations.
			if ((keyCode & 0x2004) > 0) {
				if (--menuRow < 0) {
					menuRow = 4;
				}
				Game.current().releaseKeys(8196);
				cameraRig.moveTo(cameraPositions[menuRow][0], cameraPositions[menuRow][1],
						cameraPositions[menuRow][2], cameraTargets[menuRow][0], cameraTargets[menuRow][1],
						cameraTargets[menuRow][2], 500L, 500L);
				break;
			}
			if ((keyCode & 0x4100) > 0) {
				menuRow = ++menuRow % 5;
				Game.current().releaseKeys(16640);
				cameraRig.moveTo(cameraPositions[menuRow][0], cameraPositions[menuRow][1],
						cameraPositions[menuRow][2], cameraTargets[menuRow][0], cameraTargets[menuRow][1],
						cameraTargets[menuRow][2], 500L, 500L);
				break;
			}
			// Soft key 2 continues to the first point allocation, and 8 goes back to name entry.
			if (exitCode == 2) {
				if (sceneId == 0) {
					changeScene(1);
				}
				break;
			}
			if (exitCode == 8) {
				finishInput = 0;
				if (sceneId == 0) {
					changeScene(15);
				}
			}
			break;
		case 1:
			// First allocation: keys move points through handleSlotInput, soft key 2 opens confirm
			// dialog 13, and 8 goes back to customisation.
			handleSlotInput(keyCode);
			if (exitCode == 2) {
				changeScene(13);
				break;
			}
			if (exitCode == 8) {
				finishInput = 0;
				if (sceneId == 1) {
					changeScene(0);
					break;
				}
				changeScene(2);
			}
			break;
		case 2:
			// The menu cursor wraps at both ends. 0x1000, 0x20 or soft key 4 activates the
			// highlighted entry, dispatched on its text id.
			if ((keyCode & 0x2004) > 0) {
				if (--menuCursor < 0) {
					menuCursor = menuItemIds.length - 1;
				}
				Game.current().releaseKeys(8196);
				break;
			}
			if ((keyCode & 0x4100) > 0) {
				if (++menuCursor >= menuItemIds.length) {
					menuCursor = 0;
				}
				Game.current().releaseKeys(16640);
				break;
			}
			if ((keyCode & 0x1000) <= 0 && (keyCode & 0x20) <= 0 && exitCode != 4) {
				break;
			}
			// Entries that leave through scene 16 set transitionId and transitionArg first;
			// changeScene(16) passes them to setScreen.
			switch (menuItemIds[menuCursor]) {
			// 101 rebuilds the matchup and fades to scene 16, which calls setScreen(1, -1). 102,
			// 104, 106 and 107 fade to the record, rankings, opponent and training screens, and
			// 103 opens dialog 27 with no fade.
			case 101:
				assignSelection();
				transitionId = 1;
				transitionArg = -1;
				pendingScene = 16;
				Game.current().startFade(0, 8, CompositingMode.MODULATE);
				break;

			case 102:
				pendingScene = 4;
				Game.current().startFade(0, 8, CompositingMode.MODULATE);
				break;

			case 103:
				changeScene(27);
				break;

			case 104:
				pendingScene = 14;
				Game.current().startFade(0, 8, CompositingMode.MODULATE);
				break;

			case 106:
				pendingScene = 23;
				Game.current().startFade(0, 8, CompositingMode.MODULATE);
				break;

			case 107:
				pendingScene = 7;
				Game.current().startFade(0, 8, CompositingMode.MODULATE);
				break;

			default:
				break;
			}
			break;
		case 4:
			// The record and rankings screens go back to the menu on soft key 1024 or 8.
			if (exitCode != 1024 && exitCode != 8) {
				break;
			}
			finishInput = 0;
			pendingScene = 2;
			Game.current().startFade(0, 8, CompositingMode.MODULATE);
			break;

		case 7:
			handleSlotInput(keyCode);
			if ((keyCode & 0x1000) <= 0 && (keyCode & 0x20) <= 0 && exitCode != 2) {
				break;
			}
			// Points are committed once none are left or every stat is full.
			if (unspentPoints <= 0 || Game.current().profile.power + allocatedPoints[0] >= 100
					&& Game.current().profile.speed + allocatedPoints[1] >= 100
					&& Game.current().profile.defense + allocatedPoints[2] >= 100
					&& Game.current().profile.stamina + allocatedPoints[3] >= 100
					&& Game.current().profile.agility + allocatedPoints[4] >= 100) {
				// The commit adds the allocations to the profile, refreshes and commits it, and
				// clears the allocations inside the scene's lock. The first menu entry then
				// becomes 106 again.
				synchronized (this) {
					Game.current().profile.addStats(allocatedPoints[0], allocatedPoints[1], allocatedPoints[2],
							allocatedPoints[3], allocatedPoints[4]);
					Game.current().profile.refresh();
					Game.current().profile.commit();
					allocatedPoints[0] = 0;
					allocatedPoints[1] = 0;
					allocatedPoints[2] = 0;
					allocatedPoints[3] = 0;
					allocatedPoints[4] = 0;
				}
				menuItemIds[0] = 106;
				pendingScene = 2;
				Game.current().startFade(0, 8, CompositingMode.MODULATE);
			}
			// The profile is refreshed after every key in this scene, whether or not anything was
			// committed.
			Game.current().profile.refresh();
			break;

		case 9:
			// Soft key 16 quits the game, and 32 or 8 returns to the menu.
			if (exitCode == 16) {
				Game.current().clearSoftKeys();
				Game.current().clearKeys();
				Game.current().quit();
				break;
			}
			if (exitCode != 32 && exitCode != 8) {
				break;
			}
			finishInput = 0;
			changeScene(2);
			Game.current().clearSoftKeys();
			Game.current().clearKeys();
			break;

		case 13:
		case 27:
		case 31:
			// Soft key 16 accepts. Dialog 13 writes the new player into the profile (allocations,
			// the four swatches, 999 and the name) and rebuilds both opponent lists. Dialog 27
			// restarts name entry, and 31 goes to scene 12.
			if (exitCode == 16) {
				if (sceneId == 13) {
					Game.current().profile.applyAll(
						allocatedPoints[0], allocatedPoints[1], allocatedPoints[2], allocatedPoints[3], allocatedPoints[4],
						statOne, statTwo, statThree, statFour, 999);
					// The trimmed name is copied into profile.nameChars and the rest is
					// zero-filled, so a shorter name leaves no letters from an earlier one.
					// nameChars must hold at least ten chars, the most name entry allows.
					playerName = playerName.trim();
					Game.current().profile.nameLength = playerName.length();
					for (int i = 0; i < playerName.length(); i++) {
						Game.current().profile.nameChars[i] = playerName.charAt(i);
					}
					for (int padPos = playerName.length(); padPos < Game.current().profile.nameChars.length; padPos++) {
						Game.current().profile.nameChars[padPos] = '\0';
					}
					Game.current().profile.refresh();
					menuItemIds[0] = 106;
					// buildItems runs before buildCandidates because candidates are taken from
					// allItems.
					buildItems();
					buildCandidates();
					pendingScene = 2;
					Game.current().startFade(0, 8, CompositingMode.MODULATE);
				} else if (sceneId == 27) {
					startNameEntry();
				} else if (sceneId == 31) {
					changeScene(12);
				}
				Game.current().clearSoftKeys();
				Game.current().releaseKeys(4128);
				break;
			}
			if (exitCode != 32 && exitCode != 8) {
				// Any of the four direction masks flips toggleState. Soft key 32 or 8 cancels:
				// dialog 13 goes back to the points screen, and 27 and 31 go to the menu.
				if ((keyCode & 0x2000) <= 0 && (keyCode & 4) <= 0 && (keyCode & 0x4000) <= 0 && (keyCode & 0x100) <= 0) {
					break;
				}
				toggleState = (toggleState + 1) % 2;
				Game.current().releaseKeys(24836);
				break;
			}
			finishInput = 0;
			if (sceneId == 13) {
				changeScene(1);
			} else if (sceneId != 27 && sceneId != 31) {
				changeScene(12);
			} else {
				changeScene(2);
			}
			Game.current().clearSoftKeys();
			Game.current().releaseKeys(4128);
			Game.current().clearKeys();
			break;

		case 14:
			if (exitCode != 1024 && exitCode != 8) {
				break;
			}
			finishInput = 0;
			pendingScene = 2;
			Game.current().startFade(0, 8, CompositingMode.MODULATE);
			break;

		case 15:
			// Confirm either types the highlighted letter or presses one of the buttons.
			if ((keyCode & (0x1000 | keyCode & 0x20)) != 0) {
				// Cursor 50 clears the name and 51 deletes its last letter. A space is refused as
				// the first letter. Any other index appends its grid or extra letter while the
				// name is under ten, using 'X' past the end of text 159. The confirm soft key is
				// -1 for an empty name and 2 otherwise.
				if (cursorIndex == 50) {
					playerName = "";
					Game.current().setSoftKeys(-1, 64);
				} else if (cursorIndex == 51) {
					if (playerName.length() > 0) {
						playerName = playerName.substring(0, playerName.length() - 1);
					}
					if (playerName.length() == 0) {
						Game.current().setSoftKeys(-1, 64);
					}
				} else if (cursorIndex == 26 && playerName.length() <= 0) {
					Game.current().releaseKeys(0x1000 | keyCode & 0x20);
				} else if (playerName.length() < 10) {
					char c = 'X';
					if (cursorIndex <= 26) {
						c = letterGrid[cursorIndex];
					} else {
						String extraLetters = Game.current().getText(159);
						if (cursorIndex - 27 < extraLetters.length()) {
							c = extraLetters.charAt(cursorIndex - 27);
						}
					}
					playerName = (new StringBuffer()).append(playerName).append(c).toString();
					Game.current().setSoftKeys(2, 64);
					if (playerName.length() >= 10) {
						playerName = playerName.substring(0, 10);
					}
				}
				Game.current().releaseKeys(0x1000 | keyCode & 0x20);
				break;
			}
			// Deletes a letter only when the name is not empty. Clearing finishInput skips the
			// openBanner call at the end, which 0x80000 would otherwise trigger.
			if ((keyCode & 0x80000) != 0 && playerName.length() > 0) {
				finishInput = 0;
				playerName = playerName.substring(0, playerName.length() - 1);
				if (playerName.length() == 0) {
					Game.current().setSoftKeys(-1, 64);
				}
				Game.current().releaseKeys(524288);
				Game.current().clearSoftKeys();
				break;
			}
			// 0x8010 moves back one cell, jumping from button 50 to the last letter. 0x10040 moves
			// forward, jumping from the last letter to 50; 51 is the end.
			if ((keyCode & 0x8010) != 0) {
				if (cursorIndex == 50) {
					cursorIndex = 26 + Game.current().getTextLength(159);
				} else if (--cursorIndex < 0) {
					cursorIndex = 0;
				}
				Game.current().releaseKeys(32784);
				break;
			}
			if ((keyCode & 0x10040) != 0) {
				if (cursorIndex == 26 + Game.current().getTextLength(159)) {
					cursorIndex = 50;
				} else if (++cursorIndex > 51) {
					cursorIndex = 51;
				}
				Game.current().releaseKeys(65600);
				break;
			}
			// Up moves nine cells. With 4 extras the last letter is 30, so from button 50 the
			// cursor goes to 30 / 9 * 9 = 27, and from 51 to 30.
			if ((keyCode & 0x2004) != 0) {
				if (cursorIndex == 50) {
					cursorIndex = (26 + Game.current().getTextLength(159)) / 9 * 9;
				} else if (cursorIndex == 51) {
					cursorIndex = 26 + Game.current().getTextLength(159);
				} else if (cursorIndex - 9 >= 0) {
					cursorIndex -= 9;
				}
				Game.current().releaseKeys(8196);
				break;
			}
			if ((keyCode & 0x4100) != 0) {
				// Down moves nine cells when that lands on a letter; otherwise it goes to the last
				// letter if the next row exists, or to the buttons. With last letter 30, cursor 20
				// goes to 29, 25 goes to 30, and 28 goes to 50. On the button row it flips between
				// 50 and 51.
				if (cursorIndex + 9 <= 26 + Game.current().getTextLength(159)) {
					cursorIndex += 9;
				} else if ((cursorIndex + 9) / 9 * 9 <= 26 + Game.current().getTextLength(159)) {
					cursorIndex = 26 + Game.current().getTextLength(159);
				} else if (cursorIndex == 50) {
					cursorIndex = 51;
				} else {
					cursorIndex = 50;
				}
				Game.current().releaseKeys(16640);
				break;
			}
			if (exitCode == 2) {
				changeScene(0);
				break;
			}
			// Soft key 8 puts the profile's stored colours back in the four swatch indices, pushes
			// them to the stage and returns to the menu.
			if (exitCode == 8) {
				finishInput = 0;
				statOne = Game.current().profile.colourOne;
				statTwo = Game.current().profile.colourTwo;
				statThree = Game.current().profile.colourThree;
				statFour = Game.current().profile.colourFour;
				saveSelection();
				changeScene(2);
			}
			break;

		case 23: {
			boolean previewChanged = false;
			// Without a confirm, soft key 8 returns to the menu, and the two step masks cycle with
			// wrap when there is more than one candidate.
			if ((keyCode & 0x1000) <= 0 && (keyCode & 0x20) <= 0 && exitCode != 4) {
				if (exitCode == 8) {
					finishInput = 0;
					changeScene(2);
					Game.current().clearSoftKeys();
				} else if (candidates.length > 1) {
					if ((keyCode & 0x8000) <= 0 && (keyCode & 0x10) <= 0) {
						if ((keyCode & 0x10000) > 0 || (keyCode & 0x40) > 0) {
							if (++selectedPlayer >= candidates.length) {
								selectedPlayer = 0;
							}
							previewChanged = true;
							Game.current().releaseKeys(65600);
						}
					} else {
						if (--selectedPlayer < 0) {
							selectedPlayer = candidates.length - 1;
						}
						previewChanged = true;
						Game.current().releaseKeys(32784);
					}
				}
			} else {
				// On confirm the menu's first entry becomes 101. assignSelection builds the
				// matchup, then the profile records career mode and the pick's allItems index,
				// which enter() and later assignSelection calls read back.
				if (menuItemIds[0] == 106) {
					menuItemIds[0] = 101;
				}
				assignSelection();
				Game.current().profile.careerMode = true;
				Game.current().profile.selectedOpponent = eligibleIndex[selectedPlayer];
				Game.current().releaseKeys(4128);
				Game.current().clearSoftKeys();
				changeScene(2);
			}
			if (previewChanged) {
				previewModel = null;
				delayFrames = 10;
			}
			break;
		}

		default:
			break;
		}
		if (finishInput != 0) {
			Game.current().openBanner();
		}
	}

	/**
	 * Prepares newSceneId's state, then stores it as sceneId and clears keys and soft keys. Scene
	 * 12 and scene 16 return early and never become sceneId. Scene 7 without training falls
	 * through to the menu.
	 */
	public final void changeScene(int newSceneId) {
		// Sprite animations are cleared first, and each case restarts the ones its screen draws.
		Game.spriteBank.clear();
		switch (sceneId) {
		case 23:
			cameraRig.reset();
			break;

		default:
			break;
		}
		switch (newSceneId) {
		case 0:
			Game.spriteBank.playAnimation(1, true, true);
			// Customisation opens on row 4, the button, with the camera at that row's pose. The
			// current swatches are pushed to the stage at once and any pending delayed refresh is
			// cancelled.
			menuRow = 4;
			if (newSceneId == 0) {
				cameraRig.lookAt(cameraPositions[menuRow][0], cameraPositions[menuRow][1],
						cameraPositions[menuRow][2], cameraTargets[menuRow][0], cameraTargets[menuRow][1],
						cameraTargets[menuRow][2]);
			} else {
				cameraRig.moveTo(cameraPositions[menuRow][0], cameraPositions[menuRow][1],
						cameraPositions[menuRow][2], cameraTargets[menuRow][0], cameraTargets[menuRow][1],
						cameraTargets[menuRow][2], 250L, 250L);
			}
			if (stage != null) {
				stage.setPaused(true);
			}

			saveSelection();
			delayActive = false;
			delayFrames = 0;
			Game.current().setSoftKeys(2, 64);
			break;

		case 1:
			cameraRig.moveTo(cameraStartPose[0], cameraStartPose[1],
					cameraStartPose[2], cameraStartPose[3], cameraStartPose[4],
					cameraStartPose[5], 250L, 250L);
			if (stage != null) {
				stage.setPaused(true);
			}

			saveSelection();
			for (int i = 0; i < 5; i++) {
				allocatedPoints[i] = 0;
			}

			selectedSlot = 0;
			// First allocation: a pool of 135 points, capped at 135, with at most 30 in any one
			// stat.
			unspentPoints = 135;
			maxPoints = 135;
			stepLimit = 30;
			Game.current().setSoftKeys(-1, 64);
			break;

		case 2:
			cameraRig.lookAt(-262144, 393216, 589824, 0, 393216, 0);
			menuCursor = 0;
			if (stage != null) {
				stage.setPaused(true);
			}

			Game.current().profile.setFighter(selectedFighter);
			Game.current().setSoftKeys(4, 64);
			break;

		case 4:
		case 14:
			Game.current().setSoftKeys(1024, 64);
			break;

		case 7:
			selectedSlot = 0;
			// Training gives 10 points with at most 10 per stat, and only when profile.canTrain is
			// set. Otherwise career mode and careerWon are cleared, the first entry reverts to
			// 106, and the menu opens.
			if (Game.current().profile.canTrain) {
				cameraRig.lookAt(cameraStartPose[0], cameraStartPose[1],
						cameraStartPose[2], cameraStartPose[3],
						cameraStartPose[4], cameraStartPose[5]);

				for (int j = 0; j < 5; j++) {
					allocatedPoints[j] = 0;
				}

				maxPoints = 10;
				unspentPoints = maxPoints;
				stepLimit = 10;
				if (stage != null) {
					stage.setPaused(true);
				}
				Game.current().setSoftKeys(2, 64);
				break;
			}
			Game.current().profile.careerMode = false;
			Game.current().profile.careerWon = false;
			menuItemIds[0] = 106;
			changeScene(2);
			return;

		case 9:
			Game.current().setSoftKeys(16, 32);
			// Dialogs cache their text line with cacheLine at width 236. Their soft keys 16 and 32
			// are read by handleKey as accept and cancel.
			Game.current().cacheLine(25, Game.current().font, 236);
			break;

		case 12:
			// Refreshes the profile and fades to scene 16, which calls setScreen(0, 7). sceneId
			// stays unchanged until then.
			Game.current().profile.refresh();
			transitionId = 0;
			transitionArg = 7;
			pendingScene = 16;
			Game.current().startFade(0, 8, CompositingMode.MODULATE);
			sceneTime = 0L;
			Game.current().clearKeys();
			Game.current().clearSoftKeys();
			return;

		case 13:
			if (Game.current().profile.careerReady) {
				Game.current().cacheLine(71, Game.current().font, 236);
			} else {
				Game.current().cacheLine(31, Game.current().font, 236);
			}
			Game.current().setSoftKeys(16, 32);
			toggleState = 0;
			break;

		case 15:
			// Animations 1 to 4 are the grid cursor, the two button highlights and the name caret
			// that paintScene draws. Unlike the other stage screens, name entry leaves the stage
			// unpaused.
			Game.spriteBank.playAnimation(1, true, true);
			Game.spriteBank.playAnimation(2, true, true);
			Game.spriteBank.playAnimation(3, true, true);
			Game.spriteBank.playAnimation(4, true, true);
			cursorIndex = 0;
			if (stage != null) {
				stage.setPaused(false);
			}

			if (playerName.length() > 0) {
				playerName = playerName.trim();
				Game.current().setSoftKeys(2, 64);
				break;
			}
			Game.current().setSoftKeys(-1, 64);
			break;

		// leaves this scene for another screen
		case 16:
			// transitionArg is passed on either way. It is reset so that a later transition
			// without its own argument does not reuse it.
			if (transitionArg != -1) {
				Game.current().setScreen(transitionId, transitionArg);
				transitionArg = -1;
				return;
			}
			Game.current().setScreen(transitionId, -1);
			return;

		case 23:
			// Candidates are rebuilt and the preview cleared with delayFrames at 0, so update
			// builds the first model on the next tick.
			buildCandidates();
			selectedPlayer = 0;
			previewModel = null;
			delayFrames = 0;
			Game.current().setSoftKeys(4, 64);
			break;

		case 27:
			Game.current().cacheLine(108, Game.current().font, 236);
			Game.current().setSoftKeys(16, 32);
			break;

		case 31:
			Game.current().cacheLine(109, Game.current().font, 236);
			Game.current().setSoftKeys(16, 32);
			break;

		default:
			break;
		}
		sceneId = newSceneId;
		sceneTime = 0L;
		Game.current().clearKeys();
		Game.current().clearSoftKeys();
		Game.current().loading = false;
	}

	/**
	 * Reads row index of profile.statTable (column 0 current, 1 max, 2 a third value) and derives
	 * kinds 3-5. Percentages use integer division and return 0 for a zero max: current 37 of max
	 * 50 gives kind 4 = 74 and kind 5 = 26. An index outside 0-5 answers only kind 6, the sum of
	 * column 2 over all six rows.
	 */
	private int getStat(int index, int statKind) {
		if (index >= 0 && index < 6) {
			int maxPoints = Game.current().profile.statTable[index][1];
			int cur = Game.current().profile.statTable[index][0];
			int training = Game.current().profile.statTable[index][2];
			switch (statKind) {
			case 0:
				return cur;

			case 1:
				return maxPoints;

			case 2:
				return training;

			case 3:
				return maxPoints - cur;

			case 4:
				if (maxPoints == 0) {
					return 0;
				}
				return (cur * 100) / maxPoints;

			case 5:
				if (maxPoints == 0) {
					return 0;
				}
				return ((maxPoints - cur) * 100) / maxPoints;

			default:
				return -1;
			}
		}
		switch (statKind) {
		case 6: {
			int total = 0;
			for (int i = 0; i < 6; i++) {
				total += Game.current().profile.statTable[i][2];
			}

			return total;
		}
		default:
			return -1;
		}
	}

	/**
	 * Cost falls in steps as the value rises: 0 gives 500000, 1-2 give 25000, 3-9 give 15000,
	 * 10-14 give 6000 and anything higher 1000. Negative values land in the 25000 step.
	 */
	private final int getUpgradeCost(int currentValue) {
		if (currentValue == 0) {
			return 500000;
		}
		if (currentValue < 3) {
			return 25000;
		}
		if (currentValue <= 9) {
			return 15000;
		}
		if (currentValue <= 14) {
			return 6000;
		}
		return 1000;
	}

	/**
	 * Gives stage slot 10 a fighter from selectedFighter.copy() with colourOne..colourFour set
	 * from the four swatch indices. stage must already be set.
	 */
	public final void saveSelection() {
		Fighter fighter = selectedFighter.copy();
		fighter.colourOne = (byte) statOne;
		fighter.colourTwo = (byte) statTwo;
		fighter.colourThree = (byte) statThree;
		fighter.colourFour = (byte) statFour;
		stage.setFighter(10, fighter);
	}

	// Moves points between the pool and the selected stat; holding a key
	// long enough moves ten points per step.
	private void handleSlotInput(int k) {
		int step = 1;
		// A new or different key re-arms the repeat: heldKeys takes the key and repeatTimer
		// restarts at 500 ms. Once the same key is still held after the timer has gone below 0,
		// each step moves ten points. Removing needs a nonzero allocation; adding needs points in
		// the pool and an allocation under stepLimit.
		if (keyHeld) {
			if ((heldKeys & k) == 0) {
				keyHeld = false;
			} else if (repeatTimer < 0) {
				step = 10;
			}
		}
		if ((k & 0x8010) > 0) {
			if (!keyHeld || (heldKeys & k) == 0) {
				heldKeys = k;
				keyHeld = true;
				repeatTimer = 500;
			}
			if (repeatDelay <= 0) {
				repeatDelay = 100;
				EffectSprite visual = effects[selectedSlot * 2];
				if (allocatedPoints[selectedSlot] > 0) {
					transferPoints(selectedSlot, step, false, stepLimit, maxPoints);
					EffectSprite.play(visual, 12, true, false);
					return;
				}
			}
		} else if ((k & 0x10040) > 0) {
			if (!keyHeld || (heldKeys & k) == 0) {
				heldKeys = k;
				keyHeld = true;
				repeatTimer = 500;
			}
			if (repeatDelay <= 0) {
				repeatDelay = 100;
				if (0 < unspentPoints) {
					EffectSprite tick = effects[selectedSlot * 2 + 1];
					if (stepLimit > allocatedPoints[selectedSlot]) {
						transferPoints(selectedSlot, step, true, stepLimit, maxPoints);
						EffectSprite.play(tick, 14, true, false);
						return;
					}
				}
			}
		} else if ((k & 0x2004) > 0) {
			// The row selection stops at 0 and 4 instead of wrapping.
			if (0 > --selectedSlot) {
				selectedSlot = 0;
			}
			Game.current().releaseKeys(8196);
		} else if ((k & 0x4100) > 0) {
			if (4 < ++selectedSlot) {
				selectedSlot = 4;
			}
			Game.current().releaseKeys(16640);
		}
	}

	/**
	 * Moves up to amount points between the pool and allocatedPoints[slot]. Adding is capped by
	 * the pool and by baseMax, lowered in scene 7 so that the profile stat plus its allocation
	 * stays at most 100. Example: power 95, stepLimit 10 and allocation 3 give cap 5, so a
	 * ten-step with 7 points left moves 2. Removing is capped so the pool never exceeds totalMax.
	 */
	private void transferPoints(int slot, int amount, boolean add, short baseMax, short totalMax) {
		if (slot < 0 || slot >= 5) {
			return;
		}
		int delta = amount;
		if (add) {
			short cap = baseMax;
			int stored = 0;
			if (super.sceneId == 7) {
				switch (slot) {
				case 0:
					stored = Game.current().profile.power;
					break;

				case 1:
					stored = Game.current().profile.speed;
					break;

				case 2:
					stored = Game.current().profile.defense;
					break;

				case 3:
					stored = Game.current().profile.stamina;
					break;

				case 4:
					stored = Game.current().profile.agility;
					break;

				default:
					stored = 0;
					break;
				}
			}
			// a stat never goes above 100
			if (stored + cap > 100) {
				cap = (short) (100 - stored);
			}
			if (delta > unspentPoints) {
				delta = unspentPoints;
			}
			if (cap < allocatedPoints[slot] + delta) {
				delta = cap - allocatedPoints[slot];
				allocatedPoints[slot] = cap;
			} else {
				allocatedPoints[slot] += delta;
			}
			unspentPoints -= delta;
			if (0 > unspentPoints) {
				unspentPoints = 0;
			}
			return;
		} else {
			if (unspentPoints + delta > totalMax) {
				delta = totalMax - unspentPoints;
			}
			if (allocatedPoints[slot] - delta < 0) {
				delta = allocatedPoints[slot];
				allocatedPoints[slot] = 0;
			} else {
				allocatedPoints[slot] -= delta;
			}
			unspentPoints += delta;
			if (totalMax < unspentPoints) {
				unspentPoints = totalMax;
			}
			return;
		}
	}

	public final void startNameEntry() {
		if (Game.audioManager.pickFighter().getRank() <= 10) {
			playerName = Game.audioManager.pickFighter().getName();
		} else {
			playerName = "Bruno";
		}
		menuRow = 0;
		statTwo = 0;
		statOne = 0;
		statThree = 0;
		statFour = 0;
		unspentPoints = 135;
		for (int i = 0; i < 5; i++) {
			allocatedPoints[i] = 0;
		}
		changeScene(15);
	}

	// Chooses the opponents the player may pick from, depending on the game mode.
	public final void buildCandidates() {
		if (eligibleIndex != null) {
			eligibleIndex = null;
			Game.current().loading = false;
		}
		// Full-roster mode offers every opponent, with eligibleIndex mapping each one to itself.
		if (Game.current().profile.fullRoster) {
			candidates = allItems;

			eligibleIndex = new int[candidates.length];
			for (int i = 0; i < eligibleIndex.length; i++) {
				eligibleIndex[i] = i;
			}
			return;
		}
		// Rank mode offers one opponent: the highest index from 9 down to 0 that the profile does
		// not report as unlocked.
		if (Game.current().profile.rankMode) {
			candidates = new Opponent[1];
			eligibleIndex = new int[1];
			for (int j = 9; j >= 0; j--) {
				if (!Game.current().profile.isUnlocked(j)) {
					candidates[0] = allItems[j];
					eligibleIndex[0] = j;
					return;
				}
			}
			return;
		}
		if (Game.current().profile.bonusMode) {
			if (Game.current().profile.rankMode) {
				candidates = new Opponent[3];
				eligibleIndex = new int[3];
				for (int i = 0; i < candidates.length; i++) {
					int k = Math.abs(Game.random.nextInt(6));
					candidates[i] = allItems[k];
					eligibleIndex[i] = k;
				}

				return;
			}
			// Index r - 2 holds the entry ranked r - 1, just above the player. Bonus mode offers
			// up to three entries from there upward, nearest first. rankPosition 6 gives [4], [3],
			// [2]; rank 4 gives [2], [1]; rank 3 gives [1], [0]; rank 1 gives [0] only.
			if (Game.current().profile.rankPosition > allItems.length) {
				Game.current().profile.rankPosition = allItems.length + 1;
			}
			int i = Game.current().profile.rankPosition - 2;
			if (i < 0) {
				i = 0;
			}
			if (i == 2) {
				candidates = new Opponent[2];
				eligibleIndex = new int[2];
			} else if (i < 2) {
				candidates = new Opponent[i + 1];
				eligibleIndex = new int[i + 1];
			} else {
				candidates = new Opponent[3];
				eligibleIndex = new int[3];
			}
			for (int l = 0; l < candidates.length; l++) {
				int index = i - l;
				candidates[l] = allItems[index];
				eligibleIndex[l] = index;
			}

			return;
		}
		// The regular ladder does the same with at most two: rankPosition 5 gives allItems[3] and
		// [2].
		if (Game.current().profile.rankPosition > allItems.length) {
			Game.current().profile.rankPosition = allItems.length + 1;
		}
		int j = Game.current().profile.rankPosition - 2;
		if (j < 0) {
			j = 0;
		}
		if (j < 2) {
			candidates = new Opponent[j + 1];
			eligibleIndex = new int[j + 1];
		} else {
			candidates = new Opponent[2];
			eligibleIndex = new int[2];
		}
		for (int l = 0; l < candidates.length; l++) {
			int index = j - l;
			candidates[l] = allItems[index];
			eligibleIndex[l] = index;
		}
	}

	// Sets up the current opponent and makes sure its colours differ from the player's.
	public final void assignSelection() {
		Game.repaintPending = true;
		if (Game.current().profile.careerMode) {
			if (Game.current().profile.bonusMode) {
				Game.current().matchup = allItems[Game.current().profile.selectedOpponent];
			} else {
				Game.current().matchup = allItems[Game.current().profile.selectedOpponent];
			}
		} else {
			Game.current().matchup = candidates[selectedPlayer];
		}
		// A tier-2 matchup is flagged highlighted only in rank mode without the full roster.
		if (Game.current().matchup.tier == 2 && Game.current().profile.rankMode
				&& !Game.current().profile.fullRoster) {
			Game.current().matchup.highlighted = true;
		}

		Game.current().profile.setFighter(selectedFighter);
		Fighter opponentFighter = Game.current().matchup.fighter;
		// A clash in colourTwo or colourThree moves the opponent's index up one modulo 6, so both
		// at 5 gives the opponent 0. colourOne and colourFour are not compared.
		if (selectedFighter.colourTwo == opponentFighter.colourTwo) {
			opponentFighter.colourTwo = (byte) (++opponentFighter.colourTwo % 6);
		}
		if (selectedFighter.colourThree == opponentFighter.colourThree) {
			opponentFighter.colourThree = (byte) (++opponentFighter.colourThree % 6);
		}
		Game.current().matchup.partner = selectedFighter;
		Game.current().matchup.fighter = opponentFighter;
	}

	/**
	 * Compares the two fighters' integer averages of their five stats. A weaker opponent gives 0;
	 * otherwise the gap is clamped to 10..50. Player average 40 against 47 gives 10, against 75
	 * gives 35 and against 95 gives 50; equal averages give 10.
	 */
	public static final int computeMatchBonus(Fighter player, Fighter opponent) {
		int p = (player.power + player.speed + player.defense + player.stamina + player.agility) / 5;
		int o = (opponent.power + opponent.speed + opponent.defense + opponent.stamina + opponent.agility) / 5;
		if (o < p) {
			return 0;
		}
		if (o - p > 50) {
			return 50;
		}
		if (o - p < 10) {
			return 10;
		}
		return o - p;
	}

	// Builds the full list of opponents for the current game mode.
	public final void buildItems() {
		short num = Game.audioManager.count();
		if (Game.current().profile.fullRoster) {
			allItems = new Opponent[num];
			for (int i = 0; i < allItems.length; i++) {
				// Ranks skip the player's rankPosition so that number is free for the player's
				// row: rankPosition 3 numbers the opponents 1, 2, 4, 5 and so on. k falls by 10
				// per entry and stops at 0.
				int rankPos = i + 1;
				if (rankPos >= Game.current().profile.rankPosition) {
					rankPos++;
				}
				int k = 100 - i * 10;
				if (k < 0) {
					k = 0;
				}
				allItems[i] = new Opponent(2, 10, stage, selectedFighter, rosterIds[i],
						null, roster[i], rankPos, getUpgradeCost(0), computeMatchBonus(selectedFighter,
								roster[i]), false, 0, k, 10);
			}

			return;
		}
		if (Game.current().profile.rankMode) {
			allItems = new Opponent[10];
			for (int i = 0; i < allItems.length; i++) {
				int rankPos = i + 1;
				if (rankPos >= Game.current().profile.rankPosition) {
					rankPos++;
				}

				int k = 100 - i * 10;
				if (k < 0) {
					k = 0;
				}
				// stronger fighters near the top of the list; a copy, so a rebuilt list raises them only once
				Fighter opponentFighter = roster[i].copy();
				// Rank mode boosts copies of the first ten fighters by (120 - i) percent, from
				// 120% at index 0 to 111% at index 9, capped at 100. Power 70 at index 0 becomes
				// 84. This mode needs at least ten roster fighters.
				opponentFighter.defense = (short) (opponentFighter.defense * (110 + allItems.length - i) / 100);
				if (opponentFighter.defense > 100) {
					opponentFighter.defense = 100;
				}
				opponentFighter.power = (short) (opponentFighter.power * (110 + allItems.length - i) / 100);
				if (opponentFighter.power > 100) {
					opponentFighter.power = 100;
				}
				opponentFighter.speed = (int) ((long) opponentFighter.speed * (110 + allItems.length - i) / 100L);
				if (opponentFighter.speed > 100) {
					opponentFighter.speed = 100;
				}
				opponentFighter.agility = (short) (opponentFighter.agility * (110 + allItems.length - i) / 100);
				if (opponentFighter.agility > 100) {
					opponentFighter.agility = 100;
				}
				opponentFighter.stamina = (short) (opponentFighter.stamina * (110 + allItems.length - i) / 100);
				if (opponentFighter.stamina > 100) {
					opponentFighter.stamina = 100;
				}

				allItems[i] = new Opponent(4, 10, stage, selectedFighter, rosterIds[i],
						null, opponentFighter, rankPos, getUpgradeCost(0), computeMatchBonus(
								selectedFighter, roster[i]), i == 0, 0, k, 10);
			}

			return;
		}
		if (Game.current().profile.bonusMode) {
			// Bonus mode uses the first fifteen roster fighters, priced by their index through
			// getUpgradeCost.
			allItems = new Opponent[15];
			for (int i = 0; i < allItems.length; i++) {
				int rankPos = i + 1;
				if (rankPos >= Game.current().profile.rankPosition) {
					rankPos++;
				}
				int k = 100 - i * 10;
				if (k < 0) {
					k = 0;
				}
				allItems[i] = new Opponent(2, 10, stage, selectedFighter, rosterIds[i],
						null, roster[i], rankPos, getUpgradeCost(i), computeMatchBonus(
								selectedFighter, roster[i]), i == 0, 0, k, 10);
			}

			return;
		}
		// the regular ladder uses the fighters after the first fifteen
		int l = num - 15;
		Game.current().profile.setFighter(selectedFighter);
		allItems = new Opponent[l];
		int j = 0;
		int k = 1;
		if (1 >= Game.current().profile.rankPosition) {
			k++;
		}
		allItems[0] = new Opponent(1, 10, stage, selectedFighter, rosterIds[15],
				null, roster[15], k, getUpgradeCost(14), 50, true, 0, 100, 8);
		j++;
		for (int i = 16; i < num; i++) {
			k = j + 1;
			if (k >= Game.current().profile.rankPosition) {
				k++;
			}
			allItems[j] = new Opponent(1, 10, stage, selectedFighter, rosterIds[i],
					null, roster[i], k, getUpgradeCost(i), 50, false, 0, 50, 4);
			j++;
		}
	}

	// Fills a box in the given colour with a one-pixel bevel shaded from it.
	private void drawBevelBox(Graphics g, int x, int y, int width, int height, int color) {
		if (width <= 0 || height <= 0) {
			return;
		}
		char rgb[] = new char[3];
		float hsb[] = new float[3];
		float shade[] = new float[3];
		// Splits the colour into channels, converts it to HSB and derives four shades. The light
		// edge on top and left uses saturation ×0.9 and brightness ×1.2, and the top-left corner
		// pixel ×0.8 and ×1.4. The shadow edge on right and bottom uses ×1.1 and ×0.7, and the
		// bottom-right corner ×1.15 and ×0.55. The other two corners take the base colour.
		rgb[0] = (char) ((color & 0xff0000) >> 16);
		rgb[1] = (char) ((color & 0xff00) >> 8);
		rgb[2] = (char) (color & 0xff);
		ColorUtil.toHsb(rgb, hsb);
		shade[0] = hsb[0];
		shade[1] = hsb[1] * 0.9F;
		shade[2] = hsb[2] * 1.2F;
		ColorUtil.toRgb(shade, rgb);
		int lightColor = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
		shade[0] = hsb[0];
		shade[1] = hsb[1] * 0.8F;
		shade[2] = hsb[2] * 1.4F;
		ColorUtil.toRgb(shade, rgb);
		int brightColor = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
		shade[0] = hsb[0];
		shade[1] = hsb[1] * 1.1F;
		shade[2] = hsb[2] * 0.7F;
		ColorUtil.toRgb(shade, rgb);
		int shadowColor = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
		shade[0] = hsb[0];
		shade[1] = hsb[1] * 1.15F;
		shade[2] = hsb[2] * 0.55F;
		ColorUtil.toRgb(shade, rgb);
		int darkColor = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
		g.setColor(brightColor);
		g.fillRect(x, y, 1, 1);
		g.setColor(lightColor);
		g.drawLine(x + 1, y, (x + width) - 2, y);
		g.setColor(color);
		g.fillRect((x + width) - 1, y, 1, 1);
		g.setColor(lightColor);
		g.drawLine(x, y + 1, x, (y + height) - 2);
		g.setColor(color);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(shadowColor);
		g.drawLine((x + width) - 1, y + 1, (x + width) - 1, (y + height) - 2);
		g.setColor(color);
		g.fillRect(x, (y + height) - 1, 1, 1);
		g.setColor(shadowColor);
		g.drawLine(x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1);
		g.setColor(darkColor);
		g.fillRect((x + width) - 1, (y + height) - 1, 1, 1);
	}
}
