/**
 * Runs one actor type (9) whose subtype picks its role: subtypes 0 to 2 are team members kept in
 * Main.slots, 3 and 4 are guards, 6 blocks lines of sight and 7 is created by boardLift to carry a
 * rider. Each tick updateOrder calls updateState, which dispatches on the byte order; handlers
 * switch states only through setState, which zeroes stateTimer so every handler can count ticks
 * spent in its state. Guards cycle through patrol, seek, follow, shoot and give-up states using
 * findNearestAlly, isInView and Main.findPath, whose route fills waypoints that stepRoute walks
 * from a high index down to 0. Movement goes either through moveDirection and tryTurnAndMove for
 * axis steps with corner sliding, or through stepToTile and tryStep for centering on a cell, and
 * both ask collidesAt before calling Main.moveActor. A rider and its subtype 7 unit are linked
 * both ways, pass through states 9 and 10 while riding, and the carrier returns through states 12
 * and 11.
 */
public final class Unit extends Actor {
    /**
     * Unit the guard pursues or aims at; set by engageAlly, tryAttackAdjacent and joinPlayer, and
     * cleared by giveUp, handleRetreat and alertUnitsAt.
     */
    public Unit target;
    public byte direction;
    /**
     * Forward distance tryTurnAndMove adds to the leading edge, in the same fixed-point units as
     * position; 4096 is the resting value that several states reset it to.
     */
    public int stepOffset;
    /**
     * Current state number; change it only through setState so stateTimer and collidable stay in
     * step with it.
     */
    public byte order;
    /**
     * Ticks spent in the current state: setState zeroes it and updateOrder increments it only when
     * the update left order unchanged.
     */
    public int stateTimer;
    /**
     * Holds either a direction (handlePatrol, alertNearby, then handleRetreat and handleWait read
     * it) or a whole state (wakeUnits, restored by state 55), depending on which state set it.
     */
    public long savedOrder;
    /**
     * Cleared at the start of every updateState and set by onEvent, so when handlePatrol reads it,
     * true means the step taken this tick triggered a tile event.
     */
    public boolean moved;
    /**
     * True while a step is under way; computeFrame animates only then and getFrontPosition uses
     * its larger offsets. updateOrder clears it every tick, so the movement code must set it
     * again.
     */
    public boolean pathing;
    /**
     * Tick of the last projectile fireAt actually spawned; tryTakeAim and fireAt both measure
     * their cooldowns from it.
     */
    public int lastAttackTime;
    /**
     * -1 means unset; joinPlayer stores the current tick, and fireAt then refuses to fire for 50
     * ticks.
     */
    public int lastRetreatTime;
    public int tileX;
    public int tileY;
    public long lastPosition;
    public int lastElevation;
    /**
     * Two-way link between a rider and the subtype 7 unit boardLift creates; moveLift clears both
     * sides when the ride ends.
     */
    public Unit linkedUnit;
    /**
     * -1 means nothing pending; any other value is written with Main.putTile when the lift reaches
     * its goal.
     */
    public byte pendingTile;
    /**
     * Current lift step; moveLift moves it by one per tick until it equals liftGoal, then zeroes
     * both.
     */
    public int liftHeight;
    public int liftGoal;
    /**
     * When set on arrival, toggleLiftTile shifts the tile under the lift by 2 and the lift removes
     * itself.
     */
    public boolean repairing;
    public int lastDirection;
    /**
     * Set while a guard has lost its quarry; handlePatrol then tries tryRally again after each
     * tile event.
     */
    public boolean searching;
    /**
     * Jittered tick written by setTimer; alertNearby only wakes guards more than 67 ticks past it.
     */
    public int waitUntil;
    /**
     * Each entry packs a cell as x << 8 | y, so x and y must each fit in 0 to 255. Index 0 holds
     * the route's destination.
     */
    public short[] waypoints;
    /**
     * Next waypoint to reach; it counts down, and a negative value means the route is used up,
     * which makes handleFollow repath and handleInvestigate give up.
     */
    public int waypointIndex;
    /**
     * Tick at which a following guard first lost sight of its target, or -1 when not counting.
     */
    public int stuckSince;
    /**
     * Tick at which stepRoute first failed to make progress, or -1; after 50 such ticks the route
     * is recomputed.
     */
    public int lastSeen;
    /**
     * Tick at which tryAmbush made a subtype 4 guard sidestep, or -1; while set, handlePatrol
     * moves at 1.5 times speed for under 5 ticks.
     */
    public int ambushTime;
    /**
     * Direction used by guard and walkOut; both reset it to 1 on the first tick of their state.
     */
    public int walkDirection;
    /**
     * While true, guards return from updateState before the switch, so none of their states
     * advance.
     */
    public static boolean holdFire;

    /**
     * Passes type 9 to Actor. Attribute 3 of the actor table gives the starting state; because
     * order starts at 0, setState changes nothing when that attribute is 0.
     */
    public Unit(byte subtype, int tileX, int tileY) {
        super((byte) 9, subtype);
        direction = 4;
        stepOffset = 4096;
        this.tileX = tileX;
        this.tileY = tileY;
        setState((byte)Main.actorAttribute(this.type, subtype, 3));
        if (order != 0) {
            collidable = true;
        }
        setDirection(4);
        pendingTile = -1;
        lastDirection = -1;
        stuckSince = -1;
        // Gives waitUntil a small random spread around tick 0 (randomInt(10) - 5), so fresh guards
        // are not all alerted on the same tick.
        setTimer(0);
        if (isGuard()) {
            // Only guards get a route buffer. Other subtypes keep waypoints null.
            waypointIndex = 0;
            waypoints = new short[40];
        }
        lastSeen = -1;
        lastRetreatTime = -1;
        ambushTime = -1;
    }

    /**
     * px and py are cell coordinates that toFixed converts into position; tileX and tileY are
     * stored separately and only read back by kill's markTile, which is why boardLift can pass
     * Integer.MIN_VALUE.
     */
    public static Unit createAt(byte subtype, int px, int py, int tileX, int tileY) {
        Unit u = new Unit(subtype, tileX, tileY);
        u.setPosition(Main.packPos(Main.toFixed(px), Main.toFixed(py)));
        // Snapshot taken right after placement so lastPosition and lastElevation match the spawn
        // point.
        u.lastPosition = u.position;
        u.lastElevation = u.elevation;
        return u;
    }

    /**
     * Number of ticks state 16 lasts before returning to state 1: 20, or 10 for a subtype 2 unit
     * that is not the player.
     */
    public final int getCooldown() {
        int n = 20;
        if (subtype == 2 && Main.player != this) {
            n = 10;
        }
        return n;
    }

    /**
     * Stores value plus a jitter of randomInt(10) - 5 ticks.
     */
    private void setTimer(int value) {
        waitUntil = value + Main.randomInt(10) - 5;
    }

    public final void setTarget(Unit u) {
        if (u == target) return;
        target = u;
    }

    /**
     * Ranks slot units for findNearestAlly: start at the subtype, add 10 in state 16, subtract 10
     * in state 17, subtract 30 when inRange is false. Example: subtype 2 in state 16 and in range
     * scores 12; subtype 0 in state 17 and out of range scores -40.
     */
    private int getTargetPriority() {
        int sp = subtype;
        if (order == 16) {
            sp += 10;
        } else if (order == 17) {
            sp -= 10;
        }
        if (!inRange) {
            sp -= 30;
        }
        return sp;
    }

    /**
     * Only the player triggers floor actions, and subtypes that are neither team members nor guards do
     * nothing. moved is set in every case.
     */
    public final void onEvent(int tx, int ty) {
        // tile decides whether boardLift can create a carrier; floor decides which action
        // performAction runs.
        byte tile = Main.tileAt(tx, ty);
        byte floor = Main.floorAt(tx, ty);
        if (isTeamMember()) {
            if (this == Main.player) performAction(floor, tx, ty);
            boardLift(tx, ty, tile);
        } else if (!isGuard()) {
        } else if (!Main.isSelected(this) && order == 41 && Main.isPassable(floor)) {
            // A guard patrolling in state 41 that steps onto a passable floor while not selected
            // switches to 42, which centers it on the cell and then hands over to handleArrow.
            setState((byte)42);
        } else {
            boardLift(tx, ty, tile);
        }
        // Set even when no branch acted; handlePatrol relies on this to detect that a step crossed
        // a tile.
        moved = true;
    }

