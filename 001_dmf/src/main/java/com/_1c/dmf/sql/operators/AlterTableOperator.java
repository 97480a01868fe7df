/*
 * Holds one ALTER TABLE request: the target table plus an ordered list of actions, each pairing a
 * kind with the name of the column, constraint or index it affects. Instances are built inside
 * this package; SqlOperators.alterTable either wraps a single action with ImmutableList.of or
 * copies a list with ImmutableList.copyOf. Either way, the list getActions returns cannot be
 * modified and holds no null elements.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Изменение таблицы списком действий.
 */
public class AlterTableOperator extends SqlOperator {

    private final SqlIdentifier tableName;
    /**
     * The factory accepts an empty list and makes no check on its size.
     */
    private final List<AlterTableAction> actions;

    AlterTableOperator(SqlIdentifier tableName, List<AlterTableAction> actions) {
        this.tableName = tableName;
        this.actions = actions;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public List<AlterTableAction> getActions() {
        return actions;
    }

    /**
     * Действие над колонкой, ограничением или индексом таблицы.
     */
    public static class AlterTableAction {

        /**
         * Вид действия.
         */
        public enum Kind {
            ADD_COLUMN,
            DROP_COLUMN,
            DROP_CONSTRAINT,
            /**
             * Пометить индекс как кластерный (только PostgreSQL).
             */
            CLUSTER_ON
        }

        private final Kind kind;
        private final SqlIdentifier name;
        /**
         * SqlOperators.addColumn rejects a null definition with NullPointerException.
         */
        private final String definition;

        AlterTableAction(Kind kind, SqlIdentifier name, @Nullable String definition) {
            this.kind = kind;
            this.name = name;
            this.definition = definition;
        }

        public Kind getKind() {
            return kind;
        }

        public SqlIdentifier getName() {
            return name;
        }

        /**
         * @return определение добавляемой колонки, {@code null} для других действий
         */
        @Nullable
        public String getDefinition() {
            return definition;
        }
    }
}
