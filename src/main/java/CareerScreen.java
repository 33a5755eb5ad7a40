import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public class CareerScreen extends BaseScene {
    private static final int MODE_NONE = -1;
    private SceneGraph mainActor;
    private SceneGraph partnerActor;
    private Background background;
    private Camera camera = new Camera();
    private World world;
    private CameraRig shaker = new CameraRig();
    private int shakeTime;
    private Image2D[] frames;
    private int frameCount;
    private int transitionStep;
    private int transitionTarget;
    private boolean inSequence;
    private int pendingMode = MODE_NONE;
    private int sequenceIndex;
    private int sequenceLength;
    private int[] stepIcons = new int[20];
    private Sprite3D cursorSprite;
    private int blinkTimer;
    private boolean charging;
    private long holdTime;
    private int pendingCue;
    private boolean wasStance;
    private int stanceCount;
    private boolean wasBlocking;
    private int blockCount;
    private boolean wasAirborne;
    private int airborneCount;
    private boolean wasPowerPunch;
    private int powerPunchCount;
    private boolean wasTaunting;
    private int tauntCount;
    private long bonusTime;

    public CareerScreen(SpriteBank spriteBank) {
        this.frames = new Image2D[4];
        this.stepIcons[0]  = 77;
        this.stepIcons[1]  = 78;
        this.stepIcons[2]  = 79;
        this.stepIcons[3]  = 80;
        this.stepIcons[5]  = 81;
        this.stepIcons[4]  = 82;
        this.stepIcons[6]  = 83;
        this.stepIcons[7]  = 84;
        this.stepIcons[8]  = 85;
        this.stepIcons[9]  = 86;
        this.stepIcons[10] = 87;
        this.stepIcons[11] = 89;
        this.stepIcons[12] = 90;
        this.stepIcons[13] = 91;
        this.stepIcons[14] = 92;
        this.stepIcons[15] = 93;
        this.stepIcons[16] = 94;
        this.stepIcons[17] = 95;
        this.stepIcons[19] = 96;
        this.stepIcons[18] = 97;
        this.shaker.camera = this.camera;
    }

    public final void enter() {
        this.loadStep = 1;
        this.mainActor = Game.getLeftActor();
        this.loadStep = 5;
        this.mainActor.owner = this;
        Fighter assigned = Game.audioManager.pickFighter();
        Game.current().profile.setFighter(assigned);
        this.mainActor.reset();
        this.mainActor.setFighter(10, assigned);
        this.mainActor.prepare(0, true, false);
        this.mainActor.start();
        this.loadStep = 10;
        this.partnerActor = Game.getRightActor();
        this.partnerActor.owner = this;
        Fighter partnerFighter = Game.audioManager.fighterAt(Game.audioManager.count() - 1);
        this.loadStep = 12;
        this.partnerActor.reset();
        this.partnerActor.setFighter(Game.configLoader.lookup("Career Guy"), partnerFighter);
        this.partnerActor.triggerShake();
        this.partnerActor.start();
        this.loadStep = 15;
        if (Game.current().isStopped()) {
            this.ready = true;
            return;
        }
        this.world = Game.getWorld();
        this.loadStep = 20;
        if (Game.current().isStopped()) {
            this.ready = true;
            return;
        }
        Game.spriteBank.loadSprite(Game.resourceLoader, 21, false);
        this.loadStep = 30;
        Game.current().loadSounds();
        Game.current().loadEffects();
        this.frames[0] = (Image2D) Game.resourceLoader.loadObjects(1052)[0];
        this.frames[1] = (Image2D) Game.resourceLoader.loadObjects(1053)[0];
        this.loadStep = 40;
        this.frames[2] = (Image2D) Game.resourceLoader.loadObjects(1054)[0];
        this.frames[3] = (Image2D) Game.resourceLoader.loadObjects(1055)[0];
        this.loadStep = 50;
        if (Game.current().isStopped()) {
            this.ready = true;
            return;
        }
        this.mainActor.partner = this.partnerActor;
        this.mainActor.loading = false;
        this.loadStep = 55;
        this.partnerActor.partner = this.mainActor;
        this.partnerActor.loading = false;
        this.loadStep = 60;
        Node mainNode = this.mainActor.root;
        this.loadStep = 65;
        Node partnerNode = this.partnerActor.root;
        this.loadStep = 70;
        this.camera.setTranslation(0.0f, 10.0f, 20.0f);
        this.world.addChild(this.camera);
        this.world.setActiveCamera(this.camera);
        Game.createBackground(this.world, true, true);
        this.loadStep = 75;
        if (Game.current().isStopped()) {
            this.ready = true;
            return;
        }
        // facing and positions are 16.16 fixed point values
        this.mainActor.setFacing(5898240);
        this.mainActor.moveTo(-327680, 0);
        this.loadStep = 77;
        mainNode.setRenderingEnable(true);
        this.world.addChild(mainNode);
        this.loadStep = 80;
        this.partnerActor.setFacing(-5898240);
        this.partnerActor.moveTo(327680, 0);
        partnerNode.setRenderingEnable(true);
        this.world.addChild(partnerNode);
        this.loadStep = 85;
        if (Game.current().isStopped()) {
            this.ready = true;
            return;
        }
        this.cursorSprite = Game.createSprite(this.world, this.frames[0], false, true, CompositingMode.ALPHA_ADD);
        this.ready = true;
        this.loadStep = 90;
        changeScene(0);
        Game.repaintPending = true;
        this.loadStep = 100;
        Game.requestGc(false);
    }

    public final void onPause() {
    }

    public final void exit() {
        if (this.mainActor != null) {
            this.mainActor.release();
        }
        if (this.partnerActor != null) {
            this.partnerActor.release();
        }
        this.world = null;
        this.mainActor = null;
        this.partnerActor = null;
        this.camera = null;
        this.background = null;
        this.frames[0] = null;
        this.frames[1] = null;
        this.frames[2] = null;
        this.frames[3] = null;
        this.cursorSprite = null;
        Game.requestGc(false);
    }

    public final void triggerShake() {
        this.shakeTime = 500;
    }

    public final void placeCursor(int baseX, int baseY, int offset) {
        int jitterX = Game.random.nextInt(32768) - 16384;
        int jitterY = Game.random.nextInt(32768) - 16384;
        if (this.cursorSprite != null) {
            this.cursorSprite.setTranslation((baseX + jitterX) / 65536.0f, (baseY + jitterY) / 65536.0f, offset / 65536.0f);
            this.cursorSprite.setScale(3.0f, 3.0f, 1.0f);
            this.cursorSprite.setRenderingEnable(true);
        }
        if (this.blinkTimer <= 0) {
            if (this.cursorSprite != null) {
                this.cursorSprite.setImage(this.frames[0]);
            }
            this.blinkTimer = 160;
        }
    }

    public final void update(long delta) {
        try {
            this.sceneTime += delta;
            if (this.shakeTime > 0) {
                int motion = Game.random.nextInt(65536) - 32768;
                if (this.shakeTime <= 0) {
                    motion = 0;
                }
                this.shaker.shake(0, 0, 0, 0, motion, 0);
                this.shakeTime = (int)(this.shakeTime - delta);
            } else {
                this.shaker.reset();
                this.shakeTime = 0;
            }
            if (this.blinkTimer >= 0) {
                if (delta > 40L) {
                    this.blinkTimer -= 40;
                } else {
                    this.blinkTimer = (int)(this.blinkTimer - delta);
                }
                if (this.blinkTimer < 0) {
                    this.blinkTimer = -1;
                    if (this.cursorSprite != null) {
                        this.cursorSprite.setRenderingEnable(false);
                    }
                } else if (this.blinkTimer < 40) {
                    if (this.cursorSprite != null) {
                        this.cursorSprite.setImage(this.frames[3]);
                    }
                } else if (this.blinkTimer < 80) {
                    if (this.cursorSprite != null) {
                        this.cursorSprite.setImage(this.frames[2]);
                    }
                } else if (this.blinkTimer < 120 && this.cursorSprite != null) {
                    this.cursorSprite.setImage(this.frames[1]);
                }
            }
            if (Game.current().isFadeDone()) {
                Game.current().resetFade();
                changeScene(this.pendingCue);
            }
            switch (this.sceneId) {
                case 4: {
                    if (this.charging) {
                        this.holdTime += delta;
                        if (this.holdTime > 600L && !this.mainActor.isCharging() && this.mainActor.pendingHits > 0) {
                            if (this.mainActor.move == 1 || this.mainActor.move == 3) {
                                this.mainActor.startMove(40);
                            } else if (this.mainActor.move == 0 || this.mainActor.move == 2) {
                                this.mainActor.startMove(42);
                            }
                        }
                        if (this.mainActor.isFinished()) {
                            this.charging = false;
                            if (this.mainActor.move == 43) {
                                this.mainActor.press((byte)7, this.mainActor.direction(), false);
                            } else {
                                this.mainActor.press((byte)9, this.mainActor.direction(), false);
                            }
                        }
                    }
                    if (this.mainActor != null) {
                        this.mainActor.prepareFrame();
                        this.mainActor.update(delta);
                    }
                    if (this.partnerActor != null) {
                        this.partnerActor.prepareFrame();
                        if (this.inSequence) {
                            this.partnerActor.advance(this.sequenceIndex, delta);
                        } else {
                            this.partnerActor.idle(delta);
                        }
                        this.partnerActor.update(delta);
                    }
                    if (this.inSequence) {
                        if (this.sequenceIndex == 6) {
                            this.bonusTime += delta;
                        }
                        if (this.wasStance) {
                            if (this.mainActor.move != 2 && this.mainActor.move != 3) {
                                this.wasStance = false;
                            }
                        } else if (this.mainActor.move == 2 || this.mainActor.move == 3) {
                            this.wasStance = true;
                            ++this.stanceCount;
                        }
                        if (this.wasBlocking) {
                            if (this.mainActor.move != 60) {
                                this.wasBlocking = false;
                            }
                        } else if (this.mainActor.move == 60) {
                            this.wasBlocking = true;
                            ++this.blockCount;
                        }
                        if (this.wasAirborne) {
                            if (!this.mainActor.isAirborne()) {
                                this.wasAirborne = false;
                            }
                        } else if (this.mainActor.isAirborne()) {
                            this.wasAirborne = true;
                            ++this.airborneCount;
                        }
                        if (this.wasPowerPunch) {
                            if (this.mainActor.move != 29) {
                                this.wasPowerPunch = false;
                            }
                        } else if (this.mainActor.move == 29) {
                            this.wasPowerPunch = true;
                            ++this.powerPunchCount;
                        }
                        if (this.wasTaunting) {
                            if (this.mainActor.move != 62) {
                                this.wasTaunting = false;
                            }
                        } else if (this.mainActor.move == 62) {
                            this.wasTaunting = true;
                            ++this.tauntCount;
                        }
                        if (this.hasRequirement()) {
                            this.advanceSequence();
                        }
                    } else if (this.bonusTime > 0L) {
                        if (this.bonusTime > 800L) {
                            this.bonusTime = 800L;
                        }
                        this.bonusTime -= delta;
                    }
                    Game.updateCamera(false, this.mainActor, this.partnerActor, this.shaker);
                    this.shaker.update(delta);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    public final void paintScene(Graphics graphics) {
        try {
            switch (this.sceneId) {
                case 0: {
                    Game.spriteBank.drawSprite(graphics, 0, 0, 0, 0);
                    Game.current().drawText(graphics, 11, Game.current().fontValue, Game.current().getWidth() >> 1, 34, 33);
                    Game.current().drawTextAt(graphics, 13, Game.current().font, 264, 20, Game.current().getWidth() >> 1, 40, 17);
                    break;
                }
                default: {
                    Graphics3D g3d = Graphics3D.getInstance();
                    int topOffset = Game.spriteBank.getHeight(20, 0);
                    if (topOffset < 0) {
                        topOffset = 0;
                    }
                    int bottomHeight = Game.spriteBank.getHeight(39, 0);
                    int viewY = topOffset;
                    int viewW = Game.current().getWidth();
                    int viewH = Game.current().getHeight() - topOffset - bottomHeight;
                    g3d.bindTarget(graphics, true, 0);
                    // Released even when this paint fails, so the next one can bind again.
                    try {
                        g3d.setViewport(0, viewY - 1, viewW, viewH + 1);
                        if (this.background != null) {
                            this.background.setColor(0);
                            this.background.setColorClearEnable(false);
                        }
                        this.camera.setPerspective(45.0f, viewW / (float)viewH, 4.0f, 85.0f);
                        int[] pose = new int[2];
                        this.mainActor.readState(pose);
                        this.partnerActor.readState(pose);
                        g3d.render(this.world);
                    } finally {
                        g3d.releaseTarget();
                    }
                    this.paintHud(graphics);
                }
            }
            Game.current().drawHud(graphics);
            ++this.frameCount;
        }
        catch (Exception ex) {
            return;
        }
    }

    public final void handleKey(int held, int pressed) {
        if (Game.current().fadeActive) {
            return;
        }
        boolean shouldRefreshBanner = false;
        if (pressed == 64) {
            shouldRefreshBanner = true;
            Game.current().clearSoftKeys();
        } else if (this.sceneId == 0) {
            if ((held & 0x1000) > 0 || (held & 0x20) > 0 || pressed == 2) {
                this.changeScene(4);
                this.pendingMode = 5;
                this.startSequence(0, 19);
            } else if (pressed == 8) {
                Game.current().openBanner();
            }
        } else if (this.sceneId == 4 && this.mainActor != null && !this.mainActor.isAirborne() && this.mainActor.move != 53 && this.mainActor.move != 59 && this.mainActor.move != 60) {
            if (this.charging) {
                if ((held & 0x1020) == 0) {
                    this.charging = false;
                    if (this.mainActor.isCharging()) {
                        if (this.mainActor.isCharged()) {
                            if (this.mainActor.move == 43) {
                                this.mainActor.press((byte)7, this.mainActor.direction(), true);
                            } else {
                                this.mainActor.press((byte)9, this.mainActor.direction(), true);
                            }
                        } else if (this.mainActor.move == 42) {
                            this.mainActor.press((byte)6, this.mainActor.direction(), true);
                        } else {
                            this.mainActor.press((byte)8, this.mainActor.direction(), true);
                        }
                    }
                }
            } else if (this.mainActor.move == 1 || this.mainActor.move == 3 || this.mainActor.move == 0 || this.mainActor.move == 2) {
                if ((held & 0x1020) != 0) {
                    if (this.mainActor.move == 1 || this.mainActor.move == 3) {
                        this.mainActor.press((byte)1, this.mainActor.direction(), true);
                    } else if (this.mainActor.move == 0 || this.mainActor.move == 2) {
                        this.mainActor.press((byte)0, this.mainActor.direction(), true);
                    }
                    this.charging = true;
                    this.holdTime = 0L;
                }
                if ((held & 2) != 0) {
                    this.mainActor.press((byte)7, this.mainActor.direction(), true);
                    Game.current().releaseKeys(2);
                }
                if ((held & 0x80) != 0) {
                    this.mainActor.press((byte)9, this.mainActor.direction(), true);
                    Game.current().releaseKeys(128);
                }
                if ((held & 8) != 0) {
                    this.mainActor.press((byte)6, this.mainActor.direction(), true);
                    Game.current().releaseKeys(8);
                }
                if ((held & 512) != 0) {
                    this.mainActor.press((byte)8, this.mainActor.direction(), true);
                    Game.current().releaseKeys(512);
                }
                if ((held & 2048) != 0) {
                    this.mainActor.startMove(62);
                    Game.current().releaseKeys(2048);
                }
                if ((held & 1024) != 0) {
                    if (this.partnerActor.isHeld()) {
                        this.mainActor.press((byte)13, this.mainActor.direction(), true);
                    } else {
                        this.mainActor.press((byte)12, this.mainActor.direction(), true);
                    }
                    Game.current().releaseKeys(1024);
                }
                if ((held & 1) != 0) {
                    this.mainActor.triggerAction();
                    Game.current().releaseKeys(1);
                }
                if ((held & 0x8010) != 0) {
                    this.mainActor.guard();
                }
                if ((held & 0x10040) != 0) {
                    this.mainActor.holdInput();
                }
            }
            if ((held & 0x2004) != 0) {
                if (this.mainActor.isHeld()) {
                    if (this.mainActor.move == 0 || this.mainActor.move == 2) {
                        this.mainActor.startMove(59);
                    }
                } else {
                    this.mainActor.stepLeft();
                }
                Game.current().releaseKeys(8196);
            } else if ((held & 0x4100) > 0) {
                if (this.mainActor.isHeldRight()) {
                    if (this.mainActor.move == 1 || this.mainActor.move == 3) {
                        this.mainActor.startMove(59);
                    }
                } else {
                    this.mainActor.stepRight();
                }
                Game.current().releaseKeys(16640);
            }
            if (this.mainActor != null && (held & 0x10040) == 0) {
                this.mainActor.inputHeld = false;
            }
            if (this.mainActor != null && (held & 0x8010) == 0) {
                this.mainActor.guarded = false;
            }
        }
        if (shouldRefreshBanner) {
            Game.current().openBanner();
        }
    }

    public final void changeScene(int next) {
        if (this.sceneId == 4) {
            this.charging = false;
            this.holdTime = 0L;
        }
        switch (next) {
            case 0: {
                Game.current().setSoftKeys(2, 64);
                Game.current().cacheLine(13, Game.current().font, 264);
                break;
            }
            case 4: {
                this.charging = false;
                this.holdTime = 0L;
                Game.current().setSoftKeys(-1, 64);
                this.mainActor.resetPosition();
                this.partnerActor.resetPosition();
                this.mainActor.prepareFrame();
                this.partnerActor.prepareFrame();
                this.mainActor.resetCounters();
                this.partnerActor.resetCounters();
                if (!this.inSequence) {
                    Game.current().cacheLine(98, Game.current().font, Game.current().getWidth());
                }
                this.charging = false;
                this.holdTime = 0L;
                break;
            }
            case 20: {
                this.sceneId = next;
                this.sceneTime = 0L;
                this.transitionTarget = 7;
                this.transitionStep = 0;
                this.changeScene(23);
                return;
            }
            case 23: {
                if (this.transitionTarget != -1) {
                    Game.current().setScreen(this.transitionStep, this.transitionTarget);
                    return;
                }
                Game.current().setScreen(this.transitionStep, -1);
                return;
            }
        }
        this.sceneId = next;
        this.sceneTime = 0L;
        Game.current().clearKeys();
        Game.current().clearSoftKeys();
        Game.requestGc(false);
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(15765006);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(16763674);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(15765006);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
    }

    private void paintHud(Graphics graphics) {
        int top = Game.spriteBank.getHeight(21, 0);
        int bottom = Game.spriteBank.getHeight(33, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.current().getWidth(), top);
        graphics.fillRect(0, Game.current().getHeight() - bottom, Game.current().getWidth(), bottom);
        if (Game.current().fadeActive) {
            return;
        }
        if (this.inSequence && this.pendingMode >= 0 && this.pendingMode == 5) {
            int bonus;
            if (this.sequenceIndex == 6) {
                bonus = MathUtil.clamp(0, 800, (int)this.bonusTime);
                int reserve = MathUtil.fitWidth(bonus, 116);
                Game.spriteBank.drawSprite(graphics, 21, 0, 136 - reserve, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.current().getWidth() - reserve, top);
                this.drawFrame(graphics, 0, 0, Game.current().getWidth() - reserve, top);
                Game.current().drawText(graphics, 12, Game.current().font, Game.current().getWidth() - reserve + 116 - 1, 16, 24);
                Game.current().font.drawString(graphics, Integer.toString(this.stanceCount), Game.current().getWidth() - reserve + 116 - 1, 38, 24);
            } else {
                this.drawFrame(graphics, 0, 0, Game.current().getWidth(), top);
            }
            bonus = Game.current().getWidth() - 20;
            if (this.sequenceIndex == 6) {
                bonus = Game.current().getWidth() - 10 - 126;
            }
            Game.current().drawTextAt(graphics, this.stepIcons[this.sequenceIndex], Game.current().font, bonus, Game.current().font.height + 1, 5, 5, 20);
            return;
        }
        if (this.bonusTime > 0L) {
            int bonus = MathUtil.clamp(0, 800, (int)this.bonusTime);
            int reserve = MathUtil.fitWidth(bonus, 116);
            Game.spriteBank.drawSprite(graphics, 21, 0, 136 - reserve, 0);
            Game.current().drawPanel(graphics, '\u0002', 0, 0, Game.current().getWidth() - reserve, top, -1);
        } else {
            this.drawFrame(graphics, 0, 0, Game.current().getWidth(), top);
            int textWidth = Game.current().getWidth() - 20;
            Game.current().drawTextAt(graphics, 99, Game.current().font, textWidth, Game.current().font.height + 1, 5, 5, 20);
        }
    }

    private boolean hasRequirement() {
        switch (this.sequenceIndex) {
            case 0: {
                if (this.mainActor.getMeter(0, 0) > 0 && !this.mainActor.isBlocked()) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (this.mainActor.hits > 3) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.mainActor.getMeter(3, 0) > 0 && !this.mainActor.isBlocked()) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.mainActor.hits > 3) {
                    return true;
                }
                return false;
            }
            case 4:
            case 5: {
                if (this.stanceCount > 0 && !this.wasStance) {
                    return true;
                }
                return false;
            }
            case 6: {
                if (this.stanceCount >= 10 && !this.wasStance) {
                    return true;
                }
                return false;
            }
            case 7: {
                if (this.mainActor.getMeter(1, 0) > 0 && !this.mainActor.isBlocked()) {
                    return true;
                }
                return false;
            }
            case 8: {
                if (this.mainActor.getMeter(2, 0) > 0 && !this.mainActor.isBlocked()) {
                    return true;
                }
                return false;
            }
            case 9: {
                if (this.mainActor.getMeter(4, 0) > 0 && !this.mainActor.isBlocked()) {
                    return true;
                }
                return false;
            }
            case 10: {
                if (this.mainActor.getMeter(5, 0) > 0 && !this.mainActor.isBlocked()) {
                    return true;
                }
                return false;
            }
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: {
                if (this.blockCount > 0 && !this.wasBlocking) {
                    return true;
                }
                return false;
            }
            case 17: {
                if (this.airborneCount > 0 && !this.wasAirborne) {
                    return true;
                }
                return false;
            }
            case 18: {
                if (this.tauntCount > 0) {
                    return true;
                }
                return false;
            }
            case 19: {
                if (this.powerPunchCount > 0 && !this.wasPowerPunch) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    private void startSequence(int mode, int length) {
        this.inSequence = true;
        this.sequenceIndex = mode;
        this.sequenceLength = length;
        this.wasStance = false;
        this.stanceCount = 0;
        this.wasBlocking = false;
        this.blockCount = 0;
        this.wasAirborne = false;
        this.airborneCount = 0;
        this.wasPowerPunch = false;
        this.powerPunchCount = 0;
        this.wasTaunting = false;
        this.tauntCount = 0;
        this.bonusTime = 0L;
        this.mainActor.resetCounters();
        this.partnerActor.resetCounters();
        if (this.sequenceIndex == 6) {
            Game.current().cacheLine(this.stepIcons[this.sequenceIndex], Game.current().font, Game.current().getWidth() - 10 - 126);
        } else {
            Game.current().cacheLine(this.stepIcons[this.sequenceIndex], Game.current().font, Game.current().getWidth() - 20);
        }
    }

    private void advanceSequence() {
        if (++this.sequenceIndex > this.sequenceLength) {
            Game.current().cacheLine(99, Game.current().font, Game.current().getWidth() - 20);
            this.pendingMode = -1;
            this.inSequence = false;
            return;
        }
        this.wasStance = false;
        this.stanceCount = 0;
        this.wasBlocking = false;
        this.blockCount = 0;
        this.wasAirborne = false;
        this.airborneCount = 0;
        this.wasPowerPunch = false;
        this.powerPunchCount = 0;
        this.wasTaunting = false;
        this.tauntCount = 0;
        this.mainActor.advanceFrame();
        this.mainActor.resetCounters();
        this.partnerActor.resetCounters();
        this.bonusTime = 0L;
        if (this.sequenceIndex == 6) {
            Game.current().cacheLine(this.stepIcons[this.sequenceIndex], Game.current().font, Game.current().getWidth() - 10 - 126);
        } else {
            Game.current().cacheLine(this.stepIcons[this.sequenceIndex], Game.current().font, Game.current().getWidth() - 20);
        }
    }
}
