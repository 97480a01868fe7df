/*
 * Builds two configuration models that differ only where the catalog is changed, runs the
 * comparator from a Guice injector over them, and prints the resulting migrations and controls.
 * configuration() feeds entities, attributes and named parameters into a small Model helper. That
 * helper keeps the entity added last as shared state, so every attribute call must follow the
 * entity it belongs to. Parameters come in two kinds: marker() gives a parameter with no value,
 * and p() gives one whose value type matches its pointer.
 */
package example;

import com._1c.dmf.comparator.IComparator;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.internal.comparator.ComparatorModule;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.configuration.ConfigurationModel.ConfigurationModelBuilder;
import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Attribute.AttributeBuilder;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity.EntityBuilder;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.v8.converters.ConverterStorage;
import com._1c.dmf.v8.converters.IIdGeneratorForPredefined;
import com._1c.dmf.v8.converters.common.DateFraction;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.number.NumberPeriodicity;
import com._1c.dmf.v8.converters.parameters.owner.OwnerCollection;
import com._1c.dmf.v8.converters.parameters.recorder.RecordingMode;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com.google.inject.Guice;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Compares two configuration models the way a host does: an old one and a new one in which the
 * catalog's description is shortened from 50 to 25 characters and the catalog gains a string
 * attribute, then prints the migrations and controls of the changes model.
 */
final class CompareExample
{
    /**
     * The ids are fixed constants, so the old and new models give each metadata object the same id
     * and the comparator can pair them up.
     */
    private static final UUID CATALOG = UUID.fromString("6a1f2c10-0000-4000-8000-000000000001");
    private static final UUID DOCUMENT = UUID.fromString("6a1f2c10-0000-4000-8000-000000000002");
    private static final UUID TABULAR_SECTION = UUID.fromString("6a1f2c10-0000-4000-8000-000000000003");
    private static final UUID REGISTER = UUID.fromString("6a1f2c10-0000-4000-8000-000000000004");

    private CompareExample()
    {
    }

    /**
     * Takes no arguments. Main passes the words after "compare", so any extra word is an error.
     */
    static void run(String[] args)
    {
        // Fails fast with the command name as the message, before any injector is built.
        if (args.length != 0)
        {
            throw new IllegalArgumentException("compare");
        }
        // The host hands in the generator of predefined items' ids; this one makes a new reference.
        IIdGeneratorForPredefined idGenerator = (entity, newRef) -> Expressions.createRefId(entity.getName());
        // The converter storage wraps the id generator and is handed to the comparator through
        // ComparatorModule. The old model comes first, the changed one second.
        ChangesModel changes = Guice.createInjector(new ComparatorModule(new ConverterStorage(idGenerator)))
            .getInstance(IComparator.class)
            .compare(configuration(false), configuration(true));

        // Migrations are sorted by entity name so the printout has the same order on every run,
        // whatever order the changes model uses.
        changes.getMigrations().stream()
            .sorted(Comparator.comparing(migration -> migration.getEntity().getName()))
            .forEach(CompareExample::print);
        for (Control control : changes.getControls())
        {
            // The control's static info is printed as is, marked "critical" when isCritical() says
            // so.
            System.out.println((control.isCritical() ? "critical control " : "control ") + control.getControlStaticInfo());
        }
    }

    /**
     * Prints one migration: the target entity, where its rows come from, its filter, and the
     * expression for each attribute of the target.
     */
    private static void print(Migration migration)
    {
        // An EntityReference source shows the old entity's name with "(old)". Any other kind of
        // row source is shown only by its class's simple name.
        Object source = migration.getRowSource() instanceof EntityReference
            ? ((EntityReference) migration.getRowSource()).getEntity() + " (old)"
            : migration.getRowSource().getClass().getSimpleName();
        System.out.println("migration " + migration.getEntity().getName() + " <- " + source
            + ", filter " + migration.getFilter());
        // The attributes are taken from the migration's target entity, so an attribute added in
        // the new model, such as _Fld11, shows its expression here too.
        for (Attribute attribute : migration.getEntity().getAttributes())
        {
            System.out.println("  " + attribute.getName() + " = " + migration.getAttributeExpression(attribute));
        }
    }

