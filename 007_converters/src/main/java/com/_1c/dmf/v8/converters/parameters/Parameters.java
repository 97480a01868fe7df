/*
 * Declares one typed pointer per configuration parameter, and the converters read entity and
 * attribute parameters only through these constants. Filters pass them to tryFind, find, has,
 * isPresent and value, and test models attach them when building entities and attributes. A
 * pointer's type argument fixes what value() returns: DATA_EXCHANGES yields DataExchanges and
 * ATTR_USAGE yields ItemsAndFoldersUsage. The constants are kept in ASCII order of their names. In
 * that order an underscore sorts after letters, so CODES_SERIES precedes CODE_LENGTH and
 * TYPED_FIELD precedes TYPE_DOMAIN_PATTERN.
 */
package com._1c.dmf.v8.converters.parameters;

import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.v8.converters.common.TypeDomainPattern;
import com._1c.dmf.v8.converters.parameters.changerec.DataExchanges;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com._1c.dmf.v8.converters.parameters.code.CodesSeries;
import com._1c.dmf.v8.converters.parameters.documentjournal.GraphContent;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;
import com._1c.dmf.v8.converters.parameters.hierarchy.ItemsAndFoldersUsage;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.number.NumberPeriodicity;
import com._1c.dmf.v8.converters.parameters.owner.OwnerCollection;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com._1c.dmf.v8.converters.parameters.recorder.RecorderCollection;
import com._1c.dmf.v8.converters.parameters.recorder.RecordingMode;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;

import java.util.Set;
import java.util.UUID;

/**
 * Pointers to the parameters that the host's configuration model gives entities and attributes. Each
 * name is the constant's own name; an {@code Object} pointer is a marker whose value is not read.
 */
