package com._1c.dmf.v8.converters.parameters.typedfield;

import com._1c.dmf.v8.converters.common.DateFraction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * Домен значения типизированного поля.
 */
public class DbFieldDomain {
	/**
	 * Возможность хранить логическое значение.
	 */
	private boolean bool;
	/**
	 * Возможность хранить число.
	 */
	private boolean numeric;
	/**
	 * Возможность хранить дату (для серверной базы данных SQL Server).
	 */
	private boolean dateTime;
	/**
	 * Возможность хранить набор символов.
	 */
	private boolean string;
	/**
	 * Допустимое количество десятичных разрядов после запятой (только для серверных баз данных).
	 */
	private int numericLength;
	/**
	 * Общее допустимое количество десятичных разрядов (только для серверных баз данных).
	 */
	private int numericPrecision;
	/**
	 * Число может быть, только положительным.
	 */
	private boolean positiveOnly;
	/**
	 * Доли суток (дата, время, дата-время) (только для серверных баз данных).
	 */
	private EnumSet<DateFraction> dateTimeFractions;
	/**
	 * Количество символов в строке.
	 */
	private int stringLength;
	/**
	 * Флаг ограничения длины строки.
	 */
	private boolean stringVarying;
	/**
	 * Идентификаторы таблиц ссылочного типа (для серверных баз данных).
	 */
	private Set<RefInfo> refs;
	/**
	 * Допустима ссылка.
	 */
	private boolean ref;
	/**
	 * Допустима частичная ссылка (ссылка без идентификаторов).
	 */
	private boolean refAny;
	/**
	 * Допустим признак неопределенная ссылка.
	 */
	private boolean undefined;
	/**
	 * Можно сохранять в хранилище значений (для файловой база данных).
	 */
	private boolean valueStorage;
	/**
	 * Допустимо хранить UUID (для файловых баз данных).
	 */
	private boolean uuidValue;
	/**
	 * Допустимо хранить двоичные данные (только для серверных баз данных).
	 */
	private boolean binary;
	/**
	 * Количество байт для двоичных данных (только для серверных баз данных).
	 */
	private int binaryLength;
	/**
	 * Флаг ограничения объема двоичных данных.
	 */
	private boolean binaryVarying;

	/**
	 * Создает домен значения типизированного поля.
	 * @param bool Возможность хранить логическое значение.
	 * @param numeric Возможность хранить число.
	 * @param dateTime Возможность хранить дату (для серверной базы данных SQL Server).
	 * @param string Возможность хранить набор символов.
	 * @param numericLength Допустимое количество десятичных разрядов после запятой (только для серверных баз данных).
	 * @param numericPrecision Общее допустимое количество десятичных разрядов (только для серверных баз данных).
	 * @param positiveOnly Число может быть, только положительным.
	 * @param dateTimeFractions Доли суток (дата, время, дата-время) (только для серверных баз данных).
	 * @param stringLength Количество символов в строке.
	 * @param stringVarying Флаг ограничения длины строки.
	 * @param refs Идентификаторы таблиц ссылочного типа (для серверных баз данных).
	 * @param ref Допустима ссылка.
	 * @param refAny Допустима частичная ссылка (ссылка без идентификаторов).
	 * @param undefined Допустим признак неопределенная ссылка.
	 * @param valueStorage Можно сохранять в хранилище значений (для файловой база данных).
	 * @param uuidValue Допустимо хранить UUID (для файловых баз данных).
	 * @param binary Допустимо хранить двоичные данные (только для серверных баз данных).
	 * @param binaryLength Количество байт для двоичных данных (только для серверных баз данных).
	 * @param binaryVarying Флаг ограничения объема двоичных данных.
	 */
	public DbFieldDomain(boolean bool, boolean numeric, boolean dateTime, boolean string, int numericLength,
		int numericPrecision, boolean positiveOnly, EnumSet<DateFraction> dateTimeFractions, int stringLength,
		boolean stringVarying, Iterable<RefInfo> refs, boolean ref, boolean refAny, boolean undefined,
		boolean valueStorage, boolean uuidValue, boolean binary, int binaryLength, boolean binaryVarying) {

		// Only the two object parameters are checked; the int lengths and precision are stored as
		// given, so zero or any other int value is accepted.
		Preconditions.checkNotNull(dateTimeFractions, "dateTimeFractions must not be null");
		Preconditions.checkNotNull(refs, "refs must not be null");

		this.bool = bool;
		this.numeric = numeric;
		this.dateTime = dateTime;
		this.string = string;
		this.numericLength = numericLength;
		this.numericPrecision = numericPrecision;
		this.positiveOnly = positiveOnly;
		this.dateTimeFractions = dateTimeFractions;
		this.stringLength = stringLength;
		this.stringVarying = stringVarying;
		// Copies refs into an immutable set, so later changes to the caller's iterable do not
		// reach this domain. RefInfo entries with the same table and the same fixed values
		// collapse to one, an empty iterable gives an empty set, and a null element throws
		// NullPointerException.
		this.refs = ImmutableSet.copyOf(refs);
		this.ref = ref;
		this.refAny = refAny;
		this.undefined = undefined;
		this.valueStorage = valueStorage;
		this.uuidValue = uuidValue;
		this.binary = binary;
		this.binaryLength = binaryLength;
		this.binaryVarying = binaryVarying;
	}
	
