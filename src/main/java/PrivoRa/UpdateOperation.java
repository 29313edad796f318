/*
 * Runs CreateOperation with the verb put passed to its constructor.
 */
package PrivoRa;

/**
 * Puts the option list OptionListOperation built ("uploadData") to the list its "id" names.
 */
public class UpdateOperation extends CreateOperation {
	public UpdateOperation() {
		super("put");
	}
}
