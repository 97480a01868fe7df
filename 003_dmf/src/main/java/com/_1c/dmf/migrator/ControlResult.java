package com._1c.dmf.migrator;

import com._1c.dmf.model.ControlStaticInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Тип, содержащий данные одной сконвертированной контрольной
 */
public class ControlResult {
	private final ControlStaticInfo staticInfo;
	/**
	 * Each inner list is one row of data for the control.
	 */
	private final ImmutableList<ImmutableList<Object>> data;

	/**
	 * Создает новый {@link ControlResult} с указанными статической информацией и данными.
	 *
	 * @param staticInfo
	 *            статическая информация о контрольной
	 * @param data
	 *            строки данных по контрольной
	 * @return
	 *         созданный {@link ControlResult}
	 */
	public static ControlResult controlResult(ControlStaticInfo staticInfo, ImmutableList<ImmutableList<Object>> data) {
		return new ControlResult(staticInfo, data);
	}

	private ControlResult(ControlStaticInfo staticInfo, ImmutableList<ImmutableList<Object>> data) {
		// Null arguments fail here with NullPointerException, so the getters never return null.
		Preconditions.checkNotNull(staticInfo, "staticInfo must not be null");
		Preconditions.checkNotNull(data, "data must not be null");
		this.staticInfo = staticInfo;
		this.data = data;
	}

	/**
	 * Получает статическую информацию о контрольной
	 *
	 * @return
	 *         {@link ControlStaticInfo}
	 */
	public ControlStaticInfo getStaticInfo() {
		return staticInfo;
	}

	/**
	 * Получает строки данных по контрольной
	 *
	 * @return
	 *         Строки данных
	 */
	public ImmutableList<ImmutableList<Object>> getData() {
		return data;
	}
}
