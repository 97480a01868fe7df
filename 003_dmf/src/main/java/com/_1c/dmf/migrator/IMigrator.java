package com._1c.dmf.migrator;

import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.sqlframework.ISqlDataSource;

import java.util.List;

/**
 * Интерфейс для органиации миграции.
 */
public interface IMigrator {

	/**
	 * Создает файлы, необходимые для миграции. Создает таблицы для хранения данных на время миграции.
	 *
	 * @param dataSource
	 *            источник данных для подготовки файлов миграции
	 * @param model
	 *            модель, согласно которой создаются таблицы для работы с миграцией
	 */
	void createMigration(ISqlDataSource dataSource, MigrationModel model);

	/**
	 * Выполняет миграцию.
	 *
	 * @param dataSource
	 *            источник данных для выполнения миграции
	 * @return
	 *         результаты выполнения контрольных
	 */
	List<ControlResult> executeMigration(ISqlDataSource dataSource);

	/**
	 * Коммитит миграцию. Помечает таблицы как выполненные, удаляет лишние данные
	 * 
	 * @param dataSource
	 *            источник данных для выполнения миграции
	 */
	void commitMigration(ISqlDataSource dataSource);

	/**
	 * Откатывает миграцию. Восстанавливает данные из состояния, когда еще не было совершено ни одного коммита.
	 * Помечает таблицы как неуспешные
	 * 
	 * @param dataSource
	 *            источник данных для выполнения миграции
	 */
	void revertMigration(ISqlDataSource dataSource);

	/**
	 * Удаляет таблицы с операторами при ошибке преобразования.
	 */
	void deleteMigration(ISqlDataSource dataSource);
}
