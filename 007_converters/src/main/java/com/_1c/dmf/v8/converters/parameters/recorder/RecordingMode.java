package com._1c.dmf.v8.converters.parameters.recorder;

/**
 * Режим записи объекта учета, являющегося регистратором.
 */
public enum RecordingMode {
	/**
	 * Независимый.
	 */
	INDEPENDENT,
	/**
	 * Подчиненный.
	 */
	SUBORDINATE
}
