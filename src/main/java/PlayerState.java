import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Stand-in: a race car or road object (player, AI racer, traffic, pursuer, pickup), rebuilt from
// how AppFlags uses it. Units: speed in m/s 4.12 (as the car data), track position in track units
// (1024 per segment, 128 per metre), time steps in s 4.12. Types: 0 player, 1 car (aiCar,
// chaserCar), 2 pickup (pickups), 3 unused (enemyEntity), 4 pursuer (bossEntity).
// Race statistics kept in AppFlags.raceStats: 0 crashes, 1 laps done, 2 takedowns, 3 ms
// sliding, 4 ms of boost, 6 pickups, 7 overtakes (5 is AppFlags' clean-driving count).
final class PlayerState
{
    // ---- race state shared by all entities (the player's values)
    static boolean needsReset;
    static int frameCount;
    static int lastIndex = -1;
    static int speedScale = 4096;
    static int turnScale = 4096;
    static int[][] counters = new int[8][2];
    static int pursuerTimer;
    static int lap = 1;
    static int gear = 1;
    static int throttle;
    static int distance;
    static int elapsedTicks;
    static boolean finished;
    static boolean canChargeNitro;
    static int boostTimer;
    static int boostStartTick = -1;
    static int boostType = -1;
    static boolean boosting;
    static boolean bonusUnlocked;
    static byte[] data;
    static byte[][] carRecordLists;
    // Virtual opponents not drawn: [i][0] track position, [i][1] speed. Allocated by the track loader.
    static int[][] virtualRacers;

    private static boolean racing;
    private static boolean timedOut;
    private static int spawned;
    private static int virtualCount;
    private static int floatFrame = -1;
    private static final Random rnd = new Random();

    // Collision box (half length, half width of two cars) and drawn half width, in track units.
    private static final int CAR_L = 560;
    private static final int CAR_W = 440;
    private static final int HALF_W = 240;
    // Length of a camera blend into a new view, s 4.12 (0.5 s).
    static final int VIEW_BLEND = 2048;

    // ---- per entity
    boolean active;
    int type;
    int segment;
    int offset;
    int lateral;
    int speed;
    int steer;
    int lateralSpeed;
    int viewMode;
    int screenX;
    int screenY;
    int horizonTarget;
    boolean crashing;
    int crashState;
    int previousLap;
    int mode;
    int racePosition;
    int startSpeed;
    int target;
    boolean countdownActive;
    int timeLeft;
    int timedMode;
    int elapsedTime;
    int nitroState;
    boolean isAirborne;
    boolean isSkidding;
    int lastSpeed;
    int[] gearSpeeds;
    int[] speedSteps;
    short[] stats;
    int size;
    int weight;
    int health;
    byte colorIndex;
    int tier;
    int baseStat;
    int rank;
    int elapsed;

    private int pos;
    private int wait;
    private int laneTarget;
    private int skill = 100;
    private boolean touching;
    private boolean offRoad;
    private int dtLast;
    private int projScale;

    PlayerState(int type)
    {
        this.type = type;
        // 0, 60, 120 and 200 km/h until the car record is read.
        gearSpeeds = new int[] {0, 68266, 136533, 227555};
        speedSteps = new int[1];
        stats = new short[12];
    }

    // ---- static race control

    /** Clears traffic, pickups and the pursuer; keeps the racers where they are. */
    static void resetAll()
    {
        if (AppFlags.chaserCar != null) AppFlags.chaserCar.park(8192);
        if (AppFlags.gameMode == 3 && AppFlags.aiCar != null) AppFlags.aiCar.park(12288);
        if (AppFlags.bossEntity != null) AppFlags.bossEntity.active = false;
        if (AppFlags.pickups != null)
            for (int i = 0; i < AppFlags.pickups.length; i++)
                if (AppFlags.pickups[i] != null) AppFlags.pickups[i].park(8192 + i * 12288);
    }

    static void startRace()
    {
        if (needsReset) initRace();
        racing = true;
        PlayerState p = AppFlags.player;
        if (p.startSpeed > 0) p.speed = p.startSpeed;
        if (AppFlags.gameMode == 5)
        {
            p.countdownActive = true;
            p.timeLeft = 30000;
        }
    }

