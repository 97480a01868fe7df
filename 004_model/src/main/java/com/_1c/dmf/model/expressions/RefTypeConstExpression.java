package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * The table a reference points to, by its name, stored as the four-byte table tag of a reference
 * to any table.
 */
public final class RefTypeConstExpression extends ConstExpression {

    private final String referenceName;

    RefTypeConstExpression(String referenceName) {
        Preconditions.checkNotNull(referenceName, "referenceName must not be null");
        this.referenceName = referenceName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public DataTypeList getTypes() {
        return DataTypeList.typeList(DataType.binary(4, false));
    }

    @Override
    List<?> parts() {
        return Collections.singletonList(referenceName);
    }
}