	/**
	 * Получает возможность хранить логическое значение.
	 * @return Возможность хранить логическое значение.
	 */
	public boolean isBool() {
		return this.bool;
	}
	
	/**
	 * Получает возможность хранить число.
	 * @return Возможность хранить число.
	 */
	public boolean isNumeric() {
		return this.numeric;
	}
	
	/**
	 * Получает возможность хранить дату (для серверной базы данных SQL Server).
	 * @return Возможность хранить дату (для серверной базы данных SQL Server).
	 */
	public boolean isDateTime() {
		return this.dateTime;
	}
	
	/**
	 * Получает возможность хранить набор символов.
	 * @return Возможность хранить набор символов.
	 */
	public boolean isString() {
		return this.string;
	}
	
	/**
	 * Получает допустимое количество десятичных разрядов после запятой (только для серверных баз данных).
	 * @return Допустимое количество десятичных разрядов после запятой (только для серверных баз данных).
	 */
	public int getNumericLength() {
		return this.numericLength;
	}
	
	/**
	 * Получает общее допустимое количество десятичных разрядов (только для серверных баз данных).
	 * @return Общее допустимое количество десятичных разрядов (только для серверных баз данных).
	 */
	public int getNumericPrecision() {
		return this.numericPrecision;
	}
	
	/**
	 * Получает число может быть, только положительным.
	 * @return Число может быть, только положительным.
	 */
	public boolean isPositiveOnly() {
		return this.positiveOnly;
	}
	
	/**
	 * Получает доли суток (дата, время, дата-время) (только для серверных баз данных).
	 * @return Доли суток (дата, время, дата-время) (только для серверных баз данных).
	 */
	public EnumSet<DateFraction> getDateTimeFractions() {
		return this.dateTimeFractions;
	}
	
	/**
	 * Получает количество символов в строке.
	 * @return Количество символов в строке.
	 */
	public int getStringLength() {
		return this.stringLength;
	}
	
	/**
	 * Получает флаг ограничения длины строки.
	 * @return Флаг ограничения длины строки.
	 */
	public boolean getStringVarying() {
		return this.stringVarying;
	}
	
	/**
	 * Получает идентификаторы таблиц ссылочного типа (для серверных баз данных).
	 * @return Идентификаторы таблиц ссылочного типа (для серверных баз данных).
	 */
	public Set<RefInfo> getRefs() {
		// This is the immutable set built in the constructor, so callers cannot change it.
		return this.refs;
	}
	
	/**
	 * Получает допустима ссылка.
	 * @return Допустима ссылка.
	 */
	public boolean isRef() {
		return this.ref;
	}
	
	/**
	 * Получает допустима частичная ссылка (ссылка без идентификаторов).
	 * @return Допустима частичная ссылка (ссылка без идентификаторов).
	 */
	public boolean isRefAny() {
		return this.refAny;
	}
	
	/**
	 * Получает допустим признак неопределенная ссылка.
	 * @return Допустим признак неопределенная ссылка.
	 */
	public boolean isUndefined() {
		return this.undefined;
	}
	
	/**
	 * Получает можно сохранять в хранилище значений (для файловой база данных).
	 * @return Можно сохранять в хранилище значений (для файловой база данных).
	 */
	public boolean isValueStorage() {
		return this.valueStorage;
	}
	
	/**
	 * Получает допустимо хранить UUID (для файловых баз данных).
	 * @return Допустимо хранить UUID (для файловых баз данных).
	 */
	public boolean isUuidValue() {
		return this.uuidValue;
	}
	
	/**
	 * Получает допустимо хранить двоичные данные (только для серверных баз данных).
	 * @return Допустимо хранить двоичные данные (только для серверных баз данных).
	 */
	public boolean isBinary() {
		return this.binary;
	}
	
	/**
	 * Получает количество байт для двоичных данных (только для серверных баз данных).
	 * @return Количество байт для двоичных данных (только для серверных баз данных).
	 */
	public int getBinaryLength() {
		return this.binaryLength;
	}
	
