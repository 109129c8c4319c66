/*
 * Holds two fixed arrays of integer identifiers: five in itemIds and seven in groupIds,
 * consecutive and ascending.
 */
package com.library.res;

public final class ResourceIds
{

    public static final int[] itemIds =
    {
            2130771968, 2130771969, 2130771970, 2130771971, 2130771972
    };

    public static final int[] groupIds =
    {
            2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979
    };
}
