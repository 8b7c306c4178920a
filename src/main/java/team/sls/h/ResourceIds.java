/*
 * Holds integer resource identifiers for the wallet's error messages and for the emulation
 * service's name and AID list, grouped in one nested class.
 */
package team.sls.h;

public final class ResourceIds {

	public static final class WalletStrings {
        /**
         * The error identifiers run one after another from 0x7f0c0067 to 0x7f0c006e, and the two
         * service entries take the values just below.
         */
        public static final int walletErrCardActionNotExists = 0x7f0c0067;
        public static final int walletErrCardExists = 0x7f0c0068;
        public static final int walletErrCardNameEmpty = 0x7f0c0069;
        public static final int walletErrCardNotConnected = 0x7f0c006a;
        public static final int walletErrCardNotExists = 0x7f0c006b;
        public static final int walletErrKeyEmpty = 0x7f0c006c;
        public static final int walletErrOneInstanceAllowed = 0x7f0c006d;
        public static final int walletErrWrongCallerPackage = 0x7f0c006e;

        public static final int walletEmulationServiceName = 0x7f0c0066;
		public static final int walletEmulationServiceAidList = 0x7f0c0065;
	}

}
