/*
 * Shows the wallet's cards as a draggable list and is the root screen of ActivityWallet. Each
 * onResume rebuilds the adapter from the store using the host's aid, and sets the header, hint and
 * new-card button according to whether the host was started for an action. Tapping a card or the
 * new-card button replaces this fragment with a detail or issue screen through shared element
 * transitions whose names match those set by CardsAdapter. The options menu, offered only outside
 * action mode, opens PIN change, the about screen or the system NFC settings.
 */
package team.sls.wallet.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.Slide;
import android.support.transition.Transition;
import android.support.transition.TransitionInflater;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import team.sls.wallet.R;
import team.sls.wallet.storage.CardInfo;
import team.sls.wallet.storage.WalletManager;

public class CardsListFragment extends Fragment implements CardsAdapter.OnCardClickListener {

	private ActivityWallet activity;
	private WalletManager walletManager;
	private RecyclerView cardsView;
	/**
	 * Created in onResume and set to null in onPause; the drag callback calls moveCard on it, so
	 * reordering relies on the fragment being resumed.
	 */
	private CardsAdapter adapter;
	private TextView hintView;
	private FloatingActionButton newCardButton;

	private void openNewCard() {
		Fragment newCreditCardFragment = new NewCardFragment();
		Transition changeTransform = TransitionInflater.from(activity).inflateTransition(
				R.transition.change_image_transform);
		newCreditCardFragment.setSharedElementEnterTransition(changeTransform);
		newCreditCardFragment.setSharedElementReturnTransition(changeTransform);
		// The list slides out toward the start edge; onResume sets the exit transition back to
		// null.
		setExitTransition(new Slide(Gravity.START));
		// fragment fade transition
		activity.getSupportFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.replace(R.id.layoutFragment, newCreditCardFragment).addToBackStack(null).commit();
	}

	public void onNewCardClick(View view) {
		openNewCard();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_cards_list, container, false);
		setHasOptionsMenu(true);
		activity = (ActivityWallet) getActivity();
		walletManager = WalletManager.getInstance();
		hintView = view.findViewById(R.id.textViewHint);
		cardsView = view.findViewById(R.id.recyclerCards);
		newCardButton = view.findViewById(R.id.fabNewCard);
		newCardButton.setOnClickListener(v -> onNewCardClick(v));
		// Drags in all four directions reorder cards, while swipe flags of 0 disable swiping, so
		// onSwiped is not reached.
		ItemTouchHelper swipeHandler = new ItemTouchHelper(new ItemTouchHelper.Callback() {
			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START
						| ItemTouchHelper.END;
				final int swipeFlags = 0;
				return makeMovementFlags(dragFlags, swipeFlags);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
					RecyclerView.ViewHolder target) {
				// Accepting every move lets ItemTouchHelper go on to onMoved, where the reorder is
				// actually done.
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			}

			@Override
			public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
				// A dragged card has to cover 30% of a neighbor before the two swap.
				return 0.3f;
			}