    /** Countdown tick: nothing moves. */
    static void updateCountdown(int dt)
    {
        if (needsReset) initRace();
    }

    /** Crash: the player's car stops; counts a crash and ends the clean-driving run. */
    static void onCrash()
    {
        AppFlags.player.resetPhysics();
        resetBoost();
        AppFlags.raceStats[0]++;
        AppFlags.cleanTimerReset = true;
    }

    static void resetBoost()
    {
        boosting = false;
        boostTimer = 0;
        boostStartTick = -1;
    }

    static void resetEffects() {}

    static void triggerEffect(int id, int scale, boolean flag, int duration) {}

    static void playSpeedCue() {}

    static void playTopSpeedCue() {}

    // Runs on the first update after resetGame, once the start position is final.
    private static void initRace()
    {
        needsReset = false;
        racing = false;
        timedOut = false;
        spawned = 0;
        frameCount = 0;
        throttle = 0;
        gear = 1;
        resetBoost();
        boostType = -1;
        PlayerState p = AppFlags.player;
        if (p == null) return;
        int[] g = p.gearSpeeds;
        for (int i = 1; i < g.length; i++)
            if (g[i] <= g[i - 1]) g[i] = g[i - 1] + 4096;
        p.resetPhysics();
        p.countdownActive = false;
        p.timeLeft = 30000;
        p.elapsedTime = 0;
        p.lastSpeed = 0;
        p.offRoad = false;
        virtualCount = 0;
        PlayerState a = AppFlags.aiCar;
        int m = AppFlags.gameMode;
        int n = m == 0 || m == 2 || m == 5 ? AppFlags.opponentCount : 0;
        if (a != null)
        {
            a.racePosition = 0;
            a.wait = 12288;
            if (n > 0)
            {
                // Grid: the player starts last, 700 units behind each car ahead.
                a.resetPhysics();
                a.active = true;
                a.place(p.pos + 700);
                a.lateral = a.laneTarget = AppFlags.roadWidth / 3;
                if (virtualRacers != null) virtualCount = Math.min(n - 1, virtualRacers.length);
                for (int i = 0; i < virtualCount; i++)
                {
                    virtualRacers[i][0] = p.pos + 700 * (i + 2);
                    virtualRacers[i][1] = 0;
                }
                a.racePosition = virtualCount;
            }
        }
        resetAll();
    }

    // ---- placement

    /** Places on lap, segment, along-track offset a (may be negative) and lateral b. */
    void setPosition(int lap, int segment, int a, int b)
    {
        int len = AppFlags.segmentCount << 10;
        int p = (segment << 10) + a;
        if (len > 0)
        {
            // Lap 0 is a start position near the line; otherwise the lap nearest the player.
            int ref = lap == 0 || AppFlags.player == null ? 0 : AppFlags.player.pos;
            p += floorDiv(ref - p + (len >> 1), len) * len;
        }
        place(p);
        int w = Math.max(AppFlags.roadWidth - HALF_W, 0);
        lateral = laneTarget = Math.max(-w, Math.min(w, b));
        startSpeed = 0;
        lateralSpeed = 0;
        crashState = 0;
        touching = false;
    }

    void moveForward(int units)
    {
        advanceBy(units);
    }

    /** Puts this car dist units ahead of other, ready to race. */
    void spawnNear(PlayerState other, int dist)
    {
        resetPhysics();
        place(other.pos + dist);
        lateral = laneTarget = randomLane();
        active = true;
        if (this == AppFlags.aiCar) spawned++;
    }

    int distanceTo(PlayerState other)
    {
        return pos - other.pos;
    }

    int spawnsLeft()
    {
        return AppFlags.gameMode == 1 ? Math.max(Math.max(AppFlags.opponentCount, 1) - spawned, 0) : 0;
    }

    void resetPhysics()
    {
        speed = 0;
        lateralSpeed = 0;
        steer = 0;
        crashState = 0;
        isSkidding = false;
        isAirborne = false;
        touching = false;
    }

