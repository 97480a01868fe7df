package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Вспомогательный класс для создания {@link Control контроля}.
 */
public final class ControlHelper {

	/**
	 * Selects which separators a uniqueness check takes into account. Both methods apply the same
	 * filter, so the map keys and the stream stay consistent.
	 */
	public enum SeparationMode {
		/**
		 * Учитывать все разделители
		 */
		ALL(x -> true),
		/**
		 * Учитывать только независимые разделители
		 */
		INDEPENDENT(SeparatorInfo::isIndependent);

		private final Predicate<SeparatorInfo> test;

		private SeparationMode(Predicate<SeparatorInfo> test) {
			this.test = test;
		}

		/**
		 * Maps each separator ID to the entity's item for that separator's attribute. Throws
		 * NoSuchElementException when the entity has no such item, and IllegalStateException when
		 * two filtered separators share an ID.
		 */
		public Map<UUID, IAttributeParameterHolder> separatorParameterHolders(IEntityParameterHolder entityParameterHolder) {
			return entityParameterHolder.getEntity()
					.getSeparators()
					.stream()
					.filter(test)
					.collect(Collectors.toMap(SeparatorInfo::getSeparatorId, si -> entityParameterHolder.getItems().filter(item -> item.getAttribute().equals(si.getAttribute())).findAny().get()));
		}

		/**
		 * Uses the same filter as separatorParameterHolders but does not look up items, so it
		 * never fails on a missing item.
		 */
		public Stream<SeparatorInfo> separators(IEntityParameterHolder entityParameterHolder) {
			return entityParameterHolder.getEntity()
					.getSeparators()
					.stream()
					.filter(test);
		}
	}

	/**
	 * Приватный конструктор: утилитный класс не инстанцируется.
	 */
	private ControlHelper() {
		super();
	}

	/**
	 * Создает {@link Control контроль}
	 *
	 * @param controlCode  код контроля
	 * @param mdObjectCode код метаданного объекта
	 * @param mdObjectId   идентификатор метаданных объекта
	 * @param controlQuery логика контроля
	 * @return контроль
	 */
	public static Control control(String controlCode, String mdObjectCode, UUID mdObjectId,
	                              Query controlQuery) {
		return control(false, controlCode, mdObjectCode, mdObjectId, controlQuery);
	}

	/**
	 * Создает {@link Control критичный контроль}
	 *
	 * @param controlCode  код контроля
	 * @param mdObjectCode код метаданного объекта
	 * @param mdObjectId   идентификатор метаданных объекта
	 * @param controlQuery логика контроля
	 * @return критичный контроль
	 */
	public static Control criticalControl(String controlCode, String mdObjectCode, UUID mdObjectId,
	                                      Query controlQuery) {
		return control(true, controlCode, mdObjectCode, mdObjectId, controlQuery);
	}

	/**
	 * The critical flag is the only difference between critical and non-critical controls.
	 */
	private static Control control(boolean critical, String controlCode, String mdObjectCode,
	                               UUID mdObjectId, Query controlQuery) {
		return Control.control(critical, ControlStaticInfo.staticInfo(controlCode, mdObjectCode, mdObjectId), controlQuery);
	}

	/**
	 * Проверяет, может ли заданная комбинация разделителей привести к тому, что запись перестанет быть
	 * уникальной.
	 *
	 * @param separationMode        задает, какие разделители следует учитывать
	 * @return условие, истинное, если старый разделитель удален или тип его поля изменился критично
	 */
	public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> canBecomeNonUniqueDueToSeparators(SeparationMode separationMode) {
		// True when some old separator is gone from the new version or its field domain changed
		// critically. Separators that appear only in the new version are ignored.
		return (ctx, e) -> {
			Map<UUID, IAttributeParameterHolder> newSeparators = separationMode.separatorParameterHolders(e);
			Map<UUID, IAttributeParameterHolder> oldSeparators = separationMode.separatorParameterHolders(Correlations.oldMdObject(
					ctx, e));
			return oldSeparators.keySet()
					.stream()
					.anyMatch(id -> !newSeparators.containsKey(id) ||
					        criticalTypeChanged(Parameters.DB_FIELD_DOMAIN.value(ctx, newSeparators.get(id)),
					                Parameters.DB_FIELD_DOMAIN.value(ctx, oldSeparators.get(id))));
		};
	}

