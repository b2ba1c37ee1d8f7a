/* Stand-in for an outside library piece (Guava-style collection helper): small working replacement with only the members ObjectHolder calls. */
package collect;

public final class CollectionBuilder {
    /** New capacity: about 1.5 times the old one, at least minCapacity, capped at Integer.MAX_VALUE. */
    public static int expandedCapacity(int oldCapacity, int minCapacity) {
        if (minCapacity < 0) throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
        long grown = oldCapacity + (long) (oldCapacity >> 1) + 1;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(grown, minCapacity));
    }
}
