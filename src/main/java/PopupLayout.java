// Stand-in: geometry of the tutorial hint box (values fitted to the drawing code).
final class PopupLayout
{
    static final int boxX = 30;
    static final int boxY = 70;
    static final int boxWidth = 180;
    static final int boxHeight = 175;
    // Wrap width of the hint text; the footer line is wrapped to textWidth + 30.
    static final int textWidth = 140;
    // The footer line is centred at footerY + 5.
    static final int footerY = 215;
}
