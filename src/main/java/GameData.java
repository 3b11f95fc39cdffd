// Stand-in: small garage tables; the values are guesses fitted to how the menus use them.
final class GameData
{
    // Text ids of the garage menu: car dealer, upgrades, career.
    static final int[] garageMenuTextIds = {187, 191, 189};
    // Frames of sprite 25 drawn beside those entries.
    static final int[] garageMenuIconFrames = {91, 92, 93};
    // Win bonus per raceConfig[3]; a mode-1 win pays twice this.
    static final int[] winBonus = {500, 1000, 1500};
}