			@Override
			public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
					RecyclerView.ViewHolder target, int toPos, int x, int y) {
				super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
				// Positions are read from the holders at each move step, so every step swaps the
				// two cards involved and saves the order of the list.
				adapter.moveCard(viewHolder.getAdapterPosition(), target.getAdapterPosition());
			}
		});
		swipeHandler.attachToRecyclerView(cardsView);
		cardsView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
				int position = parent.getChildAdapterPosition(view);
				int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
						displayMetrics);
				int top;
				int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
						displayMetrics);
				int bottom;
				// Left and right are 8 dp for all items. Position 0 gets 16 dp on top and a
				// negative bottom of 40% of the list width; later items get no top and the same
				// negative bottom, except the last, which gets 24 dp. The negative bottom pulls
				// the next card up over the previous one. Example: a 1000 px wide list gives
				// bottom = -400 px.
				if (position == 0) {
					top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
							displayMetrics);
					bottom = (int) -((float) cardsView.getWidth() * 0.4f);
				} else {
					top = 0;
					if (position == parent.getAdapter().getItemCount() - 1) {
						bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
								displayMetrics);
					} else {
						bottom = (int) -((float) cardsView.getWidth() * 0.4f);
					}
				}
				outRect.set(left, top, right, bottom);
			}
		});
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		// With an action name set, the host was started for a task and no menu items are added.
		if (activity.actionName == null) {
			inflater.inflate(R.menu.menu_card_list, menu);
		}
	}

	@Override
	public void onCardClick(View view, CardInfo card) {
		ShowCardFragment showCardFragment = ShowCardFragment.newInstance(card.key);
		Transition changeTransform = TransitionInflater.from(activity).inflateTransition(
				R.transition.change_image_transform);
		showCardFragment.setSharedElementEnterTransition(changeTransform);
		showCardFragment.setSharedElementReturnTransition(changeTransform);
		setExitTransition(new Slide(Gravity.START));
		CardView cardView = view.findViewById(R.id.cardViewCard);
		TextView appNameView = view.findViewById(R.id.textViewAppName);
		TextView userNameView = view.findViewById(R.id.textViewUserName);
		TextView asnView = cardView.findViewById(R.id.textViewAsn);
		// ActivityWallet.onResume uses this id to leave the detail screen if the card is deleted.
		// onResume() clears it when the list comes back.
		activity.selectedCardId = card.key;
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
				.beginTransaction();
		// Custom Transitions for Recycler Items
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Names mirror CardsAdapter's bindCard so the detail screen can match each view.
			fragmentTransaction.addSharedElement(cardView, card.key).addSharedElement(asnView,
					card.extra + card.key);
			// When the tapped item has no user name view, the app name and user name pairs are
			// skipped and only the card and extra text are shared.
			if (userNameView != null) {
				fragmentTransaction.addSharedElement(appNameView, card.label + card.key)
						.addSharedElement(userNameView, card.cardName + card.key);
			}
		}
		// fragment fade transition
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.replace(R.id.layoutFragment, showCardFragment).addToBackStack(null).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menuChangePin:
			Intent intent = new Intent(activity, ActivityLoginWallet.class);
			intent.putExtra("isFromWallet", true);
			// changePin makes ActivityLoginWallet show the PIN change screen even when the store
			// is already open.
			intent.putExtra("changePin", true);
			startActivity(intent);
			return true;
		case R.id.menuAbout:
			activity.showFragment(new AboutFragment());
			return true;
		case R.id.menuTapAndPaySettings:
			Intent tapAndPayIntent;
			// With NFC on, the tap-and-pay settings page opens; with NFC off or no adapter, the
			// general NFC settings page opens.
			if (activity.isNfcEnabled()) {
				tapAndPayIntent = new Intent(Settings.ACTION_NFC_PAYMENT_SETTINGS);
			} else {
				tapAndPayIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
			}
			try {
				startActivity(tapAndPayIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.restartSettingsApp, Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			// Unhandled items return false so other handlers may process them.
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity.actionName != null) {
			// In action mode the header is the action name followed by the headerCardsListFor
			// string, the new-card button is hidden and the back arrow is shown.
			String headerTitle = activity.actionName + getString(R.string.headerCardsListFor);
			newCardButton.setVisibility(View.GONE);
			activity.setHeader(headerTitle, true);
		} else {
			String headerTitle = getString(R.string.headerCardsList);
			newCardButton.setVisibility(View.VISIBLE);
			activity.setHeader(headerTitle, false);
		}
		activity.selectedCardId = null;
		// Cards are listed with the host's aid, which is null outside action mode; an empty result
		// hides the list and shows a hint chosen by whether an aid was given.
		List<CardInfo> cards = walletManager.store.listCards(activity.aid);
		if (cards.isEmpty()) {
			cardsView.setVisibility(View.GONE);
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(activity.aid == null ? R.string.createCardHint : R.string.noCardsForTaskHint);
		} else {
			cardsView.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.GONE);
		}
		// A fresh adapter on each resume picks up cards added, deleted or reordered by other
		// screens, and receives the same list object that moveCard later reorders.
		adapter = new CardsAdapter(activity, walletManager.store, cards, this);
		cardsView.setAdapter(adapter);
		// Clears the slide exit set by openNewCard or onCardClick so the next replacement, such as
		// opening the about screen, has none.
		setExitTransition(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		adapter = null;
	}
}
