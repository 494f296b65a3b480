// Stand-in for Flutter's accessibility StringAttribute: a range (a to b) of a given kind (c).
package io.flutter.view;

public class l_2 {
    public enum Kind { SPELLOUT, LOCALE }

    public int a;
    public int b;
    public Kind c;
}
