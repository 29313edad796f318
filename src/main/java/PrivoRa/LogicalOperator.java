/*
 * The two boolean connectives; LogicalNode upper-cases their names into SQL.
 */
package PrivoRa;

public enum LogicalOperator {
	And, Or
}
