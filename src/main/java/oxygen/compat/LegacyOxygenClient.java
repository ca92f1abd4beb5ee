/*
 * Declares LegacyOxygenClient, a subclass of OxygenBaseClient that adds no members.
 */
package oxygen.compat;

import registry.OxygenBaseClient;

public class LegacyOxygenClient extends OxygenBaseClient {

}
