/*
 * Builds one map NPC from room-file key/value lines, advances it once per game tick, and draws it
 * as a sprite. Movement works by goals: updateMovement steers toward script targets, then update
 * applies queued actions, directions and speed only while the NPC stands on its goal, and slides
 * x/y toward the next goal that tryMove sets. Scripts drive it through startMoveTo, startWait,
 * startFollow and startEffect, and learn of completion through the single callback slot filled by
 * setCallback. draw reads the frame, flip and screen position last computed by update.
 */
import javax.microedition.lcdui.Canvas;

public class MapNpc {
    // --- Constants ---
    static final int UNIT_SIZE = 1;
    public static final byte MODE_STILL  = 0;
    public static final byte MODE_ROAM   = 1;
    public static final byte MODE_CHASE  = 2;
    public static final byte MODE_SCRIPT = 3;
    public static final byte MODE_EFFECT = 4;

    // Npc action state constants
    public static final byte ACTION_IDLE   = 0;
    public static final byte ACTION_WALK   = 1;
    public static final byte ACTION_PAUSE  = 2;
    public static final byte ACTION_WAIT   = 3;
    public static final byte ACTION_STEP   = 4;
    public static final byte ACTION_SCRIPT = 5;

    // Direction constants
    public static final byte DIR_UP    = 0;
    /**
     * Direction values run clockwise from up, so (d + 2) % 4 gives the opposite direction; they
     * also match the DIRECTION_NAMES order and the arrowRects/arrowOffsets rows.
     */
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN  = 2;
    public static final byte DIR_LEFT  = 3;

    // --- Tables ---

    /** Maps npc type to sprite image id. */
    public static short[] imageIdTable = {
        130, 131, 142, 153, 164, 170, 171, 172, 173, 174,
        132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
        143, 144, 145, 146, 147, 148, 149, 150, 151, 152,
        154, 155, 156, 157, 158, 159, 160, 161, 162, 163,
        165, 166, 167, 168, 153, 169
    };

    /** Direction name strings. Used by parseDirection. */
    public static final String[] DIRECTION_NAMES = {
        "up", "right", "down", "left"
    };

    /** Parses a direction name, or a numeric direction if it is not a name. */
    public static int parseDirection(String str) {
        // A name match returns its index, which equals the matching DIR_ constant; "down" returns
        // 2. Any other string falls back to StringUtil.parseInt.
        for (int i = 0; i < DIRECTION_NAMES.length; i++) {
            if (str.equals(DIRECTION_NAMES[i])) {
                return i;
            }
        }
        return StringUtil.parseInt(str);
    }

    /**
     * Supplies drawMarker, getObjectAt and the showArrows flag used during drawing and movement.
     */
    GameMap map;

    // --- Core state ---
    short  imageId;
    int    x;
    int    y;
    int  direction;          // requested movement direction
    byte actionState;        // current action (IDLE/WALK/PAUSE/WAIT/STEP/SCRIPT)
    byte nextActionState;    // pending action to transition to
    int  defaultDirection;   // direction of the current movement step
    int  nextDirection;      // pending direction to face
    int  pendingDirection;   // facing direction used for rendering
    String name;

    // --- Rendering ---
    boolean visible = true;
    /**
     * Cell index in the sprite sheet. selectFrames chooses it for IDLE, WALK and PAUSE, and WAIT,
     * STEP and SCRIPT force it to 0; draw turns it into a source rectangle.
     */
    byte   frame;
    /**
     * Has three roles: the position in frameSequence for IDLE and WALK, the jitter step in PAUSE,
     * and a tick counter that runs up to 92 in WAIT and STEP.
     */
    int    frameIndex;
    short  spriteWidth  = 16;
    short  spriteHeight = 16;
    /**
     * Top-left draw position, recomputed at the end of every update from x, y and spriteOffsets.
     */
    int    screenX;
    int    screenY;
    short[] spriteOffsets = new short[4]; // [0] x adjust when flipped, [1] x adjust otherwise, [2] y adjust, [3] passed to the marker draw
    /**
     * Set to null at the start of each update and rebuilt by selectFrames for IDLE and WALK.
     */
    byte[]  frameSequence;
    /**
     * True for every facing except right; draw passes it to SpriteDrawer as transform 0 versus 1.
     */
    boolean flipped;
    int  drawLayer;

    // --- Movement ---
    boolean isMotion = false;
    /**
     * speed is the requested value; update copies it into currentSpeed only at a goal, so a speed
     * change never alters stepSize partway through a step.
     */
    int  speed;
    int  currentSpeed;
    /**
     * In WALK the animation advances one frame each time frequencyCounter reaches this count of
     * updates.
     */
    int  frequency;
    int  frequencyCounter;
    /**
     * Distance added to x or y per update while walking: Timing.tickMs / currentSpeed, using
     * integer division.
     */
    int    stepSize;

    /**
     * Vertical bob added to screenY. Only PAUSE sets it to a non-zero value; every update resets
     * it.
     */
    int  offsetY;
    /**
     * Unit direction (-1, 0 or 1) of the current step, taken from defaultDirection.
     */
    int dx = 0;
    int dy = 0;
    /**
     * goalY is kept one less than the goal's y (see resetGoal), so every at-goal test compares y
     * with goalY + 1.
     */
    int goalX;
    int goalY;
    /**
     * Recomputed at the start of each update; all queued state changes wait for it.
     */
    boolean atTarget;