	/**
	 * Получает флаг ограничения объема двоичных данных.
	 * @return Флаг ограничения объема двоичных данных.
	 */
	public boolean getBinaryVarying() {
		return this.binaryVarying;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DbFieldDomain))
			return false;
		
		DbFieldDomain that = (DbFieldDomain)o;
		
		// Equality covers every field, including lengths and precision whose kind flag is false,
		// so two domains that differ only in an unused length are not equal.
		if (this.bool != that.bool)
			return false;
		if (this.numeric != that.numeric)
			return false;
		if (this.dateTime != that.dateTime)
			return false;
		if (this.string != that.string)
			return false;
		if (this.numericLength != that.numericLength)
			return false;
		if (this.numericPrecision != that.numericPrecision)
			return false;
		if (this.positiveOnly != that.positiveOnly)
			return false;
		if (this.stringLength != that.stringLength)
			return false;
		if (this.stringVarying != that.stringVarying)
			return false;
		if (this.ref != that.ref)
			return false;
		if (this.refAny != that.refAny)
			return false;
		if (this.undefined != that.undefined)
			return false;
		if (this.valueStorage != that.valueStorage)
			return false;
		if (this.uuidValue != that.uuidValue)
			return false;
		if (this.binary != that.binary)
			return false;
		if (this.binaryLength != that.binaryLength)
			return false;
		if (this.binaryVarying != that.binaryVarying)
			return false;
		// The two sets are compared last, after the cheap primitive checks. Set equality ignores
		// order, so refs given in another order still compare equal.
		if (!this.dateTimeFractions.equals(that.dateTimeFractions))
			return false;
		
		return this.refs.equals(that.refs);
	}
	
	@Override
	public int hashCode() {
		// Uses the same nineteen fields as equals, so equal domains always get equal hashes; the
		// field order differs from equals, which does not matter. Each boolean adds 1 or 0. For
		// example, bool, numeric, dateTime and string set to true, false, true, false give
		// ((1*31+0)*31+1)*31+0 = 29822 after the first four steps. Int overflow simply wraps.
		int result = this.bool ? 1 : 0;
		result = 31 * result + (this.numeric ? 1 : 0);
		result = 31 * result + (this.dateTime ? 1 : 0);
		result = 31 * result + (this.string ? 1 : 0);
		result = 31 * result + this.numericLength;
		result = 31 * result + this.numericPrecision;
		result = 31 * result + (this.positiveOnly ? 1 : 0);
		result = 31 * result + this.dateTimeFractions.hashCode();
		result = 31 * result + this.stringLength;
		result = 31 * result + (this.stringVarying ? 1 : 0);
		result = 31 * result + this.refs.hashCode();
		result = 31 * result + (this.ref ? 1 : 0);
		result = 31 * result + (this.refAny ? 1 : 0);
		result = 31 * result + (this.undefined ? 1 : 0);
		result = 31 * result + (this.valueStorage ? 1 : 0);
		result = 31 * result + (this.uuidValue ? 1 : 0);
		result = 31 * result + (this.binary ? 1 : 0);
		result = 31 * result + this.binaryLength;
		result = 31 * result + (this.binaryVarying ? 1 : 0);
		return result;
	}

	/**
	 * Информация о типе ссылки.
	 */
	public static class RefInfo {
		/**
		 * Таблица ссылки.
		 */
		private String refTable;
		/**
		 * Значения фиксированной комбинации.
		 */
		private Set<FixedValue> fixedValues;

		/**
		 * Возвращает таблицу ссылки.
		 * @return Таблица ссылки.
		 */
		public String getRefTable() {
			return this.refTable;
		}

		/**
		 * Возвращает значения фиксированной комбинации.
		 * @return Значения фиксированной комбинации.
		 */
		public Set<FixedValue> getFixedValues() {
			return this.fixedValues;
		}

		/**
		 * Конструирует информацию о типе ссылки.
		 * @param refTable Таблица ссылки.
		 * @param fixedValues Значения фиксированной комбинации.
		 */
		public RefInfo(String refTable, Iterable<FixedValue> fixedValues) {

			// Non-null fields let equals and hashCode dereference them without checks.
			Preconditions.checkNotNull(refTable, "refTable must not be null");
			Preconditions.checkNotNull(fixedValues, "fixedValues must not be null");

			this.refTable = refTable;
			// Immutable copy; fixed values with the same UUID collapse to one, and a null element
			// throws NullPointerException.
			this.fixedValues = ImmutableSet.copyOf(fixedValues);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof RefInfo)) {
				return false;
			}

			RefInfo refInfo = (RefInfo)o;

			// Table names are compared case-sensitively, as String.equals does.
			if (!this.refTable.equals(refInfo.refTable)) {
				return false;
			}
			// Compared as sets, so the order of fixed values passed to the constructor does not
			// matter.
			return this.fixedValues.equals(refInfo.fixedValues);
		}

		@Override
		public int hashCode() {
			// Combines the same two fields as equals, so RefInfo works correctly as an element of
			// the refs set.
			int result = this.refTable.hashCode();
			result = 31 * result + this.fixedValues.hashCode();
			return result;
		}
	}

	/**
	 * Информация о фиксированном значении.
	 */
	public static class FixedValue {
		/**
		 * Идентификатор.
		 */
		private UUID id;

		/**
		 * Возвращает идентификатор.
		 * @return Идентификатор.
		 */
		public UUID getId() {
			return this.id;
		}

		/**
		 * Конструирует информацию о фиксированном значении.
		 * @param id Идентификатор.
		 */
		public FixedValue(UUID id) {

			// The UUID must be non-null because equals and hashCode call its methods directly.
			Preconditions.checkNotNull(id, "id must not be null");

			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof FixedValue)) {
				return false;
			}

			FixedValue that = (FixedValue)o;

			// A fixed value is identified by its UUID alone.
			return this.id.equals(that.id);
		}

		@Override
		public int hashCode() {
			return this.id.hashCode();
		}
	}
}
