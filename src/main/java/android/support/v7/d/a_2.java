/*
 * Holds integer resource constants in two nested classes. a_3 maps names to single int values. b
 * pairs int arrays with index constants that give positions inside those arrays. The only logic is
 * b's static initializer, which fills the three arrays when b is first loaded; other code reads
 * the constants directly.
 */
package android.support.v7.d;

public final class a_2 {

    /**
     * Plain int constants, one per name. Each is a compile-time constant that Java inlines into
     * any code reading it, so changing a value here means recompiling those readers.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131230854;
        public static final int compat_button_inset_vertical_material = 2131230855;
        public static final int compat_button_padding_horizontal_material = 2131230856;
        public static final int compat_button_padding_vertical_material = 2131230857;
        public static final int compat_control_corner_material = 2131230858;
        public static final int fastscroll_default_thickness = 2131230909;
        public static final int fastscroll_margin = 2131230910;
        public static final int fastscroll_minimum_range = 2131230911;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230919;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131230920;
        public static final int item_touch_helper_swipe_escape_velocity = 2131230921;
        public static final int notification_action_icon_size = 2131230925;
        public static final int notification_action_text_size = 2131230926;
        public static final int notification_big_circle_margin = 2131230927;
        public static final int notification_content_margin_start = 2131230783;
        public static final int notification_large_icon_height = 2131230928;
        public static final int notification_large_icon_width = 2131230929;
        public static final int notification_main_column_padding_top = 2131230784;
        public static final int notification_media_narrow_margin = 2131230785;
        public static final int notification_right_icon_size = 2131230930;
        public static final int notification_right_side_padding_top = 2131230781;
        public static final int notification_small_icon_background_padding = 2131230931;
        public static final int notification_small_icon_size_as_large = 2131230932;
        public static final int notification_subtext_size = 2131230933;
        public static final int notification_top_pad = 2131230934;
        public static final int notification_top_pad_large_text = 2131230935;
    }

    /**
     * Each int array is paired with constants named ArrayName_entry, whose value is a zero-based
     * position in that array. For example, RecyclerView_spanCount is 3, which selects the fourth
     * element of RecyclerView.
     */
    public static final class b {
        /**
         * Declared without a value and assigned in the static block below. Unlike the int
         * constants, these are not compile-time constants, so readers see the arrays only once b
         * has been initialised.
         */
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        /**
         * Index constants need not follow declaration order: fontStyle is 0, font is 1 and
         * fontWeight is 2, which together cover the three-element FontFamilyFont array.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * These six constants use positions 0 to 5 once each, covering all six FontFamily
         * elements.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] RecyclerView;
        /**
         * The eleven RecyclerView constants use positions 0 to 10 once each, matching the eleven
         * elements of the RecyclerView array.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;

        static {
            // FontFamily is filled element by element, while the other two arrays use
            // initialisers; the result is the same. The element order must stay in step with the
            // index constants above, because moving an element changes what each index selects.
            int[] iArr = new int[6];
            iArr[0] = 2130772254;
            iArr[1] = 2130772255;
            iArr[2] = 2130772256;
            iArr[3] = 2130772257;
            iArr[4] = 2130772258;
            iArr[5] = 2130772259;
            FontFamily = iArr;
            FontFamilyFont = new int[]{2130772260, 2130772261, 2130772262};
            RecyclerView = new int[]{16842948, 16842993, 2130772315, 2130772316, 2130772317, 2130772318, 2130772319, 2130772320, 2130772321, 2130772322, 2130772323};
        }
    }
}