    public static final byte ACTION_HOLD = 3;

    boolean isPass;

    /**
     * Counts updateMotion passes at frameIndex 0 before the next roaming decision. It restarts at
     * cooldownMax after a walk and at 1 when a walk is chosen.
     */
    byte cooldown;
    byte cooldownMax = 3;

    /**
     * Index into imageIdTable, the typeTable groups in computeFrameSize and the cases of
     * setSpriteOffsets.
     */
    int npcType;
    /**
     * Layout group 0–5 chosen by computeFrameSize. It decides how selectFrames picks cells and how
     * draw cuts the sheet.
     */
    int typeIndex;

    // --- Trigger / script ---
    int scriptVar = -1;

    // --- Attributes (set from room file "attrib" key) ---
    /** Each entry: [0]=npc type, [1]=x, [2]=y (adjusted by [4]), [3]=unused, [4]=y offset, [5]=direction. */
    int[][] attribs;
    /**
     * Selects which attribs row the constructor uses for the starting type, position and
     * direction.
     */
    int  defaultPos;

    // --- Target-based movement ---
    boolean hasTarget;
    /**
     * Script target for updateMovement. It counts as reached only when x and y equal it exactly.
     */
    int  moveToX;
    int  moveToY;

    int[] pathX;
    int[] pathY;

    // --- Script state ---
    int  waitSteps;
    /**
     * True from startWait until updateMovement sees waitSteps at 0 on a goal. It blocks key input
     * and roaming.
     */
    boolean waiting;
    /**
     * Set by startFollow. When PAUSE, WAIT or STEP completes, update fires the callback and clears
     * this flag.
     */
    boolean isScripted;
    /**
     * Result of the latest tryMove. Because tryMove runs only at a goal, the value holds for the
     * whole step; while it is false the NPC animates in place.
     */
    boolean moved;

    // --- Effects ---
    int  effectId = -1;
    /**
     * Index into effectOrder and the effect offset tables. drawEffect advances it once per draw.
     */
    int  effectFrame;
    /**
     * Receives notifyCallback(callbackName) when a scripted action ends. fireCallback clears both
     * fields afterward.
     */
    StringUtil callback;
    String callbackName;

    /**
     * Each line is a space-separated key and value, and unknown keys are ignored. An attrib line
     * is required, because the position is read from attribs[defaultPos] after the loop, so
     * defaultPos may appear before or after it.
     */
    public MapNpc(GameMap map, String[] lines) {
        // Parse key-value lines from room file
        for (int i = 0; i < lines.length; i++) {
            String[] parts = StringUtil.tokenize(lines[i], " ");
            if (parts[0].equals("npc")) {
                identity = StringUtil.parseInt(parts[1]);
            } else if (parts[0].equals("name")) {
                name = parts[1];
            } else if (parts[0].equals("isMotion")) {
                isMotion = parts[1].equals("true");
            } else if (parts[0].equals("scriptVar")) {
                // "null" gives -1. Any other value is split by StringUtil.splitPair, and the
                // second part is parsed as the row index.
                scriptVar = parts[1].equals("null") ? -1 : StringUtil.parseInt(StringUtil.splitPair(parts[1])[1]);
            } else if (parts[0].equals("attrib")) {
                // Positions are separated by '^', and each holds six comma-separated fields.
                String[] positions = StringUtil.split(parts[1], "^");
                int count = positions.length;
                attribs = new int[count][6];
                for (int j = 0; j < count; j++) {
                    String[] fields = StringUtil.split(positions[j], ",");
                    attribs[j][0] = StringUtil.parseInt(fields[0]);
                    attribs[j][1] = StringUtil.parseInt(fields[1]);
                    attribs[j][2] = StringUtil.parseInt(fields[2]);
                    attribs[j][3] = StringUtil.parseInt(fields[3]);
                    attribs[j][4] = StringUtil.parseInt(fields[4]);
                    attribs[j][5] = StringUtil.parseInt(fields[5]);
                    // Shifts y by the per-entry offset; y 80 with offset 8 becomes 80 - 8 + 16 =
                    // 88.
                    attribs[j][2] = attribs[j][2] - attribs[j][4] + 16;
                }
            } else if (parts[0].equals("defaultPos")) {
                defaultPos = StringUtil.parseInt(parts[1]);
            } else if (parts[0].equals("visible")) {
                visible = StringUtil.parseBoolean(parts[1]);
            } else if (parts[0].equals("isPass")) {
                isPass = StringUtil.parseBoolean(parts[1]);
            } else if (parts[0].equals("speed")) {
                // The value indexes speedTable, so "speed 2" gives 4. currentSpeed is set too, so
                // the first step already uses it.
                speed = currentSpeed = speedTable[StringUtil.parseInt(parts[1])];
            } else if (parts[0].equals("frequency")) {
                // The value indexes frequencyTable; "frequency 0" gives 5, meaning five updates
                // per walk frame.
                frequency = frequencyTable[StringUtil.parseInt(parts[1])];
            }
            // Runs after every line, so the counter always starts at 0.
            frequencyCounter = 0;
        }

        // Apply position from defaultPos index
        npcType = attribs[defaultPos][0];
        x = attribs[defaultPos][1];
        y = attribs[defaultPos][2];
        defaultDirection = direction = attribs[defaultPos][5];

        actionState = ACTION_IDLE;
        nextActionState = ACTION_IDLE;

        this.map = map;
        frameIndex = 0;
        imageId = imageIdTable[npcType];

        // Override with script state if this NPC is linked to a script variable
        if (scriptVar != -1
                && (GameState.scriptStates[scriptVar][0] != 0 || GameState.scriptStates[scriptVar][1] != 0)) {
            x = GameState.scriptStates[scriptVar][0];
            y = GameState.scriptStates[scriptVar][1];
            defaultDirection = direction = GameState.scriptStates[scriptVar][2];
        }

        // Facing and queued facing start equal to the movement direction, so the first at-goal
        // update changes nothing.
        pendingDirection = defaultDirection;
        nextDirection = pendingDirection;

        // Puts the goal at the current position, so the NPC starts at its target.
        resetGoal();
        computeFrameSize();
    }

