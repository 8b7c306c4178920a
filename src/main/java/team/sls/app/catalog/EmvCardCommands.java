/*
 * Declares an interface that adds no members to SecureMessaging.
 */
package team.sls.app.catalog;

import team.sls.apdu.SecureMessaging;

public interface EmvCardCommands extends SecureMessaging {

}