    /** Switches the camera to view m, blending into it over VIEW_BLEND (AppFlags.viewBlendTimer). */
    void setViewMode(int m)
    {
        viewMode = m;
        AppFlags.viewBlendTimer = VIEW_BLEND;
    }

    /** Countdown rev with the accelerator held; the car does not move. */
    void revEngine(int dt)
    {
        throttle = 4096;
    }

    // ---- driving

    /**
     * The player: auto throttle, brake 12/9, steer 13/5 and 14/7, boost 15/6/1/16/17 (FIRE, '5',
     * '0', '*', '#'; as the race help and the tutorial's nitro drill say).
     * Car record stats used: [0] top speed factor, [1] boost duration factor, [4] acceleration
     * (1/8 m/s^2), [5] steering, [6] grip, [7] braking (1/2 m/s^2), [10] boost power (2 %).
     */
    void updatePlayer(int dt)
    {
        if (needsReset) initRace();
        previousLap = lap;
        lastSpeed = speed;
        dtLast = dt;
        frameCount++;
        elapsedTicks++;
        int ms = dt * 1000 >> 12;
        if (racing && !finished) elapsedTime += ms;
        // AppFlags.raceTime, which screen 53 runs only in modes 1, 2, 3 and 6: the race time in
        // modes 0 and 5 (best times), the metres driven in mode 4 (score raceTime * 60 / 1000).
        if (AppFlags.gameMode == 0 || AppFlags.gameMode == 5) AppFlags.raceTime = elapsedTime;
        if (AppFlags.gameMode == 4) AppFlags.raceTime = distance >> 7;
        byte[] k = AppFlags.keyStates;
        boolean brake = k[12] != 0 || k[9] != 0;
        int dir = k[13] != 0 || k[5] != 0 ? -1 : k[14] != 0 || k[7] != 0 ? 1 : 0;
        throttle = brake ? 0 : 4096;

        int top = topBase();
        if ((k[15] < 0 || k[6] < 0 || k[1] < 0 || k[16] < 0 || k[17] < 0)
                && !boosting && AppFlags.boostEnergy >= 1024)
        {
            boosting = true;
            boostType = 0;
            boostStartTick = AppFlags.frameCounter;
        }
        if (boosting)
        {
            top += top / 50 * (stats[10] > 0 ? stats[10] : 15);
            int drain = 1365 * 4096 / (stats[1] > 0 ? stats[1] : 4096);
            AppFlags.boostEnergy -= drain * dt >> 12;
            AppFlags.raceStats[4] += ms;
            if (AppFlags.boostEnergy <= 0)
            {
                AppFlags.boostEnergy = 0;
                boosting = false;
                boostType = -1;
            }
            boostTimer = boosting ? (AppFlags.boostEnergy << 12) / drain : 0;
        }
        if (offRoad) top = top * 45 / 100;

        // Acceleration falls off toward the top speed.
        int acc = (stats[4] > 0 ? stats[4] : 32) << 9;
        if (boosting) acc += acc >> 1;
        int frac = Math.min((speed << 8) / top, 256);
        if (speed > top)
            speed -= Math.min(speed - top, 24576 * dt >> 12);
        else if (brake)
            speed -= ((stats[7] > 0 ? stats[7] : 28) << 11) * dt >> 12;
        else
            speed = Math.min(top, speed + (acc * (2560 - 7 * frac) / 2560 * dt >> 12));
        if (speed < 0) speed = 0;
        int g = 1;
        while (g < gearSpeeds.length - 1 && speed >= gearSpeeds[g]) g++;
        gear = g;

        // Steering (1.5 road half widths a second at steering 30), weaker at low speed. Curves
        // (segmentTurns > 0 = left) push outward with the square of the speed, less with more grip; at
        // top speed in a 6-degree bend about 70 % of the full steering.
        steer = dir;
        int rate = steerRate();
        int drift = 0;
        if (AppFlags.segmentCount > 0)
        {
            int f = Math.min((speed << 8) / topBase(), 256);
            drift = (rate * AppFlags.segmentTurns[segment] / 57 * (f * f >> 8) >> 8)
                    * 60 / ((stats[6] > 0 ? stats[6] : 30) + 30);
        }
        rate = rate * Math.min(speed, 40960) / 40960;
        lateralSpeed = dir * rate + drift;
        lateral += lateralSpeed * dt >> 12;

        isSkidding = dir != 0 && speed > top * 6 / 10;
        if (isSkidding) AppFlags.raceStats[3] += ms;
        // The nitro gauge charges while AppFlags allows it, faster when skidding.
        if (canChargeNitro && !boosting && speed > 0)
        {
            int charge = (isSkidding ? 700 : 180) * AppFlags.energyRate >> 12;
            AppFlags.boostEnergy = Math.min(4096, AppFlags.boostEnergy + (charge * dt >> 12));
        }
        canChargeNitro = false;

        // Mode 5: the clock runs while the player is last; at 0 the player is out.
        if (countdownActive && racing && !finished)
        {
            if (AppFlags.racePlace >= AppFlags.opponentCount) timeLeft -= ms;
            if (timeLeft <= 0)
            {
                timeLeft = 0;
                timedOut = true;
                finished = true;
                lap = AppFlags.lapCount + 1;
            }
        }
    }

