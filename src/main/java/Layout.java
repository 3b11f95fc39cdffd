// Stand-in: screen geometry for the fixed 240x320 screen. Values are reconstructed from how the
// game uses them; only the scales, headerHeight, menuTextX, menuY, dialogX/W and the stats
// columns are well supported, the rest are fitted to the drawing code.
final class Layout
{
    // Scale from the 240x320 base; all other values are already in base pixels.
    static final float scaleX = 1.0F;
    static final float scaleY = 1.0F;

    // Height of the header band at the top of the main menu.
    static final int headerHeight = 43;
    // X of the main-menu labels.
    static final int menuTextX = 55;

    // Menu / list / help box and its rounded border.
    static final int menuX = 20;
    static final int menuY = 50;
    static final int menuW = 200;
    static final int menuH = 185;
    static final int menuInnerX = 28;
    static final int menuInnerY = 56;
    static final int menuInnerW = 184;
    static final int menuInnerH = 173;

    // Car card and stage map panels.
    static final int panelLeft = 20;
    static final int panelWidth = 200;
    static final int mapPanelHeight = 85;
    // Car detail panel.
    static final int detailPanelHeight = 185;
    static final int cardPanelHeight = 185;
    static final int summaryPanelHeight = 185;

    // Help screen: backdrop under the title bar and the page counter.
    static final int titleH = 50;
    static final int pageCounterY = 210;

    // Dialog box x and width.
    static final int dialogX = 30;
    static final int dialogW = 180;

    // Extras list: labels and the selection bar.
    static final int listX = 55;
    static final int listY = 60;
    static final int listSpacing = 22;
    static final int listHighlightX = 30;
    static final int listHighlightY = 70;
    static final int listHighlightW = 180;
    static final int listHighlightH = 20;

    // Credits box, its scrolling window and the text start positions.
    static final int creditsX = 20;
    static final int creditsY = 53;
    static final int creditsW = 200;
    static final int creditsH = 185;
    static final int creditsInnerX = 28;
    static final int creditsInnerY = 59;
    static final int creditsInnerW = 184;
    static final int creditsInnerH = 173;
    static final int creditsClipX = 24;
    static final int creditsClipY = 75;
    static final int creditsClipW = 192;
    static final int creditsClipH = 148;
    static final int creditsFillX = creditsClipX;
    static final int creditsFillW = creditsClipW;
    static final int creditsTextWidth = 180;
    static final int creditsTopAnchorY = creditsClipY + creditsClipH;
    static final int creditsBottomAnchorY = creditsClipY;
    // Credits lines are wrapped to totalWidth - creditsWrapMargin.
    static final int totalWidth = 240;
    static final int creditsWrapMargin = 60;

    // Stats screen.
    static final int statsBoxX = 5;
    static final int statsBoxY = 35;
    static final int statsBoxW = 230;
    static final int statsBoxH = 215;
    static final int statsInnerX = 9;
    static final int statsInnerY = 39;
    static final int statsInnerW = 221;
    static final int statsInnerH = 207;
    static final int statsColumnX = 70;
    static final int statsColumnStep = 50;
    static final int statsLabelY = 145;
    static final int statsRowY = 165;
    static final int statsBadgeY = 185;
    static final int statsRow2Y = 195;
    static final int statsBadgeOffset = 0;
    static final int statsIconX = 94;
    static final int statsIconY = 98;
    static final int statsCostX = 115;
}
