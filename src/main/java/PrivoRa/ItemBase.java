/*
 * The base of items that each subclass identifies by a string id.
 */
package PrivoRa;

abstract class ItemBase {
	public abstract String getId();
}