public final class Parameters {
	public static final NamedParameterPointer<Object> ACCNT_REG = new NamedParameterPointer<>("ACCNT_REG");
	public static final NamedParameterPointer<UUID> ACCNT_REG_CHART_OF_ACCOUNTS = new NamedParameterPointer<>("ACCNT_REG_CHART_OF_ACCOUNTS");
	public static final NamedParameterPointer<Object> ACCNT_REG_DIMENSION = new NamedParameterPointer<>("ACCNT_REG_DIMENSION");
	public static final NamedParameterPointer<UUID> ACCNT_REG_EXTENSION_DIMENSION = new NamedParameterPointer<>("ACCNT_REG_EXTENSION_DIMENSION");
	public static final NamedParameterPointer<Object> ACCNT_REG_EXTENSION_DIMENSION_KIND = new NamedParameterPointer<>("ACCNT_REG_EXTENSION_DIMENSION_KIND");
	public static final NamedParameterPointer<Object> ACCNT_REG_EXTENSION_DIMENSION_VALUE = new NamedParameterPointer<>("ACCNT_REG_EXTENSION_DIMENSION_VALUE");
	public static final NamedParameterPointer<Integer> ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND = new NamedParameterPointer<>("ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND");
	public static final NamedParameterPointer<Integer> ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE = new NamedParameterPointer<>("ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE");
	public static final NamedParameterPointer<Object> ACCNT_REG_EXT_DIMS_HASH = new NamedParameterPointer<>("ACCNT_REG_EXT_DIMS_HASH");
	public static final NamedParameterPointer<Object> ACCOUNT = new NamedParameterPointer<>("ACCOUNT");
	public static final NamedParameterPointer<UUID> ACCOUNTING_FLAG = new NamedParameterPointer<>("ACCOUNTING_FLAG");
	public static final NamedParameterPointer<Object> ACCUM_REG = new NamedParameterPointer<>("ACCUM_REG");
	public static final NamedParameterPointer<Object> ACCUM_REG_DIMENSION = new NamedParameterPointer<>("ACCUM_REG_DIMENSION");
	public static final NamedParameterPointer<Object> ACTIVE = new NamedParameterPointer<>("ACTIVE");
	/**
	 * VtTableUsageFilter reads it from a tabular section. It compares the new value with FOR_BOTH
	 * and with the old row source's value, and FOR_ITEM selects the item-owner rows.
	 */
	public static final NamedParameterPointer<ItemsAndFoldersUsage> ATTR_USAGE = new NamedParameterPointer<>("ATTR_USAGE");
	public static final NamedParameterPointer<UUID> CHANGE_REC = new NamedParameterPointer<>("CHANGE_REC");
	public static final NamedParameterPointer<Object> CHART_OF_ACCOUNTS = new NamedParameterPointer<>("CHART_OF_ACCOUNTS");
	public static final NamedParameterPointer<Object> CHART_OF_ACCOUNTS_ACCOUNTING_FLAG = new NamedParameterPointer<>("CHART_OF_ACCOUNTS_ACCOUNTING_FLAG");
	public static final NamedParameterPointer<UUID> CHART_OF_ACCOUNTS_EXTENSION_DIMENSION = new NamedParameterPointer<>("CHART_OF_ACCOUNTS_EXTENSION_DIMENSION");
	public static final NamedParameterPointer<Object> CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND = new NamedParameterPointer<>("CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND");
	public static final NamedParameterPointer<UUID> CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF = new NamedParameterPointer<>("CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF");
	public static final NamedParameterPointer<ChartOfAccountsExtDimPredefinedData> CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA = new NamedParameterPointer<>("CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA");
	public static final NamedParameterPointer<Integer> CHART_OF_ACCOUNTS_MAX_EXT_DIMENSIONS = new NamedParameterPointer<>("CHART_OF_ACCOUNTS_MAX_EXT_DIMENSIONS");
	public static final NamedParameterPointer<Object> CHART_OF_CHARACTERISTIC_TYPES = new NamedParameterPointer<>("CHART_OF_CHARACTERISTIC_TYPES");
	public static final NamedParameterPointer<Object> CHART_OF_CHARACTERISTIC_TYPES_TYPE = new NamedParameterPointer<>("CHART_OF_CHARACTERISTIC_TYPES_TYPE");
	/**
	 * A Boolean entity setting; the test document sets it to false.
	 */
	public static final NamedParameterPointer<Boolean> CHECK_CODE_UNIQUE = new NamedParameterPointer<>("CHECK_CODE_UNIQUE");
	public static final NamedParameterPointer<Object> CODE = new NamedParameterPointer<>("CODE");
	public static final NamedParameterPointer<CodesSeries> CODES_SERIES = new NamedParameterPointer<>("CODES_SERIES");
	/**
	 * An Integer; in the test it is 11, the same as the string length of the document's _Number
	 * column.
	 */
	public static final NamedParameterPointer<Integer> CODE_LENGTH = new NamedParameterPointer<>("CODE_LENGTH");
	/**
	 * The test document pairs CodeType.TEXT with a string number column.
	 */
	public static final NamedParameterPointer<CodeType> CODE_TYPE = new NamedParameterPointer<>("CODE_TYPE");
	public static final NamedParameterPointer<Object> COMMON_PROPERTY = new NamedParameterPointer<>("COMMON_PROPERTY");
	public static final NamedParameterPointer<Object> CORRESPOND = new NamedParameterPointer<>("CORRESPOND");
	public static final NamedParameterPointer<Object> CT = new NamedParameterPointer<>("CT");
	public static final NamedParameterPointer<Object> DATA_EXCHANGED_ENDPOINT = new NamedParameterPointer<>("DATA_EXCHANGED_ENDPOINT");
	public static final NamedParameterPointer<Object> DATA_EXCHANGED_ENDPOINT_PREDEFINED_ID = new NamedParameterPointer<>("DATA_EXCHANGED_ENDPOINT_PREDEFINED_ID");
	/**
	 * ExcludedDataExchangeFilter subtracts the new value from the old one by exchange id. It turns
	 * each removed exchange into its referenced table, and those tables are what ENDPOINT may no
	 * longer refer to.
	 */
	public static final NamedParameterPointer<DataExchanges> DATA_EXCHANGES = new NamedParameterPointer<>("DATA_EXCHANGES");
	public static final NamedParameterPointer<Object> DATE = new NamedParameterPointer<>("DATE");
	public static final NamedParameterPointer<DbFieldDomain> DB_FIELD_DOMAIN = new NamedParameterPointer<>("DB_FIELD_DOMAIN");
	public static final NamedParameterPointer<Object> DESCRIPTION = new NamedParameterPointer<>("DESCRIPTION");
	public static final NamedParameterPointer<Integer> DESCRIPTION_LENGTH = new NamedParameterPointer<>("DESCRIPTION_LENGTH");
	public static final NamedParameterPointer<Object> DIMENSION_HASH = new NamedParameterPointer<>("DIMENSION_HASH");
	public static final NamedParameterPointer<Object> DIMENSION_HASHED = new NamedParameterPointer<>("DIMENSION_HASHED");
	/**
	 * An entity marker given alone, without a following value, in the test's entity(...) call.
	 */
	public static final NamedParameterPointer<Object> DOCUMENT = new NamedParameterPointer<>("DOCUMENT");
	public static final NamedParameterPointer<Object> DOCUMENT_DATE = new NamedParameterPointer<>("DOCUMENT_DATE");
	public static final NamedParameterPointer<Object> DOCUMENT_JOURNAL = new NamedParameterPointer<>("DOCUMENT_JOURNAL");
	public static final NamedParameterPointer<Object> DOCUMENT_MARKED = new NamedParameterPointer<>("DOCUMENT_MARKED");
	public static final NamedParameterPointer<Object> DOCUMENT_NUMBER = new NamedParameterPointer<>("DOCUMENT_NUMBER");
	public static final NamedParameterPointer<Object> DOCUMENT_POSTED = new NamedParameterPointer<>("DOCUMENT_POSTED");
	public static final NamedParameterPointer<Object> DOCUMENT_REF = new NamedParameterPointer<>("DOCUMENT_REF");
	public static final NamedParameterPointer<Object> DT = new NamedParameterPointer<>("DT");
	/**
	 * The column that ExcludedDataExchangeFilter tests with isRefTo. A row source without it gets
	 * no such filter, because tryFind returning null stops the condition.
	 */
	public static final NamedParameterPointer<Object> ENDPOINT = new NamedParameterPointer<>("ENDPOINT");
	public static final NamedParameterPointer<String> EXTENSION = new NamedParameterPointer<>("EXTENSION");
	public static final NamedParameterPointer<Object> GRAPH = new NamedParameterPointer<>("GRAPH");
	public static final NamedParameterPointer<GraphContent> GRAPH_CONTENT = new NamedParameterPointer<>("GRAPH_CONTENT");
	public static final NamedParameterPointer<Boolean> HIERARCHICAL = new NamedParameterPointer<>("HIERARCHICAL");
	public static final NamedParameterPointer<HierarchyKind> HIERARCHY_KIND = new NamedParameterPointer<>("HIERARCHY_KIND");
	/**
	 * Marks the reference column: the test model puts it on the _IDRRef attribute.
	 * PredefinedChangeRecTo832Filter reads it from a change-record row source as the registered
	 * item's reference.
	 */
	public static final NamedParameterPointer<Object> ID = new NamedParameterPointer<>("ID");
	public static final NamedParameterPointer<Object> INFO_REG = new NamedParameterPointer<>("INFO_REG");
	/**
	 * Marks a register dimension. In the test the dimension _Fld8 is the same in both models, and
	 * the comparison raises no controls.
	 */
	public static final NamedParameterPointer<Object> INFO_REG_DIMENSION = new NamedParameterPointer<>("INFO_REG_DIMENSION");
	/**
	 * The test register uses DAY, with a dateTime _Period column marked PERIOD.
	 */
	public static final NamedParameterPointer<InfoRegPeriodicity> INFO_REG_PERIODICITY = new NamedParameterPointer<>("INFO_REG_PERIODICITY");
	public static final NamedParameterPointer<UUID> INIT_PREDEFINED_DATA = new NamedParameterPointer<>("INIT_PREDEFINED_DATA");
	public static final NamedParameterPointer<Object> IS_METADATA = new NamedParameterPointer<>("IS_METADATA");
	/**
	 * Found on the old owner entity. Its attribute is joined through the section's parent
	 * reference: true marks an item owner, false a folder.
	 */
	public static final NamedParameterPointer<Object> IS_NOT_FOLDER = new NamedParameterPointer<>("IS_NOT_FOLDER");
	public static final NamedParameterPointer<UUID> JOINED_ACCOUNTING_FLAG = new NamedParameterPointer<>("JOINED_ACCOUNTING_FLAG");
	/**
	 * The only pointer here whose value is a Set of UUIDs.
	 */
	public static final NamedParameterPointer<Set<UUID>> JOURNAL_DOCUMENTS = new NamedParameterPointer<>("JOURNAL_DOCUMENTS");
	public static final NamedParameterPointer<Object> LAST_UPDATE = new NamedParameterPointer<>("LAST_UPDATE");
	public static final NamedParameterPointer<Object> LINE_NO = new NamedParameterPointer<>("LINE_NO");
	public static final NamedParameterPointer<Object> MARKED = new NamedParameterPointer<>("MARKED");
	public static final NamedParameterPointer<String> MD_OBJECT_CODE = new NamedParameterPointer<>("MD_OBJECT_CODE");
	/**
	 * A UUID per metadata object. The test gives each entity id(n) with n matching the number in
	 * its table name, e.g. id(6) for _InfoRg6.
	 */
	public static final NamedParameterPointer<UUID> MD_OBJECT_ID = new NamedParameterPointer<>("MD_OBJECT_ID");
	public static final NamedParameterPointer<Object> MESSAGE_NUMBER = new NamedParameterPointer<>("MESSAGE_NUMBER");
	/**
	 * May sit on the same attribute as CODE: the test's _Number column carries both markers.
	 */
	public static final NamedParameterPointer<Object> NUMBER = new NamedParameterPointer<>("NUMBER");
	/**
	 * The test document is NON_PERIODICAL.
	 */
	public static final NamedParameterPointer<NumberPeriodicity> NUMBER_PERIODICITY = new NamedParameterPointer<>("NUMBER_PERIODICITY");
	public static final NamedParameterPointer<Object> NUMBER_PREFIX = new NamedParameterPointer<>("NUMBER_PREFIX");
	public static final NamedParameterPointer<Object> ORDER = new NamedParameterPointer<>("ORDER");
	public static final NamedParameterPointer<Object> OWNER = new NamedParameterPointer<>("OWNER");
	/**
	 * Carries an OwnerCollection value, unlike OWNER, which is an Object marker.
	 */
	public static final NamedParameterPointer<OwnerCollection> OWNER_COLLECTION = new NamedParameterPointer<>("OWNER_COLLECTION");
	public static final NamedParameterPointer<Object> PARENT = new NamedParameterPointer<>("PARENT");
	public static final NamedParameterPointer<Object> PERIOD = new NamedParameterPointer<>("PERIOD");
	public static final NamedParameterPointer<Object> PERIOD_ADJUSTMENT = new NamedParameterPointer<>("PERIOD_ADJUSTMENT");
	public static final NamedParameterPointer<Integer> PERIOD_ADJUSTMENT_LENGTH = new NamedParameterPointer<>("PERIOD_ADJUSTMENT_LENGTH");
	public static final NamedParameterPointer<Object> POSTED = new NamedParameterPointer<>("POSTED");
	public static final NamedParameterPointer<Boolean> POSTING = new NamedParameterPointer<>("POSTING");
	public static final NamedParameterPointer<PredefinedData> PREDEFINED_DATA = new NamedParameterPointer<>("PREDEFINED_DATA");
	public static final NamedParameterPointer<Object> PREDEFINED_DATA_INITIALIZED = new NamedParameterPointer<>("PREDEFINED_DATA_INITIALIZED");
	/**
	 * Looked up on the old metadata object. PredefinedChangeRecTo832Filter applies only when it is
	 * found there and ID is found on the row source.
	 */
	public static final NamedParameterPointer<Object> PREDEFINED_ID = new NamedParameterPointer<>("PREDEFINED_ID");
	/**
	 * The register column that ExcludedRecordersFilter reduces to its reference type before the
	 * isRefTo test.
	 */
	public static final NamedParameterPointer<Object> RECORDER = new NamedParameterPointer<>("RECORDER");
	/**
	 * Recorders are matched by id between the old and new values. A recorder missing from the new
	 * value contributes its old entity name to the tables that RECORDER may not refer to.
	 */
	public static final NamedParameterPointer<RecorderCollection> RECORDERS = new NamedParameterPointer<>("RECORDERS");
	/**
	 * The test register uses INDEPENDENT.
	 */
	public static final NamedParameterPointer<RecordingMode> RECORDING_MODE = new NamedParameterPointer<>("RECORDING_MODE");
	public static final NamedParameterPointer<Object> REFERENCE = new NamedParameterPointer<>("REFERENCE");
	/**
	 * The test expects a ROWVERSION attribute to migrate as Expressions.rowVersion(), not as a
	 * copy of the old column.
	 */
	public static final NamedParameterPointer<Object> ROWVERSION = new NamedParameterPointer<>("ROWVERSION");
	public static final NamedParameterPointer<Object> SIMPLE_KEY = new NamedParameterPointer<>("SIMPLE_KEY");
	public static final NamedParameterPointer<UUID> THIS_ENDPOINT_ID = new NamedParameterPointer<>("THIS_ENDPOINT_ID");
	public static final NamedParameterPointer<Object> TYPED_FIELD = new NamedParameterPointer<>("TYPED_FIELD");
	public static final NamedParameterPointer<TypeDomainPattern> TYPE_DOMAIN_PATTERN = new NamedParameterPointer<>("TYPE_DOMAIN_PATTERN");
	public static final NamedParameterPointer<Boolean> UPDATE_PREDEFINED_DATA = new NamedParameterPointer<>("UPDATE_PREDEFINED_DATA");
	/**
	 * Marks a tabular-section entity; VtTableUsageFilter requires it. The test model sets it on
	 * _Document2_VT3, whose parent is the document.
	 */
	public static final NamedParameterPointer<Object> VT_TABLE = new NamedParameterPointer<>("VT_TABLE");
	/**
	 * Marks a tabular section's line-number attribute, a numeric(5) column in the test model.
	 */
	public static final NamedParameterPointer<Object> VT_TABLE_LINE_NO = new NamedParameterPointer<>("VT_TABLE_LINE_NO");

	/**
	 * Only static constants live here, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private Parameters() {
	}
}
