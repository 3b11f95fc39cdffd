// Constant ID tables shared across the program.
interface IdTables
{
    /**
     * Only the array references are final; element values stay writable.
     */
    static final int[] statTextIds = {234, 231, 232, 236};

    static final int[] rewardTextIds = {373, 471, 472, 473, 474, 475, 476, 477, 478};
}
