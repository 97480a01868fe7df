/*
 * Gives a parameter holder a typed owner P, which getOwner returns.
 */
package com._1c.dmf.comparator.predicates;

public interface IParametersHolderWithOwner<P extends IParametersHolder> extends IParametersHolder {

	P getOwner();
}
