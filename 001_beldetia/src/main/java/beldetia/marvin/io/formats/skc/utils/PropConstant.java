/*
 * Holds the constants shared by the SKC format code: property tag codes, object and shape codes,
 * arrow direction and style ranges, status codes, lookup key strings and the factors that scale
 * SKC sizes. Every member is a static final field set from a constant expression, so Java inlines
 * each value into the classes that use it; after a change, those classes must be recompiled too.
 * Several groups reuse the same numbers, so a value only has meaning within its own group and must
 * be compared against constants of that group.
 */
package beldetia.marvin.io.formats.skc.utils;

/**
 * SKC property constant
 */
public final class PropConstant {
    // atom stereo property
    public static final int ATOM_STEREO_ABS_TYPE  = 1;
    /**
     * The stereo codes run 1 to 3, in the same order as the ABS, OR and AND name and symbol
     * strings below. Nothing here links a code to its strings, so keep the three orders in step
     * when adding a type.
     */
    public static final int ATOM_STEREO_OR_TYPE   = 2;
    public static final int ATOM_STEREO_AND_TYPE  = 3;
    
    public static final String ATOM_STEREO_SPLIT_KEY   = "STER";
    public static final String ATOM_STEREO_PRE_NAME     = "MDL_";
    public static final String ATOM_STEREO_ABS_NAME     = "STEABS";
    public static final String ATOM_STEREO_OR_NAME      = "STEREL";
    public static final String ATOM_STEREO_AND_NAME     = "STERAC";
    
    public static final String ATOM_STEREO_ABS_SYMBOL   = "abs";
    public static final String ATOM_STEREO_OR_SYMBOL    = "or";
    public static final String ATOM_STEREO_AND_SYMBOL   = "&";
    
    /**
     * MPolylineInfo reads these direction codes. 0 sets only the head flag ARROW_HALF_MASK, 1 arms
     * the head, 2 the tail and 3 both ends. 4 and 5 share one branch that accepts fewer styles
     * than 3. Any other value leaves the arrows as they were.
     */
    public static final int SKC_LINE_WITHOUT_ARROW                          = 0;
    public static final int SKC_LINE_TOWARD_HEAD                            = 1;
    public static final int SKC_LINE_TOWARD_END                             = 2;
    public static final int SKC_LINE_TOWARD_BOTH                            = 3;
    public static final int SKC_LINE_EQUILIBRIUM_TOWARD_BOTH                = 4;
    public static final int SKC_LINE_HALFE_QUILIBRIUM_TOWARD_BOTH           = 5;
        
    /**
     * Bounds for a raw SKC thickness. Scaled by THICKNESS_MODULUS, 1 maps to about 0.009, which is
     * under MRV_BASE_THICKNESS and so is not applied, and 255 maps to about 2.331.
     */
    public static final int SKC_MAX_THICKNESS                               = 255;
    public static final int SKC_MIN_THICKNESS                               = 1;
    
    public static final int SKC_ROUND_RECTANGLE_PROPORTION                  = 288;
    
    /**
     * Divisors for raw arrow sizes in MPolylineInfo: a length of 250 becomes 20 and a width of 100
     * becomes 10. The width divisor is an int, but the field it divides is a double, so the
     * quotient keeps its fraction: 105 / 10 gives 10.5.
     */
    public static final double SKC_ARROW_LENGTH_PROPORTION                  = 12.50;
    public static final int SKC_ARROW_WIDTH_PROPORTION                      = 10;
    
    /**
     * The value 17 also appears as SKC_EQUILIBRIUM_ARROW_LAST, SKC_OPEN_BLOCK, SKC_RGROUP_ID and
     * SKC_PROP_TYPE_POLY_POINTS. Only the name of the constant tells which meaning a given 17 has.
     */
    public static final int SKC_DEFAULT_LINE_THICKNESS                      = 17;
    /**
     * MPolylineInfo tests the half-arrow style range as inclusive at both ends, so it covers 10 to
     * 14, and SKC_HALF_ARROW_TYPE 11 lies inside it. The full-arrow styles 1 to 5 have no constant
     * here; MPolylineInfo writes them as literals.
     */
    public static final int SKC_HALF_ARROW_FIRST                            = 10;
    public static final int SKC_HALF_ARROW_TYPE                             = 11;
    public static final int SKC_HALF_ARROW_LAST                             = 14;
    /**
     * The inclusive range 15 to 17. MPolylineInfo accepts it for directions 1 to 3 but not for 4
     * or 5.
     */
    public static final int SKC_EQUILIBRIUM_ARROW_FIRST                     = 15;
    public static final int SKC_EQUILIBRIUM_ARROW_LAST                      = 17;
    
