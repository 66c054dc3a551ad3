package mch.careware.android.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import mch.careware.android.R;
import mch.careware.android.Utils.ColorHelper;

/**
 * A bar across the screen that shows the connection state. Offline it stays visible; going online
 * shows the online text for a moment and then hides the bar.
 */
public class OnOfflineBar extends TextView
{
	private static final long ONLINE_VISIBLE_MILLIS = 2000;
	private static final long ANIMATION_MILLIS = 500;

	private boolean offline;

	private final Runnable hideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!offline)
				setVisibility(View.GONE);
		}
	};

	public OnOfflineBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(ColorHelper.getColor(context, R.color.white));
		setVisibility(View.GONE);
	}

	public boolean IsOffline()
	{
		return offline;
	}

	public void SetToOffline()
	{
		SetToOffline(true);
	}

	/**
	 * Without animation the bar appears at once.
	 */
	public void SetToOffline(boolean animate)
	{
		offline = true;
		removeCallbacks(hideRunnable);
		setText(R.string.onofflinebar_offline);
		setBackgroundColor(ColorHelper.getColor(getContext(), R.color.warning_red));
		setVisibility(View.VISIBLE);
		if (animate)
			fadeIn();
	}

	/**
	 * The context is only used for the text; a collected context falls back to the bar's own.
	 */
	public void SetToOnline(WeakReference<? extends Context> context)
	{
		offline = false;
		removeCallbacks(hideRunnable);
		Context textContext = context.get() != null ? context.get() : getContext();
		setText(textContext.getString(R.string.onofflinebar_online));
		setBackgroundColor(ColorHelper.getColor(getContext(), R.color.content_medium_blue));
		setVisibility(View.VISIBLE);
		fadeIn();
		postDelayed(hideRunnable, ONLINE_VISIBLE_MILLIS);
	}

	/**
	 * Hides the bar at once, without showing the online text.
	 */
	public void SetToOnlineQuick()
	{
		offline = false;
		removeCallbacks(hideRunnable);
		setVisibility(View.GONE);
	}

	private void fadeIn()
	{
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(ANIMATION_MILLIS);
		startAnimation(animation);
	}
}
