package androidx.recyclerview;

public final class R {

    public static final class attr {
        public static int fastScrollEnabled = 2130837626;
        public static int fastScrollHorizontalThumbDrawable = 2130837627;
        public static int fastScrollHorizontalTrackDrawable = 2130837628;
        public static int fastScrollVerticalThumbDrawable = 2130837629;
        public static int fastScrollVerticalTrackDrawable = 2130837630;
        public static int layoutManager = 2130837663;
        public static int recyclerViewStyle = 2130837712;
        public static int reverseLayout = 2130837713;
        public static int spanCount = 2130837727;
        public static int stackFromEnd = 2130837733;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131034199;
        public static int fastscroll_margin = 2131034200;
        public static int fastscroll_minimum_range = 2131034201;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131034209;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131034210;
        public static int item_touch_helper_swipe_escape_velocity = 2131034211;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131165287;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130837626, 2130837627, 2130837628, 2130837629, 2130837630, 2130837663, 2130837713, 2130837727, 2130837733};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }

    private R() {
    }
}