    /**
     * Property tag codes, listed out of numeric order, so search the whole list before choosing a
     * new value. Codes such as 256, 257, 260, 262 and 272 exceed 255 and do not fit in one
     * unsigned byte.
     */
    public static final int SKC_PROP_TYPE_ABBREV_ATCH                       = 60;
    public static final int SKC_PROP_TYPE_ARC_ENDPTS                        = 16;
    public static final int SKC_PROP_TYPE_ARC_ROTATION                      = 260;
    public static final int SKC_PROP_TYPE_ARROW_DIRECTION                   = 56;
    public static final int SKC_PROP_TYPE_ARROW_SHAFT_SP                    = 230;
    public static final int SKC_PROP_TYPE_ARROW_SIZE                        = 229;
    public static final int SKC_PROP_TYPE_ARROW_STYLE                       = 57;
    public static final int SKC_PROP_TYPE_ARROW_TYPE                        = 220;
    public static final int SKC_PROP_TYPE_ATOM_MAP_NUMBER                   = 96;
    public static final int SKC_PROP_TYPE_ATOM_MAPPED                       = 63;
    public static final int SKC_PROP_TYPE_ATOM_ALIAS                        = 25;
    public static final int SKC_PROP_TYPE_ATOM_ATTACH_FLAG                  = 224;
    public static final int SKC_PROP_TYPE_ATOM_REVERSE_FLAG                 = 235;
    public static final int SKC_PROP_TYPE_ATOM_CHARGE                       = 27;
    public static final int SKC_PROP_TYPE_ATOM_COORDINATE                   = 22;
    public static final int SKC_PROP_TYPE_ATOM_DISPLALY_FLAG                = 37;
    public static final int SKC_PROP_TYPE_ATOM_GENERIC_WIDTH                = 225;
    public static final int SKC_PROP_TYPE_ATOM_CHANGE_FLAG                  = 79;
    public static final int SKC_PROP_TYPE_ATOM_POSITION_FLAG                = 66;
    public static final int SKC_PROP_TYPE_ATOM_HYDROGEN_FLAG                = 34;
    public static final int SKC_PROP_TYPE_ATOM_HYDROGEN_COORDINATE          = 38;
    public static final int SKC_PROP_TYPE_ATOM_HYDROGEN_DISPLAY             = 98;
    public static final int SKC_PROP_TYPE_ATOM_LIST                         = 24;
    public static final int SKC_PROP_TYPE_ATOM_MARGIN_WIDTH                 = 208;
    public static final int SKC_PROP_TYPE_ATOM_ISOTOPE                      = 29;
    public static final int SKC_PROP_TYPE_ATOM_WITHOUT_COORDINATE           = 62;
    public static final int SKC_PROP_TYPE_ATOM_NUMBER                       = 26;
    public static final int SKC_PROP_TYPE_ATOM_NUMBER_SIZE                  = 233;
    public static final int SKC_PROP_TYPE_ATOM_ORIGINAL_COORDINATES         = 223;
    public static final int SKC_PROP_TYPE_ATOM_RADICAL                      = 28;
    public static final int SKC_PROP_TYPE_ATOM_QUERY_PROP_FLAG              = 31;
    public static final int SKC_PROP_TYPE_ATOM_RGROUP_ATTACH_POSITION       = 53;
    public static final int SKC_PROP_TYPE_ATOM_RGROUP_UNDER_PART            = 257;
    public static final int SKC_PROP_TYPE_ATOM_RXN_STEREO                   = 80;
    public static final int SKC_PROP_TYPE_ATOM_STEREO_FLAG                  = 33;
    public static final int SKC_PROP_TYPE_ATOM_SUBSTCOUNT                   = 32;
    public static final int SKC_PROP_TYPE_ATOM_SYMBOL                       = 232;
    public static final int SKC_PROP_TYPE_ATOM_TABLE_FLAG                   = 91;
    public static final int SKC_PROP_TYPE_ATOM_TYPE                         = 23;
    public static final int SKC_PROP_TYPE_ATOM_UNSATURATED_FLAG             = 35;
    public static final int SKC_PROP_TYPE_ATOM_VALENCE                      = 30;
    public static final int SKC_PROP_TYPE_ATOM_VALUE                        = 36;
    public static final int SKC_PROP_TYPE_ATOM_3DZ_VALUE                    = 78;
    /**
     * Shares the value 31 with SKC_PROP_TYPE_ATOM_QUERY_PROP_FLAG. A raw tag compared against one
     * also matches the other, and the two cannot both be case labels in one switch.
     */
    public static final int SKC_PROP_TYPE_ATOM_RING_BONGD_COUNT             = 31;
    public static final int SKC_PROP_TYPE_ATOM_SUPER_FLAG                   = 272;
    public static final int SKC_PROP_TYPE_START_FALG_VALUE                  = 19;
    public static final int SKC_PROP_TYPE_BOND_STEREO_FALG_VALUE            = 82;
    public static final int SKC_PROP_TYPE_BOND_ATOM_LIST_FLAG               = 39;
    public static final int SKC_PROP_TYPE_BOND_BOND_EXTRAT_FLAG             = 207;
    public static final int SKC_PROP_TYPE_BOND_CROSSED                      = 81;
    public static final int SKC_PROP_TYPE_BOND_INNER_FLAG                   = 46;
    public static final int SKC_PROP_TYPE_BOND_GENERIC_LENGTH               = 47;
    public static final int SKC_PROP_TYPE_BOND_GERERIC_DISTANCE             = 206;
    public static final int SKC_PROP_TYPE_BOND_TOPOLOGY_FLAG                = 43;
    public static final int SKC_PROP_TYPE_BOND_REACTION_CENTER              = 44;
    public static final int SKC_PROP_TYPE_BOND_STEREO_CARE                  = 45;
    public static final int SKC_PROP_TYPE_BOND_STEREO_TYPE                  = 41;
    public static final int SKC_PROP_TYPE_BOND_TOPOLOGY                     = 42;
    public static final int SKC_PROP_TYPE_BOND_TYPE                         = 40;
    public static final int SKC_PROP_TYPE_CIRCLE_ARC_POINT_FLAG             = 205;
    public static final int SKC_PROP_TYPE_COMMENTS                          = 65;
    public static final int SKC_PROP_TYPE_DATA_SGROUP_TYPE_FLAG             = 253;
    public static final int SKC_PROP_TYPE_DATA_SGROUP_ALIGN_POSITION        = 255;
    public static final int SKC_PROP_TYPE_DATA_SGROUP_UNIT_FLAG             = 254;
    public static final int SKC_PROP_TYPE_END_SKETCH                        = 20;
    public static final int SKC_PROP_TYPE_GENERIC_COLOR                     = 89;
    public static final int SKC_PROP_TYPE_GENERIC_STYLE_FLAG                = 9;
    public static final int SKC_PROP_TYPE_FONT_SIZE                         = 11;
    public static final int SKC_PROP_TYPE_REACTION_PLUS                     = 21;
    public static final int SKC_PROP_TYPE_COMMON_FLAG                       = 58;
    public static final int SKC_PROP_TYPE_STRUCT_TYPE_FLAG                  = 59;
    public static final int SKC_PROP_TYPE_SHORT_VALUE_LIST_FLAG             = 250;
    public static final int SKC_PROP_TYPE_BASE_SHORT_VALUES_FLAG            = 251;
    public static final int SKC_PROP_TYPE_DATA_SGROUP_NAME_FLAG             = 252;
    public static final int SKC_PROP_TYPE_FEATURE_VALUE_FLAG                = 3;
    public static final int SKC_PROP_TYPE_FEATURE_POSITION_FLAG             = 13;
    public static final int SKC_PROP_TYPE_PARENT_FLAG                       = 12;
    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_COLOR              = 7;
    public static final int SKC_PROP_TYPE_COMMON_COLOR                      = 88;
    public static final int SKC_PROP_TYPE_COMMON_STYLE                      = 6;
    public static final int SKC_PROP_TYPE_GENERIC_STYLE_VALUE_FALG          = 84;
    public static final int SKC_PROP_TYPE_COMMON_WIDTH_FLAG                 = 5;
    public static final int SKC_PROP_TYPE_COMMON_WIDTH_SYMBOL               = 231;
    public static final int SKC_PROP_TYPE_POLY_POINTS                       = 17;
    public static final int SKC_PROP_TYPE_RGROUP_NO                         = 49;
    public static final int SKC_PROP_TYPE_RLOGIC                            = 50;
    public static final int SKC_PROP_TYPE_ROUNDERECT_CURVE                  = 15;
    public static final int SKC_PROP_TYPE_ROUNDERECT_ROTATION               = 262;
    public static final int SKC_PROP_TYPE_REACTION_ATTACH_POINT             = 48;
    public static final int SKC_PROP_TYPE_SGROUP_ATTACH_FLAG                = 51;
    public static final int SKC_PROP_TYPE_SGROUP_TAG_VALUE                  = 55;
    /**
     * Shares the value 59 with SKC_PROP_TYPE_STRUCT_TYPE_FLAG, with the same consequence for
     * comparisons and switch labels.
     */
    public static final int SKC_PROP_TYPE_SGROUP_STEP                       = 59;
    public static final int SKC_PROP_TYPE_SGROUP_HAS_ATTACH_POSITION        = 61;
    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_LENGTH             = 226;
    public static final int SKC_PROP_TYPE_SGROUP_BRACKETS                   = 242;
    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_STYLE              = 247;
    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_WIDTH              = 249;
    /**
     * Equals SKC_PROP_TYPE_POLY_POINTS, 17, so comparing a raw tag against this name would also
     * match that tag.
     */
    public static final int SKC_PROP_TYPE_SGROUP_BRACKET_WIDTH_DEFAULT_VALUE= 17;
    public static final int SKC_PROP_TYPE_SGROUP_COM_ORDER_FLAG             = 245;
    public static final int SKC_PROP_TYPE_SGROUP_CONNECTIVITY               = 241;
    public static final int SKC_PROP_TYPE_SGROUP_SUPER_NAME                 = 52;
    public static final int SKC_PROP_TYPE_SGROUP_NEST_LEVEL                 = 256;
    public static final int SKC_PROP_TYPE_SGROUP_GENERIC_ATTACH_POINT       = 164;
    public static final int SKC_PROP_TYPE_SGROUP_LINK_NODE_MAX_VALUE_FLAG   = 244;
    public static final int SKC_PROP_TYPE_SGROUP_SRU_LABEL_FLAG             = 248;
    public static final int SKC_PROP_TYPE_SGROUP_TYPE                       = 54;
    public static final int SKC_PROP_TYPE_FEATURE_COMMON_USE_FLAG                         = 90;
    public static final int SKC_PROP_TYPE_FEATURE_GENERIC_USE_FLAG                         = 97;
    
    
    /**
     * These four tags sit apart from the list above but use the same numbering. None of 1, 2, 8 or
     * 243 repeats a tag value above.
     */
    public static final int SKC_PROP_TYPE_VERSION                           = 1;
    public static final int SKC_PROP_TYPE_SPECIAL_FLAG                      = 8;
    public static final int SKC_PROP_TYPE_START_VALUES                      = 2;
    public static final int SKC_PROP_TYPE_CIRCLE_OR_ARC_FLAG                = 243;
    
