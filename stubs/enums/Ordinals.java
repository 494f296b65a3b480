// Stand-in for the ordinal lookup of an enum-switch map.
package enums;

public final class Ordinals {
    public static int ordinalOf(Enum<?> value) {
        return value.ordinal();
    }
}
