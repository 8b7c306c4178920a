/*
 * Builds the default card record from app resources. The record is issued now and expires ten
 * years later. It takes the primary and default background colors plus the header, toast and
 * empty-card texts, and has no image or logo.
 */
package team.sls.wallet;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;

import team.sls.wallet.storage.CardDetails;

/**
 * Creates the default card record
 */

class DefaultCardInfoFactory implements team.sls.wallet.storage.CardInfoFactory {
    
	private Resources resources;
	
	DefaultCardInfoFactory(Context context) {
		resources = context.getResources(); 
	}
    
    @Override
    public CardDetails create() {
        CardDetails info = new CardDetails();
        info.issueDate = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(info.issueDate));
        // Adding through Calendar in the default time zone keeps the same calendar day ten years
        // on and clamps to a shorter month end when needed.
        calendar.add(Calendar.YEAR, 10);
        info.expiryDate = calendar.getTime().getTime();
        info.primaryColor = resources.getColor(R.color.colorPrimary);
        info.backgroundColor = resources.getColor(R.color.BACKGROUND_DEFAULT);
        info.toolbar = resources.getString(R.string.headerSelectedCard);
        info.toastText = resources.getString(R.string.nfcApduExchange);
        info.cardImage = null;
        info.issuerLogo = null;
        info.additionalInfo = resources.getString(R.string.additionalInfoEmptyCard);
        return info;
    }
    
}
