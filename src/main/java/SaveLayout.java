// Byte offsets in the save record; bytes 0..438 are fixed by saveState itself.
final class SaveLayout
{
    static final int UPGRADE_UNLOCKS = 439;       // upgradeUnlocks, 10 x 4 x 4
    static final int EVENT_UNLOCKS = 599;         // 7 x 6
    static final int CAR_STATES = 641;
    static final int CAR_STATES_LENGTH = 10;
    static final int LEVEL_POINTS = 651;          // int
    static final int MONEY = 655;                 // int
    static final int MONEY_SPENT = 659;           // int
    static final int EVENTS_WON = 663;            // int
    static final int PLAYER_NAME = 667;           // length byte + up to 8 chars
    static final int RACE_CONFIG = 676;           // 6 bytes
    static final int UPGRADE_LEVELS = 682;        // 4 bytes
    static final int CHALLENGE_UNLOCKS = 686;     // 6 x 7
    static final int PROGRESS_MILESTONE = 728;
    static final int BONUS_SCREEN_SHOWN = 729;
    static final int TUTORIAL_OFFERED = 730;
    static final int GAME_STARTED = 731;
    static final int COLOURS = 732;               // colour of each car, 10 bytes
    static final int RECORD_SIZE = 742;
}
