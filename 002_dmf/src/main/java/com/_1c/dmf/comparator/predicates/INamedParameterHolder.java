/*
 * Gives a parameter holder a name, which getName returns.
 */
package com._1c.dmf.comparator.predicates;

public interface INamedParameterHolder extends IParametersHolder {

	String getName();

}