    /**
     * Each object type code equals the matching shape code below: rectangle 2, rounded rectangle
     * 3, ellipse 6, text 9, mol 12, reaction arrow 14, R-group id 17, R-group logic 20, bond 32,
     * atom 33 and sgroup 34. Keep both lists in step when changing one.
     */
    public static final int SKC_OBJ_TYPE_RECTANGLE                         = 2;
    public static final int SKC_OBJ_TYPE_ROUNDED_RECTANGLE                 = 3;
    public static final int SKC_OBJ_TYPE_ELLIPSE                            = 6;
    public static final int SKC_OBJ_TYPE_TEXT                               = 9;
    public static final int SKC_OBJ_TYPE_MOL                                = 12;
    public static final int SKC_OBJ_TYPE_RXN_ARROW                          = 14;
    public static final int SKC_OBJ_TYPE_RGROUP_ID                          = 17;
    public static final int SKC_OBJ_TYPE_RGROUP_LOGIC                       = 20;
    public static final int SKC_OBJ_TYPE_BOND                               = 32;
    public static final int SKC_OBJ_TYPE_SGROUP                             = 34;
    public static final int SKC_OBJ_TYPE_ATOM                               = 33;

    public static final int SKC_RECTANGLE                                   = 2;
    public static final int SKC_ROUNDED_RECTANGLE                           = 3;
    public static final int SKC_LINE                                        = 4;
    public static final int SKC_POLYGON                                     = 5;
    public static final int SKC_ELLIPSE                                     = 6;
    public static final int SKC_SPLINE                                      = 8;
    public static final int SKC_TEXT                                        = 9;
    public static final int SKC_MOL                                         = 12;
    public static final int SKC_RXN_ARROW                                   = 14;
    public static final int SKC_RGROUP_ID                                   = 17;
    public static final int SKC_CHIRAL                                      = 19;
    public static final int SKC_RLOGIC                                      = 20;
    public static final int SKC_BRACKET_RECTANGLE                           = 21;
    public static final int SKC_CIRCLE_ARC                                  = 24;
    public static final int SKC_SMOOTH_SPLINE                               = 25;
    public static final int SKC_BOND                                        = 32;
    public static final int SKC_ATOM                                        = 33;
    public static final int SKC_SGROUP                                      = 34;
    public static final int SKC_DATA_SGROUP                                 = 35;
    
