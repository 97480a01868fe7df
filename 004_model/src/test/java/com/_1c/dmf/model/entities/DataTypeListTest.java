/*
 * Checks three rules of DataTypeList. Union widens each type kind that both lists hold and keeps
 * any kind that only one list holds. isAssignableFrom compares each source type with the target's
 * type of the same kind. A list may hold at most one type of each kind. The expected values show
 * the widening rules by example.
 */
package com._1c.dmf.model.entities;

import static com._1c.dmf.model.entities.DataType.binary;
import static com._1c.dmf.model.entities.DataType.bool;
import static com._1c.dmf.model.entities.DataType.numeric;
import static com._1c.dmf.model.entities.DataType.refOne;
import static com._1c.dmf.model.entities.DataType.refSelf;
import static com._1c.dmf.model.entities.DataType.string;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.DataTypeList.union;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataTypeListTest {

	@Test
	void unionWidensEachKindAndKeepsTheOthers() {
		// Numeric union example: numeric(5,2) has 3 digits before the point and scale 2, while
		// numeric(10,0) has 10 digits and scale 0. The larger of each part, 10 and 2, gives
		// numeric(12,2). The two strings give length 25 with the true flag. bool and binary each
		// appear in only one list, so both are kept.
		DataTypeList first = typeList(string(10, false), numeric(5, 2), refOne("Goods"), bool());
		DataTypeList second = typeList(string(25, true), numeric(10, 0), refOne("Goods"), binary(4, false));

		assertEquals(typeList(string(25, true), numeric(12, 2), refOne("Goods"), bool(), binary(4, false)),
				union(first, second));
		assertEquals(second, union(typeList(), second));
		// A length of 0 wins over 10 in a union, and the next test shows that string(0, true) does
		// not fit into a length of 10.
		assertEquals(typeList(string(0, false)), union(typeList(string(10, false)), typeList(string(0, false))));
		// refSelf and refOne of the same table union to refOne. References to two different tables
		// widen to RefType.ANY, which has a null table name.
		assertEquals(typeList(refOne("Goods")), union(typeList(refSelf("Goods")), typeList(refOne("Goods"))));
		DataType refAny = union(typeList(refOne("Goods")), typeList(refOne("Units"))).getSingleType();
		assertEquals(RefType.ANY, refAny.getRefType());
		assertEquals(null, refAny.getRefTableName());
	}

	@Test
	void isAssignableFromChecksEveryTypeAgainstTheTypeOfItsKind() {
		DataTypeList target = typeList(string(10, false), numeric(7, 2), refOne("Goods"));

		// numeric(5,2) fits into numeric(7,2) because 3 ≤ 5 digits before the point and scale 2 ≤
		// 2. numeric(6,0) fails with 6 > 5 digits before the point, and numeric(3,3) fails with
		// scale 3 > 2. string(10, true) is still accepted into string(10, false).
		assertTrue(target.isAssignableFrom(typeList(string(10, true), numeric(5, 2))));
		assertTrue(target.isAssignableFrom(typeList(numeric(3, 0), refSelf("Goods"))));
		assertFalse(target.isAssignableFrom(typeList(string(11, false))), "longer string");
		assertFalse(target.isAssignableFrom(typeList(string(0, true))), "unlimited string");
		assertFalse(target.isAssignableFrom(typeList(numeric(6, 0))), "more digits before the point");
		assertFalse(target.isAssignableFrom(typeList(numeric(3, 3))), "more digits after the point");
		assertFalse(target.isAssignableFrom(typeList(refOne("Units"))), "other table");
		assertFalse(target.isAssignableFrom(typeList(bool())), "kind the target lacks");

		// An ANY reference accepts a reference to any table, but it cannot be assigned to a
		// reference to one table.
		DataType refAny = union(typeList(refOne("A")), typeList(refOne("B"))).getSingleType();
		assertTrue(typeList(refAny, string(0, true)).isAssignableFrom(typeList(refOne("Units"), string(1000, true))));
		assertFalse(typeList(refOne("A")).isAssignableFrom(typeList(refAny)), "any reference into one table");
	}

	@Test
	void typeListHoldsOneTypeOfEachKind() {
		DataTypeList list = typeList(numeric(5), string(3, true));

		assertTrue(list.hasOnlyTypes(DataTypeKind.STRING, DataTypeKind.NUMERIC, DataTypeKind.BOOLEAN));
		assertFalse(list.hasOnlyTypes(DataTypeKind.STRING));
		assertEquals(numeric(5), list.getType(DataTypeKind.NUMERIC));
		assertThrows(IllegalArgumentException.class, () -> list.getType(DataTypeKind.REF));
		// getSingleType throws IllegalStateException when the list holds two types. A second
		// numeric type in one list throws IllegalArgumentException at construction.
		assertThrows(IllegalStateException.class, list::getSingleType);
		assertThrows(IllegalArgumentException.class, () -> typeList(numeric(5), numeric(6)));
	}
}