    /**
     * Only the player undoes floor effects on leaving, mirroring what performAction did on entry.
     */
    public final void onLeave(int tx, int ty) {
        if (this == Main.player) {
            byte floor = Main.floorAt(tx, ty);
            // Floor 60 turns back into 33 only when findActor finds no other actor on that cell at
            // the player's elevation; performAction made the opposite change.
            if (floor == 60 && Main.findActor(tx, ty, 9, -1, -1, null, elevation) == null) {
                Main.setTile(tx, ty, (byte)33);
                Main.refreshTile(tx, ty);
                Main.refreshView();
            } else if (subtype == 0 && (floor == 34 || floor == 35)) {
                // Leaving floors 34 or 35 as subtype 0 resets lastAlarm, which state 8 stamped
                // with the current tick when entered from these floors.
                Main.lastAlarm = -1;
            }
        }
    }

    /**
     * Creates a subtype 7 carrier on the cell when the tile is buildable and findActor finds none
     * there yet, links it both ways with this unit and enters state 9, which centers the rider and
     * then calls startRide.
     */
    private void boardLift(int tx, int ty, byte tile) {
        if (Main.isBuildable(tile)
                && Main.findActor(tx, ty, 9, 7, 0, null, -1) == null) {
            Unit wall = createAt((byte)7, tx, ty, Integer.MIN_VALUE, Integer.MIN_VALUE);
            linkedUnit = wall;
            wall.linkedUnit = this;
            // State 9 reads linkedUnit in startRide, so the link must be set before the state
            // changes.
            setState((byte)9);
        }
    }

    /**
     * Checks floor kinds in a fixed order and runs only the first that matches; performAction is
     * called only for the player.
     */
    private void performAction(byte floor, int tx, int ty) {
        // Trigger floors put the player into state 13, where walkOut walks it on and ends the
        // round.
        if (Main.isTriggerFloor(floor)) {
            setState((byte)13);
        } else if (Main.isDoor(floor)) {
            Main.spawnEffect(Main.player.cellX, Main.player.cellY, Main.player.elevation);
            Main.setTile(tx, ty, (byte)0);
            Main.refreshTile(tx, ty);
            Main.playSound(8);
        } else if (floor == 38) {
            Actor.create((byte)21, Main.posOf(tx, ty), Main.levelToElevation(Main.tileHeight(Main.tileAt(tx, ty), false)));
            Main.updateBoard();
            Main.setTile(tx, ty, (byte)0);
            Main.refreshTile(tx, ty);
            Main.playSound(8);
        } else if (floor == 34 || floor == 35) {
            if (Main.player.subtype == 0) {
                setState((byte)8);
                Main.refreshTile(tx, ty);
            }
        } else if (floor == 33) {
            // Floor 33 becomes 60 and the player enters state 19 to recenter; onLeave restores 33
            // when the cell is left empty.
            Main.setTile(tx, ty, (byte)60);
            Main.refreshTile(tx, ty);
            setState((byte)19);
            // coinFlip picks which of the two actor types 9 or 10 is dropped at the cell center.
            Actor drop = Actor.create(Main.coinFlip() ? (byte)9 : (byte)10, Main.posOf(tx, ty),
                    Main.player.elevation);
            drop.spriteOffset = 13408614;
        } else if (floor == 60) {
            setState((byte)19);
        } else if (Main.isMarsh(floor)) {
            Actor.buildAt(tx, ty);
        }
    }

    /**
     * Units that can be hit or held are exactly the guards and the team members; canMove returns
     * the opposite.
     */
    public final boolean isTargetable() {
        return isGuard() || isTeamMember();
    }

    public final boolean canMove() {
        return !(isGuard() || isTeamMember());
    }

    /**
     * visible selects the death effects; removal runs only while active, so a second call removes
     * nothing.
     */
    public final void kill(boolean visible) {
        if (visible) {
            if (isTeamMember()) {
                Main.clearSelection(subtype);
                // A dying team member also clears its selection and leaves an effect offset from
                // its position.
                Actor.create((byte)1, Main.offsetPosition(position, 270, 24576), elevation);
            } else if (isGuard()) {
                Actor.create((byte)0, position, elevation);
                Actor aura = Actor.create((byte)15, position, elevation);
                aura.spriteOffset = subtype;
                // Marks the tile given at construction, not the cell the guard died on.
                Main.markTile(tileX, tileY);
            }
        }
        // Runs for every subtype, so kill(false) is a silent removal.
        if (active) {
            remove();
        }
    }

    /**
     * Resets movement and animation counters for a unit placed into play again. A team member that
     * sits in one of the three slots enters state 14, whose guard routine walks in walkDirection
     * for 15 or 25 ticks.
     */
    public final void onSpawned() {
        boolean active = false;
        stepOffset = 4096;
        pathing = false;
        tickCount = 0;
        lastTickTime = 0;
        if (isTeamMember()) {
            for (int i = 2; i >= 0; i--) {
                if (this == Main.slots[i]) active = true;
            }
            if (active) setState((byte)14);
        }
        stateTimer = 0;
        updateHeight();
    }

    /**
     * Subtypes 1 to 4 get 13, subtype 8 gets 17, everything else including 0 gets 12.
     */
    public final int getSize() {
        if (subtype == 1 || isGuard()) return 13;
        if (subtype == 2) return 13;
        if (subtype == 0) return 12;
        if (subtype == 8) return 17;
        return 12;
    }

    /**
     * Layer 1 for subtypes 0 to 4 and layer 0 for every other subtype.
     */
    public final int getLayer() {
        if (subtype == 1 || isGuard()) return 1;
        if (subtype == 2) return 1;
        if (subtype == 0) return 1;
        return 0;
    }

    /**
     * State 1 is skipped entirely, so its stateTimer never advances.
     */
    public final void updateOrder() {
        if (order == 1) return;
        // Cleared before every update; handlers that move set it again, so animation stops on
        // ticks without movement.
        pathing = false;
        byte before = order;
        updateState();
        // A state entered during this update keeps its fresh 0 until the next tick, so its first
        // handled tick sees stateTimer 0.
        if (order == before) stateTimer++;
    }

    /**
     * True when some filled slot is not held in state 17; state 17 uses it to tell a full
     * standstill apart from one held unit.
     */
    private static boolean hasActiveUnit() {
        Unit u;
        for (int i = 2; i >= 0; i--) {
            if ((u = Main.slots[i]) != null && u.order != 17) return true;
        }
        return false;
    }

    /**
     * True when findUnit finds nothing on this cell for either guard subtype number, 3 or 4.
     */
    private final boolean isTileFree() {
        return Main.findUnit(cellX, cellY, 3, -1, null) == null
                && Main.findUnit(cellX, cellY, 4, -1, null) == null;
    }

