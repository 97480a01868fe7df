/*
 * Helpers that turn predefined data of metadata objects into inputs for converters and comparison.
 * The first group returns parameter pointers to id sets (new, deleted, deleted folders, changed),
 * combined with difference and union. The second group builds row sources and queries. They cover
 * fixed rows of predefined items, the query that reads where predefined data was initialized, and
 * fixed rows of predefined extra dimensions of charts of accounts. The 8.3.2 converter uses
 * createPredefinedDataSource832 and createInitPDQuery together, joining the fixed rows to the init
 * query result.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import static com._1c.dmf.comparator.predicates.CommonPredicates.difference;
import static com._1c.dmf.comparator.predicates.CommonPredicates.union;
import static com._1c.dmf.model.entities.DataTypeKind.NUMERIC;
import static com._1c.dmf.model.entities.DataTypeKind.STRING;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.in;
import static com._1c.dmf.model.expressions.Expressions.isTrue;
import static com._1c.dmf.model.expressions.Expressions.not;
import static com._1c.dmf.model.expressions.Expressions.numericValue;
import static com._1c.dmf.model.expressions.Expressions.refValue;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.groupBy;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.namedRowSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.createConstant;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.newPredefinedExtDimsRowSourceName;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedDataIds;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObjectOrNull;
import static com._1c.dmf.v8.converters.entities.SeparatorUtils.createSeparatorColumns;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHY_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FixedData;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.NamedRowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.InitPDTable;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Arbitrary methods that are required for generating RowSources for converters and tabular comparison.
 *
 */
public class PredefinedDataUtils {

	public static final String ACCOUNT_ID_COLUMN_NAME = "accountId";

	/**
	 * Returns an ids set of new predefined items.
	 */
	public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> newPredefinedIds() {
		// New ids minus old ids: new {a, b} and old {b, c} give {a}.
		return
			difference(
				predefinedDataIds(),
				oldMdObject(
					predefinedDataIds()));
	}

	/**
	 * Returns an ids set of deleted predefined items.
	 */
	public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> deletedPredefinedIds() {
		// Old ids minus new ids: with the same sets, the result is {c}.
		return
			difference(
				oldMdObject(
					predefinedDataIds()),
				predefinedDataIds());
	}

	/**
	 * Returns the ids set of deleted predefined groups.
	 */
	public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> deletedGroupsPredefinedIds() {
		return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>>() {
			@Override
			public boolean isPresent(IComparisonContext context, INewEntityParameterHolder parametersHolder) {
				// Always present, so value is always asked for; it returns an empty set when
				// nothing applies.
				return true;
			}

			@Override
			public Set<UUID> value(IComparisonContext context, INewEntityParameterHolder parametersHolder) {
				// An attribute of MdObjectReference can be Null and can point to non-existent MD object.
				if (MD_OBJECT_ID.isPresent(context, parametersHolder)) {
					IOldEntityParameterHolder old = oldMdObjectOrNull(context, parametersHolder);
					if (old != null && PREDEFINED_DATA.isPresent(context, old)) {
						PredefinedData oldPD = PREDEFINED_DATA.value(context, old);
						// Folders are counted as deleted only when the old object was hierarchical
						// with folders and items and the new object has no hierarchy kind at all.
						if (HIERARCHICAL.isPresent(context, old)
								&& HIERARCHY_KIND.isPresent(context, old)
								&& HierarchyKind.FOLDERS_AND_ITEMS.equals(HIERARCHY_KIND.value(context, old))
								&& !HIERARCHY_KIND.isPresent(context, parametersHolder)) {
							String isNotFolderColumn = old.find(context, Parameters.IS_NOT_FOLDER).getName();
							// The column maps item id to its IS_NOT_FOLDER value; entries with
							// false are folders, and their ids are returned.
							return Maps.filterValues(
									oldPD.getPredefinedDataColumn(isNotFolderColumn),
									isNotFolder -> !(Boolean) isNotFolder).keySet();
						}
					}
				}
				// Reached when the object id, the old object, its predefined data or the hierarchy
				// condition is missing.
				return Collections.emptySet();
			}
		};
	}

	/**
	 * Returns ids set of changed or deleted predefined data without changed predefined data for the Chart of Accounts
	 * with Extended Dimensions.
	 */
	public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> changedOrDeletedPredefinedWithoutChangedExtDims() {
		return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>>() {
			@Override
			public boolean isPresent(IComparisonContext context, INewEntityParameterHolder parametersHolder) {
				// Always present, so callers get an empty set rather than no value when there is
				// no old data.
				return true;
			}

			@Override
			@Nullable
			public Set<UUID> value(IComparisonContext context, INewEntityParameterHolder newMdObject) {
				IOldEntityParameterHolder oldMdObject = oldMdObjectOrNull(context, newMdObject);
				if (oldMdObject != null && PREDEFINED_DATA.isPresent(context, oldMdObject)) {
					PredefinedData oldPredefined = PREDEFINED_DATA.value(context, oldMdObject);
					// With no predefined data in the new object, every old item counts as deleted.
					if (!PREDEFINED_DATA.isPresent(context, newMdObject)) {
						return oldPredefined.getIds();
					}
					PredefinedData newPredefined = PREDEFINED_DATA.value(context, newMdObject);
					ImmutableSet.Builder<UUID> differentIds = ImmutableSet.builder();
					// Only old ids are checked, so items that exist only in the new object never
					// appear here.
					for (UUID predefinedId : oldPredefined.getIds()) {
						PredefinedData.PredefinedDataRow newRow = newPredefined.getPredefinedDataRow(predefinedId);
						// An id is kept when it is missing in the new data or its row is not equal
						// to the old row.
						if (newRow == null || !Objects.equals(newRow, oldPredefined.getPredefinedDataRow(predefinedId))) {
							differentIds.add(predefinedId);
						}
					}
					return differentIds.build();
				}
				return Collections.emptySet();
			}
		};
	}