	/**
	 * Critical control on the reference ID alone, with only independent separators and no extra
	 * grouping attributes.
	 */
	public static Control controlRefUnique(IComparisonContext ctx, IOldEntityParameterHolder refMdObject) {
		return controlUnique(refMdObject, SeparationMode.INDEPENDENT, true, "REF_NOT_UNIQUE", ctx,
				ImmutableList.of(refMdObject.find(ctx, Parameters.ID).getAttribute()), ImmutableList.of());
	}

	/**
	 * Создает некритичный контроль уникальности.
	 *
	 * @param controlCode        код контроля
	 * @param ctx                контекст
	 * @param entity             сущность на проверяемом узле
	 * @param separationMode     какие разделители учитывать
	 * @param verifyingAttrs     атрибуты, проверяем на уникальность
	 * @param duplicatesKeyAttrs дополнительные атрибуты группировки
	 */
	public static Control controlUnique(String controlCode, IComparisonContext ctx, IOldEntityParameterHolder entity,
	                                    SeparationMode separationMode, List<Attribute> verifyingAttrs, List<Attribute> duplicatesKeyAttrs) {
		return controlUnique(entity, separationMode, false, controlCode, ctx, verifyingAttrs,
				duplicatesKeyAttrs);
	}

	/**
	 * Создает некритичный контроль уникальности.
	 *
	 * @param controlCode        код контроля
	 * @param ctx                контекст
	 * @param entity             сущность на проверяемом узле
	 * @param separationMode     какие разделители учитывать
	 * @param verifyingAttrs     атрибуты, проверяем на уникальность
	 * @param duplicatesKeyAttrs дополнительные атрибуты группировки
	 */
	public static Control controlUnique(String controlCode, IComparisonContext ctx, INewEntityParameterHolder entity,
	                                    SeparationMode separationMode, List<Attribute> verifyingAttrs, List<Attribute> duplicatesKeyAttrs) {
		return controlUnique(entity, separationMode, false, controlCode, ctx, verifyingAttrs,
				duplicatesKeyAttrs);
	}

	/**
	 * Создает контроль уникальности для новой версии МО
	 */
	private static Control controlUnique(INewEntityParameterHolder entity, SeparationMode separationMode, boolean critical,
	                                     String controlCode, IComparisonContext ctx, List<Attribute> verifyingAttrs, List<Attribute> duplicatesKeyAttrs) {
		// For the new version, every separator selected by the mode is used directly.
		return controlUnique(entity,
				separationMode.separators(entity).map(SeparatorInfo::getAttribute).collect(Collectors.toList()),
				critical, controlCode, ctx, verifyingAttrs, duplicatesKeyAttrs);
	}

	/**
	 * Создает контроль уникальности для старой версии МО
	 */
	private static Control controlUnique(IOldEntityParameterHolder entity, SeparationMode separationMode, boolean critical,
	                                     String controlCode, IComparisonContext ctx, List<Attribute> verifyingAttrs, List<Attribute> duplicatesKeyAttrs) {
		// Building the map first fails fast when the old version lacks an item for a selected
		// separator.
		Map<UUID, IAttributeParameterHolder> separatorValues = separationMode.separatorParameterHolders(entity);
		List<Attribute> separators = separationMode.separators(entity)
				.filter(si -> separatorValues.containsKey(si.getSeparatorId()))
				.map(SeparatorInfo::getAttribute)
				.collect(Collectors.toList());

		return controlUnique(entity, separators, critical, controlCode, ctx, verifyingAttrs,
				duplicatesKeyAttrs);
	}