    /**
     * Each case handles one state and usually calls setState to leave it; any case that returns
     * without doing so stays in its state and stateTimer counts up.
     */
    private void updateState() {
        moved = false;
        // Frozen guards keep their state, and updateOrder still counts their stateTimer.
        if (holdFire && isGuard()) return;
        switch (order) {
            case 0:
                return;
            case 15:
                endTurn();
                return;
            case 40:
                handleRetreat(this);
                return;
            case 41:
                handlePatrol(this);
                return;
            case 42:
                // State 42 centers on the cell for up to about 21 ticks, then hands over to
                // handleArrow in 43.
                stepOffset = 4096;
                // stepToTile returns true while it is still moving, so the state is kept only
                // while moving and stateTimer is at most 20.
                if (stepToTile(-1, 0, 1) && stateTimer <= 20) return;
                setState((byte)43);
                return;
            case 43:
                handleArrow(this);
                return;
            case 44:
                handleWait(this);
                return;
            case 45:
                handleSeek(this);
                return;
            case 52:
                handleFollow(this);
                return;
            case 53:
                handleInvestigate(this);
                return;
            case 46:
                handleRetarget(this);
                return;
            case 47:
                handleShoot(this);
                return;
            case 48:
                // State 48 is reached from giveUp. After 10 ticks the guard turns toward the
                // player along the axis it was not facing, then patrols.
                if (stateTimer > 10) {
                    target = null;
                    searching = true;
                    long pp = Main.player.position;
                    int dx = 0;
                    int dy = 0;
                    // Example: facing along y (dirX 0) with the player further right, dx is
                    // positive and dy 0, so it turns to face right.
                    if (Main.dirX(direction) == 0) dx = Main.xOf(pp) - Main.xOf(position);
                    else dy = Main.yOf(pp) - Main.yOf(position);
                    setDirection(Main.directionOf(dx, dy));
                    setState((byte)41);
                    return;
                }
                return;
            case 49:
                // Stays in 49 while an ally can be engaged (which itself moves it to 45) or for up
                // to 10 ticks, then patrols.
                if (engageAlly(this, false, false) || stateTimer <= 10) return;
                setState((byte)41);
                return;
            case 50:
                // Short pause of 4 ticks after an alert before seeking the ally.
                if (stateTimer > 3) setState((byte)45);
                return;
            case 16:
                // Leaves state 16 after getCooldown ticks.
                if (stateTimer > getCooldown()) setState((byte)1);
                return;
            case 17:
                // A held unit is freed once no guard shares its cell, with sound 4 or 5 picked by
                // the low bit of frameBits.
                if (isTileFree()) {
                    setState((byte)1);
                    Main.playSound(4 + (Main.frameBits & 1));
                    return;
                } else if (!hasActiveUnit()) {
                    Main.stalled = true;
                    return;
                } else {
                    // While other slot units remain free, Main.pulse runs every 40 ticks.
                    if (Main.ticks % 40L == 0L) Main.pulse();
                    return;
                }
            case 10:
                moveLift(this);
                return;
            case 12:
                // The carrier waits in 12 until no other actor is on its cell, then goes to 11,
                // which sends it back.
                if (!isTileEmpty(this)) return;
                setState((byte)11);
                return;
            case 11:
                sendLiftBack(this);
                return;
            case 8:
                stepOffset = 4096;
                // State 8 centers on the cell like 42, then records the alarm tick and returns to
                // 1.
                if (stepToTile(direction, 0, 1) && stateTimer <= 20) return;
                Main.lastAlarm = (int)Main.ticks;
                setState((byte)1);
                return;
            case 9:
                stepOffset = 4096;
                // After centering, the rider starts the ride through its linkedUnit.
                if (stepToTile(direction, 0, 1) && stateTimer <= 20) return;
                startRide(this);
                return;
            case 18:
                // Leaves 18 only after 5 ticks and while alarmLevel is non-zero.
                if (stateTimer > 5 && Main.alarmLevel != 0) setState((byte)1);
                return;
            case 13:
                walkOut();
                return;
            case 14:
                guard();
                return;
            case 4:
                // States 4 to 7 slide along x toward direction 2 or 8. On the twelfth tick 4 and 5
                // remove the unit, while 6 and 7 snap to the cell and go to state 0.
                moveToward(2, true);
                return;
            case 5:
                moveToward(8, true);
                return;
            case 6:
                moveToward(2, false);
                return;
            case 7:
                moveToward(8, false);
                return;
            case 19:
                // State 19 recenters the player after floor 33 or 60, then returns to 1.
                if (stepToTile(-1, 0, 1) && stateTimer <= 20) return;
                setState((byte)1);
                return;
            case 21:
                Main.processUnit(this);
                return;
            case 55:
                // State 55 comes from wakeUnits. For up to 4 ticks it moves halfway to the cell
                // center while either axis is off by 8192 or more; + binds before >>, so the new
                // point is the midpoint.
                long pp2 = Main.posOf(cellX, cellY);
                int dx2 = Main.xOf(pp2);
                int dy2 = Main.yOf(pp2);
                int px = Main.xOf(position);
                int py = Main.yOf(position);
                if (stateTimer <= 3
                        && (Main.absFixed(px - dx2) >= 8192 || Main.absFixed(py - dy2) >= 8192)) {
                    // Example: 32768 off becomes 16384, then 8192, then 4096, and on the next tick
                    // the state saved by wakeUnits is restored.
                    moveTo(Main.packPos(dx2 + px >> 1, dy2 + py >> 1));
                    pathing = true;
                } else {
                    setState((byte)savedOrder);
                }
                return;
        }
    }

    /**
     * Moves along x only, by scaleOf of the direction's x part each tick; the y coordinate is
     * kept.
     */
    private final void moveToward(int dir, boolean force) {
        // The twelfth tick ends the slide: force removes the unit, otherwise it snaps to its cell
        // center and stops in state 0.
        if (stateTimer == 12) {
            if (force) {
                remove();
                return;
            }
            moveTo(Main.posOf(cellX, cellY));
            setState((byte)0);
            return;
        }
        moveTo(Main.packPos(Main.xOf(position) + Main.scaleOf(Main.dirX(dir)), Main.yOf(position)));
        // Only the non-forced states 6 and 7 run the collision check after moving, which lets
        // canTarget's subtype 6 handling kill what they touch.
        if (order == 6 || order == 7) collidesAt(position);
    }

    public final void refreshRange() {
        updateInRange();
    }

    /**
     * Collision rule per pair of actors: a unit ignores its own projectiles, and the remaining
     * branches depend on which roles the two units have. Whenever one side is subtype 6 and the
     * other a team member or guard, the subtype 6 unit is passed second to notifyAdjacent.
     */
    public final boolean canTarget(Actor other) {
        if (other instanceof Projectile) {
            if (((Projectile)other).source == this) return false;
        } else if (other instanceof Unit) {
            Unit u = (Unit)other;
            Unit first;
            Unit second;
            if (u.isTeamMember()) {
                // When the player touches another team member, that member joins an empty slot of
                // its own subtype through tryFlank.
                if (this == Main.player) return tryFlank(u);
                if (isTeamMember()) return false;
                // A guard touching a team member tries to hold it in state 17.
                if (isGuard()) return tryAttackAdjacent(this, u);
                // Subtypes other than 6 simply pass through team members.
                if (subtype != 6) return true;
                first = u;
                second = this;
            } else if (u.isGuard()) {
                if (isGuard()) return true;
                if (isTeamMember()) return tryAttackAdjacent(u, this);
                if (subtype != 6) return true;
                first = u;
                second = this;
            } else {
                // A subtype 7 carrier in state 11 lets through everyone except a rider in state 9;
                // in state 10 it lets through only a unit facing it; in all other states it stops
                // everyone.
                if (u.subtype == 7) {
                    if (u.order == 11) {
                        return order != 9;
                    }
                    if (u.order == 10) {
                        int dir = Main.directionOf(u.cellX - cellX, u.cellY - cellY);
                        return this.direction == dir;
                    }
                    return false;
                }
                // Subtype 6 units only interact with team members and guards; all other pairs
                // pass.
                if (u.subtype != 6 || !isTeamMember() && !isGuard()) {
                    return true;
                }
                first = this;
                second = u;
            }
            // Always returns true after this, whether or not notifyAdjacent killed anything.
            notifyAdjacent(first, second);
        }
        return true;
    }

    /**
     * Kills obstacle only when both are at the same elevation and other is in state 6 or 7, the
     * sliding states set up by moveToward.
     */
    private static void notifyAdjacent(Unit obstacle, Unit other) {
        if (obstacle.elevation != other.elevation) return;
        byte order = other.order;
        if (order == 6 || order == 7) {
            obstacle.kill(true);
        }
    }

    public final boolean isCreep() {
        return true;
    }

    /**
     * Calling with the current state does nothing, so stateTimer keeps counting through repeated
     * requests.
     */
    public final void setState(byte state) {
        if (order == state) return;
        order = state;
        stateTimer = 0;
        // Only state 0 turns collisions off.
        collidable = state != 0;
        // For a selected unit, every state change stamps lastSpawnTick, and with tool 7 active it
        // also plays sound 6.
        if (Main.isSelected(this)) {
            if (Main.selectedTool() == 7) Main.playSound(6);
            Main.lastSpawnTick = (int)Main.ticks;
        }
    }