    /** The visible racer (modes 0, 2, 5), the rival to catch (mode 1) or traffic (mode 3). */
    void updateAi(int dt)
    {
        int m = AppFlags.gameMode;
        if (m == 3)
            traffic(dt);
        else if (m == 1)
            rival(dt);
        else if (m == 0 || m == 2 || m == 5)
            racers(dt);
    }

    void updateChaser(int dt)
    {
        traffic(dt);
    }

    /** Mode 6: the pursuer appears behind the player 8 s after the start; contact means caught. */
    void updatePursuer(int dt)
    {
        PlayerState p = AppFlags.player;
        if (AppFlags.gameMode != 6 || !racing || AppFlags.crashed) return;
        if (!active)
        {
            if ((pursuerTimer += dt) < 32768) return;
            resetPhysics();
            place(p.pos - 4096);
            lateral = p.lateral;
            speed = p.speed;
            active = true;
            return;
        }
        int gap = p.pos - pos;
        laneTarget = p.lateral;
        drive(dt, gap > 6144 ? p.topBase() / 100 * 125 : p.speed + 12288);
        move(dt);
        if (gap < -1024)
        {
            // Never runs ahead: drops back behind the player.
            place(p.pos - 2048);
            speed = p.speed >> 1;
        }
        gap = p.pos - pos;
        int lat = lateral - p.lateral;
        if (gap < CAR_L && gap > -CAR_L && lat < CAR_W && lat > -CAR_W) AppFlags.startCrash();
    }

    /** Pickups (type 2): appear ahead of the player, vanish once passed. */
    void updatePickup(int dt)
    {
        PlayerState p = AppFlags.player;
        if (!live() || AppFlags.crashed || p == null) return;
        if (active)
        {
            if (pos - p.pos < -1024) park(12288 + rnd(16384));
        }
        else if ((wait -= dt) <= 0)
        {
            place(p.pos + 6144 + rnd(1024));
            lateral = laneTarget = randomLane();
            active = true;
        }
    }

    void move(int dt)
    {
        if (active) advanceBy((speed >> 5) * dt >> 12);
    }

    // ---- collisions

