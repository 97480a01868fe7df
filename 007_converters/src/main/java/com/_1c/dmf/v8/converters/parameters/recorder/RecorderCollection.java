package com._1c.dmf.v8.converters.parameters.recorder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

/**
 * Коллекция объектов учета, которые являются регистраторами.
 */
public class RecorderCollection {

	/**
	 * Регистраторы.
	 */
	private Set<RecorderInfo> recorders;

	/**
	 * Получает регистраторы.
	 * @return Регистраторы.
	 */
	public Set<RecorderInfo> getRecorders() {
		// The returned set is immutable; callers cannot add or remove recorders through it.
		return this.recorders;
	}

	/**
	 * Создает коллекцию объектов учета, которые являются регистраторами.
	 * @param recorders Регистраторы.
	 */
	public RecorderCollection(Iterable<RecorderInfo> recorders) {

		Preconditions.checkNotNull(recorders, "recorders must not be null");

		// Copies into an immutable set, so later changes to the passed iterable are not seen.
		// Recorders equal by id and entity name collapse to one, and a null element throws
		// NullPointerException.
		this.recorders = ImmutableSet.copyOf(recorders);
	}

	/**
	 * Информация о регистраторе.
	 */
	public static class RecorderInfo {

		/**
		 * Идентификатор учетной записи в информационной базе.
		 * Это вид объекта в терминах репликации Microsoft SQL Server.
		 */
		private UUID id;

		/**
		 * Наименование объекта метаданных.
		 */
		private String entityName;

		/**
		 * Получает идентификатор учетной записи в информационной базе.
		 * Это вид объекта в терминах репликации Microsoft SQL Server.
		 * @return Идентификатор учетной записи в информационной базе.
		 */
		public UUID getId() {
			return this.id;
		}

		/**
		 * Получает наименование объекта метаданных.
		 * @return Наименование объекта метаданных.
		 */
		public String getEntityName() {
			return this.entityName;
		}

		/**
		 * Конструктор.
		 * @param id Идентификатор учетной записи в информационной базе.
		 * Это вид объекта в терминах репликации Microsoft SQL Server.
		 * @param entityName Наименование объекта метаданных.
		 */
		public RecorderInfo(UUID id, String entityName) {

			// Both fields are non-null after construction, and equals and hashCode rely on that.
			Preconditions.checkNotNull(id, "id must not be null");
			Preconditions.checkNotNull(entityName, "entityName must not be null");

			this.id = id;
			this.entityName = entityName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof RecorderInfo)) {
				return false;
			}

			RecorderInfo that = (RecorderInfo)o;

			// Identity is the pair of id and entity name; the same id under a different name is a
			// separate recorder.
			if (!this.id.equals(that.id)) {
				return false;
			}
			return this.entityName.equals(that.entityName);
		}

		@Override
		public int hashCode() {
			int result = this.id.hashCode();
			result = 31 * result + this.entityName.hashCode();
			return result;
		}

	}

}