	/**
	 * Returns the ids of changed or deleted predefined items and of accounts with changed ExtDimensions,
	 * except for deleted predefined groups.
	 */
	public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> changedPredefinedForChangeRecRegister() {
		// Changed or deleted items plus accounts with changed extra dimensions, minus deleted
		// folders. For example, changed {x, g}, extra dimensions {y} and deleted folders {g} give
		// {x, y}.
		return
			difference(
				union(
					changedOrDeletedPredefinedWithoutChangedExtDims(),
					ChartOfAccountsExtDimUtils.accountsWithChangedExtDims()),
				deletedGroupsPredefinedIds());
	}

	/**
	 * Uses every predefined id of the object. Ids become references into the object's own table. A
	 * parent column is added only when the object has a parent attribute.
	 */
	public static FixedData createPredefinedDataSource832(MdObjectWithPredefined mdObject) {
		return
			createPredefinedDataSource(
				mdObject.predefinedData().getIds(),
				mdObject,
				mdObject.id().getName(),
				mdObject.parentId() != null
					? mdObject.parentId().getName()
					: null,
				id -> refValue(mdObject.entity().getName(), id));
	}

	/**
	 * Get a RowSource with data according to the predefined data.
	 * @param ids Filtered predefined items identifiers.
	 * @param mdObject Metadata object with predefined
	 */
	public static FixedData createPredefinedDataSource(
			Collection<UUID> ids,
			MdObjectWithPredefined mdObject,
			String idColumnName,
			@Nullable String parentIdColumnName,
			Function<UUID, ConstExpression> idConverter) {
		PredefinedData predefinedData = mdObject.predefinedData();
		// RowSource columns
		ImmutableList.Builder<String> columns = ImmutableList.builder();
		// One row per id, in the order of ids; each row list gets one value per column, added in
		// the same order as the column names, so each row matches the header.
		Map<UUID, List<ConstExpression>> data = Maps.toMap(ids, id -> Lists.newArrayList());
		// Put predefined items refs
		columns.add(idColumnName);
		ids.forEach(id -> data.get(id).add(idConverter.apply(id)));
		// Put parent items refs
		if (parentIdColumnName != null) {
			columns.add(parentIdColumnName);
			// Each parent id is turned into a constant by the same converter as the item ids.
			ids.forEach(id -> data.get(id).add(idConverter.apply(predefinedData.getPredefinedParent(id))));
		}
		// Put values of predefined attributes
		for (Attribute attr : mdObject.canBePredefinedAttributes()) {
			columns.add(attr.getName());
			ids.forEach(
				id -> data.get(id).add(
					createConstant(predefinedData.getPredefinedDataValue(id, attr.getName()), attr.getTypes())));
		}
		// Rows follow the order of the map's values, which is the iteration order of ids.
		return
			RowSources.fixedData(
				columns.build(),
				ImmutableList.copyOf(
					data.values().stream()
						.map(row -> row.toArray(new ConstExpression[0])).iterator()));
	}