    /**
     * Codes 15 to 17. The 15 and 16 are not used by the shape codes above, but 17 is also
     * SKC_RGROUP_ID, so these can only be told apart from shape codes by the context they are read
     * in.
     */
    public static final int SKC_BLOCK                                       = 15;
    public static final int SKC_FILLED_BLOCK                               = 16;
    public static final int SKC_OPEN_BLOCK                                 = 17;
    
    /**
     * Success is 0 and each failure kind is negative, so a value below 0 means some failure. No
     * constant here names -2.
     */
    public static final int SKC_EMPTY_DATA                                  = -3;
    public static final int SKC_FAIL                                        = -1;
    public static final int SKC_SUCCESS                                     = 0;
    public static final int SKC_UNSUPPORTED_FEATURES                        = -4;
    
    /**
     * All key strings in this class differ from one another, so none collides with another in a
     * string-keyed lookup. Keep that true when adding a key.
     */
    public static final String SKC_NEED_PROCESS_SGROUP_ATOM_ATTACH          = "skc_need_process_sgroup_atom_attach";
    public static final String SKC_NEED_PROCESS_SGROUP_BOND_ATTACH          = "skc_need_process_sgroup_bond_attach";
    public static final String SKC_NEED_PROCESS_SGROUP_CORRES_ATTACH        = "skc_need_process_sgroup_corres_attach";
    public static final String SKC_NEED_PROCESS_SGROUP_CORRES_ATTACH_BOND   = "skc_need_process_sgroup_corres_attach_bond";
    public static final String SKC_NEED_PROCESS_ATOM_ABBREV_ATTACH          = "skc_need_process_atom_abbrev_attach";
    