    /**
     * passScale is the stat times 4096. Guards get passScale / 100 and other units get
     * passScale * 80 / 6000. Example stat 300: guards 12288, others 16384. Stat 50 yields 2048 or
     * 2730, both raised to 4096. The stat must stay below 6554, or passScale * 80 overflows int.
     */
    public final int computeSpeed() {
        boolean guard = isGuard();
        int passScale = Main.actorAttribute(this.type, this.subtype, 2) << 12;
        int speed = guard ? passScale / 100 : passScale * 80 / 6000;
        byte tile = resolveSlot();
        // On a ramp tile moving in direction 1 or 4 the speed is cut to a third before the 4096
        // floor is applied.
        if (Main.isRampTile(tile) && (direction == 1 || direction == 4)) {
            speed /= 3;
        }
        if (guard) {
            speed = 100 * speed / 100;
        }
        return speed > 4096 ? speed : 4096;
    }

    private static void endTurn() {
        Main.endRound();
    }

    /**
     * Direction from this unit toward the other's position as computed by Main.directionOf.
     */
    public final int directionTo(Unit other) {
        long pp = other.position;
        return Main.directionOf(Main.xOf(pp) - Main.xOf(position), Main.yOf(pp) - Main.yOf(position));
    }

    /**
     * Aims at the center of the current cell; true means it is still moving, false means it
     * arrived or a collision stopped it.
     */
    public final boolean stepToTile(int dir, int halfW, int halfH) {
        return tryStep(dir, halfW, halfH, Main.posOf(cellX, cellY));
    }

    /**
     * halfW shifts the target along y in steps of 4096, and halfH widens the x tolerance by the
     * same unit. Within tolerance the unit snaps to the target; otherwise it halves the gap on one
     * axis per call.
     */
    private boolean tryStep(int dir, int halfW, int halfH, long pos) {
        int tx = Main.xOf(pos);
        int ty = Main.yOf(pos) + (halfW << 12);
        int px = Main.xOf(position);
        int py = Main.yOf(position);
        int dx = tx - px;
        int dy = ty - py;
        int adx = Main.absFixed(dx);
        int ady = Main.absFixed(dy);
        // Example with halfH 1: x off by 4096 or less and y off by 4096 or less snaps and returns
        // false.
        if (adx <= halfH << 12 && ady <= 4096) {
            pathing = false;
            tryMoveTo(tx, ty);
            return false;
        }
        // x is closed first while it is off by more than 4096; + binds before >>, so the new x is
        // the midpoint. Example: 20480 off becomes 10240 off.
        if (adx > 4096) {
            if (tryMoveTo(px + tx >> 1, py)) {
                pathing = false;
                return false;
            }
        } else if (tryMoveTo(px, py + ty >> 1)) {
            pathing = false;
            return false;
        }
        // With dir -1 the unit faces its direction of travel; callers that pass a direction keep
        // facing that way while sliding.
        setDirection(dir != -1 ? dir : (byte)Main.directionOf(dx, dy));
        pathing = true;
        return true;
    }

    /**
     * Returns true when collidesAt reports a collision, and only moves when it does not.
     */
    private boolean tryMoveTo(int x, int y) {
        boolean handled = collidesAt(Main.packPos(x, y));
        if (!handled) Main.moveActor(this, x, y, false);
        return handled;
    }

    /**
     * State 14: walks in walkDirection for 25 ticks as the player or 15 otherwise, then goes to
     * state 1.
     */
    private final void guard() {
        if (stateTimer == 0) walkDirection = 1;
        stepOffset = 4096;
        moveDirection(walkDirection, false, false);
        int timeout = this == Main.player ? 25 : 15;
        if (stateTimer > timeout) {
            pathing = false;
            setState((byte)1);
        }
    }

    /**
     * State 13: walks on until blocked or past 19 ticks, then stops in 0 and flags Main.roundOver.
     */
    private final void walkOut() {
        if (stateTimer == 0) walkDirection = 1;
        stepOffset = 4096;
        boolean moved = moveDirection(walkDirection, false, false);
        pathing = true;
        if (!moved || stateTimer > 19) {
            setState((byte)0);
            Main.roundOver = true;
        }
    }

    public final boolean isGuard() {
        return subtype == 3 || subtype == 4;
    }

    public final boolean isTeamMember() {
        return subtype == 1 || subtype == 0 || subtype == 2;
    }

    /**
     * Requires frames / rows to be non-zero, or the modulo throws while pathing. Example: frames
     * 12, rows 3, row 2 gives 8 plus a jitter below 4.
     */
    public final int computeFrame(int frames, int rows, int row) {
        int frame;
        // In states 16 and 17 with tool 7 active, every call advances tickCount and cycles through
        // all frames.
        if ((order == 17 || order == 16) && Main.selectedTool() == 7) {
            tickCount++;
            frame = tickCount % frames;
        } else {
            // Otherwise the row picks a block of frames / rows frames, and walking picks a frame
            // inside that block.
            int frac = frames / rows;
            frame = row * frac;
            if (pathing) {
                frame += getAnimationStep() % frac;
            } else {
                // Standing still resets tickCount so the next walk starts from the first frame of
                // the row.
                tickCount = 0;
            }
        }
        return frame;
    }

    public final int getAnimationStep() {
        return advanceTicks(Main.actorAttribute(this.type, this.subtype, 4));
    }

    /**
     * 0 is ignored, so a zero result from directionOf never clears the facing.
     */
    public final void setDirection(int d) {
        if (d == 0) return;
        // For the player, a changed direction stores each non-zero axis part in Main.lastDx and
        // lastDy.
        if (this == Main.player && d != direction) {
            int dx = Main.dirX(d);
            int dy = Main.dirY(d);
            if (dx != 0) Main.lastDx = dx;
            if (dy != 0) Main.lastDy = dy;
        }
        direction = (byte)d;
    }

    /**
     * Steps once in dir and faces dir even if blocked. waitAlign ramps stepOffset: after a move it
     * is clamped to computeSpeed and then raised by 4096 while below it; after a failed move it
     * drops by 4096 while above 4096.
     */
    public final boolean moveDirection(int dir, boolean force, boolean waitAlign) {
        if (dir == 0) return false;
        boolean moved = tryTurnAndMove(dir, force);
        if (moved) {
            pathing = true;
            if (waitAlign) {
                int spd = computeSpeed();
                // Example with speed 16384: successful steps give 4096, 8192, 12288, 16384, then
                // it stays at 16384; a failed step at 12288 drops it to 8192.
                if (stepOffset > spd) stepOffset = spd;
                if (stepOffset < spd) stepOffset += 4096;
            }
        } else if (waitAlign && stepOffset > 4096) {
            stepOffset -= 4096;
        }
        setDirection(dir);
        return moved;
    }

