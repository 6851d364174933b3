package app.ui.base;

/**
 * Layout ids of the base screens, as compile-time constants like ViewIds.
 */
public final class LayoutIds {

	public static final int activity_base = com.luda.farmcam.R.layout.activity_base;
}
