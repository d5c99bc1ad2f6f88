/*
 * Holds fixed lookup data and no behavior: a run of int position fields, attrIndex1 to
 * attrIndex398, and many int arrays of large id values, all static and read directly by other
 * code. The position fields are blank finals filled by the static block, while each array is built
 * by its own initializer; Java runs these in textual order when the class is first initialized, so
 * every position is set before the first array exists. Nothing in the code ties a position to a
 * particular array, so a caller must pair them itself and keep each position below that array's
 * length. Sets often share ids at different positions, so a position counted in one set cannot be
 * reused for another.
 */
package app.resources;

/**
 * Attribute id sets for styleables, and the positions of single attributes within those sets.
 */
public abstract class StyleableAttributes {

    /**
     * A blank final: Java requires each of these to be assigned exactly once in a static
     * initializer, so deleting its assignment below, or adding a second one, stops compilation.
     * Because it is not a constant variable, it cannot serve as a switch case label or an
     * annotation value, and the first read from another class runs this class's static
     * initialization before returning the value.
     */
    public static final int attrIndex1;
    public static final int attrIndex2;
    public static final int attrIndex3;
    public static final int attrIndex4;
    public static final int attrIndex5;
    public static final int attrIndex6;
    public static final int attrIndex7;
    public static final int attrIndex8;
    public static final int attrIndex9;
    public static final int attrIndex10;
    public static final int attrIndex11;
    public static final int attrIndex12;
    public static final int attrIndex13;
    public static final int attrIndex14;
    public static final int attrIndex15;
    public static final int attrIndex16;
    public static final int attrIndex17;
    public static final int attrIndex18;
    public static final int attrIndex19;
    public static final int attrIndex20;
    public static final int attrIndex21;
    public static final int attrIndex22;
    public static final int attrIndex23;
    public static final int attrIndex24;
    public static final int attrIndex25;
    public static final int attrIndex26;
    public static final int attrIndex27;
    public static final int attrIndex28;
    public static final int attrIndex29;
    public static final int attrIndex30;
    public static final int attrIndex31;
    public static final int attrIndex32;
    public static final int attrIndex33;
    public static final int attrIndex34;
    public static final int attrIndex35;
    public static final int attrIndex36;
    public static final int attrIndex37;
    public static final int attrIndex38;
    public static final int attrIndex39;
    public static final int attrIndex40;
    public static final int attrIndex41;
    public static final int attrIndex42;
    public static final int attrIndex43;
    public static final int attrIndex44;
    public static final int attrIndex45;
    public static final int attrIndex46;
    public static final int attrIndex47;
    public static final int attrIndex48;
    public static final int attrIndex49;
    public static final int attrIndex50;
    public static final int attrIndex51;
    public static final int attrIndex52;
    public static final int attrIndex53;
    public static final int attrIndex54;
    public static final int attrIndex55;
    public static final int attrIndex56;
    public static final int attrIndex57;
    public static final int attrIndex58;
    public static final int attrIndex59;
    public static final int attrIndex60;
    public static final int attrIndex61;
    public static final int attrIndex62;
    public static final int attrIndex63;
    public static final int attrIndex64;
    public static final int attrIndex65;
    public static final int attrIndex66;
    public static final int attrIndex67;
    public static final int attrIndex68;
    public static final int attrIndex69;
    public static final int attrIndex70;
    public static final int attrIndex71;
    public static final int attrIndex72;
    public static final int attrIndex73;
    public static final int attrIndex74;
    public static final int attrIndex75;
    public static final int attrIndex76;
    public static final int attrIndex77;
    public static final int attrIndex78;
    public static final int attrIndex79;
    public static final int attrIndex80;
    public static final int attrIndex81;
    public static final int attrIndex82;
    public static final int attrIndex83;
    public static final int attrIndex84;
    public static final int attrIndex85;
    public static final int attrIndex86;
    public static final int attrIndex87;
    public static final int attrIndex88;
    public static final int attrIndex89;
    public static final int attrIndex90;
    public static final int attrIndex91;
    public static final int attrIndex92;
    public static final int attrIndex93;
    public static final int attrIndex94;
    public static final int attrIndex95;
    public static final int attrIndex96;
    public static final int attrIndex97;
    public static final int attrIndex98;
    public static final int attrIndex99;
    public static final int attrIndex100;
    public static final int attrIndex101;
    public static final int attrIndex102;
    public static final int attrIndex103;
    public static final int attrIndex104;
    public static final int attrIndex105;
    public static final int attrIndex106;
    public static final int attrIndex107;
    public static final int attrIndex108;
    public static final int attrIndex109;
    public static final int attrIndex110;
    public static final int attrIndex111;
    public static final int attrIndex112;
    public static final int attrIndex113;
    public static final int attrIndex114;
    public static final int attrIndex115;
    public static final int attrIndex116;
    public static final int attrIndex117;
    public static final int attrIndex118;
    public static final int attrIndex119;
    public static final int attrIndex120;
    public static final int attrIndex121;
    public static final int attrIndex122;
    public static final int attrIndex123;
    public static final int attrIndex124;
    public static final int attrIndex125;
    public static final int attrIndex126;
    public static final int attrIndex127;
    public static final int attrIndex128;
    public static final int attrIndex129;
    public static final int attrIndex130;
    public static final int attrIndex131;
    public static final int attrIndex132;
    public static final int attrIndex133;
    public static final int attrIndex134;
    public static final int attrIndex135;
    public static final int attrIndex136;
    public static final int attrIndex137;
    public static final int attrIndex138;
    public static final int attrIndex139;
    public static final int attrIndex140;
    public static final int attrIndex141;
    public static final int attrIndex142;
    public static final int attrIndex143;
    public static final int attrIndex144;
    public static final int attrIndex145;
    public static final int attrIndex146;
    public static final int attrIndex147;
    public static final int attrIndex148;
    public static final int attrIndex149;
    public static final int attrIndex150;
    public static final int attrIndex151;
    public static final int attrIndex152;
    public static final int attrIndex153;
    public static final int attrIndex154;
    public static final int attrIndex155;
    public static final int attrIndex156;
    public static final int attrIndex157;
    public static final int attrIndex158;
    public static final int attrIndex159;
    public static final int attrIndex160;
    public static final int attrIndex161;
    public static final int attrIndex162;
    public static final int attrIndex163;
    public static final int attrIndex164;
    public static final int attrIndex165;
    public static final int attrIndex166;
    public static final int attrIndex167;
    public static final int attrIndex168;
    public static final int attrIndex169;
    public static final int attrIndex170;
    public static final int attrIndex171;
    public static final int attrIndex172;
    public static final int attrIndex173;
    public static final int attrIndex174;
    public static final int attrIndex175;
    public static final int attrIndex176;
    public static final int attrIndex177;
    public static final int attrIndex178;
    public static final int attrIndex179;
    public static final int attrIndex180;
    public static final int attrIndex181;
    public static final int attrIndex182;
    public static final int attrIndex183;
    public static final int attrIndex184;
    public static final int attrIndex185;
    public static final int attrIndex186;
    public static final int attrIndex187;
    public static final int attrIndex188;
    public static final int attrIndex189;
    public static final int attrIndex190;
    public static final int attrIndex191;
    public static final int attrIndex192;
    public static final int attrIndex193;
    public static final int attrIndex194;
    public static final int attrIndex195;
    public static final int attrIndex196;
    public static final int attrIndex197;
    public static final int attrIndex198;
    public static final int attrIndex199;
    public static final int attrIndex200;
    public static final int attrIndex201;
    public static final int attrIndex202;
    public static final int attrIndex203;
    public static final int attrIndex204;
    public static final int attrIndex205;
    public static final int attrIndex206;
    public static final int attrIndex207;
    public static final int attrIndex208;
    public static final int attrIndex209;
    public static final int attrIndex210;
    public static final int attrIndex211;
    public static final int attrIndex212;
    public static final int attrIndex213;
    public static final int attrIndex214;
    public static final int attrIndex215;
    public static final int attrIndex216;
    public static final int attrIndex217;
    public static final int attrIndex218;
    public static final int attrIndex219;
    public static final int attrIndex220;
    public static final int attrIndex221;
    public static final int attrIndex222;
    public static final int attrIndex223;
    public static final int attrIndex224;
    public static final int attrIndex225;
    public static final int attrIndex226;
    public static final int attrIndex227;
    public static final int attrIndex228;
    public static final int attrIndex229;
    public static final int attrIndex230;
    public static final int attrIndex231;
    public static final int attrIndex232;
    public static final int attrIndex233;
    public static final int attrIndex234;
    public static final int attrIndex235;
    public static final int attrIndex236;
    public static final int attrIndex237;
    public static final int attrIndex238;
    public static final int attrIndex239;
    public static final int attrIndex240;
    public static final int attrIndex241;
    public static final int attrIndex242;
    public static final int attrIndex243;
    public static final int attrIndex244;
    public static final int attrIndex245;
    public static final int attrIndex246;
    public static final int attrIndex247;
    public static final int attrIndex248;
    public static final int attrIndex249;
    public static final int attrIndex250;
    public static final int attrIndex251;
    public static final int attrIndex252;
    public static final int attrIndex253;
    public static final int attrIndex254;
    public static final int attrIndex255;
    public static final int attrIndex256;
    public static final int attrIndex257;
    public static final int attrIndex258;
    public static final int attrIndex259;
    public static final int attrIndex260;
    public static final int attrIndex261;
    public static final int attrIndex262;
    public static final int attrIndex263;
    public static final int attrIndex264;
    public static final int attrIndex265;
    public static final int attrIndex266;
    public static final int attrIndex267;
    public static final int attrIndex268;
    public static final int attrIndex269;
    public static final int attrIndex270;
    public static final int attrIndex271;
    public static final int attrIndex272;
    public static final int attrIndex273;
    public static final int attrIndex274;
    public static final int attrIndex275;
    public static final int attrIndex276;
    public static final int attrIndex277;
    public static final int attrIndex278;
    public static final int attrIndex279;
    public static final int attrIndex280;
    public static final int attrIndex281;
    public static final int attrIndex282;
    public static final int attrIndex283;
    public static final int attrIndex284;
    public static final int attrIndex285;
    public static final int attrIndex286;
    public static final int attrIndex287;
    public static final int attrIndex288;
    public static final int attrIndex289;
    public static final int attrIndex290;
    public static final int attrIndex291;
    public static final int attrIndex292;
    public static final int attrIndex293;
    public static final int attrIndex294;
    public static final int attrIndex295;
    public static final int attrIndex296;
    public static final int attrIndex297;
    public static final int attrIndex298;
    public static final int attrIndex299;
    public static final int attrIndex300;
    public static final int attrIndex301;
    public static final int attrIndex302;
    public static final int attrIndex303;
    public static final int attrIndex304;
    public static final int attrIndex305;
    public static final int attrIndex306;
    public static final int attrIndex307;
    public static final int attrIndex308;
    public static final int attrIndex309;
    public static final int attrIndex310;
    public static final int attrIndex311;
    public static final int attrIndex312;
    public static final int attrIndex313;
    public static final int attrIndex314;
    public static final int attrIndex315;
    public static final int attrIndex316;
    public static final int attrIndex317;
    public static final int attrIndex318;
    public static final int attrIndex319;
    public static final int attrIndex320;
    public static final int attrIndex321;
    public static final int attrIndex322;
    public static final int attrIndex323;
    public static final int attrIndex324;
    public static final int attrIndex325;
    public static final int attrIndex326;
    public static final int attrIndex327;
    public static final int attrIndex328;
    public static final int attrIndex329;
    public static final int attrIndex330;
    public static final int attrIndex331;
    public static final int attrIndex332;
    public static final int attrIndex333;
    public static final int attrIndex334;
    public static final int attrIndex335;
    public static final int attrIndex336;
    public static final int attrIndex337;
    public static final int attrIndex338;
    public static final int attrIndex339;
    public static final int attrIndex340;
    public static final int attrIndex341;
    public static final int attrIndex342;
    public static final int attrIndex343;
    public static final int attrIndex344;
    public static final int attrIndex345;
    public static final int attrIndex346;
    public static final int attrIndex347;
    public static final int attrIndex348;
    public static final int attrIndex349;
    public static final int attrIndex350;
    public static final int attrIndex351;
    public static final int attrIndex352;
    public static final int attrIndex353;
    public static final int attrIndex354;
    public static final int attrIndex355;
    public static final int attrIndex356;
    public static final int attrIndex357;
    public static final int attrIndex358;
    public static final int attrIndex359;
    public static final int attrIndex360;
    public static final int attrIndex361;
    public static final int attrIndex362;
    public static final int attrIndex363;
    public static final int attrIndex364;
    public static final int attrIndex365;
    public static final int attrIndex366;
    public static final int attrIndex367;
    public static final int attrIndex368;
    public static final int attrIndex369;
    public static final int attrIndex370;
    public static final int attrIndex371;
    public static final int attrIndex372;
    public static final int attrIndex373;
    public static final int attrIndex374;
    public static final int attrIndex375;
    public static final int attrIndex376;
    public static final int attrIndex377;
    public static final int attrIndex378;
    public static final int attrIndex379;
    public static final int attrIndex380;
    public static final int attrIndex381;
    public static final int attrIndex382;
    public static final int attrIndex383;
    public static final int attrIndex384;
    public static final int attrIndex385;
    public static final int attrIndex386;
    public static final int attrIndex387;
    public static final int attrIndex388;
    public static final int attrIndex389;
    public static final int attrIndex390;
    public static final int attrIndex391;
    public static final int attrIndex392;
    public static final int attrIndex393;
    public static final int attrIndex394;
    public static final int attrIndex395;
    public static final int attrIndex396;
    public static final int attrIndex397;
    /**
     * Last of the position fields; a new field needs both a declaration here and exactly one
     * assignment in the static block, since a static blank final left unassigned is a compile
     * error.
     */
    public static final int attrIndex398;