    public static final String SKC_NEED_PROCESS_BASIS_OBJS                  = "skc_need_process_basis_objs";
    public static final String SKC_NEED_PROCESS_CHILD                       = "skc_need_process_child";
    public static final String SKC_NEED_PROCESS_BASIS_OBJS_NUM              = "skc_need_process_basis_objs_num";
    public static final String SKC_NEED_PROCESS_SGROUP_PNTS_ATTACH          = "skc_need_process_sgroup_pnts_attach";
    
    public static final String MULTIPLE_GROUP_MULTIPLIER                = "multiple_group_multiplier";
    public static final String ATOM_COLOR = "atom_color";
    public static final String ATOM_FONT = "atom_font";
    public static final String ATOM_SIZE = "atom_size";
    public static final String ATOM_STYLE = "atom_style";
    
    public static final String MOLATOM_TYPE_NUMBER_KEY = "molatom_type_number_key";
    
    public static final String BRACKET_PEN_WIDTH_KEY = "skc_sgroup_bracket_pen_width_key";
    public static final String SKC_SGROUP_BRACKET_STYLE_KEY = "skc_sgroup_bracket_style_key";
    public static final String SKC_SGROUP_BRACKET_COLOR_KEY = "skc_sgroup_bracket_color_key";
    public static final String SKC_SGROUP_LINKNODE_TYPE = "LINKNODE";
    public static final String SKC_SGROUP_LINKNODE_MAXREPETITION_KEY = "skc_sgroup_link_node_max_value_key";
    public static final int SKC_SGROUP_LINKNODE_TYPE_VALUE = 1000;
    public static final String SKC_SGROUP_SUPERATOM_TYPE = "SUP";
    public static final String SKC_SGROUP_SUPERATOM_EXPANDED_FLAG_KEY = "skc_sgroup_expanded_flag_key";
    public static final String SKC_SGROUP_SUPERATOM_UNUSEDMOLATOM_KEY = "skc_sgroup_superatom_unusedmolatom_key";
    public static final String SKC_SGROUP_SUR_LABLE_KEY  = "skc_sgroup_sur_lable_key";
    
