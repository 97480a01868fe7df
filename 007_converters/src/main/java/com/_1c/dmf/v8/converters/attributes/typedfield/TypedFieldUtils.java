/*
 * Builds the constant that stands for an empty value of a database field domain, picking the first
 * kind the domain reports in a fixed order: undefined, bool, numeric, date-time, string, binary,
 * value storage, uuid, reference. Strings and binaries depend on their length and varying flags,
 * value storage wraps a serialized list holding "U", and a reference yields the null reference of
 * its single table. Any other domain raises IllegalArgumentException with a localized message.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.common.ValueStorageUtils;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.text.TextListOutStream;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.StringWriter;
import java.math.BigDecimal;

public final class TypedFieldUtils {
	private TypedFieldUtils() {}

	public static ConstExpression defaultValue(DbFieldDomain dbfieldDomain) {

		if (dbfieldDomain.isUndefined()) {
			return Expressions.undefinedValue();
		} else if (dbfieldDomain.isBool()) {
			return Expressions.boolValue(false);
		} else if (dbfieldDomain.isNumeric()) {
			return Expressions.numericValue(BigDecimal.ZERO);
		} else if (dbfieldDomain.isDateTime()) {
			return Expressions.zeroDate();
		} else if (dbfieldDomain.isString()) {
			return getStringDefaultValue(dbfieldDomain);
		} else if (dbfieldDomain.isBinary()) {
			return getBinaryDefaultValue(dbfieldDomain);
		} else if (dbfieldDomain.isValueStorage()) {
			return Expressions.binaryValue(ValueStorageUtils.toValueStorage(serializedUndefinedValue()));
		} else if (dbfieldDomain.isUuidValue()) {
			return Expressions.binaryValue(Constants.UUID_NULL_AS_BINARY);
		} else if (dbfieldDomain.isRef()) {

			// The null reference needs one table, so a domain with zero or several refs cannot
			// pick one and is rejected.
			if (Iterables.size(dbfieldDomain.getRefs()) != 1) {
				throw new IllegalArgumentException(
						IMessagesList.Messages.domain_must_have_undefined_type(dbfieldDomain));
			}

			return Expressions.nullRef(Iterables.get(dbfieldDomain.getRefs(), 0).getRefTable());

		} else {
			throw new IllegalArgumentException(IMessagesList.Messages.cannot_create_default_value_expression(dbfieldDomain));
		}

	}

	private static ConstExpression getStringDefaultValue(DbFieldDomain dbfieldDomain) {
		// A fixed-length string is padded with spaces to its full length, so length 5 gives five
		// spaces; a zero, negative or varying length gives the empty string.
		if (dbfieldDomain.getStringLength() <= 0 || dbfieldDomain.getStringVarying()) {
			return Expressions.stringValue("");
		} else {
			return Expressions.stringValue(Strings.repeat(" ", dbfieldDomain.getStringLength()));
		}
	}

	private static ConstExpression getBinaryDefaultValue(DbFieldDomain dbFieldDomain) {
		if (dbFieldDomain.getBinaryLength() <= 0 || dbFieldDomain.getBinaryVarying()) {
			return Expressions.binaryValue(new byte[0]);
		} else {
			// A fixed length gives that many zero bytes, so length 16 gives a 16-byte all-zero
			// array.
			return Expressions.binaryValue(new byte[dbFieldDomain.getBinaryLength()]);
		}
	}

	private static String serializedUndefinedValue() {

		StringWriter stringWriter = new StringWriter();

		try (IListOutStream listOutStream = new TextListOutStream(stringWriter, "\r\n")) {

			listOutStream.putBeginOfList();
			listOutStream.put("U");
			listOutStream.putEndOfList();

		}

		return stringWriter.toString();

	}

}