    // Assigned here rather than in the declarations, so these are not compile-time constants.
    static {
        // The values act as zero-based positions, so 6 here selects the seventh entry of whatever
        // set it is paired with, and that set must hold at least 7 ids. Nothing requires positions
        // to be distinct: attrIndex5 and attrIndex15 both hold 1, because each position counts
        // within a single set rather than across all of them.
        attrIndex1 = 6;
        // 28 is the last valid position of a 29-entry set; themeAttrs, for instance, has 29 ids at
        // indices 0 to 28, and any shorter set read at 28 throws ArrayIndexOutOfBoundsException.
        attrIndex2 = 28;
        attrIndex3 = 12;
        attrIndex4 = 10;
        attrIndex5 = 1;
        attrIndex6 = 20;
        // 0 selects the first entry and is the only position valid for one-entry sets such as
        // attrSet1, attrSet2 or attrSet25; the empty sets attrSet3 and attrSet13 accept no
        // position at all.
        attrIndex7 = 0;
        attrIndex8 = 2;
        // 38 needs a set of at least 39 ids; attrSet19 has 42, so its positions run 0 to 41 and 38
        // falls inside it, while a 29-entry set like themeAttrs would overflow.
        attrIndex9 = 38;
        attrIndex10 = 7;
        attrIndex11 = 29;
        attrIndex12 = 15;
        attrIndex13 = 11;
        attrIndex14 = 21;
        attrIndex15 = 1;
        attrIndex16 = 3;
        attrIndex17 = 39;
        attrIndex18 = 8;
        attrIndex19 = 30;
        attrIndex20 = 16;
        attrIndex21 = 12;
        attrIndex22 = 0;
        attrIndex23 = 22;
        attrIndex24 = 2;
        attrIndex25 = 4;
        attrIndex26 = 40;
        attrIndex27 = 9;
        attrIndex28 = 31;
        attrIndex29 = 13;
        attrIndex30 = 1;
        attrIndex31 = 23;
        attrIndex32 = 3;
        attrIndex33 = 5;
        attrIndex34 = 41;
        attrIndex35 = 10;
        attrIndex36 = 32;
        attrIndex37 = 0;
        attrIndex38 = 14;
        attrIndex39 = 24;
        attrIndex40 = 4;
        attrIndex41 = 6;
        attrIndex42 = 42;
        attrIndex43 = 11;
        attrIndex44 = 33;
        attrIndex45 = 15;
        attrIndex46 = 25;
        attrIndex47 = 5;
        attrIndex48 = 7;
        attrIndex49 = 43;
        attrIndex50 = 0;
        attrIndex51 = 12;
        attrIndex52 = 34;
        attrIndex53 = 16;
        attrIndex54 = 0;
        attrIndex55 = 26;
        attrIndex56 = 6;
        attrIndex57 = 8;
        attrIndex58 = 44;
        attrIndex59 = 1;
        attrIndex60 = 13;
        attrIndex61 = 35;
        attrIndex62 = 19;
        attrIndex63 = 1;
        attrIndex64 = 27;
        attrIndex65 = 7;
        attrIndex66 = 9;
        attrIndex67 = 45;
        attrIndex68 = 2;
        attrIndex69 = 14;
        attrIndex70 = 36;
        attrIndex71 = 20;
        attrIndex72 = 2;
        attrIndex73 = 28;
        attrIndex74 = 8;
        attrIndex75 = 10;
        attrIndex76 = 46;
        attrIndex77 = 3;
        attrIndex78 = 15;
        attrIndex79 = 37;
        attrIndex80 = 0;
        attrIndex81 = 21;
        attrIndex82 = 31;
        attrIndex83 = 9;
        attrIndex84 = 12;
        attrIndex85 = 47;
        attrIndex86 = 4;
        attrIndex87 = 16;
        attrIndex88 = 39;
        attrIndex89 = 1;
        attrIndex90 = 0;
        attrIndex91 = 32;
        attrIndex92 = 14;
        attrIndex93 = 48;
        attrIndex94 = 5;
        attrIndex95 = 17;
        attrIndex96 = 40;
        attrIndex97 = 2;
        attrIndex98 = 0;
        attrIndex99 = 1;
        attrIndex100 = 33;
        attrIndex101 = 49;
        attrIndex102 = 6;
        attrIndex103 = 18;
        attrIndex104 = 41;
        attrIndex105 = 1;
        attrIndex106 = 2;
        attrIndex107 = 34;
        attrIndex108 = 0;
        attrIndex109 = 50;
        attrIndex110 = 7;
        attrIndex111 = 19;
        attrIndex112 = 2;
        attrIndex113 = 35;
        attrIndex114 = 51;
        attrIndex115 = 8;
        attrIndex116 = 20;
        attrIndex117 = 3;
        attrIndex118 = 0;
        attrIndex119 = 52;
        attrIndex120 = 9;
        attrIndex121 = 21;
        attrIndex122 = 0;
        attrIndex123 = 1;
        attrIndex124 = 53;
        attrIndex125 = 10;
        attrIndex126 = 23;
        attrIndex127 = 0;
        attrIndex128 = 1;
        // Neighboring fields may hold the same value, as attrIndex128 and attrIndex129 both hold 1
        // here; the block assigns each independently, so changing one leaves the other untouched.
        attrIndex129 = 1;
        attrIndex130 = 2;
        attrIndex131 = 54;
        attrIndex132 = 11;
        attrIndex133 = 1;
        attrIndex134 = 2;
        attrIndex135 = 2;
        attrIndex136 = 3;
        attrIndex137 = 55;
        attrIndex138 = 12;
        attrIndex139 = 3;
        attrIndex140 = 3;
        attrIndex141 = 0;
        attrIndex142 = 4;
        attrIndex143 = 56;
        attrIndex144 = 13;
        attrIndex145 = 0;
        attrIndex146 = 4;
        attrIndex147 = 4;
        attrIndex148 = 1;
        attrIndex149 = 5;
        attrIndex150 = 57;
        attrIndex151 = 14;
        attrIndex152 = 1;
        attrIndex153 = 5;
        attrIndex154 = 0;
        attrIndex155 = 2;
        attrIndex156 = 6;
        attrIndex157 = 58;
        attrIndex158 = 15;
        attrIndex159 = 0;
        attrIndex160 = 2;
        attrIndex161 = 7;
        attrIndex162 = 7;
        attrIndex163 = 59;
        attrIndex164 = 16;
        attrIndex165 = 8;
        attrIndex166 = 0;
        attrIndex167 = 8;
        attrIndex168 = 60;
        attrIndex169 = 17;
        attrIndex170 = 9;
        attrIndex171 = 1;
        attrIndex172 = 9;
        attrIndex173 = 61;
        attrIndex174 = 18;
        attrIndex175 = 0;
        attrIndex176 = 10;
        attrIndex177 = 0;
        attrIndex178 = 2;
        attrIndex179 = 10;
        // 64 needs a set of at least 65 ids. Only six sets here are that long: textInputAttrs
        // (127), themeAttrsExtended (124), themeAttrsPreview (122), themeAttrsFull (115),
        // attrSet45 (76) and attrSet111 (74); against any other set this position throws
        // ArrayIndexOutOfBoundsException.
        attrIndex180 = 64;
        attrIndex181 = 19;
        attrIndex182 = 1;
        attrIndex183 = 3;
        attrIndex184 = 11;
        attrIndex185 = 65;
        attrIndex186 = 20;
        attrIndex187 = 2;
        attrIndex188 = 0;
        attrIndex189 = 0;
        attrIndex190 = 4;
        attrIndex191 = 12;
        attrIndex192 = 66;
        attrIndex193 = 21;
        attrIndex194 = 3;
        attrIndex195 = 0;
        attrIndex196 = 1;
        attrIndex197 = 5;
        attrIndex198 = 13;
        attrIndex199 = 67;
        attrIndex200 = 22;
        attrIndex201 = 4;
        attrIndex202 = 1;
        attrIndex203 = 2;
        attrIndex204 = 0;
        attrIndex205 = 6;
        attrIndex206 = 14;
        attrIndex207 = 68;
        attrIndex208 = 23;
        attrIndex209 = 5;
        attrIndex210 = 2;
        attrIndex211 = 3;
        attrIndex212 = 7;
        attrIndex213 = 15;
        attrIndex214 = 69;
        attrIndex215 = 24;
        attrIndex216 = 6;
        attrIndex217 = 4;
        attrIndex218 = 8;
        attrIndex219 = 16;
        attrIndex220 = 70;
        attrIndex221 = 25;
        attrIndex222 = 7;
        attrIndex223 = 5;
        attrIndex224 = 9;
        attrIndex225 = 17;
        attrIndex226 = 71;
        attrIndex227 = 26;
        attrIndex228 = 8;
        attrIndex229 = 6;
        attrIndex230 = 0;
        attrIndex231 = 10;
        attrIndex232 = 18;
        attrIndex233 = 72;
        attrIndex234 = 9;
        attrIndex235 = 7;
        attrIndex236 = 1;
        attrIndex237 = 1;
        attrIndex238 = 11;
        attrIndex239 = 19;
        // 73 is the largest position assigned in this block and is the last index of a 74-entry
        // set; attrSet111 has exactly 74 ids, and the only other sets at least that long are
        // attrSet45 and the four sets of more than 100 ids.
        attrIndex240 = 73;
        attrIndex241 = 1;
        attrIndex242 = 10;
        attrIndex243 = 0;
        attrIndex244 = 8;
        attrIndex245 = 2;
        attrIndex246 = 2;
        attrIndex247 = 12;
        attrIndex248 = 20;
        attrIndex249 = 2;
        attrIndex250 = 11;
        attrIndex251 = 1;
        attrIndex252 = 9;
        attrIndex253 = 3;
        attrIndex254 = 3;
        attrIndex255 = 13;
        attrIndex256 = 21;
        attrIndex257 = 0;
        attrIndex258 = 3;
        attrIndex259 = 12;
        attrIndex260 = 2;
        attrIndex261 = 4;
        attrIndex262 = 4;
        attrIndex263 = 14;
        attrIndex264 = 22;
        attrIndex265 = 1;
        attrIndex266 = 0;
        attrIndex267 = 4;
        attrIndex268 = 13;
        attrIndex269 = 0;
        attrIndex270 = 3;
        attrIndex271 = 5;
        attrIndex272 = 5;
        attrIndex273 = 15;
        attrIndex274 = 23;
        attrIndex275 = 2;
        attrIndex276 = 1;
        attrIndex277 = 5;
        attrIndex278 = 14;
        attrIndex279 = 1;
        attrIndex280 = 4;
        attrIndex281 = 0;
        attrIndex282 = 6;
        attrIndex283 = 6;
        attrIndex284 = 16;
        attrIndex285 = 24;
        attrIndex286 = 2;
        attrIndex287 = 6;
        attrIndex288 = 15;
        attrIndex289 = 5;
        attrIndex290 = 1;
        attrIndex291 = 7;
        attrIndex292 = 7;
        attrIndex293 = 17;
        attrIndex294 = 25;
        attrIndex295 = 3;
        attrIndex296 = 7;
        attrIndex297 = 16;
        attrIndex298 = 0;
        attrIndex299 = 6;
        attrIndex300 = 2;
        attrIndex301 = 8;
        attrIndex302 = 8;
        attrIndex303 = 18;
        attrIndex304 = 26;
        attrIndex305 = 4;
        attrIndex306 = 8;
        attrIndex307 = 17;
        attrIndex308 = 1;
        attrIndex309 = 3;
        attrIndex310 = 9;
        attrIndex311 = 9;
        attrIndex312 = 19;
        attrIndex313 = 27;
        attrIndex314 = 5;
        attrIndex315 = 9;
        attrIndex316 = 18;
        attrIndex317 = 2;
        attrIndex318 = 0;
        attrIndex319 = 4;
        attrIndex320 = 10;
        attrIndex321 = 20;
        attrIndex322 = 28;
        attrIndex323 = 6;
        attrIndex324 = 19;
        attrIndex325 = 3;
        attrIndex326 = 1;
        attrIndex327 = 6;
        attrIndex328 = 11;
        attrIndex329 = 21;
        attrIndex330 = 29;
        attrIndex331 = 7;
        attrIndex332 = 20;
        attrIndex333 = 4;
        attrIndex334 = 2;
        attrIndex335 = 7;
        attrIndex336 = 12;
        attrIndex337 = 2;
        attrIndex338 = 22;
        attrIndex339 = 30;
        attrIndex340 = 8;
        attrIndex341 = 21;
        attrIndex342 = 5;
        attrIndex343 = 3;
        attrIndex344 = 8;
        attrIndex345 = 13;
        attrIndex346 = 3;
        attrIndex347 = 23;
        attrIndex348 = 31;
        attrIndex349 = 0;
        attrIndex350 = 22;
        attrIndex351 = 6;
        attrIndex352 = 4;
        attrIndex353 = 9;
        attrIndex354 = 14;
        attrIndex355 = 4;
        attrIndex356 = 24;
        attrIndex357 = 32;
        attrIndex358 = 1;
        attrIndex359 = 23;
        attrIndex360 = 7;
        attrIndex361 = 5;
        attrIndex362 = 10;
        attrIndex363 = 15;
        attrIndex364 = 5;
        attrIndex365 = 25;
        attrIndex366 = 33;
        attrIndex367 = 0;
        attrIndex368 = 2;
        attrIndex369 = 24;
        attrIndex370 = 8;
        attrIndex371 = 6;
        attrIndex372 = 16;
        attrIndex373 = 6;
        attrIndex374 = 26;
        attrIndex375 = 34;
        attrIndex376 = 1;
        attrIndex377 = 3;
        attrIndex378 = 25;
        attrIndex379 = 9;
        attrIndex380 = 7;
        attrIndex381 = 17;
        attrIndex382 = 35;
        attrIndex383 = 2;
        attrIndex384 = 4;
        attrIndex385 = 26;
        attrIndex386 = 10;
        attrIndex387 = 8;
        attrIndex388 = 18;
        attrIndex389 = 0;
        attrIndex390 = 36;
        attrIndex391 = 5;
        attrIndex392 = 27;
        attrIndex393 = 11;
        attrIndex394 = 9;
        attrIndex395 = 0;
        attrIndex396 = 19;
        attrIndex397 = 1;
        // Statics initialize top to bottom, so this block finishes before the first array below is
        // built. An array initializer moved above the block that read one of these fields by
        // simple name would not compile, and one reading it through the class name would see 0
        // rather than the value assigned here.
        attrIndex398 = 37;
    }