    /** Determines sprite layout type and computes sprite frame dimensions. */
    public void computeFrameSize() {
        // Each row lists the npc types in one layout group. Types in no row keep the default group
        // 2.
        byte[][] typeTable = {
            {0,1,2,3,6,7,8,9,15,16,20,21,22,24,44},
            {10,11,12,13,14,18,23,25,26},
            {17,19,27,28,29,30,31,34,35,36,37,38,39,40,43,45},
            {33},
            {41,42},
            {32}
        };

        typeIndex = 2;
        for (int i = 0; i < typeTable.length; i++) {
            for (int j = 0; j < typeTable[i].length; j++) {
                if (npcType == typeTable[i][j]) {
                    typeIndex = i;
                }
            }
        }

        switch (typeIndex) {
            case 0:
            case 3:
                // Four columns by three rows, 12 cells, matching frames 0–11; a 64x72 sheet gives
                // 16x24 cells.
                frameWidth = SpriteDrawer.getSprite(imageId).getWidth() / 4;
                frameHeight = SpriteDrawer.getSprite(imageId).getHeight() / 3;
                break;
            case 1:
            case 4:
                // Two cells side by side in one row; group 4 uses cell 1 while the NPC is hidden.
                frameWidth = SpriteDrawer.getSprite(imageId).getWidth() / 2;
                frameHeight = SpriteDrawer.getSprite(imageId).getHeight();
                break;
            case 2:
            case 5:
                // The whole image is a single frame.
                frameWidth = SpriteDrawer.getSprite(imageId).getWidth();
                frameHeight = SpriteDrawer.getSprite(imageId).getHeight();
                break;
        }
    }

    /**
     * Sets the goal to the current tile with y stored minus one; for y 100, goalY becomes 99 and
     * getGoalY returns 100.
     */
    public void resetGoal() {
        goalX = x;
        goalY = y - 1;
    }

    public int getGoalX() {
        return goalX;
    }

    public int getGoalY() {
        // Adds back the one that resetGoal subtracted, so callers get a y value they can compare
        // with y directly.
        return goalY + 1;
    }

    /** Picks a random idle/walk direction for auto-roaming NPCs. */
    void pickRandomDirection() {
        byte[] directions = {DIR_UP, DIR_DOWN, DIR_LEFT, DIR_RIGHT};
        byte[] actions = {ACTION_IDLE, ACTION_IDLE, ACTION_IDLE, ACTION_WALK, ACTION_WALK};

        // Only queues a direction and an action; both take effect at the next goal through update.
        setDirection(directions[GameMap.randomIndex(directions.length - 1)]);
        setActionState(actions[GameMap.randomIndex(actions.length - 1)]);
    }

    /** Updates autonomous motion for roaming NPCs (walk a bit, stand a bit, repeat). */
    void updateMotion() {
        // Roaming runs only for isMotion NPCs with no target, script or wait in progress, and only
        // while input is enabled.
        if (!isMotion || hasTarget || isScripted || waiting) return;
        if (!GameState.inputEnabled) return;

        // Forces speedTable[1], which is 8, on every call. The value reaches currentSpeed at the
        // next goal.
        setSpeedIndex(1);

        // Decisions happen only on updates that leave frameIndex at 0. In WALK, frameIndex stays 0
        // across several updates, so the cooldown can drop more than once per cycle.
        if (frameIndex == 0) {
            switch (actionState) {
                case ACTION_IDLE:
                    if (cooldown > 0) {
                        cooldown--;
                    } else {
                        pickRandomDirection();
                        // Trace: a chosen walk sets cooldown to 1; in WALK one 0-frame pass drops
                        // it to 0, and the next queues IDLE with cooldown 3, which then counts
                        // down before the next pick.
                        cooldown = nextActionState == ACTION_WALK ? 1 : cooldownMax;
                    }
                    break;
                case ACTION_WALK:
                    if (cooldown > 0) {
                        cooldown--;
                        setActionState(ACTION_WALK);
                    } else {
                        setActionState(ACTION_IDLE);
                        cooldown = cooldownMax;
                    }
                    break;
            }
        }
    }

    // Frame dimensions (computed per NPC)
    int frameWidth;
    int frameHeight;

    // Speed table, indexed by speed setting (via setSpeedIndex)
    static byte[] speedTable = {16, 8, 4, 2, 1};

    // Frequency table, indexed by frequency setting (via setFrequencyIndex)
    static byte[] frequencyTable = {5, 4, 3, 2, 1};

    int identity;

