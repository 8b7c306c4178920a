// Stand-in for the support library's transition type android.support.transition.ap (Transition):
// holds the android.transition.Transition it hands on to.
package android.support.transition;

import android.transition.Transition;

public class ap {

	public final Transition transition;

	ap(Transition transition) {
		this.transition = transition;
	}
}