    /**
     * For dir values that share a bit with 5 the step runs along y; otherwise x and y are swapped
     * so the same arithmetic is reused. The probe point is the leading edge plus stepOffset. When
     * it enters a new cell, both corners are tested with isBlockedFor, and a blocked corner turns
     * the move into a sideways slide or a stop.
     */
    public final boolean tryTurnAndMove(int dir, boolean force) {
        if (force) setDirection(dir);
        // coordinates are swapped for vertical moves so the same code handles both axes
        boolean horiz = (dir & 5) != 0;
        int dx;
        int dy;
        int x;
        int y;
        int spanLen;
        int spanWid;
        int cell;
        if (horiz) {
            dx = Main.dirX(dir);
            dy = Main.dirY(dir);
            x = Main.xOf(position);
            y = Main.yOf(position);
            spanLen = getCollisionWidth();
            spanWid = getCollisionHeight();
            cell = cellY;
        } else {
            dx = Main.dirY(dir);
            dy = Main.dirX(dir);
            x = Main.yOf(position);
            y = Main.xOf(position);
            spanLen = getCollisionHeight();
            spanWid = getCollisionWidth();
            cell = cellX;
        }
        int sx = x;
        int sy = y;
        int result;
        int halfLen = spanLen >> 1;
        int halfWid = spanWid >> 1;
        // Leading edge of the body plus the step, along the movement axis.
        int forward = y + dy * (halfWid + stepOffset);
        int ax = horiz ? x : forward;
        int ay = horiz ? forward : x;
        if (!Main.isSolidAt(ax, ay)) {
            result = 0;
        } else {
            int ny = (forward < 0 ? forward - 65536 : forward) >> 16;
            if (ny != cell) {
                int left = (x - halfLen < 0 ? x - halfLen - 65536 : x - halfLen) >> 16;
                int mask = (horiz
                        ? Main.isBlockedFor(this, left, ny, x, forward, elevation, true, false)
                        : Main.isBlockedFor(this, ny, left, forward, x, elevation, true, false)) ? 1 : 0;
                int right = (x + halfLen - 1 < 0 ? x + halfLen - 1 - 65536 : x + halfLen - 1) >> 16;
                // When both corners lie in one cell, only one isBlockedFor check is made. Bit 1
                // marks the low corner blocked and bit 2 the high corner; one blocked corner picks
                // the side away from it, both give 0.
                if (mask != 0 || left != right) {
                    mask |= (horiz
                            ? Main.isBlockedFor(this, right, ny, x, forward, elevation, true, false)
                            : Main.isBlockedFor(this, ny, right, forward, x, elevation, true, false)) ? 2 : 0;
                    if (mask == 1) result = horiz ? 2 : 4;
                    else if (mask == 2) result = horiz ? 8 : 1;
                    else if (mask == 3) result = 0;
                    else result = dir;
                } else {
                    result = dir;
                }
            } else {
                result = dir;
            }
        }
        int depth;
        if (result != dir) {
            // Furthest point on the movement axis that keeps the body inside its current cell.
            // Example: cell 3, halfWid 6144, dy +1 gives 196608 + 32768 + 26624 = 256000, exactly
            // 6144 short of cell 4.
            int targetDepth = (cell << 16) + 32768 + dy * (32768 - halfWid);
            // Already at or past that edge, the unit cannot advance in dir. With force and a slide
            // direction it slides instead; otherwise the step fails.
            if (dy * (targetDepth - sy) <= 0) {
                if (force && result != 0) {
                    // Slide distance is the gap to the center along the other axis (shifted by dx
                    // times the half length), capped at computeSpeed. It is stored in stepOffset,
                    // which keeps that value afterwards.
                    int diff = ((horiz ? cellX : cellY) << 16) + 32768 + dx * (32768 - halfLen) - sx;
                    int spd = computeSpeed();
                    if (diff < 0) diff = -diff;
                    stepOffset = spd < diff ? spd : diff;
                    // The recursive call passes force false, so it cannot recurse again.
                    return tryTurnAndMove(result, false);
                }
                return false;
            }
            depth = targetDepth;
        } else {
            sx = x + dx * stepOffset;
            depth = y + dy * stepOffset;
        }
        int x2 = horiz ? sx : depth;
        int y2 = horiz ? depth : sx;
        // A collision cancels the step; the unit can also be inactive after collidesAt, and then
        // the move is skipped.
        if (collidesAt(Main.packPos(x2, y2))) return false;
        if (!active) return false;
        Main.moveActor(this, x2, y2, false);
        updateHeight();
        return true;
    }

    /**
     * Origin for projectiles, offset from position by a fixed amount per direction and farther
     * while pathing; fireAt fires from here.
     */
    public final long getFrontPosition() {
        int ox;
        int oy;
        switch (direction) {
            case 2:
                ox = 16384;
                oy = -12288;
                if (pathing) {
                    ox = 40960;
                    oy = -16384;
                }
                break;
            case 4:
                ox = -24576;
                oy = 8192;
                if (pathing) {
                    ox = -24576;
                    oy = 20480;
                }
                break;
            case 1:
                ox = 24576;
                oy = -20480;
                if (pathing) {
                    ox = 24576;
                    oy = -32768;
                }
                break;
            default:
                ox = -20480;
                oy = -12288;
                if (pathing) {
                    ox = -45056;
                    oy = -16384;
                }
                break;
        }
        return Main.addPos(position, Main.packPos(ox, oy));
    }

    /**
     * State 40: drops its target, then tries to rally; if that fails it scans away from the
     * direction handlePatrol stored in savedOrder.
     */
    private static final void handleRetreat(Unit unit) {
        unit.target = null;
        if (!tryRally(unit)) {
            unit.searching = true;
            scanArea(unit, (int)unit.savedOrder, true);
        }
    }

    /**
     * Tries three directions, starting at a random one and turning right each time, and takes the
     * first whose line reaches a passable floor; the unit then faces it and enters state 49.
     */
    private static boolean tryRally(Unit unit) {
        int dir = Main.randomDir();
        for (int i = 2; i >= 0; i--) {
            if (isPathClear(unit, unit.cellX, unit.cellY, unit.elevation, dir)) {
                unit.searching = false;
                unit.setDirection(dir);
                unit.setState((byte)49);
                return true;
            }
            dir = Main.turnRight(dir);
        }
        return false;
    }

    /**
     * Tries three directions turning one way, clockwise or counter-clockwise chosen at random,
     * starting one turn away from dir (or at a random direction when dir is 0). The first
     * unblocked one becomes the facing with state 49 or 41; if all are blocked the state is
     * unchanged.
     */
    private static void scanArea(Unit unit, int dir, boolean rally) {
        boolean cw = Main.randomInt(2) == 0;
        int d = dir != 0 ? (cw ? Main.turnRight(dir) : Main.turnLeft(dir)) : Main.randomDir();
        for (int i = 2; i >= 0; i--) {
            if (!Main.isDirectionBlocked(unit, d)) {
                unit.setDirection(d);
                unit.setState(rally ? (byte)49 : (byte)41);
                return;
            }
            d = cw ? Main.turnRight(d) : Main.turnLeft(d);
        }
    }

    /**
     * Walks cell by cell from the neighbor in dir. It fails at the map edge or a blocked cell and
     * succeeds at the first passable floor; ramps raise the tested elevation by 4096 going in
     * direction 1 and lower it going in direction 4.
     */
    private static boolean isPathClear(Unit unit, int fromX, int fromY, int elevation, int dir) {
        int dx = Main.dirX(dir);
        int dy = Main.dirY(dir);
        int x = fromX + dx;
        int y = fromY;
        int elev = elevation;
        while (true) {
            y += dy;
            if (!Main.inBounds(x, y)) return false;
            byte tile = Main.tileAt(x, y);
            if (Main.isRampTile(tile)) {
                if (dir == 1) elev += 4096;
                else if (dir == 4) elev -= 4096;
            }
            if (Main.isBlockedFor(unit, x, y, Main.toFixed(x), Main.toFixed(y), elev, true, false)) return false;
            byte floor = Main.floorAt(x, y);
            if (Main.isPassable(floor)) return true;
            x += dx;
        }
    }

    /**
     * State 41: steps in the current direction each tick with force and speed ramping, except just
     * after an ambush dodge.
     */
    private static final void handlePatrol(Unit unit) {
        if (unit.ambushTime != -1) {
            // Dodging uses a fixed 1.5 times speed with no ramp and no forced slide.
            unit.stepOffset = unit.computeSpeed() * 3 >> 1;
        }
        boolean moved = unit.moveDirection(unit.direction, unit.ambushTime == -1, unit.ambushTime == -1);
        if (unit.ambushTime != -1) {
            // Keeps dodging while moving and less than 5 ticks have passed; otherwise the dodge
            // ends.
            if (moved && Main.ticks - (long)unit.ambushTime < 5L) return;
            unit.ambushTime = -1;
        }
        // If the step itself changed the state, this tick's patrol logic stops here.
        if (unit.order != 41) return;
        if (engageAlly(unit, false, false)) return;
        // A guard that lost its quarry retries tryRally each time its step crossed a tile event.
        if (unit.searching && unit.moved && tryRally(unit)) return;
        // Blocked for more than 10 ticks: retreat in 40, with the blocked direction saved for
        // scanArea.
        if (!moved && unit.stateTimer > 10) {
            unit.setState((byte)40);
            unit.savedOrder = unit.direction;
        }
    }

    /**
     * State 43, reached after the centering in 42: engage an ally if one is in view, otherwise
     * wait a few ticks and take a new direction from the floor.
     */
    private static final void handleArrow(Unit unit) {
        if (engageAlly(unit, false, false)) return;
        // randomInt(6) is drawn anew every tick, so the wait length varies.
        if (unit.stateTimer <= Main.randomInt(6)) return;
        unit.searching = false;
        byte floor = Main.floorAt(unit.cellX, unit.cellY);
        if (floor == 17) {
            scanArea(unit, 0, true);
        } else {
            // - binds before <<, so floor 13 gives direction 1, 14 gives 2, 15 gives 4 and 16
            // gives 8.
            unit.setDirection(1 << floor - 13);
            unit.setState((byte)41);
        }
    }