	private static Control controlUnique(IEntityParameterHolder entity, List<Attribute> separators, boolean critical,
	                                     String controlCode, IComparisonContext ctx, List<Attribute> verifyingAttrs, List<Attribute> duplicatesKeyAttrs) {
		// The query reads only from this entity's table, so every separator must belong to it.
		// Otherwise an IllegalArgumentException is thrown.
		Preconditions.checkArgument(
				separators.stream().allMatch(a -> a.getEntity().equals(entity.getEntity())),
				"All separator attributes must belong to entity \"%s\"", entity.getEntity());
		EntityReference source = RowSources.fromEntity(entity.getEntity());

		// With exactly one verifying attribute, its value is returned for each duplicate group.
		// With none or several, the column holds the constant one.
		Expression verifyingExpr = verifyingAttrs.size() == 1
				? Expressions.attribute(source, verifyingAttrs.get(0))
				: Expressions.one();

		// The grouping key is built in this order: verifying attributes, then separators, then
		// extra key attributes. Repeated attributes are not removed.
		List<Attribute> duplicatesAttrs = Lists.newArrayList();
		duplicatesAttrs.addAll(verifyingAttrs);
		duplicatesAttrs.addAll(separators);
		duplicatesAttrs.addAll(duplicatesKeyAttrs);

		// Groups rows by the key and keeps groups with more than one row, so each result row is
		// one duplicated key. For example, with verifying [Code] and separator [Area], two rows
		// with the same Code in the same Area give one result row, while the same Code in two
		// different Areas gives none.
		return control(critical, controlCode, Parameters.MD_OBJECT_CODE.value(ctx, entity),
				Parameters.MD_OBJECT_ID.value(ctx, entity), Queries.select(
						Queries.columns(Queries.column("CHECK_EXP", verifyingExpr)),
						Queries.from(source), duplicatesAttrs.stream()
								.map(a -> Expressions.attribute(source, a))
								.collect(Collectors.toList()),
						Queries.having(
								Expressions.gt(Expressions.count(), Expressions.one()))));
	}

	/**
	 * Проверяет, является ли изменение домена поля критичным.
	 *
	 * @param newDomain новый тип
	 * @param oldDomain старый тип
	 * @return true, если изменение типа критично
	 */
	private static boolean criticalTypeChanged(DbFieldDomain newDomain, DbFieldDomain oldDomain) {
		// A change is critical when the new domain drops any kind the old one allowed, or narrows
		// a kind both share. Adding kinds alone is never critical. For date-time, any change of
		// fractions is critical. For numerics, becoming positive-only is critical, and so is
		// having fewer integer digits (length minus precision): old 10.2 has 8 and new 9.3 has 6,
		// so that change is critical. For strings, a shorter length is critical. For references,
		// each old reference table must still be referenced, and all its old fixed values must
		// remain allowed.
		return (!newDomain.isBool() && oldDomain.isBool()) ||
		        (!newDomain.isNumeric() && oldDomain.isNumeric()) ||
		        (!newDomain.isString() && oldDomain.isString()) ||
		        (!newDomain.isDateTime() && oldDomain.isDateTime()) ||
		        (!newDomain.isRef() && oldDomain.isRef()) ||
		        (!newDomain.isRefAny() && oldDomain.isRefAny()) ||
		        (!newDomain.isUndefined() && oldDomain.isUndefined()) ||
		        (!newDomain.isValueStorage() && oldDomain.isValueStorage()) ||
		        (!newDomain.isUuidValue() && oldDomain.isUuidValue()) ||
		        (!newDomain.isBinary() && oldDomain.isBinary()) ||
		        (newDomain.isDateTime() && oldDomain.isDateTime() && !newDomain.getDateTimeFractions()
		                .equals(oldDomain.getDateTimeFractions())) ||
		        (newDomain.isNumeric() && oldDomain.isNumeric() && ((newDomain.isPositiveOnly() && !oldDomain
		                .isPositiveOnly()) || ((newDomain.getNumericLength() - newDomain.getNumericPrecision()) < (oldDomain
		                .getNumericLength() - oldDomain.getNumericPrecision())))) ||
		        (newDomain.isString() && oldDomain.isString() && newDomain.getStringLength() < oldDomain
		                .getStringLength()) ||
		        (oldDomain.getRefs()
		                .stream()
		                .anyMatch(oldRef -> newDomain.getRefs()
		                        .stream()
		                        .filter(newRef -> newRef.getRefTable()
		                                .equals(oldRef.getRefTable()))
		                        .findFirst()
		                        .map(newRef -> !Sets.difference(oldRef.getFixedValues(),
		                                newRef.getFixedValues())
		                                .isEmpty())
		                        .orElse(true)));
	}

}
