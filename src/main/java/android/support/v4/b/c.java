package android.support.v4.b;

public final class c
{

    // Whether we have garbage to compact out.
    private boolean b = false;

    // Sorted keys and their values. If b is true then
    // we have deleted values that must be compacted out before
    // performing other operations.
    private int[] c;

    private Object[] d;

    // A placeholder for deleted values that we need to remove in c().  We know
    // it must be distinct from any other legitimate object that the user might
    // store in this array.
    private static final Object a = new Object();

    // The current number of elements in this array.
    private int e;

    /**
     * Creates a new array containing no mappings.
     */
    public c()
    {

        this((byte) 0);
    }

    private c(final byte ignored)
    {

        // The starting capacity is e(10), which is 13.
        final int initialCapacity = e(10);
        this.c = new int[initialCapacity];
        this.d = new Object[initialCapacity];
        this.e = 0;
    }

    /**
     * Binary search over the first size keys. Returns the index of value, or the bitwise
     * complement of its insertion point when absent, so a negative result still says where the key
     * belongs. For keys {2, 5, 9} and value 6 it returns ~2, which is -3.
     */
    private static int a(final int[] array, final int size,
            final int value)
    {

        int lo = -1;
        int hi = size;

        while (hi - lo > 1)
        {
            final int mid = (hi + lo) / 2;

            if (array[mid] < value)
            {
                lo = mid;
            }
            else
            {
                hi = mid;
            }
        }

        if (hi == size)
        {
            hi = ~size;
        }
        else if (array[hi] != value)
        {
            hi = ~hi;
        }
        return hi;
    }

    /**
     * Compacts the arrays by removing the entries that are marked deleted.
     */
    private void c()
    {

        final int n = this.e;
        int o = 0;
        final int[] keys = this.c;
        final Object[] values = this.d;

        // Live entries slide down in their existing order, so the keys stay sorted.
        for (int i = 0; i < n; i++)
        {
            final Object val = values[i];

            if (val != a)
            {
                if (i != o)
                {
                    keys[o] = keys[i];
                    values[o] = val;
                }

                o++;
            }
        }

        this.b = false;
        this.e = o;
    }

    /**
     * Given the desired capacity for an array, compute the next larger power of
     * 2 (to avoid wasting space) that will fit in the array.
     * 
     * @param need how many elements we actually need
     * @return Returns a value at least as large as <var>need</var>, rounded
     *         upwards to something that seems convenient
     */
    private static int e(final int need)
    {

        // Scales need by four and rounds up to the next (1 << size) - 12. For need 10, want is 40;
        // 64 - 12 = 52 is the first fit, giving 13. If no size below 32 fits, need comes back
        // unchanged.
        int want = need * 4;
        int size;

        for (size = 4; size < 32; size++)
        {
            if (want <= (1 << size) - 12)
            {
                want = (1 << size) - 12;
                break;
            }
        }

        return want / 4;
    }

    /**
     * Returns the number of key-value mappings that this array currently
     * stores.
     * 
     * @return the number of key-value mappings in the array
     */
    public final int a()
    {

        if (this.b)
        {
            this.c();
        }

        return this.e;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code> if no
     * such mapping has been made.
     * 
     * @param key the key to be searched for
     * @return null, or if there's an object that maps to that key, return it.
     */
    public final Object a(final int key)
    {

        // Deleted entries keep their keys in place, so the search works before compaction. A hit
        // on a deleted slot reads as absent.
        final int i = a(this.c, this.e, key);
        return i >= 0 && this.d[i] != a ? this.d[i] : null;
    }

    /**
     * Adds a mapping from the specified key to the specified value, replacing
     * the previous mapping from the specified key if there was one.
     * 
     * @param key the key mapping to create
     * @param value the value mapping to create
     */
    public final void a(final int key, final Object value)
    {

        int i = a(this.c, this.e, key);

        if (i >= 0)
        {
            this.d[i] = value;
        }
        else
        {
            i = ~i;

            // A deleted slot at the insertion point lies between the smaller and larger
            // neighbours, so reusing it keeps the keys sorted without shifting anything.
            if (i < this.e && this.d[i] == a)
            {
                this.c[i] = key;
                this.d[i] = value;
            }
            else
            {
                // Compaction waits until the arrays are full and garbage exists. It moves entries,
                // so the insertion point is searched again.
                if (this.b && this.e >= this.c.length)
                {
                    this.c();

                    // Search again because indices may have changed.
                    i = ~a(this.c, this.e, key);
                }

                if (this.e >= this.c.length)
                {
                    final int n = e(this.e + 1);
                    final int[] nkeys = new int[n];
                    final Object[] nvalues = new Object[n];

                    // The old arrays are full here, so copying them whole keeps every entry at its
                    // index.
                    System.arraycopy(this.c, 0, nkeys, 0, this.c.length);
                    System.arraycopy(this.d, 0, nvalues, 0, this.d.length);

                    this.c = nkeys;
                    this.d = nvalues;
                }

                // Shifts the tail right by one to open slot i. This is skipped when inserting at
                // the end.
                if (this.e - i != 0)
                {
                    System.arraycopy(this.c, i, this.c, i + 1, this.e - i);
                    System.arraycopy(this.d, i, this.d, i + 1, this.e - i);
                }

                this.c[i] = key;
                this.d[i] = value;
                this.e++;
            }
        }
    }

    /**
     * Removes all key-value mappings from this array.
     */
    public final void b()
    {

        final int n = this.e;
        final Object[] values = this.d;

        for (int i = 0; i < n; i++)
        {
            // Values are nulled so the array drops its references to them. Keys are left as they
            // are, since the size is reset to 0.
            values[i] = null;
        }

        this.e = 0;
        this.b = false;
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     * 
     * @param key the key to remove
     */
    public final void b(final int key)
    {

        final int i = a(this.c, this.e, key);

        if (i >= 0 && this.d[i] != a)
        {
            // Removal only marks the slot. The arrays are compacted later, when the size or an
            // index is asked for, or when an insert finds them full.
            this.d[i] = a;
            this.b = true;
        }
    }

    /**
     * Given an index in the range <code>0...a()-1</code>, returns the key
     * from the <code>index</code>th key-value mapping that this array
     * stores.
     * 
     * <p>
     * The keys corresponding to indices in ascending order are guaranteed to be
     * in ascending order, e.g., <code>c(0)</code> will return the smallest
     * key and <code>c(a()-1)</code> will return the largest key.
     * </p>
     * 
     * @param index the 0th .. a()-1 index
     * @return the index'th key in the key/value list
     */
    public final int c(final int index)
    {

        // Compacting first makes index count only live entries.
        if (this.b)
        {
            this.c();
        }

        return this.c[index];
    }

    /**
     * Given an index in the range <code>0...a()-1</code>, returns the
     * value from the <code>index</code>th key-value mapping that this array
     * stores.
     * 
     * <p>
     * The values corresponding to indices in ascending order are guaranteed to
     * be associated with keys in ascending order, e.g., d(0) will return
     * the value associated with the smallest key and d(a()-1) will
     * return the value associated with the largest key.
     * </p>
     * 
     * @param index the 0th .. a()-1 index
     * @return the value associated with the index'th element (in key/value
     *         order)
     */
    public final Object d(final int index)
    {

        if (this.b)
        {
            this.c();
        }

        return this.d[index];
    }
}
