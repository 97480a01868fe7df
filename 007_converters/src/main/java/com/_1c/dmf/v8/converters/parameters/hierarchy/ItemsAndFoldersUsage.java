package com._1c.dmf.v8.converters.parameters.hierarchy;

/**
 * Это перечисление представляет информацию об использовании групп и элементов (Справочник.ИспользованиеГруппИЭлементов)
 */
public enum ItemsAndFoldersUsage {
    /**
     * Says whether something applies to items, folders or both.
     */
    FOR_ITEM,
    FOR_FOLDER,
    FOR_BOTH
}
