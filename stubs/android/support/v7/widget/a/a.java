// Stand-in for the support library's drag helper android.support.v7.widget.a.a (ItemTouchHelper)
// and its callback a.a_2 (ItemTouchHelper.Callback): a drag played by RecyclerView.drag() is
// reported to the callback one step at a time, as the real helper does. No swiping.
package android.support.v7.widget.a;

import android.support.v7.widget.RecyclerView;

public class a {

	/** ItemTouchHelper.Callback */
	public abstract static class a_2 {

		/** getMovementFlags */
		public abstract int a(RecyclerView recyclerView, RecyclerView.w viewHolder);

		/** makeMovementFlags: directions per action state (idle, swipe, drag), a byte each */
		public static int b(int dragFlags, int swipeFlags) {
			return (swipeFlags | dragFlags) | swipeFlags << 8 | dragFlags << 16;
		}

		/** onMove */
		public abstract boolean b(RecyclerView recyclerView, RecyclerView.w viewHolder,
				RecyclerView.w target);

		/** onSwiped */
		public abstract void a(RecyclerView.w viewHolder, int direction);

		/** getMoveThreshold */
		public float b(RecyclerView.w viewHolder) {
			return 0.5f;
		}

		/** onMoved */
		public void a(RecyclerView recyclerView, RecyclerView.w viewHolder, int fromPos,
				RecyclerView.w target, int toPos, int x, int y) {
		}
	}

	private static final int UP = 1, DOWN = 2;

	private final a_2 callback;

	public a(a_2 callback) {
		this.callback = callback;
	}

	/** attachToRecyclerView */
	public void a(RecyclerView recyclerView) {
		recyclerView.touchHelper = this;
	}

	/** One drag step of viewHolder over target, an item next to it; false if not allowed. */
	public boolean a(RecyclerView recyclerView, RecyclerView.w viewHolder, RecyclerView.w target) {
		int dragFlags = callback.a(recyclerView, viewHolder) >> 16 & 0xff;
		int direction = target.e() < viewHolder.e() ? UP : DOWN;
		if ((dragFlags & direction) == 0 || !callback.b(recyclerView, viewHolder, target)) {
			return false;
		}
		callback.a(recyclerView, viewHolder, viewHolder.e(), target, target.e(),
				target.itemView.getLeft(), target.itemView.getTop());
		return true;
	}
}