    public static final String SKC_SGROUP_BRACKET_POINT3D_LIST1_KEY = "skc_sgroup_bracket_point3d_list1_key";
    public static final String SKC_SGROUP_BRACKET_POINT3D_LIST2_KEY = "skc_sgroup_bracket_point3d_list2_key";
    public static final String SKC_SGROUP_BRACKET_WIDTH_KEY = "skc_sgroup_bracket_width_key";
    
    /**
     * MPolylineInfo compares against this floor with a strict greater-than, so a converted
     * thickness equal to it is not applied.
     */
    public static final double MRV_BASE_THICKNESS                               = 0.064;
    /**
     * 7 times THICKNESS_MODULUS is about 0.064, the value of MRV_BASE_THICKNESS, so a raw
     * thickness of 7 lands right on the floor.
     */
    public static final int SKC_BASE_THICKNESS                                = 7;
    
    /**
     * MPolylineInfo multiplies a raw SKC thickness by this factor before passing it to
     * MolBondInfo.round. For example, 35 gives about 0.32.
     */
    public static final double THICKNESS_MODULUS = 0.009142857142857144;
    
    public final static String SKC_SGROUP_CONNECTIVITY_HT = "ht";
    public final static String SKC_SGROUP_CONNECTIVITY_HH = "hh";
    public final static String SKC_SGROUP_CONNECTIVITY_EU = "eu";
    
    public final static String SKC_DEFAULT_FONT_NAME = "Arial";
    public final static int SKC_DEFAULT_FONT_DECIPOINT_SIZE = 90;//9 pt.
    
    /**
     * Text alignment codes start at 2; 0 and 1 have no name here.
     */
    public final static int TEXT_CENTER = 2;
    public final static int TEXT_LEFT = 3;
    public final static int TEXT_RIGHT = 4;
    
    public final static int MAX_FONT_SIZE = 72;
    /**
     * The double factor keeps division in floating point: SKC_DEFAULT_FONT_DECIPOINT_SIZE /
     * FACTOR_DOUBLE_TEN gives 9.0, and 95 would give 9.5, whereas int division by 10 would cut 95
     * down to 9.
     */
    public static final double FACTOR_DOUBLE_TEN = 10.0;
    public static final float FACTOR_FLOAT_ONE = 1.0f;
}