    public void update() {
        frameSequence = null;
        offsetY = 0;

        // The NPC is on its goal when x equals goalX and y equals goalY + 1.
        atTarget = x == goalX && y == goalY + 1;
        if (atTarget) {
            // needsReset, set by checkTrigger, stops a free walk at this goal unless a key press
            // has cleared it.
            if (actionState == ACTION_WALK && needsReset && !hasTarget && !waiting) {
                setActionState(ACTION_IDLE);
                needsReset = false;
            }
            // Queued actions apply only here, so a step always finishes before the state changes;
            // a switch restarts the animation at frameIndex 0.
            if (actionState != nextActionState) {
                actionState = nextActionState;
                frameIndex = 0;
            }

            // Movement direction, facing and speed are also latched only at a goal.
            defaultDirection = direction;
            pendingDirection = nextDirection;
            currentSpeed = speed;
        }

        // With tickMs 16 and currentSpeed 8, stepSize is 2, so the 16-unit step that tryMove sets
        // takes 8 updates.
        stepSize = Timing.tickMs / currentSpeed;

        switch (actionState) {
            case ACTION_IDLE:
                selectFrames(typeIndex, actionState, frameIndex, pendingDirection);

                flipped = !(pendingDirection == DIR_RIGHT);

                frameIndex++;
                if (frameIndex == frameSequence.length) {
                    frameIndex = 0;
                }
                needsReset = false;
                break;

            case ACTION_WALK:
                selectFrames(typeIndex, actionState, frameIndex, pendingDirection);
                flipped = !(pendingDirection == DIR_RIGHT);

                // dx and dy follow the movement direction, not the facing; during a reversed
                // startWait the two differ.
                dx = defaultDirection == DIR_RIGHT ? 1 : (defaultDirection == DIR_LEFT ? -1 : 0);
                dy = defaultDirection == DIR_DOWN ? 1 : (defaultDirection == DIR_UP ? -1 : 0);

                // A new goal is requested only once the previous one is reached.
                if (atTarget) {
                    tryMove(dx * Timing.tickMs, dy * Timing.tickMs);
                    // waitSteps counts tile attempts. It drops each time a step is
                    // tried at a goal, even when the step is blocked.
                    if (waitSteps > 0) {
                        // waitSteps drops each time a step is tried at a goal, even when the step
                        // is blocked.
                        waitSteps--;
                    }
                }
                // When the step was blocked, x and y stay put while the walk animation keeps
                // playing.
                if (moved) {
                    x += dx * stepSize;
                    y += dy * stepSize;
                }

                frequencyCounter++;
                if (frequencyCounter >= frequency) {
                    frequencyCounter = 0;
                    frameIndex++;
                    if (frameIndex == frameSequence.length) {
                        frameIndex = 0;
                    }
                }
                break;

            case ACTION_PAUSE:
                selectFrames(typeIndex, actionState, frameIndex, pendingDirection);

                // Bob offsets for four updates. frameIndex was reset to 0 when PAUSE was applied,
                // so the index starts in range.
                byte[] jitter = {-5, -10, -5, 0};
                offsetY = jitter[frameIndex];

                frameIndex++;
                // After the fourth update this queues IDLE and ends a startFollow action through
                // the callback.
                if (frameIndex == jitter.length) {
                    frameIndex = 0;
                    setActionState(ACTION_IDLE);
                    if (isScripted) {
                        fireCallback();
                        isScripted = false;
                    }
                }
                flipped = !(pendingDirection == DIR_RIGHT);

                needsReset = false;
                break;

            case ACTION_WAIT:
                frame = 0;
                flipped = !(pendingDirection == DIR_RIGHT);
                frameIndex++;
                // Counts 92 updates, the full height used by drawCooldown. SCRIPT is applied at
                // the next at-goal update.
                if (frameIndex == 92) {
                    setActionState(ACTION_SCRIPT);
                    if (isScripted) {
                        fireCallback();
                        isScripted = false;
                    }
                }
                break;
            case ACTION_STEP:
                frame = 0;
                flipped = !(pendingDirection == DIR_RIGHT);
                frameIndex++;
                // Same 92-update count as WAIT, but it queues IDLE; draw shows the bar shrinking
                // during this count.
                if (frameIndex == 92) {
                    setActionState(ACTION_IDLE);
                    if (isScripted) {
                        fireCallback();
                        isScripted = false;
                    }
                }
                break;
            // Holds with frame 0 until some other action is queued.
            case ACTION_SCRIPT:
                frame = 0;
                flipped = !(pendingDirection == DIR_RIGHT);
                break;
        }

        // For some types the offsets depend on which frame range is showing.
        setSpriteOffsets(npcType, frame);

        // With x 100, spriteWidth 16 and an offset of 8, screenX is 100 + 8 - 8 = 100.
        screenX = x + spriteWidth / 2 - spriteOffsets[flipped ? 0 : 1];
        screenY = y - 3 + offsetY + spriteOffsets[2];

        // Roaming decisions run after the animation step, so they see this update's frameIndex.
        updateMotion();
    }