    /**
     * 29 ids in ascending order, positions 0 to 28. final fixes only the reference: elements can
     * still be written through this field, and every reader shares the one array, so such a write
     * is seen everywhere. Its first two ids also sit at 0 and 1 in attrSet4, but 2130969785 is at
     * 28 here and at 5 in attrSet4, so a position is only meaningful for the set it was counted
     * in.
     */
    public static final int[] themeAttrs = {2130968647, 2130968654, 2130968655, 2130968894, 2130968895, 2130968896,
            2130968897, 2130968898, 2130968899, 2130968940, 2130968959, 2130968960, 2130968992, 2130969110, 2130969118,
            2130969124, 2130969125, 2130969129, 2130969148, 2130969171, 2130969296, 2130969452, 2130969502, 2130969509,
            2130969510, 2130969630, 2130969634, 2130969771, 2130969785};

    /**
     * One id, so 0 is the only valid position; the same id 16842931 also opens attrSet22,
     * attrSet47 and attrSet80 at position 0.
     */
    public static final int[] attrSet1 = {16842931};

    /**
     * Single id 16843071, which is also at 0 in attrSet16, at 3 in attrSet111 and at 11 in
     * themeAttrsExtended.
     */
    public static final int[] attrSet2 = {16843071};

    /**
     * Empty: its length is 0, so every position throws ArrayIndexOutOfBoundsException and a loop
     * over it runs zero times. Each new int[0] is a distinct object, so attrSet3 == attrSet13 is
     * false even though both are empty.
     */
    public static final int[] attrSet3 = new int[0];

