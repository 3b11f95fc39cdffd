// Stand-in: only its length is used (size of the garage menu marker slots).
final class Catalog
{
    static final int[] markerSlots = new int[4];
}
