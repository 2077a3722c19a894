/*
 * Exposes an Android Context; both activities shown here return themselves.
 */
package no.cyvaren.apps.taxi.taxibase.interfaces;

import android.content.Context;

public interface IKnowMyContext 
{
	Context getContext();
}