    /**
     * A catalog, a document with a tabular section and an information register, with the parameters
     * a host's model builder gives them.
     */
    private static ConfigurationModel configuration(boolean changed)
    {
        Model model = new Model();
        // The only differences between the two models are this length, 50 in the old one and 25 in
        // the new, and the extra _Fld11 below.
        int descriptionLength = changed ? 25 : 50;
        // The catalog: a reference table with a text code of length 9, no code uniqueness check,
        // no owners and no hierarchy.
        model.entity("_Reference1", null,
            marker(Parameters.REFERENCE), p(Parameters.MD_OBJECT_ID, CATALOG),
            p(Parameters.MD_OBJECT_CODE, "Catalog.Goods"), p(Parameters.DESCRIPTION_LENGTH, descriptionLength),
            p(Parameters.CODE_TYPE, CodeType.TEXT), p(Parameters.CODE_LENGTH, 9),
            p(Parameters.CHECK_CODE_UNIQUE, false), p(Parameters.OWNER_COLLECTION, new OwnerCollection(List.of())),
            p(Parameters.HIERARCHICAL, false));
        // Must come after entity(), because attribute() adds to the entity added last.
        model.standardAttributes("_Reference1");
        model.attribute("_Code", DataType.string(9, false), marker(Parameters.CODE));
        model.attribute("_Description", DataType.string(descriptionLength, false), marker(Parameters.DESCRIPTION));
        model.field("_Fld10", UUID.fromString("6a1f2c10-0000-4000-8000-000000000010"), DataType.numeric(10, 2));
        // Only the changed model has the string field, so the comparator sees a new attribute on
        // _Reference1.
        if (changed)
        {
            model.field("_Fld11", UUID.fromString("6a1f2c10-0000-4000-8000-000000000011"),
                DataType.string(20, false));
        }

        // The document has a non-periodical text number of length 11. Its _Number column below
        // carries both the CODE and the NUMBER marker.
        model.entity("_Document2", null,
            marker(Parameters.DOCUMENT), p(Parameters.MD_OBJECT_ID, DOCUMENT),
            p(Parameters.MD_OBJECT_CODE, "Document.Invoice"),
            p(Parameters.NUMBER_PERIODICITY, NumberPeriodicity.NON_PERIODICAL),
            p(Parameters.CODE_TYPE, CodeType.TEXT), p(Parameters.CODE_LENGTH, 11),
            p(Parameters.CHECK_CODE_UNIQUE, false));
        model.standardAttributes("_Document2");
        model.attribute("_Date_Time", DataType.dateTime(), marker(Parameters.DATE));
        model.attribute("_Number", DataType.string(11, false), marker(Parameters.CODE), marker(Parameters.NUMBER));
        model.attribute("_Posted", DataType.bool(), marker(Parameters.POSTED));
        model.field("_Fld4", UUID.fromString("6a1f2c10-0000-4000-8000-000000000014"), DataType.numeric(15, 2));

        // The tabular section names _Document2 as its parent, and its _Fld6 refers to the catalog
        // table by name.
        model.entity("_Document2_VT3", "_Document2",
            marker(Parameters.VT_TABLE), p(Parameters.MD_OBJECT_ID, TABULAR_SECTION));
        model.attribute("_LineNo5", DataType.numeric(5), marker(Parameters.VT_TABLE_LINE_NO));
        model.field("_Fld6", UUID.fromString("6a1f2c10-0000-4000-8000-000000000016"), DataType.refOne("_Reference1"));

        // An independent information register with daily periodicity. Its _Fld8 is a dimension
        // referring to the catalog.
        model.entity("_InfoRg7", null,
            marker(Parameters.INFO_REG), p(Parameters.MD_OBJECT_ID, REGISTER),
            p(Parameters.MD_OBJECT_CODE, "InformationRegister.Prices"),
            p(Parameters.INFO_REG_PERIODICITY, InfoRegPeriodicity.DAY),
            p(Parameters.RECORDING_MODE, RecordingMode.INDEPENDENT));
        model.attribute("_Period", DataType.dateTime(), marker(Parameters.PERIOD));
        model.field("_Fld8", UUID.fromString("6a1f2c10-0000-4000-8000-000000000018"), DataType.refOne("_Reference1"),
            marker(Parameters.INFO_REG_DIMENSION));
        model.field("_Fld9", UUID.fromString("6a1f2c10-0000-4000-8000-000000000019"), DataType.numeric(15, 2));
        return model.build();
    }

