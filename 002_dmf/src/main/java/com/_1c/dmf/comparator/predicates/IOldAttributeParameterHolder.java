/*
 * Narrows an attribute holder so that getOwner returns an old-side entity holder.
 */
package com._1c.dmf.comparator.predicates;

public interface IOldAttributeParameterHolder extends IAttributeParameterHolder {
	@Override
	IOldEntityParameterHolder getOwner();

}