    /**
     * Six ids, positions 0 to 5; 2130968809 at position 2 is the only one of them absent from
     * themeAttrs, which shifts the later ids to lower positions than they have there.
     */
    public static final int[] attrSet4 = {2130968647, 2130968654, 2130968809, 2130969110, 2130969634, 2130969785};

    public static final int[] attrSet5 = {2130969019, 2130969155};

    /**
     * Eight ids, positions 0 to 7; one small value leads and seven large ones follow in ascending
     * order.
     */
    public static final int[] attrSet6 = {16842994, 2130968723, 2130968726, 2130969285, 2130969286, 2130969448,
            2130969574, 2130969582};

    /**
     * Same six ids in the same order as attrSet102 but a separate array: == between the two is
     * false, Arrays.equals is true, and a write to one leaves the other unchanged.
     */
    public static final int[] attrSet7 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * 16843161 sits at position 1 here but at 0 in attrSet9 and attrSet103, a small case of one id
     * holding different positions in different sets.
     */
    public static final int[] attrSet8 = {16842960, 16843161};

    public static final int[] attrSet9 = {16843161, 16843849, 16843850, 16843851};

    /**
     * Nine ids, positions 0 to 8. 2130968992 at position 3 also appears in themeAttrs,
     * themeAttrsLayout, attrSet25, attrSet26 and attrSet28, at positions 12, 2, 0, 1 and 4
     * respectively.
     */
    public static final int[] attrSet10 = {16842964, 16843919, 16844096, 2130968992, 2130969020, 2130969274,
            2130969275, 2130969276, 2130969620};

    public static final int[] attrSet11 = {2130969611, 2130969612, 2130969616, 2130969617};

    /**
     * Three consecutive ids, 2130969270 to 2130969272, so the id at position p equals 2130969270 +
     * p for p from 0 to 2.
     */
    public static final int[] attrSet12 = {2130969270, 2130969271, 2130969272};

    /**
     * Also empty, under the same rules as attrSet3; the two match by content only, not by
     * identity.
     */
    public static final int[] attrSet13 = new int[0];

    /**
     * Four ids, positions 0 to 3: one small id first, then three large ones in ascending order.
     */
    public static final int[] buttonAttrs = {16843033, 2130969600, 2130969768, 2130969769};

    /**
     * Four ids; it shares none with themeAttrsChip, so positions in the two sets are unrelated.
     */
    public static final int[] chipAttrs = {16843074, 2130969762, 2130969763, 2130969764};

