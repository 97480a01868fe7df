package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Представляет собой таблицу соответствия имен временных таблиц на сервере именам в модели миграции и их прообразам в
 * момент первого коммита.
 */
public class TableCommitMap {

	private final ImmutableMap<SqlIdentifier, SqlIdentifier> tableNamesMap;

	/**
	 * Создает новый {@link TableCommitMap} с именами таблиц.
	 *
	 * @param namesMap
	 *            список имен таблиц в формате [имя таблицы/реальное имя] 1, 2, 3, 4.., где на нечетных местах имена
	 *            таблиц на сервере, на четных - реальные имена таблиц после первого коммита.
	 * @return
	 *         {@link TableCommitMap}
	 */
	public static TableCommitMap tableCommitMap(SqlIdentifier... namesMap) {
		// An odd count would leave a name without its pair, so it is rejected with
		// IllegalArgumentException.
		Preconditions.checkArgument(namesMap.length % 2 == 0);
		ImmutableMap.Builder<SqlIdentifier, SqlIdentifier> map = ImmutableMap.builder();
		for (int i = 0; i < namesMap.length; i += 2) {
			// Arguments are read in pairs: (a, b, c, d) maps a to b and c to d. A repeated server
			// name makes build() throw IllegalArgumentException.
			map.put(namesMap[i], namesMap[i+1]);
		}
		return tableCommitMap(map.build());
	}

	/**
	 * Создает новый {@link TableCommitMap} с именами таблиц.
	 *
	 * @param tableNamesMap
	 *            Карта в формате имя таблицы/реальное имя
	 * @return
	 *         {@link TableCommitMap}
	 */
	public static TableCommitMap tableCommitMap(Map<SqlIdentifier, SqlIdentifier> tableNamesMap) {
		// The argument is copied into an immutable map, so later changes to it do not affect this
		// instance. Null keys or values are rejected.
		return new TableCommitMap(ImmutableMap.copyOf(tableNamesMap));
	}

	private TableCommitMap(ImmutableMap<SqlIdentifier, SqlIdentifier> tableNamesMap) {
		this.tableNamesMap = tableNamesMap;
	}

	/**
	 * Получает после-коммитное имя таблицы по до-коммитному
	 * 
	 * @param beforeCommitName
	 *            имя таблицы до коммита
	 * @return имя таблицы после коммита. Если не найдено соответствие - возвращается до-коммитное имя.
	 */
	public SqlIdentifier getAfterCommitName(SqlIdentifier beforeCommitName) {
		// Names without a mapping pass through unchanged.
		return tableNamesMap.getOrDefault(beforeCommitName, beforeCommitName);
	}

}