    /**
     * Sets frameSequence and frame for the given layout group, action and facing. PAUSE sets only
     * frame, and other actions set neither.
     */
    public void selectFrames(int typeIndex, int actionState, int frameIndex, int direction) {
        switch (typeIndex) {
            case 0:
                switch (actionState) {
                    case ACTION_IDLE:
                        switch (direction) {
                            case DIR_UP:
                                // Cell numbers refer to the 4-column sheet: row 0 (cells 0–3)
                                // faces down, row 1 (cells 4–7) faces sideways and row 2 (cells
                                // 8–11) faces up.
                                frameSequence = new byte[] {8, 8, 8, 9, 9, 9};
                                break;
                            case DIR_RIGHT:
                            case DIR_LEFT:
                                frameSequence = new byte[] {4, 4, 4, 5, 5, 5};
                                break;
                            case DIR_DOWN:
                                frameSequence = new byte[] {0, 0, 0, 1, 1, 1};
                                break;
                        }
                        // The modulo keeps the index inside a new sequence when the facing or
                        // action changes mid-cycle, since idle sequences have 6 entries and walk
                        // sequences have 4.
                        frame = frameSequence[frameIndex % frameSequence.length];
                        break;
                    case ACTION_WALK:
                        switch (direction) {
                            case DIR_UP:
                                frameSequence = new byte[] {10, 9, 11, 9};
                                break;
                            case DIR_RIGHT:
                            case DIR_LEFT:
                                frameSequence = new byte[] {6, 5, 7, 5};
                                break;
                            case DIR_DOWN:
                                frameSequence = new byte[] {2, 1, 3, 1};
                                break;
                        }
                        frame = frameSequence[frameIndex % frameSequence.length];
                        break;
                    case ACTION_PAUSE:
                        switch (pendingDirection) {
                            case DIR_UP:
                                frame = 8;
                                break;
                            case DIR_RIGHT:
                            case DIR_LEFT:
                                frame = 4;
                                break;
                            case DIR_DOWN:
                                frame = 0;
                                break;
                        }
                        break;
                }
                break;
            case 1:
                switch (actionState) {
                    case ACTION_IDLE:
                        frameSequence = new byte[] {0, 0, 0, 1, 1, 1};
                        frame = frameSequence[frameIndex % frameSequence.length];
                        break;
                    case ACTION_WALK:
                        // Walking uses cell 0 only, so the walk frame counter wraps right away.
                        frameSequence = new byte[] {0};
                        frame = 0;
                        break;
                    case ACTION_PAUSE:
                        frame = 0;
                        break;
                }
                break;
            case 2:
            case 5:
                switch (actionState) {
                    case ACTION_IDLE:
                    case ACTION_WALK:
                        frameSequence = new byte[] {0};
                        frame = 0;
                        break;
                    case ACTION_PAUSE:
                        frame = 0;
                        break;
                }
                break;
            case 3:
                switch (actionState) {
                    case ACTION_IDLE:
                    case ACTION_WALK:
                        switch (direction) {
                            case DIR_UP:
                                frameSequence = new byte[] {8, 9, 10, 11};
                                break;
                            case DIR_RIGHT:
                            case DIR_LEFT:
                                frameSequence = new byte[] {4, 5, 6, 7};
                                break;
                            case DIR_DOWN:
                                frameSequence = new byte[] {0, 1, 2, 3};
                                break;
                        }
                        frame = frameSequence[frameIndex % frameSequence.length];
                        break;
                    case ACTION_PAUSE:
                        frame = 0;
                        break;
                }
                break;
            case 4:
                switch (actionState) {
                    case ACTION_IDLE:
                    case ACTION_WALK:
                        frameSequence = new byte[] {0};
                        // This group is still drawn while hidden, and it shows cell 1 instead of
                        // cell 0.
                        frame = (byte) (visible ? 0 : 1);
                        break;
                    case ACTION_PAUSE:
                        frame = (byte) (visible ? 0 : 1);
                        break;
                }
                break;
        }
    }

