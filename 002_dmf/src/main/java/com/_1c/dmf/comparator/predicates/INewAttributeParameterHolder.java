/*
 * Narrows an attribute holder so that getOwner returns a new-side entity holder.
 */
package com._1c.dmf.comparator.predicates;

public interface INewAttributeParameterHolder extends IAttributeParameterHolder {
	@Override
	INewEntityParameterHolder getOwner();
}
