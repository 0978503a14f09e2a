package com.SoldeDex.andapps14;

/**
 * Resource id groups that the views read by position.
 */
public class AppResources {

    /**
     * The same array as R.styleable.ScrimInsetsView, so its attribute order sets the indexes.
     */
    public static class Styleables {
        /** Index 0: the drawable drawn in the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;
    }
}
