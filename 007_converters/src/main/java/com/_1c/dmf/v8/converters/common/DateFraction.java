/*
 * Names the date and time parts that date qualifiers select.
 */
package com._1c.dmf.v8.converters.common;

public enum DateFraction
{
	DATE,
	TIME,
	;
}