    /**
     * Seven ids, all in the small range, positions 0 to 6; it shares no id with themeAttrsCard,
     * whose 24 ids are all large.
     */
    public static final int[] cardAttrs = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * 22 ids, positions 0 to 21. It holds 2130969088, 2130969097, 2130969676 and 2130969732 at 16,
     * 17, 20 and 21, while attrSet109 holds the same four at 12 to 15. Its first id, 16842804,
     * also opens cardAttrs, attrSet19, attrSet65, attrSet92, attrSet93, attrSet112 and attrSet114.
     */
    public static final int[] drawerAttrs = {16842804, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644,
            2130968972, 2130968973, 2130968974, 2130968975, 2130968977, 2130968978, 2130968979, 2130968980,
            2130968996, 2130969052, 2130969088, 2130969097, 2130969199, 2130969278, 2130969676, 2130969732};

    /**
     * The longest set here, 127 ids at positions 0 to 126, in ascending order. An id inserted in
     * the middle moves every later id up one place, so any position counted for those later
     * entries would then land one id early.
     */
    public static final int[] textInputAttrs = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589,
            2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968617, 2130968618, 2130968619,
            2130968620, 2130968638, 2130968696, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719,
            2130968728, 2130968729, 2130968756, 2130968767, 2130968822, 2130968823, 2130968824, 2130968826,
            2130968827, 2130968828, 2130968829, 2130968854, 2130968856, 2130968878, 2130968909, 2130968956,
            2130968957, 2130968958, 2130968962, 2130968967, 2130968985, 2130968986, 2130968989, 2130968990,
            2130968991, 2130969124, 2130969142, 2130969281, 2130969282, 2130969283, 2130969284, 2130969287,
            2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
            2130969479, 2130969480, 2130969481, 2130969501, 2130969503, 2130969517, 2130969519, 2130969520,
            2130969521, 2130969546, 2130969547, 2130969548, 2130969549, 2130969592, 2130969593, 2130969641,
            2130969699, 2130969701, 2130969702, 2130969703, 2130969705, 2130969706, 2130969707, 2130969708,
            2130969720, 2130969721, 2130969788, 2130969789, 2130969791, 2130969792, 2130969830, 2130969844,
            2130969845, 2130969846, 2130969847, 2130969848, 2130969849, 2130969850, 2130969851, 2130969852,
            2130969853};

    /**
     * 27 ids, all large and ascending, positions 0 to 26.
     */
    public static final int[] sliderAttrs = {2130968636, 2130968648, 2130968658, 2130968659, 2130968660, 2130968661,
            2130968662, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670,
            2130968671, 2130968672, 2130968673, 2130968674, 2130969126, 2130969127, 2130969198, 2130969376,
            2130969380, 2130969458, 2130969460, 2130969828, 2130969829};

    /**
     * Ten ids, positions 0 to 9; a single small id leads the large ones.
     */
    public static final int[] themeAttrsIcon = {16843065, 2130969115, 2130969149, 2130969154, 2130969392,
            2130969566, 2130969568, 2130969800, 2130969803, 2130969810};

    /**
     * 17 ids, positions 0 to 16; the consecutive ids 2130969038 to 2130969044 fill positions 3 to
     * 9, so within that run the id at position p is 2130969035 + p.
     */
    public static final int[] themeAttrsLayout = {2130968616, 2130968656, 2130968992, 2130969038, 2130969039,
            2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969119, 2130969385, 2130969451,
            2130969471, 2130969473, 2130969474, 2130969531};

    /**
     * Five ids; it ends with the pair 2130969553 and 2130969561 at 3 and 4, the same pair that
     * makes up attrSet62 at 0 and 1.
     */
    public static final int[] themeAttrsScroll = {16843072, 2130968884, 2130969165, 2130969553, 2130969561};

    /**
     * 24 ids, positions 0 to 23. Its first five ids are also the first five of attrSet96, and it
     * holds every id of attrSet39 except 2130969476, so positions in those sets diverge after that
     * point.
     */
    public static final int[] themeAttrsSpinner = {16843039, 16843040, 16843840, 2130968656, 2130968681, 2130968682,
            2130968683, 2130968684, 2130968685, 2130968687, 2130968688, 2130968689, 2130968690, 2130969104,
            2130969323, 2130969324, 2130969325, 2130969471, 2130969473, 2130969474, 2130969478, 2130969553,
            2130969561, 2130969565};

    /**
     * One id, so only position 0 is valid.
     */
    public static final int[] attrSet14 = {2130968621};

    public static final int[] attrSet15 = {2130969516, 2130969564};

    /**
     * 13 ids, positions 0 to 12; 16843071 and 16843072 are at 0 and 1 here but at 11 and 12 in
     * themeAttrsExtended.
     */
    public static final int[] attrSet16 = {16843071, 16843072, 2130968732, 2130968733, 2130968734, 2130968736,
            2130968737, 2130968738, 2130968900, 2130968901, 2130968903, 2130968904, 2130968906};

    /**
     * Eleven consecutive ids, 2130968740 to 2130968750, so the id at position p is 2130968740 + p;
     * position 4, for example, holds 2130968744. This holds only while no id is added or removed.
     */
    public static final int[] attrSet17 = {2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745,
            2130968746, 2130968747, 2130968748, 2130968749, 2130968750};

    /**
     * Four ids, positions 0 to 3; one small id followed by three consecutive large ones.
     */
    public static final int[] attrSet18 = {16843016, 2130968753, 2130968754, 2130968755};

    /**
     * 42 ids, positions 0 to 41; seven small ids come before the large ones, and the large ones
     * end with 2130969553 and 2130969561 at 37 and 38.
     */
    public static final int[] attrSet19 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
            2130968759, 2130968760, 2130968764, 2130968765, 2130968768, 2130968769, 2130968770, 2130968772,
            2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968783, 2130968784,
            2130968785, 2130968787, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807,
            2130968808, 2130969008, 2130969116, 2130969130, 2130969134, 2130969533, 2130969553, 2130969561,
            2130969571, 2130969722, 2130969737};

    /**
     * Seven ids. 2130969550 and 2130969584 sit at 4 and 6 here but at 2 and 3 in attrSet54.
     */
    public static final int[] themeAttrsMenu = {2130968758, 2130968779, 2130968780, 2130968781, 2130969550,
            2130969583, 2130969584};

    /**
     * Three ids, positions 0 to 2.
     */
    public static final int[] themeAttrsToolbar = {2130969150, 2130969152, 2130969153};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] themeAttrsDialog = {2130968798, 2130968801};

    /**
     * Three ids; 2130969354 at position 1 is also the only id of attrSet86, where it sits at 0.
     */
    public static final int[] themeAttrsBadge = {2130968799, 2130969354, 2130969551};

    /**
     * 24 ids, positions 0 to 23; ids 2130969022 to 2130969029 are consecutive at positions 4 to
     * 11.
     */
    public static final int[] themeAttrsCard = {2130968813, 2130968814, 2130968815, 2130968907, 2130969022,
            2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969037,
            2130969099, 2130969379, 2130969540, 2130969542, 2130969621, 2130969771, 2130969773, 2130969774,
            2130969781, 2130969784, 2130969787};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] themeAttrsChip = {2130969208, 2130969209};

    /**
     * Five ids; 16843173 at position 0 also opens attrSet37 and sits at 2 in attrSet77.
     */
    public static final int[] themeAttrsSlider = {16843173, 16843551, 16844359, 2130968622, 2130969194};

    /**
     * Four ids; its first two, 16843015 and 2130968720, also open attrSet58 at the same positions,
     * after which the two sets differ.
     */
    public static final int[] themeAttrsProgress = {16843015, 2130968720, 2130968730, 2130968731};

    /**
     * 124 ids, positions 0 to 123. A long run beginning with 2130969210 recurs in themeAttrsFull,
     * themeAttrsPreview and attrSet45, yet 2130969210 sits at 55 here, 57 in themeAttrsFull, 59 in
     * themeAttrsPreview and 16 in attrSet45.
     */
    public static final int[] themeAttrsExtended = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553,
            16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
            16843840, 2130968625, 2130968628, 2130968676, 2130968677, 2130968678, 2130968752, 2130968889,
            2130968890, 2130968971, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073,
            2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082,
            2130969083, 2130969084, 2130969085, 2130969086, 2130969106, 2130969210, 2130969211, 2130969212,
            2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220,
            2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228,
            2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236,
            2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244,
            2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252,
            2130969253, 2130969254, 2130969255, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261,
            2130969262, 2130969263, 2130969264, 2130969265, 2130969268, 2130969273, 2130969442, 2130969443,
            2130969487, 2130969494, 2130969499, 2130969511, 2130969512, 2130969513, 2130969813, 2130969815,
            2130969817, 2130969835};

    /**
     * 115 ids, positions 0 to 114. Unlike themeAttrsExtended it holds 2130969202 and 2130969269,
     * so offsets between the two sets change around those entries.
     */
    public static final int[] themeAttrsFull = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969,
            16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040,
            16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968676,
            2130968677, 2130968678, 2130968752, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795,
            2130968886, 2130968889, 2130968890, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072,
            2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080,
            2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969106, 2130969202, 2130969210,
            2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
            2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226,
            2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,
            2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242,
            2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250,
            2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969257, 2130969258, 2130969259,
            2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969268, 2130969269,
            2130969273};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet20 = {2130968892, 2130969498};

    /**
     * 122 ids, positions 0 to 121. 2130969210 is at 59 here and 55 in themeAttrsExtended, 4 apart.
     * Because this set skips 2130969228, the gap for 2130969229 drops to 3 (77 against 74), and
     * after the skipped 2130969251 it drops to 2 (2130969252 at 99 against 97).
     */
    public static final int[] themeAttrsPreview = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551,
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701,
            16843702, 16843770, 16843840, 2130968625, 2130968628, 2130968676, 2130968677, 2130968678, 2130968752,
            2130968885, 2130968889, 2130968890, 2130968955, 2130968971, 2130969068, 2130969069, 2130969070,
            2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078,
            2130969079, 2130969080, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969106,
            2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217,
            2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225,
            2130969226, 2130969227, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,
            2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242,
            2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250,
            2130969252, 2130969253, 2130969254, 2130969255, 2130969257, 2130969258, 2130969259, 2130969260,
            2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969268, 2130969273, 2130969442,
            2130969443, 2130969487, 2130969494, 2130969499, 2130969513, 2130969815, 2130969817};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet21 = {2130969193, 2130969619};

    /**
     * Seven ids. It holds 2130969256, 2130969266 and 2130969267, all absent from
     * themeAttrsExtended, themeAttrsFull, themeAttrsPreview and attrSet45, which jump from
     * 2130969255 to 2130969257 and from 2130969265 to 2130969268.
     */
    public static final int[] attrSet22 = {16842931, 2130969205, 2130969206, 2130969207, 2130969256, 2130969266,
            2130969267};

    /**
     * Eleven ids, positions 0 to 10; 2130968940 is absent from the run between 2130968939 and
     * 2130968941 here, while themeAttrs holds it.
     */
    public static final int[] attrSet23 = {2130968635, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938,
            2130968939, 2130968941, 2130968942, 2130968943, 2130969390};

    /**
     * Eight ids, positions 0 to 7.
     */
    public static final int[] attrSet24 = {2130968633, 2130968634, 2130968675, 2130968821, 2130968976, 2130969103,
            2130969591, 2130969743};

    /**
     * One id, 2130968992, at position 0; the same id sits at 12 in themeAttrs.
     */
    public static final int[] attrSet25 = {2130968992};

    /**
     * Seven ids, positions 0 to 6; 2130968992 is at 1 here.
     */
    public static final int[] attrSet26 = {2130968812, 2130968992, 2130969030, 2130969031, 2130969116, 2130969571,
            2130969575};

    /**
     * Two ids; attrSet29 holds only the first of them, so position 0 selects the same id in both
     * sets while position 1 exists only here.
     */
    public static final int[] attrSet27 = {2130968679, 2130968680};

    /**
     * 17 ids, positions 0 to 16; 2130968992 is at position 4, and the pair 2130969553 and
     * 2130969561 sits at 13 and 14.
     */
    public static final int[] attrSet28 = {16842766, 2130968656, 2130968657, 2130968695, 2130968992, 2130969008,
            2130969045, 2130969046, 2130969116, 2130969128, 2130969378, 2130969508, 2130969533, 2130969553,
            2130969561, 2130969571, 2130969824};

    /**
     * One id, equal to position 0 of attrSet27.
     */
    public static final int[] attrSet29 = {2130968679};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet30 = {2130969182, 2130969279};

    /**
     * Seven consecutive ids, 2130969089 to 2130969095, so the id at position p is 2130969089 + p;
     * position 6 holds 2130969095.
     */
    public static final int[] attrSet31 = {2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094,
            2130969095};

    /**
     * Ten ids, positions 0 to 9; five small ids precede five large ones.
     */
    public static final int[] attrSet32 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969087, 2130969096,
            2130969097, 2130969098, 2130969822};

    /**
     * Three ids, positions 0 to 2.
     */
    public static final int[] attrSet33 = {16843017, 16843264, 2130969101};

    /**
     * Three ids; 16842961 is at 2 here but at 1 in attrSet35, because this set also holds 16842960
     * in between.
     */
    public static final int[] attrSet34 = {16842755, 16842960, 16842961};

    /**
     * Two ids; both also appear in attrSet34, the second one a place lower here.
     */
    public static final int[] attrSet35 = {16842755, 16842961};

    /**
     * Twelve small ids, positions 0 to 11.
     */
    public static final int[] attrSet36 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};

    /**
     * Two ids; 16843173 at 0 also opens themeAttrsSlider.
     */
    public static final int[] attrSet37 = {16843173, 16844052};

    /**
     * 14 ids, positions 0 to 13.
     */
    public static final int[] attrSet38 = {2130968624, 2130968692, 2130968714, 2130968908, 2130968929, 2130969143,
            2130969144, 2130969145, 2130969146, 2130969469, 2130969535, 2130969536, 2130969537, 2130969837};

    /**
     * Eight ids, positions 0 to 7; all but 2130969476 also appear in themeAttrsSpinner, at other
     * positions.
     */
    public static final int[] attrSet39 = {2130969323, 2130969324, 2130969325, 2130969471, 2130969473, 2130969474,
            2130969476, 2130969478};

    /**
     * 19 ids, positions 0 to 18. Every id of attrSet115 is in it, but 16843552, first in
     * attrSet115, sits at 1 here.
     */
    public static final int[] attrSet40 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840, 2130968933, 2130969102, 2130969442, 2130969444,
            2130969813, 2130969815, 2130969817};

    /**
     * 21 ids. Through position 15 it matches attrSet43 entry for entry; then it holds 2130969839
     * to 2130969843 at 16 to 20, so the id at a position from 16 up is 2130969823 + p.
     */
    public static final int[] attrSet41 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968933, 2130969102, 2130969442, 2130969444, 2130969815, 2130969817,
            2130969839, 2130969840, 2130969841, 2130969842, 2130969843};

    /**
     * Twelve ids, positions 0 to 11.
     */
    public static final int[] attrSet42 = {2130968933, 2130968971, 2130969102, 2130969191, 2130969444, 2130969487,
            2130969489, 2130969490, 2130969491, 2130969492, 2130969585, 2130969815};

    /**
     * 21 ids, equal to attrSet41 up to position 15, then 2130969838 to 2130969842 at 16 to 20;
     * 2130969839 is thus at 17 here and at 16 in attrSet41.
     */
    public static final int[] attrSet43 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968933, 2130969102, 2130969442, 2130969444, 2130969815, 2130969817,
            2130969838, 2130969839, 2130969840, 2130969841, 2130969842};

    /**
     * 13 ids, positions 0 to 12.
     */
    public static final int[] attrSet44 = {2130969102, 2130969444, 2130969445, 2130969446, 2130969461, 2130969463,
            2130969464, 2130969819, 2130969820, 2130969821, 2130969832, 2130969833, 2130969834};

    /**
     * 76 ids, positions 0 to 75. It skips 2130969244, which themeAttrsExtended holds, so from
     * 2130969245 onward positions within the shared run fall one further behind that set.
     */
    public static final int[] attrSet45 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843701, 16843702, 2130968676, 2130968677, 2130968678, 2130968752, 2130968889, 2130968890, 2130969106,
            2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217,
            2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225,
            2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233,
            2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241,
            2130969242, 2130969243, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250,
            2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969257, 2130969258, 2130969259,
            2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969268, 2130969273,
            2130969377, 2130969382, 2130969391, 2130969395};

    /**
     * Nine ids, positions 0 to 8; 16842948 is at 1 here but at 0 in the sets that begin with it.
     */
    public static final int[] attrSet46 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968960, 2130968965,
            2130969383, 2130969569};

    /**
     * Four ids; 16842931 opens it as it does attrSet1.
     */
    public static final int[] attrSet47 = {16842931, 16842996, 16842997, 16843137};

    /**
     * Three ids; 2130969809 at position 2 is also the last id of attrSet97, at 29.
     */
    public static final int[] attrSet48 = {2130969147, 2130969151, 2130969809};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet49 = {16843436, 16843437};

    /**
     * Five ids, positions 0 to 4; the first four are consecutive, 2130968649 to 2130968652.
     */
    public static final int[] attrSet50 = {2130968649, 2130968650, 2130968651, 2130968652, 2130968656};

    /**
     * Six consecutive ids, 2130969326 to 2130969331, so the id at position p is 2130969326 + p.
     */
    public static final int[] attrSet51 = {2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331};

    /**
     * Seven ids, positions 0 to 6.
     */
    public static final int[] attrSet52 = {16843296, 16843916, 2130968984, 2130969578, 2130969579, 2130969580,
            2130969581};

    /**
     * 22 ids, positions 0 to 21; 16843191 to 16843194 sit at 1 to 4 here but at 0 to 3 in
     * attrSet56, and 2130968917 is at 8.
     */
    public static final int[] attrSet53 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968656,
            2130968657, 2130968917, 2130968992, 2130969129, 2130969131, 2130969132, 2130969133, 2130969135,
            2130969136, 2130969533, 2130969553, 2130969561, 2130969622, 2130969623, 2130969786};

    /**
     * Four ids; 2130969550 and 2130969584 sit at 2 and 3 here.
     */
    public static final int[] attrSet54 = {16842766, 2130968757, 2130969550, 2130969584};

    /**
     * Eleven ids, positions 0 to 10; the last three, 2130969854 to 2130969856, are consecutive at
     * 8 to 10.
     */
    public static final int[] attrSet55 = {16843277, 2130968656, 2130968944, 2130968945, 2130968946, 2130968947,
            2130969457, 2130969518, 2130969854, 2130969855, 2130969856};

    /**
     * Ten ids; its first four are the ids at 1 to 4 in attrSet53, one place lower here.
     */
    public static final int[] attrSet56 = {16843191, 16843192, 16843193, 16843194, 2130969163, 2130969175,
            2130969176, 2130969183, 2130969184, 2130969189};

    /**
     * 13 ids, positions 0 to 12.
     */
    public static final int[] attrSet57 = {16843237, 2130968735, 2130968759, 2130968761, 2130968762, 2130968763,
            2130968764, 2130969533, 2130969553, 2130969561, 2130969613, 2130969622, 2130969623};

    /**
     * Eleven ids, positions 0 to 10; 2130969826 is last, at 10.
     */
    public static final int[] attrSet58 = {16843015, 2130968720, 2130968722, 2130968724, 2130968725, 2130968730,
            2130968751, 2130968766, 2130969009, 2130969016, 2130969826};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet59 = {2130969614, 2130969615};

    /**
     * Five ids, positions 0 to 4.
     */
    public static final int[] attrSet60 = {2130968961, 2130968963, 2130968964, 2130968966, 2130969200};

    /**
     * Two ids; 2130969826 sits at 1 here, at 0 in attrSet106 and at 10 in attrSet58.
     */
    public static final int[] attrSet61 = {2130968730, 2130969826};

    /**
     * The pair 2130969553 and 2130969561, also found at adjacent positions in many larger sets,
     * such as 3 and 4 in themeAttrsScroll.
     */
    public static final int[] attrSet62 = {2130969553, 2130969561};

    /**
     * Seven ids; the first four are consecutive and the last three are consecutive.
     */
    public static final int[] attrSet63 = {2130969747, 2130969748, 2130969749, 2130969750, 2130969804, 2130969805,
            2130969806};

    /**
     * Three ids; only position 0 differs from attrSet65, so positions 1 and 2 select the same ids
     * in both.
     */
    public static final int[] attrSet64 = {16843958, 16844159, 2130969278};

    /**
     * Three ids, matching attrSet64 except at position 0.
     */
    public static final int[] attrSet65 = {16842804, 16844159, 2130969278};

    /**
     * Three ids, positions 0 to 2.
     */
    public static final int[] attrSet66 = {2130968656, 2130968800, 2130969192};

    /**
     * Five ids, positions 0 to 4.
     */
    public static final int[] attrSet67 = {2130969297, 2130969299, 2130969451, 2130969631, 2130969772};

    /**
     * Six small ids; its first five also lead attrSet69 but from position 1, since attrSet69
     * starts with 16842754.
     */
    public static final int[] attrSet68 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * 23 ids, positions 0 to 22; 13 small ids precede ten large ones.
     */
    public static final int[] attrSet69 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613,
            2130968623, 2130968893, 2130969135, 2130969136, 2130969459, 2130969567, 2130969794};

    /**
     * Nine ids, positions 0 to 8; 16843052 to 16843057 are consecutive at 1 to 6.
     */
    public static final int[] attrSet70 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130969507, 2130969624};

    /**
     * Six consecutive ids, 2130969396 to 2130969401, so the id at position p is 2130969396 + p.
     */
    public static final int[] attrSet71 = {2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401};

    /**
     * Ten ids, positions 0 to 9.
     */
    public static final int[] attrSet72 = {2130968625, 2130968628, 2130968971, 2130969441, 2130969443, 2130969487,
            2130969511, 2130969512, 2130969513, 2130969815};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet73 = {2130969462, 2130969465};

    /**
     * Six ids, positions 0 to 5.
     */
    public static final int[] attrSet74 = {2130968631, 2130968930, 2130969202, 2130969402, 2130969442, 2130969572};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet75 = {2130968948, 2130969203};

    /**
     * Three consecutive ids, 2130969673 to 2130969675.
     */
    public static final int[] attrSet76 = {2130969673, 2130969674, 2130969675};

    /**
     * Five ids; 16843173 is at 2 here.
     */
    public static final int[] attrSet77 = {16843093, 16843097, 16843173, 2130969322, 2130969553};

    /**
     * 16 ids, positions 0 to 15.
     */
    public static final int[] attrSet78 = {2130968614, 2130968656, 2130968992, 2130969161, 2130969162, 2130969167,
            2130969168, 2130969172, 2130969173, 2130969174, 2130969186, 2130969187, 2130969188, 2130969189,
            2130969197, 2130969384};

    /**
     * Eight ids, positions 0 to 7; it ends with the pair 2130969553 and 2130969561.
     */
    public static final int[] attrSet79 = {2130969109, 2130969170, 2130969386, 2130969471, 2130969476, 2130969478,
            2130969553, 2130969561};

    /**
     * 36 ids, positions 0 to 35; four small ids lead, and 16842931 is at 0 as in attrSet1.
     */
    public static final int[] attrSet80 = {16842931, 16842964, 16842973, 16843039, 2130968698, 2130968963,
            2130968964, 2130968982, 2130968992, 2130969109, 2130969162, 2130969164, 2130969166, 2130969167,
            2130969168, 2130969169, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179,
            2130969180, 2130969181, 2130969185, 2130969187, 2130969189, 2130969190, 2130969384, 2130969553,
            2130969561, 2130969625, 2130969626, 2130969627, 2130969628, 2130969795};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet81 = {2130968797, 2130969672};

    /**
     * 19 ids, positions 0 to 18; 2130969595 to 2130969599 are consecutive at 11 to 15.
     */
    public static final int[] attrSet82 = {2130968637, 2130968968, 2130968969, 2130968970, 2130969277, 2130969373,
            2130969381, 2130969447, 2130969455, 2130969467, 2130969534, 2130969595, 2130969596, 2130969597,
            2130969598, 2130969599, 2130969796, 2130969797, 2130969798};

    /**
     * Three ids, positions 0 to 2.
     */
    public static final int[] attrSet83 = {16843126, 16843465, 2130969468};

    /**
     * One id, so only position 0 is valid.
     */
    public static final int[] attrSet84 = {2130969610};

    /**
     * Five ids, positions 0 to 4.
     */
    public static final int[] attrSet85 = {16842972, 16843551, 2130969244, 2130969442, 2130969835};

    /**
     * One id, the same one found at position 1 of themeAttrsBadge.
     */
    public static final int[] attrSet86 = {2130969354};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet87 = {2130969393, 2130969827};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrSet88 = {2130969470, 2130969477};

    /**
     * Twelve ids, positions 0 to 11; 2130969047 to 2130969051 are consecutive at 3 to 7.
     */
    public static final int[] attrSet89 = {16842948, 16842987, 16842993, 2130969047, 2130969048, 2130969049,
            2130969050, 2130969051, 2130969204, 2130969532, 2130969590, 2130969601};

    /**
     * One id at position 0.
     */
    public static final int[] attrSet90 = {2130969156};

    /**
     * One id at position 0.
     */
    public static final int[] attrSet91 = {2130968686};

    /**
     * 13 ids, positions 0 to 12.
     */
    public static final int[] attrSet92 = {16842804, 16843087, 16843088, 2130968656, 2130968949, 2130968951,
            2130968992, 2130969100, 2130969117, 2130969451, 2130969622, 2130969623, 2130969770};

    /**
     * 29 ids, positions 0 to 28; seven small ids lead, so the first large id, 2130968626, is at 7.
     */
    public static final int[] attrSet93 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364,
            2130968626, 2130968627, 2130968639, 2130968646, 2130968656, 2130968802, 2130968883, 2130968950,
            2130969105, 2130969109, 2130969117, 2130969137, 2130969201, 2130969514, 2130969515, 2130969543,
            2130969544, 2130969545, 2130969629, 2130969638, 2130969825, 2130969836};

    /**
     * Ten ids; 2130968917 is skipped between 2130968916 and 2130968918, so ids after position 4
     * sit one place lower than a consecutive run would put them.
     */
    public static final int[] attrSet94 = {2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968918,
            2130968919, 2130968920, 2130968921, 2130968922};

    /**
     * Eleven ids; 2130968900 to 2130968906 are consecutive at 0 to 6, while attrSet16 holds only
     * five of those seven.
     */
    public static final int[] attrSet95 = {2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905,
            2130968906, 2130969553, 2130969561, 2130969622, 2130969623};

    /**
     * Eight ids; its first five match themeAttrsSpinner at the same positions.
     */
    public static final int[] attrSet96 = {16843039, 16843040, 16843840, 2130968656, 2130968681, 2130968911,
            2130969553, 2130969561};

    /**
     * 30 ids, positions 0 to 29; 2130969809 is last, at 29.
     */
    public static final int[] attrSet97 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969107, 2130969108,
            2130969195, 2130969196, 2130969394, 2130969744, 2130969745, 2130969746, 2130969751, 2130969752,
            2130969753, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969765, 2130969766,
            2130969767, 2130969800, 2130969801, 2130969802, 2130969807, 2130969808, 2130969809};

    /**
     * Three consecutive ids, 2130969587 to 2130969589.
     */
    public static final int[] attrSet98 = {2130969587, 2130969588, 2130969589};

    /**
     * Ten ids, positions 0 to 9.
     */
    public static final int[] attrSet99 = {16843039, 2130968612, 2130968629, 2130968653, 2130968656, 2130968657,
            2130968992, 2130969374, 2130969553, 2130969561};

    /**
     * Five ids, positions 0 to 4.
     */
    public static final int[] attrSet100 = {16842930, 16843126, 16843131, 16843362, 2130969502};

    /**
     * Two ids; 2130968891 at 1 here opens attrSet117 at 0.
     */
    public static final int[] attrSet101 = {16842960, 2130968891};

    public static final int[] attrSet102 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * One id, 16843161, at position 0.
     */
    public static final int[] attrSet103 = {16843161};

    /**
     * One id at position 0.
     */
    public static final int[] attrSet104 = {2130968952};

    /**
     * 14 ids, positions 0 to 13.
     */
    public static final int[] attrSet105 = {16843044, 16843045, 16843074, 2130969573, 2130969594, 2130969639,
            2130969640, 2130969642, 2130969754, 2130969755, 2130969756, 2130969799, 2130969811, 2130969812};

    /**
     * One id, 2130969826, also found last in attrSet58 and attrSet61.
     */
    public static final int[] attrSet106 = {2130969826};

    /**
     * Three small ids, positions 0 to 2.
     */
    public static final int[] attrSet107 = {16842754, 16842994, 16843087};

    /**
     * 27 ids, positions 0 to 26; 2130969665 and 2130969668 are skipped, so the run is not
     * consecutive past position 21.
     */
    public static final int[] attrSet108 = {2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648,
            2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969654, 2130969655, 2130969656,
            2130969657, 2130969658, 2130969659, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664,
            2130969666, 2130969667, 2130969669, 2130969670, 2130969671};

    /**
     * 16 ids, positions 0 to 15; its last four, at 12 to 15, also appear in drawerAttrs at 16, 17,
     * 20 and 21.
     */
    public static final int[] attrSet109 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130969088, 2130969097, 2130969676, 2130969732};

    /**
     * One id at position 0.
     */
    public static final int[] attrSet110 = {2130969727};

    /**
     * 74 ids, positions 0 to 73, making 73 its last valid position; 16843071 is at 3 here.
     */
    public static final int[] attrSet111 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
            2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710,
            2130968711, 2130968712, 2130968713, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927,
            2130968928, 2130968931, 2130968932, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002,
            2130969003, 2130969004, 2130969005, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014,
            2130969015, 2130969017, 2130969018, 2130969021, 2130969111, 2130969112, 2130969113, 2130969114,
            2130969120, 2130969121, 2130969122, 2130969123, 2130969482, 2130969483, 2130969484, 2130969485,
            2130969486, 2130969495, 2130969496, 2130969497, 2130969504, 2130969505, 2130969506, 2130969553,
            2130969561, 2130969603, 2130969604, 2130969605, 2130969606, 2130969607, 2130969608, 2130969609,
            2130969635, 2130969636, 2130969637};

    /**
     * Three ids; 16842804 at 0 as in several other sets.
     */
    public static final int[] attrSet112 = {16842804, 2130969006, 2130969007};

    /**
     * 30 ids, positions 0 to 29; 2130968894 to 2130968899 are consecutive at 5 to 10, where
     * themeAttrs holds them at 3 to 8.
     */
    public static final int[] attrSet113 = {16842927, 16843072, 2130968721, 2130968810, 2130968811, 2130968894,
            2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130969296, 2130969298, 2130969375,
            2130969384, 2130969449, 2130969450, 2130969502, 2130969630, 2130969632, 2130969633, 2130969771,
            2130969775, 2130969776, 2130969777, 2130969778, 2130969779, 2130969780, 2130969782, 2130969783};

    /**
     * Nine ids, positions 0 to 8.
     */
    public static final int[] attrSet114 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
            2130968656, 2130969570};

    /**
     * Twelve ids, all also in attrSet40 at positions one higher, since attrSet40 begins with
     * 16843551.
     */
    public static final int[] attrSet115 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130969813};

    /**
     * Eleven ids, positions 0 to 10.
     */
    public static final int[] attrSet116 = {16842960, 2130968645, 2130968887, 2130968888, 2130968987, 2130969203,
            2130969439, 2130969487, 2130969602, 2130969814, 2130969816};

    /**
     * Five ids; 2130968891 at 0 here sits at 1 in attrSet101.
     */
    public static final int[] attrSet117 = {2130968891, 2130969527, 2130969528, 2130969529, 2130969530};

    /**
     * Five ids, positions 0 to 4.
     */
    public static final int[] attrSet118 = {16842752, 16842970, 2130969472, 2130969475, 2130969742};

    /**
     * Three ids; 16842964 at 0 also opens attrSet10 and attrSet53.
     */
    public static final int[] attrSet119 = {16842964, 2130968656, 2130968657};

    /**
     * One id, 16842948, which opens themeAttrsExtended, themeAttrsFull, themeAttrsPreview and
     * attrSet45 at 0 and sits at 1 in attrSet46.
     */
    public static final int[] attrSet120 = {16842948};

    /**
     * Three ids; 16842960 is at 0 here and in attrSet8, attrSet101 and attrSet116, but at 1 in
     * attrSet34, attrSet68 and themeAttrsExtended.
     */
    public static final int[] attrSet121 = {16842960, 16842994, 16842995};
}
