package com._1c.dmf.v8.converters.entities.parameterholders;

import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.query.Query;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Static factories for row source parameter holders. Every fromQuery overload ends in the
 * four-argument one, so defaults are decided only there.
 */
public final class ParameterHolders {

	/**
	 * Create row source parameter holder based on entity.
	 * Virtual row source will source this entity as base.
	 *
	 * @param entityParameterHolder entity parameter holder
	 * @return row source parameter holder
	 */
	public static IRowSourceParameterHolder fromEntity(IEntityParameterHolder entityParameterHolder) {
		return new EntityReferenceRowSourceParameterHolder(entityParameterHolder);
	}

	/**
	 * Creates row source parameter holder for query
	 *
	 * @param entityParameterHolder parameter holder of source entity predicates will be used for
	 * @param query sql query. The query's ItemCollectionRoot will see source attributes.
	 * @param parentRefColumnName optional query's column name contains reference to source entity
	 * @param additionalParametersMap Each parameter name in in this map contains corresponding by name attribute.
	 *  This parameter is used for parameter override on query result:<pre>
	 * additionalParametersMap=(someAttribute -&gt; (parameter1 -&gt; val1, parameter2-&gt;val2))<br>
	 * if:
	 * query = (select someAttribute.parameter1 as newAttribute, someAttribute2 from SomeAbstractTable)<br>
	 * then result will be such a parameter holder:
	 * newAttribute:(parameter1:val1, parameter2:val2)
	 * someAttribute2:(ParentPredicate.Default)
	 */
	public static IRowSourceParameterHolder fromQuery(IEntityParameterHolder entityParameterHolder, Query query,
			@Nullable String parentRefColumnName,
			Map<String, ParameterCollection> additionalParametersMap
	) {
		// The map is copied, so later changes to the caller's map do not reach the holder;
		// ImmutableMap.copyOf rejects null keys and values.
		return new EntityAssociatedQueryRowSourceParameterHolder(
				entityParameterHolder,
				query,
				parentRefColumnName,
				ImmutableMap.copyOf(additionalParametersMap)
		);
	}

	/**
	 * Creates row source parameter holder for query without override of parent object reference column name
	 * and without additional parameters map
	 *
	 * @param entityParameterHolder parameter holder of source entity predicates will be used for
	 * @param query sql query. The query's ItemCollectionRoot will see source attributes.
	 * @return row source parameter holder
	 * @see ParameterHolders#fromQuery(IEntityParameterHolder, Query, Map)
	 * @see ParameterHolders#fromQuery(IEntityParameterHolder, Query, String, Map)
	 */
	public static IRowSourceParameterHolder fromQuery(IEntityParameterHolder entityParameterHolder, Query query) {
		// Goes through the three-argument overload, which supplies a null parent reference column
		// name.
		return fromQuery(entityParameterHolder, query, Collections.emptyMap());
	}

	/**
	 * Creates row source parameter holder for query with additional parameters map
	 * without override of parent object reference column name
	 *
	 * @param entityParameterHolder parameter holder of source entity predicates will be used for
	 * @param query sql query. The query's ItemCollectionRoot will see source attributes.
	 * @param additionalParametersMap Each parameter name in in this map contains corresponding by name attribute.
	 * This parameter is used for parameter override on query result:<pre>
	 * additionalParametersMap=(someAttribute -&gt; (parameter1 -&gt; val1, parameter2-&gt;val2))<br>
	 * if:
	 * query = (select someAttribute.parameter1 as newAttribute, someAttribute2 from SomeAbstractTable)<br>
	 * then result will be such a parameter holder:
	 * newAttribute:(parameter1:val1, parameter2:val2)
	 * someAttribute2:(ParentPredicate.Default)
	 * @return row source parameter holder
	 * @see ParameterHolders#fromQuery(IEntityParameterHolder, Query, String, Map)
	 */
	public static IRowSourceParameterHolder fromQuery(IEntityParameterHolder entityParameterHolder, Query query,
			Map<String, ParameterCollection> additionalParametersMap
	) {
		// A null column name means the parent reference column is not overridden.
		return fromQuery(entityParameterHolder, query, null, additionalParametersMap);
	}

	/**
	 * Creates row source parameter holder for query with override of parent object reference column name
	 * without additional parameters map
	 *
	 * @param entityParameterHolder parameter holder of source entity predicates will be used for
	 * @param query sql query. The query's ItemCollectionRoot will see source attributes.
	 * @param parentRefColumnName optional query's column name contains reference to source entity
	 * @return row source parameter holder
	 * @see ParameterHolders#fromQuery(IEntityParameterHolder, Query, String, Map)
	 */
	public static IRowSourceParameterHolder fromQuery(IEntityParameterHolder entityParameterHolder, Query query,
			String parentRefColumnName
	) {
		// An empty map means no parameter overrides on the query result.
		return fromQuery(entityParameterHolder, query, parentRefColumnName, Collections.emptyMap());
	}

	/**
	 * Attributes to additional parameters map
	 */
	public static
	Collector<Attribute, ?, Map<String, ParameterCollection>> toAdditionalParametersMap(
			ConfigurationModel configurationModel
	) {
		// Collectors.toMap throws IllegalStateException on two attributes with the same name.
		return Collectors.toMap(Attribute::getName, configurationModel::getParameters);
	}
}
