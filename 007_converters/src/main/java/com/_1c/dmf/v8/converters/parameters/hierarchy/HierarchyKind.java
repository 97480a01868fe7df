package com._1c.dmf.v8.converters.parameters.hierarchy;

/**
 * Определяет вид свойства "Вид иерархии" для справочника или плана счетов.
 */
public enum HierarchyKind {
    /**
     * Иерархия групп и элементов
     */
    FOLDERS_AND_ITEMS,
    /**
     * Иерархия элементов
     */
    ITEMS,
}
