/*
 * Binds the stored cards to a RecyclerView as one of two item views: a text card with the issuing
 * app's icon and name when the card has no image data, or an image card decoded from Base64 data
 * otherwise. Both holders share a base binding that sets the card's extra text and, on Lollipop
 * and later, transition names built from the card key, which CardsListFragment reuses as shared
 * element names. Clicks pass the bound CardInfo to the listener given at construction. moveCard
 * reorders the very list the fragment passed in and writes the new order back through the
 * CardStore.
 */
package team.sls.wallet.gui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import team.sls.tlv.Base64Encoder;
import team.sls.wallet.R;
import team.sls.wallet.storage.CardInfo;
import team.sls.wallet.storage.CardStore;

public class CardsAdapter extends RecyclerView.Adapter {

	/**
	 * Implemented by CardsListFragment, which opens the card's detail screen.
	 */
	interface OnCardClickListener {
		void onCardClick(View view, CardInfo card);
	}

	private class CardHolder extends RecyclerView.ViewHolder {

		CardView cardView;
		TextView asnView;
		/**
		 * Replaced on every bind and read only when a click happens, so a recycled holder always
		 * reports the card it currently shows.
		 */
		CardInfo card;

		CardHolder(View itemView, final OnCardClickListener listener) {
			super(itemView);

			cardView = itemView.findViewById(R.id.cardViewCard);
			cardView.setOnClickListener(v -> notifyCardClick(listener, v));
			asnView = itemView.findViewById(R.id.textViewAsn);
		}

		private void notifyCardClick(OnCardClickListener listener, View view) {
			listener.onCardClick(view, card);
		}

		void bindCard(CardInfo item) {
			card = item;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// These names must match the ones CardsListFragment passes to addSharedElement.
				// Example: key "k1" with extra "A1" gives "k1" and "A1k1"; a null extra gives
				// "nullk1" on both sides, so the names still match.
				cardView.setTransitionName(item.key);
				asnView.setTransitionName(item.extra + item.key);
			}
			String asn = item.extra;
			// Null and empty extras both set an empty text, so a recycled view never keeps the
			// previous card's text.
			if (asn != null && !asn.isEmpty()) {
				asnView.setText(asn);
			} else {
				asnView.setText("");
			}
		}
	}

	private class TextCardHolder extends CardHolder {

		ImageView appIcon;
		TextView appName, userName;

		TextCardHolder(View itemView, final OnCardClickListener listener) {
			super(itemView, listener);

			appIcon = itemView.findViewById(R.id.imageViewAppIcon);
			appName = itemView.findViewById(R.id.textViewAppName);
			userName = itemView.findViewById(R.id.textViewUserName);
		}

		@Override
		void bindCard(CardInfo item) {
			super.bindCard(item);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				appName.setTransitionName(item.label + item.key);
				userName.setTransitionName(item.cardName + item.key);
			}
			String label = item.label;
			try {
				// The icon comes from the app named by packageName; if that app is not installed,
				// the icon is cleared and a deleted-app note is appended to the label.
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo appInfo = packageManager.getApplicationInfo(item.packageName,
						0);
				Drawable drawable = appInfo.loadIcon(packageManager);
				appIcon.setImageDrawable(drawable);
			} catch (PackageManager.NameNotFoundException e) {
				appIcon.setImageDrawable(null);
				label += " " + context.getString(R.string.cardAppDeleted);
			}
			appName.setText(label);
			userName.setText(item.cardName);
		}
	}

	private class ImageCardHolder extends CardHolder {

		ImageView cardImage;

		ImageCardHolder(View itemView, final OnCardClickListener listener) {
			super(itemView, listener);
			cardImage = itemView.findViewById(R.id.imageViewCardImage);
		}

		@Override
		void bindCard(CardInfo item) {
			super.bindCard(item);
			// Image holders are only created for non-null data (see getItemViewType); if the bytes
			// are not a decodable image, decodeByteArray returns null and the image view is
			// cleared.
			String cardData = item.data;
			if (cardData != null) {
				byte[] bytes = new Base64Encoder().setData(cardData).getBytes();
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				cardImage.setImageBitmap(bmp);
			}
		}
	}

	private Context context;

	private CardStore repository;

	private List<CardInfo> cards;

	private OnCardClickListener clickListener;

	CardsAdapter(Context context, CardStore repository, List<CardInfo> cards,
	             final OnCardClickListener listener) {
		this.context = context;
		this.repository = repository;
		this.clickListener = listener;
		this.cards = cards;
	}

	@Override
	public int getItemCount() {
		return cards.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is the text layout and type 2 the image layout; onCreateViewHolder treats any
		// type other than 2 as text.
		return cards.get(position).data == null ? 1 : 2;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 2) {
			View view = LayoutInflater.from(context)
					.inflate(R.layout.item_image_card, parent, false);
			return new ImageCardHolder(view, clickListener);
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.item_card, parent,
					false);
			return new TextCardHolder(view, clickListener);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Every holder made by onCreateViewHolder is a CardHolder subclass, so the cast holds.
		CardHolder cardHolder = (CardHolder) viewHolder;
		cardHolder.bindCard(cards.get(position));
	}

	/**
	 * Swaps two cards and saves each listed card's index as its priority, so the stored order
	 * follows the screen. Example: after a move from 2 to 3 the card now at 2 has priority 2 and the
	 * card now at 3 has priority 3. saveCard writes only the cards whose priority changed.
	 */
	void moveCard(int fromPosition, int toPosition) {
		Collections.swap(cards, fromPosition, toPosition);
		for (int position = 0; position < cards.size(); position++) {
			CardInfo card = cards.get(position);
			card.priority = position;
			repository.saveCard(card);
		}
		notifyItemMoved(fromPosition, toPosition);
	}
}