	/**
	 * Returns the query for initializing the predefined data.
	 *
	 * <table>
	 *     <caption>Structure of a query's result returned by this method</caption>
	 *     <thead>
	 *         <tr>
	 *             <td>Name of the column</td>
	 *             <td>Type</td>
	 *             <td>Description</td>
	 *         </tr>
	 *     </thead>
	 *     <tbody>
	 *         <tr>
	 *             <td>Separation</td>
	 *             <td>String/Number</td>
	 *             <td>If the entity is separated, a column with initialization separator will be added to the query</td>
	 *         </tr>
	 *         <tr>
	 *             <td>ForNotEmptyColumnList</td>
	 *             <td>Boolean</td>
	 *             <td>Information on whether the predefined data is initialized</td>
	 *         </tr>
	 *     </tbody>
	 * </table>
	 */
	public static Query createInitPDQuery(MdObjectWithPredefined mdObject) {
		FromEntityReference initPDReference;
		BooleanExpression condition;
		Expression forNotEmptyColumnListExpression;
		// In 8.3.2 compatibility, initialization is read from the object's own table through its
		// IsMetadata flag. Otherwise it is read from the separate init table.
		if (mdObject.entity().getModel().getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2)) {
			initPDReference = mdObject.createEntityReference();
			condition = where(isTrue(attribute(initPDReference, mdObject.isMetadata())));
			forNotEmptyColumnListExpression = attribute(initPDReference, mdObject.isMetadata());
		} else {
			InitPDTable initPD = mdObject.initPDTable();
			initPDReference = initPD.createEntityReference();
			// A null condition leaves the query unfiltered.
			condition = null;
			// A global entity is filtered against same-named entities in local schemas. With none,
			// the condition stays null.
			if (mdObject.entity().isGlobal()) {
				Collection<Entity> localEntities =
					mdObject.parameterHolder().getOwner()
						.getEntitiesModel().getEntitiesByNameInLocalSchemas(mdObject.entity().getName());
				if (!localEntities.isEmpty()) {
					// Heuristics
					if (localEntities.size() == 1
							&& Iterables.getOnlyElement(localEntities).getExtZone().getSeparatorValues().isEmpty()) {
						// shared object is shared by default
						condition = isTrue(boolValue(false));
					} else {
						// Use all separated values
						SeparatorInfo si =
							Iterables.getOnlyElement(initPD.entity().getIndependentSeparators());
						// Keeps only init rows whose separator value belongs to none of the local
						// entities' zones.
						condition =
							not(in(
								attribute(initPDReference, si.getAttribute()),
								localEntities.stream()
									.map(Entity::getExtZone)
									.map(extZone -> extZone.getSeparatorValues().get(si.getSeparatorId()))
									.map(sepVal -> createSeparatorConstant(si, sepVal))
									.collect(Collectors.toList())));
					}
				}
			} else {
				// Restrict extension
				condition =
					mdObject.entity().getExtZone().getSeparatorValues().entrySet().stream()
						.map(entry ->
							eq(
								attribute(
									initPDReference,
									initPD.entity().getSeparator(entry.getKey()).getAttribute()),
								createSeparatorConstant(initPD.entity().getSeparator(entry.getKey()), entry.getValue())))
						.reduce(Expressions::and)
						.orElse(null);
			}
			forNotEmptyColumnListExpression = attribute(initPDReference, initPD.pdInitialized());
		}
		// Separator columns come before ForNotEmptyColumnList; the join in the converter relies on
		// these columns.
		List<Query.QueryColumn> columns =
			ImmutableList.<Query.QueryColumn>builder()
				.addAll(createSeparatorColumns(initPDReference, mdObject.entity()))
				.add(column("ForNotEmptyColumnList", forNotEmptyColumnListExpression))
				.build();
		// Grouping by every selected expression returns each separator and flag combination once.
		return
			select(
				columns,
				initPDReference,
				condition,
				groupBy(columns.stream().map(Query.QueryColumn::getExpression).collect(Collectors.toList())));
	}

	/**
	 * Metadata separator values are stored as strings
	 * In scripting - depending on the attribute type
	 */
	private static Expression createSeparatorConstant(SeparatorInfo sepInfo, String separatorValue) {
		// A string-only attribute takes the text as is. A numeric-only attribute parses it: "12"
		// gives 12 and an empty string gives 0. Any other type throws
		// UnsupportedOperationException.
		if (sepInfo.getAttribute().getTypes().hasOnlyTypes(STRING)) {
			return Expressions.stringValue(separatorValue);
		} else if (sepInfo.getAttribute().getTypes().hasOnlyTypes(NUMERIC)) {
			return separatorValue.isEmpty()
				? numericValue(0)
				: numericValue(new BigDecimal(separatorValue));
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Rows hold the account reference, the characteristic kind reference and the line number, then
	 * one value per predefined attribute. The line number is the 1-based position of the row among
	 * its account's items, so an account's second row gets 2. The name of the row source is
	 * derived from the chart's metadata id.
	 */
	public static NamedRowSource createPredefinedExtDimsDataSource(
			ChartOfAccountExtDimensions extDims,
			List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> predefinedExtDims) {
		ChartOfAccountsExtDimPredefinedData predefinedData = extDims.predefined();
		List<Attribute> predefinedAttributes = extDims.predefinedAttributes();
		return
			namedRowSource(
				newPredefinedExtDimsRowSourceName(extDims.chartOfAccounts().mdObjectId()),
				RowSources.fixedData(
					// RowSource columns
					ImmutableList.<String>builder()
						.add("accountPredefinedId")
						.add("characteristicPredefinedId")
						.add(extDims.lineNo().getName())
						.addAll(
							predefinedAttributes.stream()
								.map(Attribute::getName)
								.iterator())
						.build(),
					// RowSource data
					predefinedExtDims.stream().map(
						item ->
							Stream.concat(
								Stream.of(
									refValue(extDims.chartOfAccounts().entity().getName(), item.getAccountPredefinedId()),
									refValue(
										extDims.chartOfCharacteristics().entity().getName(),
										item.getCharacteristicKindPredefinedId()),
									numericValue(predefinedData.getItems(item.getAccountPredefinedId()).indexOf(item) + 1)),
								predefinedAttributes.stream().map(
									attr ->
										createConstant(
											item.getData()[predefinedData.getColumnIndex(attr.getName())],
											attr.getTypes())))
							.toArray(ConstExpression[]::new))
						.collect(Collectors.toList())));
	}
}