    /**
     * Player: road edges (lanes closed by segmentFlags), walls from roadsideFlags (0x80 with bit 0
     * left / bit 1 right, 0xC0 tunnel) or, without a wall, a barrier half a road width past the
     * edge. Other cars: stay on the road.
     */
    void checkCollisions()
    {
        if (!active || AppFlags.segmentCount <= 0) return;
        int rw = AppFlags.roadWidth;
        int lw = 2 * rw / Math.max(AppFlags.laneCount, 1);
        int sf = AppFlags.segmentFlags[segment];
        int left = -rw + (sf >> 2 & 3) * lw;
        int right = Math.max(left, rw - (sf >> 4 & 3) * lw);
        if (type != 0)
        {
            lateral = Math.max(left + HALF_W, Math.min(right - HALF_W, lateral));
            return;
        }
        crashing = AppFlags.crashed;
        int wallKind = AppFlags.roadsideFlags[segment] & 0xc0;
        boolean wallL = wallKind == 0xc0 || wallKind == 0x80 && (AppFlags.roadsideFlags[segment] & 1) != 0;
        boolean wallR = wallKind == 0xc0 || wallKind == 0x80 && (AppFlags.roadsideFlags[segment] & 2) != 0;
        int lo = wallL ? left + HALF_W : left - (rw >> 1);
        int hi = wallR ? right - HALF_W : right + (rw >> 1);
        offRoad = lateral < left || lateral > right;
        if (lateral >= lo && lateral <= hi) return;
        // Steering into the barrier above 25 m/s crashes; otherwise the car scrapes along it.
        boolean into = lateral < lo ? steer < 0 : steer > 0;
        lateral = Math.max(lo, Math.min(hi, lateral));
        lateralSpeed = 0;
        AppFlags.cleanTimerReset = true;
        if (into && speed > 102400)
            AppFlags.startCrash();
        else
            speed -= (speed >> 11) * dtLast >> 12;
    }

    /** Contact of this car or pickup with the player. */
    void resolveCollision()
    {
        PlayerState p = AppFlags.player;
        if (!active || p.crashing || AppFlags.crashed) return;
        int d = pos - p.pos;
        int lat = lateral - p.lateral;
        if (type == 2)
        {
            if (d < 420 && d > -420 && lat < 360 && lat > -360)
            {
                park(12288 + rnd(16384));
                AppFlags.raceStats[6]++;
                AppFlags.onPlayerHit(this, 1);
            }
            return;
        }
        if (d >= CAR_L || d <= -CAR_L || lat >= CAR_W || lat <= -CAR_W || crashState != 0)
        {
            touching = false;
            return;
        }
        boolean rear = d > CAR_L / 2 || d < -CAR_L / 2;
        int closing = p.speed - speed; // before the rear car is slowed down below
        if (rear)
        {
            // The rear car cannot pass through.
            if (d > 0)
                p.speed = Math.min(p.speed, speed);
            else
                speed = Math.min(speed, p.speed);
        }
        else
        {
            lateral = laneTarget = p.lateral + (lat < 0 ? -CAR_W : CAR_W);
        }
        if (touching) return;
        touching = true;
        int kind = 1;
        if (rear && d > 0 && (closing > 20480 || boosting))
            kind = 0;
        else if (rear && d < 0)
            kind = 3;
        else if (!rear && p.speed > 61440 && (lat > 0 ? p.lateralSpeed : -p.lateralSpeed) > p.steerRate() / 2)
            kind = 0;
        if (kind == 0)
        {
            // Takedown: this car is wrecked for 2 s.
            crashState = 1;
            wait = 8192;
            speed /= 3;
            AppFlags.raceStats[2]++;
        }
        AppFlags.onPlayerHit(this, kind);
    }

    // ---- drawing

    /** Projects into band lane (renderTrack's band arrays) and caches the screen anchor. */
    boolean isVisible(int band)
    {
        int o = offset;
        int z = AppFlags.projWorldDepth[band] + (AppFlags.projStepDepth[band] * o >> 12);
        if (z < 500) return false;
        int x = AppFlags.projX[band] + (AppFlags.projStepX[band] * o >> 12) + lateral;
        int y = AppFlags.projWorldY[band] + (AppFlags.projStepY[band] * o >> 12);
        projScale = (AppFlags.focalLength << 12) / z;
        screenX = 120 + (x * projScale >> 12);
        screenY = AppFlags.horizon - ((y - 240) * projScale >> 12);
        return screenX > -120 && screenX < 360 && screenY > 0 && screenY < 440;
    }

    void drawBack()
    {
        int w = HALF_W * projScale >> 12;
        Graphics g = AppFlags.graphics;
        g.setColor(0x202020);
        g.fillRect(screenX - w - 1, screenY - 2, 2 * w + 2, 4);
    }

