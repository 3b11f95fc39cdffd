// Stand-in: small game tables. Only carStatTextIds is known; the other values are guesses.
final class GameData
{
    // Text ids of the garage menu: car dealer, upgrades, career.
    static final int[] garageMenuTextIds = {187, 191, 189};
    // Frames of sprite 25 drawn beside those entries.
    static final int[] garageMenuIconFrames = {91, 92, 93};
    // Text ids of the four car stat labels (same as IdTables.statTextIds).
    static final int[] carStatTextIds = {234, 231, 232, 236};
    // Lap bonus per raceConfig[3]; a mode-1 win pays twice this.
    static final int[] winBonus = {500, 1000, 1500};
}
