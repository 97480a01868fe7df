package com._1c.dmf.source.columns;

/**
 * Номер строки {@link com._1c.dmf.source.RowNumeratorSource нумерованного источника}.
 */
public final class RowNumber {

    public static final RowNumber INSTANCE = new RowNumber();

    private RowNumber() {
    }
}