    /**
     * State 44, set by alertNearby: after 8 ticks, engage an ally if one is in view, otherwise
     * restore the facing saved in savedOrder and patrol.
     */
    private static final void handleWait(Unit unit) {
        if (unit.stateTimer <= 8) return;
        if (engageAlly(unit, false, false)) return;
        unit.setDirection((byte)unit.savedOrder);
        unit.savedOrder = 0L;
        unit.setState((byte)41);
    }

    /**
     * State 45: finds the best ally, makes it the target and paths to its cell. findPath results 1
     * or 2 lead to following in 52; any other result gives up.
     */
    private static final void handleSeek(Unit unit) {
        Unit ally = findNearestAlly(unit, false);
        if (ally == null) {
            unit.setState((byte)40);
            return;
        }
        unit.target = ally;
        long pp = ally.position;
        int cx = Main.xOf(pp);
        int cy = Main.yOf(pp);
        // Converts the ally's fixed-point position to cell indices with a shift of 16, as
        // elsewhere in this class.
        int result = Main.findPath(unit, (cx < 0 ? cx - 65536 : cx) >> 16, (cy < 0 ? cy - 65536 : cy) >> 16);
        if (result == 1 || result == 2) {
            unit.setState((byte)52);
        } else {
            giveUp(unit);
        }
    }

    /**
     * Subtype 3 needs 30 ticks since its last shot and a reach of 147456; other guards need 15
     * ticks and 196608. Both also need the 245760 line-of-sight test, and success enters 46, which
     * turns and fires.
     */
    private static final boolean tryTakeAim(Unit unit, Unit other) {
        boolean foe = unit.subtype == 3;
        if (Main.ticks - unit.lastAttackTime < (foe ? 30 : 15)) {
            return false;
        }
        if (Main.closeEnough(other.position, unit.position, foe ? 147456 : 196608)
                && isInRange(unit, other.position, 245760)) {
            unit.setState((byte)46);
            return true;
        }
        return false;
    }

    /**
     * State 52: each step below can end the tick. Checks an ambush (subtype 4 only), a held ally
     * to join, a shared cell with the target and a change of best ally, then repaths or walks the
     * route and may take aim.
     */
    private static final void handleFollow(Unit unit) {
        if (unit.subtype == 4 && tryAmbush(unit)) return;
        Unit ally = findNearestAlly(unit, false);
        // An ally held in 17 makes the guard try to join the player instead.
        if (ally != null && ally.order == 17) {
            joinPlayer(unit);
            return;
        }
        // While the target stands on the guard's own cell, the rest of the tick is skipped once
        // tryStep reports no movement.
        if (isTileEmptyAt(unit)) return;
        // The best ally changed, so the guard restarts seeking with a cleared stuck timer.
        if (ally != unit.target) {
            unit.setState((byte)45);
            unit.stuckSince = -1;
            return;
        }
        // With the route used up, the guard keeps repathing while it can see the target. Out of
        // sight it counts from stuckSince and gives up after 250 ticks (subtype 3) or 330.
        if (unit.waypointIndex < 0) {
            boolean attempt = true;
            // target equals ally here, since a different ally already returned above.
            if (isInView(unit, unit.target.position, unit.elevation, true)) {
                unit.stuckSince = -1;
            } else if (unit.stuckSince != -1
                    && Main.ticks - (long)unit.stuckSince >= (unit.subtype == 3 ? 250 : 330)) {
                // Out of sight for too long: skips the path attempt and falls through to giveUp.
                attempt = false;
            } else if (unit.stuckSince == -1) {
                unit.stuckSince = (int)Main.ticks;
            }
            // findPath results 1 or 2 keep following; anything else gives up.
            if (attempt) {
                int r = Main.findPath(unit, ally.cellX, ally.cellY);
                if (r == 1 || r == 2) return;
            }
            giveUp(unit);
            return;
        }
        // stepRoute returns false only after giving up, when the target has been cleared.
        if (!stepRoute(unit)) return;
        if (tryTakeAim(unit, unit.target)) {
            unit.stuckSince = -1;
        }
        // Every 14 ticks the route is recomputed while the ally is in view, so a moving ally is
        // tracked.
        if (unit.stateTimer % 14 == 0 && isInView(unit, ally.position, unit.elevation, true)) {
            Main.findPath(unit, ally.cellX, ally.cellY);
        }
    }

    /**
     * Looks at its own cell and the four ahead for an actor found with 10 and 2 whose source is a
     * team member. On a hit it turns aside with scanArea into patrol state 41 and starts the dodge
     * timer.
     */
    private static boolean tryAmbush(Unit unit) {
        int x = unit.cellX;
        int y = unit.cellY;
        int dx = Main.dirX((int)unit.direction);
        int dy = Main.dirY((int)unit.direction);
        for (int i = 4; i >= 0; i--) {
            Projectile p;
            if ((p = (Projectile)Main.findActor(x, y, 10, 2, -1, null, -1)) != null
                    && p.source.isTeamMember()) {
                scanArea(unit, unit.direction, false);
                unit.ambushTime = (int)Main.ticks;
                return true;
            }
            x += dx;
            y += dy;
        }
        return false;
    }

    /**
     * State 53, set by alertUnitsAt: any ally in view switches to seeking; otherwise it walks the
     * route and gives up when the route is used up.
     */
    private static final void handleInvestigate(Unit unit) {
        if (findNearestAlly(unit, false) != null) {
            unit.setState((byte)45);
            unit.stuckSince = -1;
            return;
        }
        if (unit.waypointIndex < 0) {
            giveUp(unit);
            return;
        }
        stepRoute(unit);
    }

    /**
     * Advances along waypoints toward index 0. Off the waypoint cell it moves toward it; on it, it
     * either carries on straight or centers first, then moves to the next lower index. Returns
     * false only when it gave up.
     */
    private static final boolean stepRoute(Unit unit) {
        short wp = unit.waypoints[unit.waypointIndex];
        // Unpacks x from the high byte and y from the low byte; example 773 is (3 << 8) | 5, so
        // cell 3, 5.
        int wx = wp >> 8;
        int wy = wp & 255;
        if (unit.cellX != wx || unit.cellY != wy) {
            unit.moveDirection(Main.directionOf(wx - unit.cellX, wy - unit.cellY), true, true);
            // No progress this tick: lastSeen starts a 50-tick count, after which the route is
            // recomputed toward the target (state 52) or toward waypoints[0], the route's end.
            if (!unit.pathing) {
                if (unit.lastSeen == -1) {
                    unit.lastSeen = (int)Main.ticks;
                } else if (Main.ticks - (long)unit.lastSeen > 50L) {
                    unit.lastSeen = -1;
                    int tx;
                    int ty;
                    if (unit.order == 52 && unit.target != null) {
                        tx = unit.target.cellX;
                        ty = unit.target.cellY;
                    } else {
                        wp = unit.waypoints[0];
                        tx = wp >> 8;
                        ty = wp & 255;
                    }
                    // Only result 1 keeps the new route here, while other callers also accept 2.
                    int r = Main.findPath(unit, tx, ty);
                    if (r != 1) {
                        giveUp(unit);
                        return false;
                    }
                }
                // Clears pathing so the failed attempt does not animate as walking.
                unit.pathing = false;
            }
        } else {
            // When the next waypoint lies straight ahead in the current facing, it keeps moving
            // and skips centering on this cell.
            if (unit.waypointIndex > 0) {
                short prev = unit.waypoints[unit.waypointIndex - 1];
                int turnDir = Main.directionOf((prev >> 8) - wx, (prev & 255) - wy);
                if (turnDir == unit.direction) {
                    unit.moveDirection(unit.direction, false, true);
                    unit.waypointIndex--;
                    return true;
                }
            }
            // Otherwise it centers with a loose x tolerance (halfH 5) and moves on once stepToTile
            // reports no further movement.
            boolean moved = unit.stepToTile(-1, 0, 5);
            if (!moved) unit.waypointIndex--;
        }
        return true;
    }

