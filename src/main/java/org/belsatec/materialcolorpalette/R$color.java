/*
 * Holds 256 named int constants, one for each shade of 19 hue groups plus a black and a white
 * entry, inside a class that cannot be instantiated. Each value is a constant expression, so javac
 * copies it into every class that reads it; editing a value here only reaches callers after they
 * are recompiled. Constants are declared in ascending ASCII order of their names, and their values
 * rise strictly in that same order, so no two are equal. The sequence has gaps, so neighbouring
 * names cannot be reached by adding an offset to a value.
 */
package org.belsatec.materialcolorpalette;

/**
 * Final, and its only constructor is private, so the class is used purely through its static
 * fields and cannot be subclassed or created from outside. No method reads or changes these
 * fields, and there is no other state.
 */
public final class R$color {
    /**
     * Every value starts with the bytes 0x7f05, so all of them are positive ints. That keeps them
     * apart from zero or negative values a caller might use to mean "none". Each value can also
     * serve as a case label in a switch, because it is a compile-time constant.
     */
    public static final int md_amber_100 = 0x7f05006b;
    public static final int md_amber_200 = 0x7f05006c;
    public static final int md_amber_300 = 0x7f05006d;
    public static final int md_amber_400 = 0x7f05006e;
    /**
     * Shade names sort as text, not as numbers. "50" falls after "400" and before "500", so
     * md_amber_50 gets 0x7f05006f, between md_amber_400 (0x7f05006e) and md_amber_500
     * (0x7f050070). Code that walks shades from light to dark by value would put 50 in the middle,
     * not first.
     */
    public static final int md_amber_50 = 0x7f05006f;
    public static final int md_amber_500 = 0x7f050070;
    public static final int md_amber_600 = 0x7f050071;
    public static final int md_amber_700 = 0x7f050072;
    public static final int md_amber_800 = 0x7f050073;
    public static final int md_amber_900 = 0x7f050074;
    /**
     * The A-prefixed shades sort after every numeric shade of the same hue, because 'A' (65) sorts
     * after the digits. So md_amber_A100 is 0x7f050075, one above md_amber_900 at 0x7f050074. Each
     * hue with accents has exactly four: A100, A200, A400 and A700.
     */
    public static final int md_amber_A100 = 0x7f050075;
    public static final int md_amber_A200 = 0x7f050076;
    public static final int md_amber_A400 = 0x7f050077;
    public static final int md_amber_A700 = 0x7f050078;
    /**
     * Black has a single entry with no shade suffix, and sits between the amber and blue groups
     * because "black" sorts after "amber" and before "blue".
     */
    public static final int md_black = 0x7f050079;
    /**
     * The first gap in the sequence falls here: md_black is 0x7f050079 and md_blue_100 is
     * 0x7f05007b, so 0x7f05007a names no constant in this class. A value computed as a neighbour
     * plus one may therefore match nothing.
     */
    public static final int md_blue_100 = 0x7f05007b;
    public static final int md_blue_200 = 0x7f05007c;
    public static final int md_blue_300 = 0x7f05007d;
    public static final int md_blue_400 = 0x7f05007e;
    public static final int md_blue_50 = 0x7f05007f;
    public static final int md_blue_500 = 0x7f050080;
    public static final int md_blue_600 = 0x7f050081;
    public static final int md_blue_700 = 0x7f050082;
    public static final int md_blue_800 = 0x7f050083;
    public static final int md_blue_900 = 0x7f050084;
    public static final int md_blue_A100 = 0x7f050085;
    public static final int md_blue_A200 = 0x7f050086;
    public static final int md_blue_A400 = 0x7f050087;
    public static final int md_blue_A700 = 0x7f050088;
    /**
     * "blue_grey" sorts after "blue_A700" because lowercase 'g' (103) comes after 'A' (65). That
     * places this group right after the blue accents, with values running on without a gap from
     * 0x7f050088 to 0x7f050089.
     */
    public static final int md_blue_grey_100 = 0x7f050089;
    public static final int md_blue_grey_200 = 0x7f05008a;
    public static final int md_blue_grey_300 = 0x7f05008b;
    public static final int md_blue_grey_400 = 0x7f05008c;
    public static final int md_blue_grey_50 = 0x7f05008d;
    public static final int md_blue_grey_500 = 0x7f05008e;
    public static final int md_blue_grey_600 = 0x7f05008f;
    public static final int md_blue_grey_700 = 0x7f050090;
    public static final int md_blue_grey_800 = 0x7f050091;
    public static final int md_blue_grey_900 = 0x7f050092;
    /**
     * Brown, like blue grey and grey, stops at 900 with no accent shades. These are the only three
     * hue groups with ten entries instead of fourteen.
     */
    public static final int md_brown_100 = 0x7f050093;
    public static final int md_brown_200 = 0x7f050094;
    public static final int md_brown_300 = 0x7f050095;
    public static final int md_brown_400 = 0x7f050096;
    public static final int md_brown_50 = 0x7f050097;
    public static final int md_brown_500 = 0x7f050098;
    public static final int md_brown_600 = 0x7f050099;
    public static final int md_brown_700 = 0x7f05009a;
    public static final int md_brown_800 = 0x7f05009b;
    public static final int md_brown_900 = 0x7f05009c;
    public static final int md_cyan_100 = 0x7f05009d;
    public static final int md_cyan_200 = 0x7f05009e;
    public static final int md_cyan_300 = 0x7f05009f;
    public static final int md_cyan_400 = 0x7f0500a0;
    public static final int md_cyan_50 = 0x7f0500a1;
    public static final int md_cyan_500 = 0x7f0500a2;
    public static final int md_cyan_600 = 0x7f0500a3;
    public static final int md_cyan_700 = 0x7f0500a4;
    public static final int md_cyan_800 = 0x7f0500a5;
    public static final int md_cyan_900 = 0x7f0500a6;
    public static final int md_cyan_A100 = 0x7f0500a7;
    public static final int md_cyan_A200 = 0x7f0500a8;
    public static final int md_cyan_A400 = 0x7f0500a9;
    public static final int md_cyan_A700 = 0x7f0500aa;
    /**
     * Values skip from md_cyan_A700 at 0x7f0500aa to 0x7f0500b5 here, leaving ten unused values
     * between the two groups. Any table indexed by value minus a base must allow for such holes.
     */
    public static final int md_deep_orange_100 = 0x7f0500b5;
    public static final int md_deep_orange_200 = 0x7f0500b6;
    public static final int md_deep_orange_300 = 0x7f0500b7;
    public static final int md_deep_orange_400 = 0x7f0500b8;
    public static final int md_deep_orange_50 = 0x7f0500b9;
    public static final int md_deep_orange_500 = 0x7f0500ba;
    public static final int md_deep_orange_600 = 0x7f0500bb;
    public static final int md_deep_orange_700 = 0x7f0500bc;
    public static final int md_deep_orange_800 = 0x7f0500bd;
    public static final int md_deep_orange_900 = 0x7f0500be;
    public static final int md_deep_orange_A100 = 0x7f0500bf;
    public static final int md_deep_orange_A200 = 0x7f0500c0;
    public static final int md_deep_orange_A400 = 0x7f0500c1;
    public static final int md_deep_orange_A700 = 0x7f0500c2;
    /**
     * "deep_purple" sorts after "deep_orange", so this group follows directly, with the value
     * continuing from 0x7f0500c2 to 0x7f0500c3.
     */
    public static final int md_deep_purple_100 = 0x7f0500c3;
    public static final int md_deep_purple_200 = 0x7f0500c4;
    public static final int md_deep_purple_300 = 0x7f0500c5;
    public static final int md_deep_purple_400 = 0x7f0500c6;
    public static final int md_deep_purple_50 = 0x7f0500c7;
    public static final int md_deep_purple_500 = 0x7f0500c8;
    public static final int md_deep_purple_600 = 0x7f0500c9;
    public static final int md_deep_purple_700 = 0x7f0500ca;
    public static final int md_deep_purple_800 = 0x7f0500cb;
    public static final int md_deep_purple_900 = 0x7f0500cc;
    public static final int md_deep_purple_A100 = 0x7f0500cd;
    public static final int md_deep_purple_A200 = 0x7f0500ce;
    public static final int md_deep_purple_A400 = 0x7f0500cf;
    public static final int md_deep_purple_A700 = 0x7f0500d0;
    public static final int md_green_100 = 0x7f0500d1;
    public static final int md_green_200 = 0x7f0500d2;
    public static final int md_green_300 = 0x7f0500d3;
    public static final int md_green_400 = 0x7f0500d4;
    public static final int md_green_50 = 0x7f0500d5;
    public static final int md_green_500 = 0x7f0500d6;
    public static final int md_green_600 = 0x7f0500d7;
    public static final int md_green_700 = 0x7f0500d8;
    public static final int md_green_800 = 0x7f0500d9;
    public static final int md_green_900 = 0x7f0500da;
    public static final int md_green_A100 = 0x7f0500db;
    public static final int md_green_A200 = 0x7f0500dc;
    public static final int md_green_A400 = 0x7f0500dd;
    public static final int md_green_A700 = 0x7f0500de;
    /**
     * The grey group has ten numeric shades and no accent shades, the third such group.
     */
    public static final int md_grey_100 = 0x7f0500df;
    public static final int md_grey_200 = 0x7f0500e0;
    public static final int md_grey_300 = 0x7f0500e1;
    public static final int md_grey_400 = 0x7f0500e2;
    public static final int md_grey_50 = 0x7f0500e3;
    public static final int md_grey_500 = 0x7f0500e4;
    public static final int md_grey_600 = 0x7f0500e5;
    public static final int md_grey_700 = 0x7f0500e6;
    public static final int md_grey_800 = 0x7f0500e7;
    /**
     * A gap lies inside this group: md_grey_800 is 0x7f0500e7 but md_grey_900 is 0x7f0500e9, not
     * 0x7f0500e8. Stepping from one shade to the next by adding one fails here even within a
     * single hue.
     */
    public static final int md_grey_900 = 0x7f0500e9;
    public static final int md_indigo_100 = 0x7f0500ea;
    public static final int md_indigo_200 = 0x7f0500eb;
    public static final int md_indigo_300 = 0x7f0500ec;
    public static final int md_indigo_400 = 0x7f0500ed;
    public static final int md_indigo_50 = 0x7f0500ee;
    public static final int md_indigo_500 = 0x7f0500ef;
    public static final int md_indigo_600 = 0x7f0500f0;
    public static final int md_indigo_700 = 0x7f0500f1;
    public static final int md_indigo_800 = 0x7f0500f2;
    public static final int md_indigo_900 = 0x7f0500f3;
    public static final int md_indigo_A100 = 0x7f0500f4;
    public static final int md_indigo_A200 = 0x7f0500f5;
    public static final int md_indigo_A400 = 0x7f0500f6;
    public static final int md_indigo_A700 = 0x7f0500f7;
    /**
     * md_indigo_A700 ends at 0x7f0500f7 and this group starts at 0x7f0500fa, a gap of two values.
     */
    public static final int md_light_blue_100 = 0x7f0500fa;
    public static final int md_light_blue_200 = 0x7f0500fb;
    public static final int md_light_blue_300 = 0x7f0500fc;
    public static final int md_light_blue_400 = 0x7f0500fd;
    public static final int md_light_blue_50 = 0x7f0500fe;
    public static final int md_light_blue_500 = 0x7f0500ff;
    /**
     * The low 16 bits roll from 0x00ff to 0x0100 between shades 500 and 600 here, so code that
     * keeps only the last byte of a value would wrongly make md_light_blue_600 look smaller than
     * md_light_blue_500.
     */
    public static final int md_light_blue_600 = 0x7f050100;
    public static final int md_light_blue_700 = 0x7f050101;
    public static final int md_light_blue_800 = 0x7f050102;
    public static final int md_light_blue_900 = 0x7f050103;
    public static final int md_light_blue_A100 = 0x7f050104;
    public static final int md_light_blue_A200 = 0x7f050105;
    public static final int md_light_blue_A400 = 0x7f050106;
    public static final int md_light_blue_A700 = 0x7f050107;
    /**
     * Another gap: md_light_blue_A700 is 0x7f050107 and md_light_green_100 is 0x7f05010c, so four
     * values lie unused between the groups.
     */
    public static final int md_light_green_100 = 0x7f05010c;
    public static final int md_light_green_200 = 0x7f05010d;
    public static final int md_light_green_300 = 0x7f05010e;
    public static final int md_light_green_400 = 0x7f05010f;
    public static final int md_light_green_50 = 0x7f050110;
    public static final int md_light_green_500 = 0x7f050111;
    public static final int md_light_green_600 = 0x7f050112;
    public static final int md_light_green_700 = 0x7f050113;
    public static final int md_light_green_800 = 0x7f050114;
    public static final int md_light_green_900 = 0x7f050115;
    public static final int md_light_green_A100 = 0x7f050116;
    public static final int md_light_green_A200 = 0x7f050117;
    public static final int md_light_green_A400 = 0x7f050118;
    public static final int md_light_green_A700 = 0x7f050119;
    /**
     * Values jump from md_light_green_A700 at 0x7f050119 to 0x7f05011e for this group.
     */
    public static final int md_lime_100 = 0x7f05011e;
    public static final int md_lime_200 = 0x7f05011f;
    public static final int md_lime_300 = 0x7f050120;
    public static final int md_lime_400 = 0x7f050121;
    public static final int md_lime_50 = 0x7f050122;
    public static final int md_lime_500 = 0x7f050123;
    public static final int md_lime_600 = 0x7f050124;
    public static final int md_lime_700 = 0x7f050125;
    public static final int md_lime_800 = 0x7f050126;
    public static final int md_lime_900 = 0x7f050127;
    public static final int md_lime_A100 = 0x7f050128;
    public static final int md_lime_A200 = 0x7f050129;
    public static final int md_lime_A400 = 0x7f05012a;
    public static final int md_lime_A700 = 0x7f05012b;
    /**
     * Orange, pink, purple, red and teal run one after another with no gaps, from 0x7f05012c up to
     * md_teal_A700 at 0x7f050171.
     */
    public static final int md_orange_100 = 0x7f05012c;
    public static final int md_orange_200 = 0x7f05012d;
    public static final int md_orange_300 = 0x7f05012e;
    public static final int md_orange_400 = 0x7f05012f;
    public static final int md_orange_50 = 0x7f050130;
    public static final int md_orange_500 = 0x7f050131;
    public static final int md_orange_600 = 0x7f050132;
    public static final int md_orange_700 = 0x7f050133;
    public static final int md_orange_800 = 0x7f050134;
    public static final int md_orange_900 = 0x7f050135;
    public static final int md_orange_A100 = 0x7f050136;
    public static final int md_orange_A200 = 0x7f050137;
    public static final int md_orange_A400 = 0x7f050138;
    public static final int md_orange_A700 = 0x7f050139;
    public static final int md_pink_100 = 0x7f05013a;
    public static final int md_pink_200 = 0x7f05013b;
    public static final int md_pink_300 = 0x7f05013c;
    public static final int md_pink_400 = 0x7f05013d;
    public static final int md_pink_50 = 0x7f05013e;
    public static final int md_pink_500 = 0x7f05013f;
    public static final int md_pink_600 = 0x7f050140;
    public static final int md_pink_700 = 0x7f050141;
    public static final int md_pink_800 = 0x7f050142;
    public static final int md_pink_900 = 0x7f050143;
    public static final int md_pink_A100 = 0x7f050144;
    public static final int md_pink_A200 = 0x7f050145;
    public static final int md_pink_A400 = 0x7f050146;
    public static final int md_pink_A700 = 0x7f050147;
    public static final int md_purple_100 = 0x7f050148;
    public static final int md_purple_200 = 0x7f050149;
    public static final int md_purple_300 = 0x7f05014a;
    public static final int md_purple_400 = 0x7f05014b;
    public static final int md_purple_50 = 0x7f05014c;
    public static final int md_purple_500 = 0x7f05014d;
    public static final int md_purple_600 = 0x7f05014e;
    public static final int md_purple_700 = 0x7f05014f;
    public static final int md_purple_800 = 0x7f050150;
    public static final int md_purple_900 = 0x7f050151;
    public static final int md_purple_A100 = 0x7f050152;
    public static final int md_purple_A200 = 0x7f050153;
    public static final int md_purple_A400 = 0x7f050154;
    public static final int md_purple_A700 = 0x7f050155;
    public static final int md_red_100 = 0x7f050156;
    public static final int md_red_200 = 0x7f050157;
    public static final int md_red_300 = 0x7f050158;
    public static final int md_red_400 = 0x7f050159;
    public static final int md_red_50 = 0x7f05015a;
    public static final int md_red_500 = 0x7f05015b;
    public static final int md_red_600 = 0x7f05015c;
    public static final int md_red_700 = 0x7f05015d;
    public static final int md_red_800 = 0x7f05015e;
    public static final int md_red_900 = 0x7f05015f;
    public static final int md_red_A100 = 0x7f050160;
    public static final int md_red_A200 = 0x7f050161;
    public static final int md_red_A400 = 0x7f050162;
    public static final int md_red_A700 = 0x7f050163;
    public static final int md_teal_100 = 0x7f050164;
    public static final int md_teal_200 = 0x7f050165;
    public static final int md_teal_300 = 0x7f050166;
    public static final int md_teal_400 = 0x7f050167;
    public static final int md_teal_50 = 0x7f050168;
    public static final int md_teal_500 = 0x7f050169;
    public static final int md_teal_600 = 0x7f05016a;
    public static final int md_teal_700 = 0x7f05016b;
    public static final int md_teal_800 = 0x7f05016c;
    public static final int md_teal_900 = 0x7f05016d;
    public static final int md_teal_A100 = 0x7f05016e;
    public static final int md_teal_A200 = 0x7f05016f;
    public static final int md_teal_A400 = 0x7f050170;
    public static final int md_teal_A700 = 0x7f050171;
    /**
     * White has a single unsuffixed entry. It sorts between "teal" and "yellow" and takes the next
     * value after md_teal_A700.
     */
    public static final int md_white = 0x7f050172;
    /**
     * Values skip 0x7f050173, so yellow starts two above md_white at 0x7f050172.
     */
    public static final int md_yellow_100 = 0x7f050174;
    public static final int md_yellow_200 = 0x7f050175;
    public static final int md_yellow_300 = 0x7f050176;
    public static final int md_yellow_400 = 0x7f050177;
    public static final int md_yellow_50 = 0x7f050178;
    public static final int md_yellow_500 = 0x7f050179;
    public static final int md_yellow_600 = 0x7f05017a;
    public static final int md_yellow_700 = 0x7f05017b;
    public static final int md_yellow_800 = 0x7f05017c;
    public static final int md_yellow_900 = 0x7f05017d;
    public static final int md_yellow_A100 = 0x7f05017e;
    public static final int md_yellow_A200 = 0x7f05017f;
    public static final int md_yellow_A400 = 0x7f050180;
    /**
     * This is the highest value in the class. Across the whole range from md_amber_100 at
     * 0x7f05006b to here there are 279 possible values but only 256 constants, so the gaps noted
     * above add up to 23 unused values.
     */
    public static final int md_yellow_A700 = 0x7f050181;
    
    /**
     * Private and empty, so the class can only be used through its static fields. Nothing inside
     * the class calls it.
     */
    private R$color() {}
}
