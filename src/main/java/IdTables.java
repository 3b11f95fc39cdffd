// Text ids shared across the program.
interface IdTables
{
    // Labels of the four car stats.
    static final int[] statTextIds = {234, 231, 232, 236};

    // Labels of the earnings rows on the race results screen.
    static final int[] rewardTextIds = {373, 471, 472, 473, 474, 475, 476, 477, 478};
}
