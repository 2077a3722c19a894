/*
 * Callback that receives a finished call's result with its starting id.
 */
package no.cyvaren.tools.HTTP.interfaces;

import no.cyvaren.tools.HTTP.objs.ConnectionResult;

public interface IHandleRestServiceCall {

	public void handleRestServiceResult(final int connectionId, final ConnectionResult result);
}
