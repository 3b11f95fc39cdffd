// Byte offsets in the save record; bytes 0..438 are fixed by saveState itself.
final class SaveLayout
{
    static final int CELL_DATA = 439;        // upgradeUnlocks, 10 x 4 x 4
    static final int CARD_OWNED = 599;       // 7 x 6
    static final int CARD_KIND = 641;
    static final int CARD_KIND_LENGTH = 10;
    static final int BONUS_COUNT = 651;      // int
    static final int TOTAL_SCORE = 655;      // int
    static final int ANIM_PHASE = 659;       // int
    static final int CURSOR_Y = 663;         // int
    static final int MESSAGE = 667;          // length byte + up to 8 chars
    static final int PLAYER_STATE = 676;     // 6 bytes
    static final int DATA_FLAGS = 682;       // 4 bytes
    static final int CARD_LOCKED = 686;      // 6 x 7
    static final int LAST_KEY = 728;
    static final int CONTROL_SET = 729;
    static final int ASSETS_LOADED = 730;
    static final int ATTRACT_MODE = 731;
    static final int COLOURS = 732;          // colour of each car, 10 bytes
    static final int RECORD_SIZE = 742;
}