    /**
     * Fills all four spriteOffsets entries for the type. For types 6, 7, 20, 21, 22 and 24, a
     * frame outside 0–11 leaves the previous values in place.
     */
    public void setSpriteOffsets(int npcType, int frame) {
        switch (npcType) {
            case 4:
            case 5:
            case 45:
                spriteOffsets[0] = 55;
                spriteOffsets[1] = 73;
                spriteOffsets[2] = 0;
                spriteOffsets[3] = 58;
                break;

            case 6:
                if (frame >= 0 && frame < 4) {
                    // Cells 0–3 (facing down) center the sprite on half the frame width.
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 24;
                } else if (frame >= 4 && frame < 8) {
                    // Side-facing cells use fixed x adjustments that differ between the flipped
                    // and unflipped draw.
                    spriteOffsets[0] = 17;
                    spriteOffsets[1] = 32;
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 24;
                } else if (frame >= 8 && frame < 12) {
                    // Up-facing cells also push the sprite 14 units down.
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 14;
                    spriteOffsets[3] = 24;
                }
                break;
            case 7:
                if (frame >= 0 && frame < 4) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 24;
                } else if (frame >= 4 && frame < 8) {
                    spriteOffsets[0] = 37;
                    spriteOffsets[1] = 32;
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 24;
                } else if (frame >= 8 && frame < 12) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 14;
                    spriteOffsets[3] = 24;
                }
                break;
            case 20:
            case 21:
                if (frame >= 0 && frame < 4) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 16;
                } else if (frame >= 4 && frame < 8) {
                    spriteOffsets[0] = 27;
                    spriteOffsets[1] = 14;
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 16;
                } else if (frame >= 8 && frame < 12) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 16;
                }
                break;
            case 22:
                if (frame >= 0 && frame < 4) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 16;
                } else if (frame >= 4 && frame < 8) {
                    spriteOffsets[0] = 26;
                    spriteOffsets[1] = 19;
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 16;
                } else if (frame >= 8 && frame < 12) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 6;
                    spriteOffsets[3] = 16;
                }
                break;
            case 24:
                if (frame >= 0 && frame < 4) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 16;
                } else if (frame >= 4 && frame < 8) {
                    spriteOffsets[0] = 15;
                    spriteOffsets[1] = 20;
                    spriteOffsets[2] = 0;
                    spriteOffsets[3] = 16;
                } else if (frame >= 8 && frame < 12) {
                    spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                    spriteOffsets[2] = 6;
                    spriteOffsets[3] = 16;
                }
                break;

            case 27:
                spriteOffsets[0] = 19;
                spriteOffsets[1] = 20;
                spriteOffsets[2] = 9;
                spriteOffsets[3] = 34;
                break;

            case 28:
                spriteOffsets[0] = 15;
                spriteOffsets[1] = 14;
                spriteOffsets[2] = 13;
                spriteOffsets[3] = 18;
                break;

            case 29:
            case 30:
                spriteOffsets[0] = 18;
                spriteOffsets[1] = 18;
                spriteOffsets[2] = 7;
                spriteOffsets[3] = 36;
                break;

            case 31:
                spriteOffsets[0] = 11;
                spriteOffsets[1] = 12;
                spriteOffsets[2] = 10;
                spriteOffsets[3] = 22;
                break;

            case 37:
                spriteOffsets[0] = 48;
                spriteOffsets[1] = 74;
                spriteOffsets[2] = 0;
                spriteOffsets[3] = 38;
                break;

            case 38:
                spriteOffsets[0] = 24;
                spriteOffsets[1] = 15;
                spriteOffsets[2] = 0;
                spriteOffsets[3] = 20;
                break;

            default:
                // Any other type is centered on half the frame width, with no y adjustment and 18
                // passed to the marker.
                spriteOffsets[0] = spriteOffsets[1] = (short) (frameWidth / 2);
                spriteOffsets[2] = 0;
                spriteOffsets[3] = 18;
                break;
        }
    }

    public void updateMovement() {
        if (waiting) {
            // A wait ends only when waitSteps is 0 and the NPC stands on its goal, so the last
            // step always finishes first.
            if (waitSteps == 0) {
                if (x == goalX && y == goalY + 1) {
                    setActionState(ACTION_IDLE);
                    waiting = false;
                    // Restores the movement direction to the facing, undoing a reversed startWait.
                    direction = pendingDirection;
                    fireCallback();
                }
            }
        } else if (hasTarget) {
            // Closes the x gap first, then the y gap. From (32,48) to (64,16) the NPC walks right
            // until x is 64, then up.
            if (x < moveToX) {
                setDirection(DIR_RIGHT);
            } else if (x > moveToX) {
                setDirection(DIR_LEFT);
            } else if (y < moveToY) {
                setDirection(DIR_DOWN);
            } else if (y > moveToY) {
                setDirection(DIR_UP);
            } else {
                // Exact arrival queues IDLE, ends target mode and notifies the script.
                setActionState(ACTION_IDLE);
                hasTarget = false;
                fireCallback();
            }
        }

        // update runs on every call, whether or not any steering happened.
        update();
    }

    /**
     * Set by checkTrigger. It is cleared by resetIdle, by IDLE and PAUSE updates, and when it
     * stops a walk at a goal.
     */
    boolean needsReset;

    public void draw() {
        // Groups 4 and 5 handle their own hidden state, so they are drawn even when visible is
        // false.
        if (!visible && typeIndex != 4 && typeIndex != 5) return;

        // Added to y to form the depth value passed to SpriteDrawer; type 32 uses 0 and every
        // other type uses 30.
        drawLayer = npcType == 32 ? 0 : 30;
        switch (typeIndex) {
            case 0:
            case 3:
                // The marker is placed at the sprite's horizontal center and 3 units above y, and
                // receives spriteOffsets[3].
                map.drawMarker(x + spriteWidth / 2, y - 3, spriteOffsets[3], 8, 0, drawLayer,
                        frame % 4 == 0);
                // The cell's column is frame % 4 and its row is frame / 4; frame 6 reads column 2,
                // row 1 of the sheet.
                SpriteDrawer.draw(imageId, screenX, screenY, frame % 4 * frameWidth, frame / 4 * frameHeight,
                        frameWidth, frameHeight, 36, flipped ? (byte) 0 : 1, y + drawLayer);
                break;
            case 1:
                map.drawMarker(x + spriteWidth / 2, y - 3, spriteOffsets[3], 8, 0, drawLayer,
                        frame % 4 == 0);
                // Single-row sheet, so only the column varies.
                SpriteDrawer.draw(imageId, screenX, screenY, frame * frameWidth, 0, frameWidth, frameHeight,
                        36, flipped ? (byte) 0 : 1, y + drawLayer);
                break;
            case 2:
                map.drawMarker(x + spriteWidth / 2, y - 3, spriteOffsets[3], 8, 0, drawLayer,
                        GameMIDlet.animTick % 6 / 3 == 0);
                SpriteDrawer.draw(imageId, screenX, screenY, 36, flipped ? (byte) 0 : 1, y + drawLayer);
                break;
            case 4:
                SpriteDrawer.draw(imageId, screenX, screenY, frame * frameWidth, 0, frameWidth, frameHeight, 36,
                        flipped ? (byte) 0 : 1, y + drawLayer);
                // Cycles through the three shadow rows, and skips the shadow while hidden.
                drawShadow(screenX + 9, screenY, GameMIDlet.animTick % 3, y + drawLayer, visible);
                break;
            case 5:
                SpriteDrawer.draw(imageId, screenX, screenY, 36, (byte) 0, y + drawLayer);
                // Shows the extra sprite and arrow only on the four direction ticks of the
                // seven-tick cycle.
                byte arrowFrame = arrowDirections[GameMIDlet.animTick % arrowDirections.length];
                if (arrowFrame >= 0) {
                    SpriteDrawer.draw(179, screenX + 9, screenY - 5, 36, (byte) 0, y + drawLayer);
                    drawArrow(x + spriteWidth / 2, y - 15, arrowFrame, y + 50);
                }
                break;
        }

        // Only type 4 draws the cooldown bar: it grows during WAIT, shrinks during STEP and is
        // full in SCRIPT.
        if (npcType == 4) {
            switch (actionState) {
                case ACTION_WAIT:
                    drawCooldown(frameIndex, y + drawLayer);
                    break;
                case ACTION_STEP:
                    drawCooldown(92 - frameIndex, y + drawLayer);
                    break;
                case ACTION_SCRIPT:
                    drawCooldown(92, y + drawLayer);
                    break;
            }
        }

        // identity comes from the "npc" key. Only an NPC with identity 0 gets the cycling
        // direction arrow, and only while map.showArrows is set and input is enabled.
        if (map.showArrows && identity == 0 && GameState.inputEnabled) {
            int dirFrame = arrowDirections[GameMIDlet.animTick % arrowDirections.length];
            if (dirFrame >= 0) {
                drawArrow(x + spriteWidth / 2, y, dirFrame, y + 50);
            }
        }

        // Effects are drawn and advanced here, once per draw call.
        drawEffect(x + 16, y - 40, y + drawLayer);
    }

    /**
     * Per-frame row: [0] is subtracted from x and [3] is added to y; shadowRects holds the
     * matching source rectangle.
     */
    static byte[][] shadowOffsets = {{13, 9, 24, -6}, {15, 11, 27, -4}, {10, 11, 28, -9}};

    static byte[][] shadowRects = {{0, 0, 22, 18}, {22, 0, 26, 23}, {48, 0, 21, 19}};

    /**
     * frame selects one of the three shadowOffsets and shadowRects rows, so it must be 0 to 2.
     * draw passes animTick % 3.
     */
    public static void drawShadow(int x, int y, int frame, int depth, boolean visible) {
        if (!visible) return;
        SpriteDrawer.draw(16, x - shadowOffsets[frame][0], y + shadowOffsets[frame][3], shadowRects[frame], 36,
                (byte) 0, depth);
    }

    /**
     * Source rectangles of the arrow sprite, one per direction from up to left.
     */
    public static byte[][] arrowRects = {{0, 0, 21, 32}, {21, 0, 23, 36}, {44, 0, 24, 42}, {68, 0, 16, 30}};

    /**
     * Per-direction row: [0] is subtracted from x and [3] is added to y.
     */
    public static byte[][] arrowOffsets = {{12, 9, 33, -1}, {13, 10, 42, -6}, {12, 12, 52, -10}, {9, 7, 50, -20}};

    /** Draws the bottom part of sprite 169, the given number of rows high. */
    public void drawCooldown(int rows, int depth) {
        // Draws the lowest rows of the 92-row image; with 30 rows it reads source y 62 to 92.
        SpriteDrawer.draw(169, screenX, screenY, 0, 92 - rows, 128, rows,
                36, flipped ? (byte) 0 : 1, depth);
    }

    /**
     * Four direction ticks followed by three blank ticks (-1), so the arrow shows for 4 of every 7
     * animation ticks.
     */
    static byte[] arrowDirections = {DIR_UP, DIR_RIGHT, DIR_DOWN, DIR_LEFT, -1, -1, -1};

    /**
     * direction indexes arrowOffsets and arrowRects, so it must be 0 to 3.
     */
    public void drawArrow(int x, int y, int direction, int depth) {
        // Nothing is drawn while the NPC is hidden.
        if (!visible) return;
        SpriteDrawer.draw(119, x - arrowOffsets[direction][0], y + arrowOffsets[direction][3], arrowRects[direction],
                36, (byte) 0, depth);
    }

    /**
     * A higher index gives a smaller value and so a larger stepSize, meaning faster movement; it
     * takes effect at the next goal. Only the upper bound is checked, and a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSpeedIndex(int index) {
        if (index >= speedTable.length) {
            return;
        }
        speed = speedTable[index];
    }

    /**
     * Takes effect on the next update, because frequency is read there every tick.
     */
    public void setFrequencyIndex(int index) {
        if (index >= frequencyTable.length) {
            return;
        }
        frequency = frequencyTable[index];
    }

    /**
     * Accepts the negative key codes -1 to -4 and the keypad digits. Input is ignored while a
     * target, script or wait controls the NPC, or while input is disabled.
     */
    public void handleKey(int key) {
        if (hasTarget || isScripted || waiting) return;
        if (!GameState.inputEnabled) return;

        switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                setActionState(ACTION_WALK);
                setDirection(DIR_UP);
                // Clears any pending trigger stop and restarts an idle animation.
                resetIdle();
                break;
            case -2:
            case Canvas.KEY_NUM8:
                setActionState(ACTION_WALK);
                setDirection(DIR_DOWN);
                resetIdle();
                break;
            case -3:
            case Canvas.KEY_NUM4:
                setActionState(ACTION_WALK);
                setDirection(DIR_LEFT);
                resetIdle();
                break;
            case -4:
            case Canvas.KEY_NUM6:
                setActionState(ACTION_WALK);
                setDirection(DIR_RIGHT);
                resetIdle();
                break;
        }
    }

    public void resetIdle() {
        needsReset = false;
        // Only restarts the animation when already idle; a walk keeps its frame position.
        if (actionState == ACTION_IDLE) {
            frameIndex = 0;
        }
    }

    public void checkTrigger(int triggerId) {
        if (!GameState.inputEnabled) return;
        // Arms a stop at the next goal when the current GameProgress trigger matches.
        if (GameProgress.triggerId == triggerId) {
            needsReset = true;
        }
    }

    public void setActionState(int state) {
        // Only queues the action; update applies it while the NPC stands on its goal.
        nextActionState = (byte) state;
    }

    public void setDirection(int dir) {
        // Both values reach defaultDirection and pendingDirection at the next goal.
        direction = dir;
        nextDirection = dir;
    }

    // --- Target-based movement ---
    public void startMoveTo(int targetX, int targetY) {
        // The target must be reachable exactly along x and then y. The callback fires on arrival.
        moveToX = targetX;
        moveToY = targetY;
        setActionState(ACTION_WALK);
        hasTarget = true;
    }

    // --- Scripted wait ---
    public void startWait(boolean reverseDirection, int steps) {
        if (reverseDirection) {
            // Turns the movement direction around (up 0 becomes down 2, left 3 becomes right 1)
            // but not the facing, so the NPC walks backward.
            direction = (defaultDirection + 2) % 4;
        }
        // Counts attempted goal steps, including blocked ones.
        waitSteps = steps;
        setActionState(ACTION_WALK);
        waiting = true;
    }

    // --- Scripted action, fires the callback when done ---
    public void startFollow(int behavior) {
        // behavior is any ACTION_ value. The callback fires when PAUSE, WAIT or STEP completes.
        isScripted = true;
        setActionState(behavior);
    }

    // --- Place at position ---
    public void placeAt(int gridX, int gridY, int facing) {
        // Sets all four direction fields so nothing is pending, and calls resetGoal so the NPC is
        // at its target at once.
        visible = true;
        x = gridX;
        y = gridY;
        direction = defaultDirection = facing;
        pendingDirection = nextDirection = facing;
        resetGoal();
    }

    public void hide() {
        visible = false;
    }

    public void tryMove(int dx, int dy) {
        // Checks the tile at goal plus delta for grid passability and for no object (-1). A
        // blocked step leaves the goal unchanged and sets moved to false.
        if (GameMap.grid.isPassable(goalX + dx, goalY + dy)
                && map.getObjectAt(goalX + dx, goalY + dy) == -1) {
            goalX += dx;
            goalY += dy;
            moved = true;
        } else {
            moved = false;
        }
    }

    // --- Generic effect system ---
    public void startEffect(int effectType) {
        // effectType indexes effectSprites, so it must be 0 to 4. Calling this again restarts any
        // running effect.
        effectId = effectType;
        effectFrame = 0;
    }

    static byte[][] effectFrames = {{0, 12, 10, 9}, {10, 7, 16, 15}, {26, 0, 20, 21}, {46, 2, 20, 20}};

    /**
     * Nine draws map onto four source rectangles; the last one repeats for six draws.
     */
    static byte[] effectOrder = {0, 1, 2, 3, 3, 3, 3, 3, 3};

    static byte[] effectXOffsets = {5, 6, 6, 6, 6, 6, 6, 6, 6};
    static byte[] effectYOffsets = {0, 1, 0, 1, 0, 0, 0, 0, 0};

    static short[] effectSprites = {98, 99, 100, 101, 102};

    public void drawEffect(int x, int y, int depth) {
        if (effectId == -1) return;

        // At effectFrame 4 this draws rectangle {46, 2, 20, 20}, 6 units left of x with no y
        // shift.
        SpriteDrawer.draw(effectSprites[effectId], x - effectXOffsets[effectFrame], y + effectYOffsets[effectFrame],
                effectFrames[effectOrder[effectFrame]], 36, (byte) 0, depth);

        effectFrame++;
        // After nine draws the effect clears and notifies the script.
        if (effectFrame >= effectOrder.length) {
            effectFrame = 0;
            effectId = -1;
            fireCallback();
        }
    }

    // --- Callback system ---
    public void setCallback(StringUtil callee, String func) {
        // Holds a single callback slot; a new call replaces any callback that has not fired.
        callback = callee;
        callbackName = func;
    }

    public void fireCallback() {
        // Fires once and then clears the slot, so each setCallback produces at most one
        // notification.
        callback.notifyCallback(callbackName);
        callback = null;
        callbackName = null;
    }
}
