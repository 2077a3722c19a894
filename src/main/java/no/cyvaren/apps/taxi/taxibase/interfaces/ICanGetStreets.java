/*
 * Lets an implementer show or dismiss a splash, report progress, and supply a context and
 * municipality names.
 */
package no.cyvaren.apps.taxi.taxibase.interfaces;

import android.content.Context;

public interface ICanGetStreets
{
	void DismissSplash(boolean mustCloseMainActivity);
	void ShowSplash(boolean mustCloseMainActivity);
	Context GetContext();
	String[] GetValidMunicipalities();
	void UpdateProgressBar(int val);
}