    /**
     * Only while the player is pathing, within 245760 and in line of sight: targets the player,
     * enters 52, paths to the player's cell and stamps lastRetreatTime, which blocks fireAt for 50
     * ticks.
     */
    private static void joinPlayer(Unit unit) {
        Unit player = Main.player;
        if (!player.pathing) return;
        if (Main.closeEnough(player.position, unit.position, 245760)
                && isInRange(unit, player.position, 245760)) {
            unit.setTarget(player);
            unit.lastRetreatTime = (int)Main.ticks;
            unit.setState((byte)52);
            Main.findPath(unit, player.cellX, player.cellY);
        }
    }

    /**
     * State 46: a two-tick pause, then it faces the target and fires in 47.
     */
    private static final void handleRetarget(Unit unit) {
        if (unit.stateTimer > 1) {
            unit.setDirection(unit.directionTo(unit.target));
            unit.setState((byte)47);
        }
    }

    /**
     * State 47 fires once (subtype 3 with spread 10 and cooldown 30, others 5 and 15, aimed),
     * repaths to the target and returns to following; it leaves 47 even if fireAt spawned nothing.
     */
    private static final void handleShoot(Unit unit) {
        unit.setDirection(unit.directionTo(unit.target));
        boolean foe = unit.subtype == 3;
        fireAt(unit, unit.target, foe ? 10 : 5, foe ? 30 : 15, true);
        Main.findPath(unit, unit.target.cellX, unit.target.cellY);
        unit.setState((byte)52);
    }

    /**
     * Walks the whole actor list and alerts every guard that is idle more than 67 ticks past its
     * waitUntil, can act, lies within radius of pos and, when needLOS is set, has line of sight to
     * pos.
     */
    public static final void alertNearby(long pos, int radius, boolean needLOS) {
        Actor node = Main.actorHead();
        while (node != null) {
            if (node instanceof Unit) {
                Unit u = (Unit)node;
                if (u.isGuard() && Main.ticks - u.waitUntil > 67L
                        && Main.canAct(u) && Main.closeEnough(pos, u.position, radius)
                        && (!needLOS || isInRange(u, pos, 245760))) {
                    u.savedOrder = u.direction;
                    // Faces the guard directly toward pos, while savedOrder keeps the previous
                    // facing for handleWait.
                    u.direction = (byte)Main.directionOf(
                            Main.xOf(pos) - Main.xOf(u.position),
                            Main.yOf(pos) - Main.yOf(u.position));
                    // An ally in view sends the guard to 50; otherwise it waits in 44 and its
                    // waitUntil is reset to now with jitter.
                    boolean moved = engageAlly(u, false, true);
                    if (!moved) {
                        u.setState((byte)44);
                        u.setTimer((int)Main.ticks);
                    }
                }
            }
            node = node.next;
        }
    }

    /**
     * The current target is kept while the player is not pathing. Otherwise the visible slot unit
     * with the highest getTargetPriority wins. On a tie the higher slot index wins, because the
     * loop runs from 2 down with a strict >. With no candidate it falls back to the current
     * target.
     */
    private static Unit findNearestAlly(Unit unit, boolean extendedRange) {
        if (unit.target != null && !Main.player.pathing) return unit.target;
        Unit best = null;
        int bestPriority = Integer.MIN_VALUE;
        for (int i = 2; i >= 0; i--) {
            Unit candidate;
            if ((candidate = Main.slots[i]) != null) {
                int candidatePriority = candidate.getTargetPriority();
                if (candidatePriority > bestPriority
                        && isInView(unit, candidate.position, candidate.elevation, extendedRange)) {
                    best = candidate;
                    bestPriority = candidatePriority;
                }
            }
        }
        return best != null ? best : unit.target;
    }

    /**
     * In range means within 245760 with an unblocked line. Unless extendedRange is set, the angle
     * to pos must also be under 70 degrees from the facing, a 140-degree cone.
     */
    private static boolean isInView(Unit unit, long pos, int elev, boolean extendedRange) {
        if (!isInRange(unit, pos, 245760)) return false;
        if (extendedRange) return true;
        int diff = Main.absFixed(
                Main.angleOf(Main.vectorBetween(pos, unit.position))
                - Main.dirAngle((int)unit.direction));
        // Folds the difference into 0 to 180; example: 300 becomes 60, which is inside the cone.
        if (diff > 180) diff = 360 - diff;
        return diff < 70;
    }

    /**
     * Distance test through Main.nearBy first, then the sampled line test from the unit's own
     * elevation.
     */
    private static boolean isInRange(Unit unit, long pos, int maxDist) {
        long pp1 = unit.position;
        int x2 = Main.xOf(pos);
        int y2 = Main.yOf(pos);
        int x1 = Main.xOf(pp1);
        int y1 = Main.yOf(pp1);
        if (!Main.nearBy(x1, y1, x2, y2, maxDist)) return false;
        return !isLineBlocked(unit.elevation, x1, y1, x2, y2);
    }

    /**
     * Samples the segment at evenly spaced points and reports a block at the first blocked tile or
     * subtype 6 unit. Ramp tiles are not tested; they only update the elevation used for later
     * samples.
     */
    private static final boolean isLineBlocked(int elevation, int fromX, int fromY, int toX, int toY) {
        int dist = Main.max(Main.absFixed(fromX - toX), Main.absFixed(fromY - toY));
        // Example: a distance of 196608 gives 786432 / 49152 = 16 steps, so 17 samples about 12288
        // apart.
        int steps = Main.max(1, (dist << 2) / 49152);
        int dx = (toX - fromX) / steps;
        int dy = (toY - fromY) / steps;
        int elev = elevation;
        int x = fromX;
        int y = fromY;
        for (int i = steps; i >= 0; i--) {
            int ix = x < 0 ? x - 65536 : x;
            int iy = y < 0 ? y - 65536 : y;
            int cellX = ix >> 16;
            int cellY = iy >> 16;
            byte tile = Main.tileAt(cellX, cellY);
            if (Main.isRampTile(tile)) {
                elev = Main.surfaceHeight(cellX, cellY, tile, y & 65535);
            } else {
                if (Main.isBlocked(tile, cellX, cellY, x, y, elev)) {
                    return true;
                }
                Unit block = (Unit)Main.findActor(cellX, cellY, 9, 6, -1, null, -1);
                if (block != null) {
                    return true;
                }
            }
            x += dx;
            y += dy;
        }
        return false;
    }

    /**
     * Refuses during cooldown (skipped when cooldown is -1) and for 50 ticks after
     * lastRetreatTime. On a spawned projectile it stamps lastAttackTime and clears stuckSince;
     * when spawning fails nothing is stamped, so the next tick may try again.
     */
    private static Projectile fireAt(Unit unit, Unit target, int spread, int cooldown, boolean aim) {
        int now = (int)Main.ticks;
        if (cooldown != -1 && now - unit.lastAttackTime < cooldown
                || unit.lastRetreatTime != -1 && now - unit.lastRetreatTime < 50) {
            return null;
        }
        // Within 98304 of the target the shot has no random spread.
        if (Main.closeEnough(target.position, unit.position, 98304)) spread = 1;
        long front = unit.getFrontPosition();
        // Random spread is randomInt(spread) - (spread >> 1); for spread 10 that is randomInt(10)
        // - 5.
        Projectile proj = Projectile.spawn(unit, front,
                360 + Main.angleOf(Main.vectorBetween(target.position, front))
                + Main.randomInt(spread) - (spread >> 1),
                28672, aim, false);
        if (proj == null) return null;
        unit.lastAttackTime = now;
        unit.stuckSince = -1;
        return proj;
    }

    /**
     * On finding an ally it targets and faces it, entering 50 when called as an alert (fleeing) or
     * 45 otherwise.
     */
    private static boolean engageAlly(Unit unit, boolean extendedRange, boolean fleeing) {
        Unit ally = findNearestAlly(unit, extendedRange);
        if (ally != null) {
            unit.setTarget(ally);
            unit.setDirection(unit.directionTo(unit.target));
            unit.setState(fleeing ? (byte)50 : (byte)45);
            return true;
        }
        return false;
    }

    /**
     * Clears the chase and enters 48, which later turns the guard toward the player and resumes
     * patrol.
     */
    private static void giveUp(Unit unit) {
        unit.stuckSince = -1;
        unit.searching = true;
        unit.target = null;
        unit.setState((byte)48);
    }