    /** A filled car (or crate) shape; the player's car sprite on top. */
    void drawFront()
    {
        Graphics g = AppFlags.graphics;
        int s = projScale;
        int x = screenX;
        int y = screenY;
        int w = Math.max(HALF_W * s >> 12, 2);
        int h = Math.max((type == 2 ? 200 : 180) * s >> 12, 2);
        if (type == 2)
        {
            g.setColor(0xffc000);
            g.fillRect(x - w / 2, y - h, w, h);
            g.setColor(0x604000);
            g.fillRect(x - w / 2, y - h * 2 / 3, w, Math.max(h / 5, 1));
            return;
        }
        int body = type == 0 ? 0xd02020 : type == 4 ? 0x181818 : this == AppFlags.aiCar ? 0x2050d0 : 0xc8c8c8;
        if (crashState != 0) body = 0x505050;
        g.setColor(0x101010);
        g.fillRect(x - w - w / 8, y - h / 2, w / 4 + 1, h / 2);
        g.fillRect(x + w - w / 8, y - h / 2, w / 4 + 1, h / 2);
        g.setColor(body);
        g.fillRect(x - w, y - h, 2 * w, h - h / 6);
        g.setColor(type == 4 ? ((AppFlags.frameCounter & 4) != 0 ? 0x2040ff : 0xff2020) : 0x303848);
        g.fillRect(x - w * 3 / 4, y - h - h / 2, w * 3 / 2, h / 2);
        g.setColor(0xff2020);
        g.fillRect(x - w + 1, y - h * 3 / 4, Math.max(w / 4, 1), Math.max(h / 6, 1));
        g.fillRect(x + w - 1 - Math.max(w / 4, 1), y - h * 3 / 4, Math.max(w / 4, 1), Math.max(h / 6, 1));
        if (type != 0) return;
        Sprite carSprite = AppFlags.sprites[AppFlags.carTable[AppFlags.raceConfig[0]][2]];
        if (carSprite != null) carSprite.drawFrame(g, 0, x, y, 0);
        if (floatFrame != AppFlags.frameCounter)
        {
            floatFrame = AppFlags.frameCounter;
            AppFlags.drawFloatingTexts(x, y - 2 * h - 10);
        }
    }

    // ---- helpers

    private int steerRate()
    {
        return AppFlags.roadWidth * 3 / 2 * (stats[5] > 0 ? stats[5] : 30) / 30 * turnScale >> 12;
    }

    /** Top speed without boost: the last gear limit times stats[0] (4.12, 0 = 1.0). */
    private int topBase()
    {
        int t = gearSpeeds[gearSpeeds.length - 1];
        if (stats[0] > 0) t = t * stats[0] >> 12;
        return t > 8192 ? t : 227555;
    }

    // The visible racer keeps near the player; the others are positions in virtualRacers.
    private void racers(int dt)
    {
        PlayerState p = AppFlags.player;
        int top = p.topBase() / 100;
        if (racing)
        {
            if (active)
            {
                int gap = pos - p.pos;
                drive(dt, top * (gap < -2048 ? 100 : gap > 6144 ? 80 : 90));
            }
            // Mode 2 drops the rearmost opponent whenever a period removes a place.
            while (virtualCount > 0 && virtualCount + 1 > AppFlags.opponentCount)
            {
                int last = 0;
                for (int i = 1; i < virtualCount; i++)
                    if (virtualRacers[i][0] < virtualRacers[last][0]) last = i;
                virtualCount--;
                virtualRacers[last][0] = virtualRacers[virtualCount][0];
                virtualRacers[last][1] = virtualRacers[virtualCount][1];
            }
            for (int i = 0; i < virtualCount; i++)
            {
                int[] r = virtualRacers[i];
                int t = curve(top * (80 + 14 * (i + 1) / virtualCount), r[0] >> 10);
                r[1] += Math.max(Math.min(t - r[1], 12288 * dt >> 12), -(12288 * dt >> 12));
                r[0] += (r[1] >> 5) * dt >> 12;
            }
        }
        if (finished) return;
        int n = 0;
        for (int i = 0; i < virtualCount; i++)
            if (virtualRacers[i][0] > p.pos) n++;
        if (timedOut) n = Math.max(AppFlags.opponentCount, 3);
        if (n < racePosition) AppFlags.raceStats[7] += racePosition - n;
        racePosition = n;
    }

