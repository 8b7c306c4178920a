// Stand-in for the support library's android.support.transition.aq (TransitionInflater): hands on
// to android.transition.TransitionInflater.
package android.support.transition;

import android.content.Context;
import android.transition.TransitionInflater;

public class aq {

	private final TransitionInflater inflater;

	private aq(TransitionInflater inflater) {
		this.inflater = inflater;
	}

	/** from */
	public static aq a(Context context) {
		return new aq(TransitionInflater.from(context));
	}

	/** inflateTransition */
	public ap a(int resource) {
		return new ap(inflater.inflateTransition(resource));
	}
}
