package com._1c.dmf.model;

/**
 * Thrown when a model is built from parts that do not fit together.
 */
public class ModelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelException(String message) {
		super(message);
	}
}