    /**
     * Unlike alertNearby, this alerts only the first guard in list order that can act, is within
     * radius and gets findPath result 1; the route computed in that test is the one state 53 then
     * follows.
     */
    public static final void alertUnitsAt(int tx, int ty, int radius) {
        long pos = Main.posOf(tx, ty);
        Actor node = Main.actorHead();
        while (node != null) {
            if (node instanceof Unit) {
                Unit u = (Unit)node;
                if (u.isGuard() && Main.canAct(u)
                        && Main.closeEnough(pos, u.position, radius)
                        && Main.findPath(u, tx, ty) == 1) {
                    u.target = null;
                    u.setState((byte)53);
                    u.setTimer((int)Main.ticks);
                    return;
                }
            }
            node = node.next;
        }
    }

    /**
     * True when the target shares the unit's cell and tryStep toward the target's exact position
     * reports no further movement.
     */
    private static boolean isTileEmptyAt(Unit unit) {
        Actor occupier;
        if ((occupier = unit.target) != null
                && occupier.cellX == unit.cellX && occupier.cellY == unit.cellY) {
            if (!unit.tryStep(unit.direction, 0, 1, occupier.position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True whenever the target is within 688128 of pos and within 589824 line of sight of the
     * unit. It only fires (no spread, cooldown 6, not aimed) when already facing the target;
     * otherwise it just turns this call.
     */
    public static final boolean tryPursue(Unit unit, long pos, Unit target) {
        if (Main.closeEnough(pos, target.position, 688128) && isInRange(unit, target.position, 589824)) {
            int dir = unit.directionTo(target);
            if (unit.direction == dir) {
                fireAt(unit, target, 1, 6, false);
            } else {
                unit.setDirection(dir);
            }
            return true;
        }
        return false;
    }

    /**
     * target is always a team member here, so target.subtype indexes slots 0 to 2. If that slot is
     * empty the call returns true without changing anything.
     */
    private static boolean tryAttackAdjacent(Unit unit, Unit target) {
        // A unit already held cannot be taken again, and elevations must differ by less than 2457.
        if (target.order == 17) return false;
        if (Main.absFixed(unit.elevation - target.elevation) >= 2457) return false;
        if (Main.slots[target.subtype] == null) return true;
        unit.setDirection(unit.directionTo(target));
        int x = unit.cellX;
        int y = unit.cellY;
        // Releases every unit held in state 17 on the 3x3 cells around the attacker, so the new
        // target is the only one held there.
        for (int xx = x - 1; xx <= x + 1; xx++) {
            for (int yy = y - 1; yy <= y + 1; yy++) {
                Actor node = Main.actorsAtTile(xx, yy);
                while (node != null) {
                    if (node instanceof Unit) {
                        Unit other = (Unit)node;
                        if (other.order == 17) {
                            other.setState((byte)1);
                        }
                    }
                    node = node.getSlotOwner();
                }
            }
        }
        // Holds the target in 17, where it stays until no guard shares its cell.
        target.setState((byte)17);
        unit.setTarget(target);
        return true;
    }

    /**
     * Puts the unit into the empty slot matching its subtype and plays that slot's sound; returns
     * false when the slot is taken.
     */
    private static boolean tryFlank(Unit unit) {
        byte part = unit.subtype;
        if (Main.slots[part] == null) {
            Main.playUnitSound(57 + part);
            Main.slots[part] = unit;
            return true;
        }
        return false;
    }

    /**
     * Checks the unit's own cell and the three ahead in its facing, and returns the first
     * guard-subtype unit findActor reports.
     */
    public static final Unit findGuardAhead(Unit unit) {
        byte direction = unit.direction;
        int dx = Main.dirX(direction);
        int dy = Main.dirY(direction);
        int x = unit.cellX;
        int y = unit.cellY;
        for (int i = 3; i >= 0; i--) {
            Unit u;
            if ((u = (Unit)Main.findActor(x, y, 9, -1, -1, unit, -1)) != null
                    && (u.subtype == 3 || u.subtype == 4)) {
                return u;
            }
            x += dx;
            y += dy;
        }
        return null;
    }

    /**
     * linkedUnit was set by boardLift before state 9. The player moves to state 15 and ends the
     * round on its next update.
     */
    private static void startRide(Unit unit) {
        Unit target = unit.linkedUnit;
        byte floor = Main.tileAt(target.cellX, target.cellY);
        // applyFlip gets the raised state of the carrier's tile; sendLiftBack later passes the
        // opposite.
        Main.applyFlip(Main.isRaised(floor), target, floor);
        if (unit == Main.player) unit.setState((byte)15); else unit.setState((byte)0);
        target.setState((byte)10);
        // Wakes the cells on both sides and the one at y + 1, but not the one at y - 1.
        wakeUnits(target.cellX - 1, target.cellY, target.elevation);
        wakeUnits(target.cellX + 1, target.cellY, target.elevation);
        wakeUnits(target.cellX, target.cellY + 1, target.elevation);
    }

    /**
     * Puts every team member or guard on the cell at that elevation into state 55, saving its
     * current state in savedOrder for restoring after recentering.
     */
    private static void wakeUnits(int tx, int ty, int elevation) {
        Actor node = Main.actorsAtTile(tx, ty);
        while (node != null) {
            if (node instanceof Unit) {
                Unit u = (Unit)node;
                if ((u.isTeamMember() || u.isGuard()) && u.elevation == elevation) {
                    u.savedOrder = u.order;
                    u.setState((byte)55);
                }
            }
            node = node.getSlotOwner();
        }
    }

    /**
     * liftHeight moves one step per tick toward liftGoal. Meanwhile the linked unit copies this
     * unit's elevation.
     */
    private static void moveLift(Unit unit) {
        // On arrival with a rider, the rider's starting state from attribute 3 is restored, both
        // links are cleared and the carrier waits in 12 for its cell to empty. Without a rider the
        // carrier is removed.
        if (unit.liftGoal == unit.liftHeight) {
            Unit linked = unit.linkedUnit;
            if (linked != null) {
                linked.setState((byte)Main.actorAttribute(9, linked.subtype, 3));
                linked.linkedUnit = null;
                unit.setState((byte)12);
            } else if (unit.active) {
                unit.remove();
            }
            unit.liftHeight = 0;
            unit.liftGoal = 0;
            // A pending tile is written only after the lift has arrived.
            if (unit.pendingTile != -1) {
                Main.putTile(unit.cellX, unit.cellY, unit.pendingTile, true);
                unit.pendingTile = -1;
            }
            unit.linkedUnit = null;
            // A repairing carrier shifts its tile and removes itself, even after entering 12.
            if (unit.repairing) {
                toggleLiftTile(unit);
                if (unit.active) unit.remove();
            }
        } else {
            // One step per tick, then the elevation and linked rider are updated.
            if (unit.liftGoal > unit.liftHeight) unit.liftHeight++; else unit.liftHeight--;
            unit.updateHeight();
            if (unit.linkedUnit != null) {
                unit.linkedUnit.elevation = unit.elevation;
                unit.linkedUnit.updateScreenPosition();
            }
        }
    }

    /**
     * Raised tiles drop by 2 and other tiles rise by 2; the snapshots are refreshed so they match
     * the new height.
     */
    private static void toggleLiftTile(Unit unit) {
        byte tile = Main.tileAt(unit.cellX, unit.cellY);
        int delta = Main.isRaised(tile) ? -2 : 2;
        Main.putTile(unit.cellX, unit.cellY, (byte)(tile + delta), true);
        unit.updateHeight();
        unit.lastPosition = unit.position;
        unit.lastElevation = unit.elevation;
        unit.repairing = false;
    }

    /**
     * State 11: calls applyFlip with the inverse of the tile's raised state, opposite to what
     * startRide passed.
     */
    private static void sendLiftBack(Unit unit) {
        byte tile = Main.tileAt(unit.cellX, unit.cellY);
        boolean flipped = !Main.isRaised(tile);
        Main.applyFlip(flipped, unit, tile);
    }

    /**
     * True when findActor, given this unit as its sixth argument, finds nothing on its cell; state
     * 12 waits on this before sending the carrier back.
     */
    private static boolean isTileEmpty(Unit unit) {
        return Main.findActor(unit.cellX, unit.cellY, 9, -1, -1, unit, -1) == null;
    }
}
