// Stand-in for Flutter's accessibility LocaleStringAttribute: a range with a language tag (d).
package io.flutter.view;

public class j_2 extends l_2 {
    public String d;
}
