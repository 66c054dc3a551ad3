package mch.careware.android.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mch.careware.android.R;

/**
 * Class for generating an empty view for showing in case a list is empty
 */
public class EmptyListViewPlaceHolder {

	/**
	 * Generates a new instance of the empty view placeholder
	 * 
	 * @param context
	 *            context in which the placeholder is shown, used to resolve
	 *            layout
	 * @param message
	 *            message to show at the empty list view
	 * @return a new instance of the generated empty view representing the
	 *         placeholder
	 */
	public static View CreateEmptyView(final Context context,
			final String message) {
		return CreateEmptyView(context, message, null);
	}

	/**
	 * Generates a new instance of the empty view placeholder
	 * 
	 * @param context
	 *            context in which the placeholder is shown, used to resolve
	 *            layout
	 * @param message
	 *            message to show at the empty list view
	 * @param root
	 *            the view to attach the list view to
	 * @return a new instance of the generated empty view representing the
	 *         placeholder
	 */
	public static View CreateEmptyView(final Context context,
			final String message, final ViewGroup root) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.emptylistview, root);
		((TextView) view.findViewById(R.id.emptytextview)).setText(message);
		return view;
	}

	/**
	 * Generates a new instance of the empty view placeholder
	 * 
	 * @param context
	 *            context in which the placeholder is shown, used to resolve
	 *            layout
	 * @param messageResource
	 *            resource identifier for the string to show in the empty list
	 *            view
	 * @return a new instance of the generated empty view representing the
	 *         placeholder
	 */
	public static View CreateEmptyView(final Context context,
			final int messageResource) {
		return CreateEmptyView(context, messageResource, null);
	}

	/**
	 * Generates a new instance of the empty view placeholder
	 * 
	 * @param context
	 *            context in which the placeholder is shown, used to resolve
	 *            layout
	 * @param messageResource
	 *            resource identifier for the string to show in the empty list
	 *            view
	 * @param root
	 *            the view to attach the list view to
	 * @return a new instance of the generated empty view representing the
	 *         placeholder
	 */
	public static View CreateEmptyView(final Context context,
			final int messageResource, final ViewGroup root) {
		return CreateEmptyView(context, context.getString(messageResource),
				root);
	}
}
