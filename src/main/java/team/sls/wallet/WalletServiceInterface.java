/*
 * Defines the wallet's Binder contract and its server-side dispatch. The abstract stub registers
 * itself under a descriptor string. onTransact decodes a transaction code, checks the interface
 * token the caller wrote, reads the arguments from the Parcel and calls the matching method. It
 * then writes a no-exception header followed by any result. Clients must write the token and
 * arguments in the same order and must use the same code numbers. Implementations supply the six
 * methods declared below.
 */
package team.sls.wallet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WalletServiceInterface extends IInterface {
	abstract class WalletServiceStub extends Binder implements WalletServiceInterface {
	    private static final String DESCRIPTOR = "team.sls.wallet.IWalletService";
	    /**
	     * Codes are positional offsets from FIRST_CALL_TRANSACTION, so renumbering them changes
	     * the wire protocol for every client.
	     */
	    static final int TRANSACTION_hasCard = IBinder.FIRST_CALL_TRANSACTION + 0;
	    static final int TRANSACTION_registerCard = IBinder.FIRST_CALL_TRANSACTION + 1;
	    static final int TRANSACTION_activateCard = IBinder.FIRST_CALL_TRANSACTION + 2;
	    static final int TRANSACTION_clearCards = IBinder.FIRST_CALL_TRANSACTION + 3;
	    static final int TRANSACTION_removeCard = IBinder.FIRST_CALL_TRANSACTION + 4;
	    static final int TRANSACTION_getKey = IBinder.FIRST_CALL_TRANSACTION + 5;

	    public WalletServiceStub() {
	        // attachInterface lets queryLocalInterface return this object directly to callers in
	        // the same process.
	        this.attachInterface(this, DESCRIPTOR);
	    }

	    @Override
	    public IBinder asBinder() {
	        return this;
	    }

	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        String descriptor = DESCRIPTOR;
	        switch (code) {
	            // This answers with the descriptor without enforceInterface, so clients can
	            // confirm which interface they bound.
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(descriptor);
	                return true;
	            }
	            case TRANSACTION_registerCard: {
	                // enforceInterface throws a SecurityException when the caller's token does not
	                // match the descriptor.
	                data.enforceInterface(descriptor);
	                String cardName = data.readString();
	                this.registerCard(cardName);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_activateCard: {
	                data.enforceInterface(descriptor);
	                String ticketBundle = data.readString();
	                this.activateCard(ticketBundle);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_clearCards: {
	                data.enforceInterface(descriptor);
	                this.clearCards();
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_hasCard: {
	                data.enforceInterface(descriptor);
	                String cardName = data.readString();
	                boolean result = this.hasCard(cardName);
	                reply.writeNoException();
	                // The boolean is sent as int 1 or 0 after the exception header.
	                reply.writeInt(result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_removeCard: {
	                data.enforceInterface(descriptor);
	                String cardName = data.readString();
	                this.removeCard(cardName);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_getKey: {
	                data.enforceInterface(descriptor);
	                String result = this.getKey();
	                reply.writeNoException();
	                reply.writeString(result);
	                return true;
	            }
	            default: {
	                // Unknown codes go to Binder's default handling.
	                return super.onTransact(code, data, reply, flags);
	            }
	        }
	    }
	}

	/** @return true if a card with the given name exists in the storage */
	boolean hasCard(String cardName);
	
	/** Creates a new card record, if given cardName is not exists. */
	void registerCard(String cardName);

	/** Makes the card active */
	void activateCard(String ticketBundle);
	
	/**
	 * In WalletService this calls WalletManager.disconnect.
	 */
	void clearCards();
	
	/** Removes the card record. */
	void removeCard(String cardName);
	
	/**
	 * In WalletService this returns WalletManager.getLastStatus().
	 */
	String getKey();

}