    /**
     * The parameter carries only the pointer's name and no value, so it works as a flag on the
     * entity or attribute.
     */
    private static ParameterBuilder marker(NamedParameterPointer<?> pointer)
    {
        return ParameterBuilder.parameter(pointer.getName());
    }

    /**
     * The type parameter ties the value to the pointer, so a pointer declared for one value type
     * cannot get another at compile time.
     */
    private static <V> ParameterBuilder p(NamedParameterPointer<V> pointer, V value)
    {
        return ParameterBuilder.parameter(pointer.getName()).setValue(value);
    }

    /**
     * Adds entities and attributes with their parameters to one model; an attribute goes to the
     * entity added last.
     */
    private static final class Model
    {
        /**
         * Both models use the same compatibility mode, so the comparison sees only the changes
         * made in configuration().
         */
        private final EntitiesModelBuilder entities = EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_23);
        private final ConfigurationModelBuilder configuration = ConfigurationModelBuilder.configurationModel(entities);
        /**
         * The entity added last. It stays null until entity() is first called, so attribute(),
         * standardAttributes() and field() must come after it.
         */
        private EntityBuilder entity;

        /**
         * Starts a new current entity and registers each entity-level parameter under the entity's
         * name.
         */
        void entity(String name, @Nullable String parent, ParameterBuilder... parameters)
        {
            entity = EntityBuilder.entity(name).setParent(parent);
            entities.add(entity);
            for (ParameterBuilder parameter : parameters)
            {
                configuration.add(name, null, parameter);
            }
        }

        /**
         * Adds a single-type attribute to the current entity and registers its parameters under
         * the entity and attribute names.
         */
        void attribute(String name, DataType type, ParameterBuilder... parameters)
        {
            entity.add(AttributeBuilder.attribute(name, DataTypeList.typeList(type), false));
            for (ParameterBuilder parameter : parameters)
            {
                configuration.add(entity.getName(), null, name, parameter);
            }
        }

        /**
         * The reference, version and deletion mark columns of a reference table.
         */
        void standardAttributes(String table)
        {
            attribute("_IDRRef", DataType.refSelf(table), marker(Parameters.ID));
            attribute("_Version", DataType.rowVersion(), marker(Parameters.ROWVERSION));
            attribute("_Marked", DataType.bool(), marker(Parameters.MARKED));
        }

        /**
         * A typed field of one type: a property of the metadata object with the given id.
         */
        void field(String name, UUID id, DataType type, ParameterBuilder... parameters)
        {
            // Only one of the three kinds can be true. A numeric type fills the numeric length and
            // precision, a string type fills the string length, and a ref type fills one RefInfo
            // with the target table's name. For _Fld10, numeric(10, 2), the numeric slots get its
            // length and precision and the string length stays 0.
            boolean numeric = type.getKind() == DataTypeKind.NUMERIC;
            boolean string = type.getKind() == DataTypeKind.STRING;
            boolean ref = type.getKind() == DataTypeKind.REF;
            DbFieldDomain domain = new DbFieldDomain(false, numeric, false, string,
                numeric ? type.getLength() : 0, numeric ? type.getPrecision() : 0, false,
                EnumSet.noneOf(DateFraction.class), string ? type.getLength() : 0, false,
                ref ? List.of(new DbFieldDomain.RefInfo(type.getRefTableName(), List.of())) : List.of(),
                ref, false, false, false, false, false, 0, false);
            // The attribute is added before its typed-field parameters, with the caller's own
            // parameters first.
            attribute(name, type, parameters);
            // Every field gets the typed-field marker, its metadata object id and the domain
            // worked out above, on top of the caller's parameters.
            for (ParameterBuilder parameter : List.of(marker(Parameters.TYPED_FIELD), p(Parameters.MD_OBJECT_ID, id),
                p(Parameters.DB_FIELD_DOMAIN, domain)))
            {
                configuration.add(entity.getName(), null, name, parameter);
            }
        }

        ConfigurationModel build()
        {
            return configuration.build();
        }
    }
}