    // Mode 1: each rival appears 20 segments ahead (the first one from updateGame at lap 2) and
    // is gone once the player is 2 segments past it.
    private void rival(int dt)
    {
        PlayerState p = AppFlags.player;
        racePosition = 0;
        if (active)
        {
            if (pos - p.pos < -2048)
            {
                park(8192);
                AppFlags.raceStats[7]++;
            }
            else
                drive(dt, p.topBase() / 100 * 80);
        }
        else if (racing && spawned > 0 && spawnsLeft() > 0 && (wait -= dt) <= 0)
        {
            spawnNear(p, 20 << 10);
            mode = 2;
            speed = p.speed;
        }
    }

    // Slow traffic ahead of the player; taken off once 3 segments behind.
    private void traffic(int dt)
    {
        PlayerState p = AppFlags.player;
        if (!live() || p == null) return;
        if (active)
        {
            if (pos - p.pos < -3072)
            {
                park(8192 + rnd(12288));
                AppFlags.raceStats[7]++;
            }
            else
                drive(dt, p.topBase() / 100 * skill);
        }
        else if ((wait -= dt) <= 0)
        {
            resetPhysics();
            skill = 45 + rnd(25);
            place(p.pos + 6144 + rnd(1024));
            lateral = laneTarget = randomLane();
            speed = p.topBase() / 100 * skill;
            active = true;
        }
    }

    // AI speed and lane keeping; a wrecked car brakes for its wait time.
    private void drive(int dt, int t)
    {
        if (crashState != 0)
        {
            speed = Math.max(speed - (40960 * dt >> 12), 0);
            if ((wait -= dt) <= 0) crashState = 0;
        }
        else
        {
            t = (curve(t, segment) >> 4) * speedScale >> 8;
            int step = 12288 * dt >> 12;
            speed += Math.max(Math.min(t - speed, step), -step);
        }
        int step = AppFlags.roadWidth * 2 / 3 * dt >> 12;
        lateral += Math.max(Math.min(laneTarget - lateral, step), -step);
    }

    // Speed t reduced in a curve, by up to half.
    private static int curve(int t, int seg)
    {
        int w = AppFlags.segmentCount;
        if (w <= 0) return t;
        int a = Math.abs(AppFlags.segmentTurns[(seg % w + w) % w]);
        return t - t / 200 * Math.min(a, 100);
    }

    private void park(int delay)
    {
        active = false;
        wait = delay;
        touching = false;
    }

    // Moves along the track; the player's move also adds distance, laps and the scenery angles.
    private void advanceBy(int d)
    {
        int old = pos;
        place(pos + d);
        if (type != 0 || AppFlags.segmentCount <= 0) return;
        int w = AppFlags.segmentCount;
        for (int s = old >> 10; s < pos >> 10; s++)
        {
            int seg = (s % w + w) % w;
            AppFlags.trackHeading += AppFlags.segmentTurns[seg];
            AppFlags.trackElevation += AppFlags.segmentSlopes[seg];
        }
        if (d > 0) distance += d;
        int l = floorDiv(pos, w << 10) + 1;
        if (l > lap)
        {
            lap = l;
            AppFlags.raceStats[1] = l - 1;
        }
        if (lap > AppFlags.lapCount && !finished) finished = true;
    }

    private void place(int p)
    {
        pos = p;
        int len = AppFlags.segmentCount << 10;
        if (len <= 0)
        {
            segment = 0;
            offset = 0;
            return;
        }
        int r = p % len;
        if (r < 0) r += len;
        segment = r >> 10;
        offset = r & 1023;
    }

    private static int floorDiv(int a, int b)
    {
        int q = a / b;
        return a % b != 0 && a < 0 ? q - 1 : q;
    }

    // Centre of a random lane.
    private static int randomLane()
    {
        int n = Math.max(AppFlags.laneCount, 1);
        int lw = 2 * AppFlags.roadWidth / n;
        return -AppFlags.roadWidth + lw * rnd(n) + lw / 2;
    }

    private static int rnd(int n)
    {
        return n > 0 ? (rnd.nextInt() >>> 1) % n : 0;
    }

    private static boolean live()
    {
        return racing || AppFlags.gameMode == 7;
    }
}
