/*
 * Host card emulation service whose behavior all comes from WalletHostService.
 */
package team.sls.wallet;

import team.sls.wallet.storage.WalletHostService;

public class WalletHCE extends WalletHostService {

}
