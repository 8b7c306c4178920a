// Stand-in for the support library's android.support.v7.widget.RecyclerView: a vertical
// android.widget.LinearLayout holding one view per adapter position (no recycling, no scrolling of
// its own), with the item decorations' offsets set as the views' margins. drag() plays a user's
// drag for the drag helper android.support.v7.widget.a.a attached to it.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

	/** Adapter */
	public abstract static class a {

		private RecyclerView view;

		/** getItemCount */
		public abstract int a();

		/** getItemViewType */
		public int a(int position) {
			return 0;
		}

		/** onCreateViewHolder */
		public abstract w a(ViewGroup parent, int viewType);

		/** onBindViewHolder */
		public abstract void a(w holder, int position);

		/** notifyItemMoved */
		public final void a(int fromPosition, int toPosition) {
			if (view != null) {
				view.holders.add(toPosition, view.holders.remove(fromPosition));
				view.addHolderViews();
			}
		}
	}

	/** ViewHolder */
	public abstract static class w {

		public final View itemView;
		private int position;

		public w(View itemView) {
			this.itemView = itemView;
		}

		/** getAdapterPosition */
		public final int e() {
			return position;
		}
	}

	/** ItemDecoration */
	public abstract static class g {

		/** getItemOffsets */
		public void a(Rect outRect, View view, RecyclerView parent, t state) {
		}
	}

	/** State */
	public static class t {
	}

	/** Set by the drag helper when it is attached. */
	public android.support.v7.widget.a.a touchHelper;

	private a adapter;
	private final List<w> holders = new ArrayList<>();
	private final List<g> decorations = new ArrayList<>();

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** addItemDecoration */
	public void a(g decoration) {
		decorations.add(decoration);
		applyDecorations();
	}

	/** getChildAdapterPosition */
	public int f(View child) {
		return indexOfChild(child);
	}

	public a getAdapter() {
		return adapter;
	}

	public void setAdapter(a adapter) {
		this.adapter = adapter;
		adapter.view = this;
		holders.clear();
		for (int i = 0; i < adapter.a(); i++) {
			w holder = adapter.a(this, adapter.a(i));
			holder.position = i;
			adapter.a(holder, i);
			holders.add(holder);
		}
		addHolderViews();
	}

	/** A user's drag of the item at from to position to, reported one position at a time. */
	public void drag(int from, int to) {
		while (from != to) {
			int next = from < to ? from + 1 : from - 1;
			if (!touchHelper.a(this, holders.get(from), holders.get(next))) {
				return;
			}
			from = next;
		}
	}

	private void addHolderViews() {
		removeAllViews();
		for (int i = 0; i < holders.size(); i++) {
			holders.get(i).position = i;
			addView(holders.get(i).itemView);
		}
		applyDecorations();
	}

	private void applyDecorations() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Rect offsets = new Rect();
			for (g decoration : decorations) {
				Rect rect = new Rect();
				decoration.a(rect, child, this, new t());
				offsets.set(offsets.left + rect.left, offsets.top + rect.top,
						offsets.right + rect.right, offsets.bottom + rect.bottom);
			}
			((MarginLayoutParams) child.getLayoutParams()).setMargins(offsets.left, offsets.top,
					offsets.right, offsets.bottom);
		}
		requestLayout();
	}

	// The decorations may depend on the list's width, known only once it is laid out.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			post(this::applyDecorations);
		}
	}
}
