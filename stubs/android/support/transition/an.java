// Stand-in for the support library's android.support.transition.an (Slide): hands on to
// android.transition.Slide.
package android.support.transition;

import android.transition.Slide;

public class an extends ap {

	public an(int slideEdge) {
		super(new Slide(slideEdge));
	}
}
