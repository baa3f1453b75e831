// Stand-in for xUtils 2 (com.lidroid.xutils), written for this app from its call sites.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** A query on one entity class: Selector.from(Type.class).where(column, op, value). */
public final class Selector {
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final List<String> OPERATORS = Arrays.asList(
			"=", "==", "!=", "<>", "<", "<=", ">", ">=", "LIKE", "NOT LIKE", "IS", "IS NOT");

	private final Class<?> entityType;
	private final StringBuilder where = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** Adds "column op ?" (joined with AND to any earlier condition); the value is bound, not inlined. */
	public Selector where(String column, String op, Object value) {
		if (!IDENTIFIER.matcher(column).matches()) {
			throw new IllegalArgumentException("bad column name: " + column);
		}
		String operator = op.trim().toUpperCase();
		if (!OPERATORS.contains(operator)) {
			throw new IllegalArgumentException("unsupported operator: " + op);
		}
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append('"').append(column).append("\" ");
		if (value == null) {
			boolean negated = operator.equals("!=") || operator.equals("<>") || operator.equals("IS NOT");
			where.append(negated ? "IS NOT NULL" : "IS NULL");
		} else {
			where.append(operator).append(" ?");
			args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
		}
		return this;
	}

	/** For DbUtils: the queried entity class. */
	public Class<?> getEntityType() {
		return entityType;
	}

	/** For DbUtils: the WHERE clause with "?" placeholders, or null for no condition. */
	public String getWhereClause() {
		return where.length() == 0 ? null : where.toString();
	}

	/** For DbUtils: the values bound to the placeholders, in order. */
	public String[] getWhereArgs() {
		return args.toArray(new String[0]);
	}
}
