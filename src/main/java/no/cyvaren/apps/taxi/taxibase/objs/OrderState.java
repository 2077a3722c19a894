/*
 * States of an Order; Order.compareTo sorts FAVOURITE ones by name.
 */
package no.cyvaren.apps.taxi.taxibase.objs;

public enum OrderState {
	NOTORDERED, ORDERED, FAVOURITE
}
