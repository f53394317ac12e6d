package se.fennevik.util.db;

/**
 * This is a StringBuilder with special API for SQL.
 */
public class SQLBuilder {

	private final StringBuilder stringBuilder;

	public SQLBuilder() {
		stringBuilder = new StringBuilder();
	}

	public SQLBuilder(int capacity) {
		stringBuilder = new StringBuilder(capacity);
	}

	/**
	 *
	 * @param sql
	 *                is the initial sql content.
	 */
	public SQLBuilder(SQL sql) {
		stringBuilder = new StringBuilder(sql.getString());
	}

	public int length() {
		return stringBuilder.length();
	}

	public StringBuilder getStringBuilder() {
		return stringBuilder;
	}

	public SQLBuilder append(SQL sql) {
		stringBuilder.append(sql.getString());
		return this;
	}

	public SQLBuilder append(SQLBuilder sqlBuilder) {
		stringBuilder.append(sqlBuilder.stringBuilder);
		return this;
	}

	public SQLBuilder append(char ch) {
		stringBuilder.append(ch);
		return this;
	}

	public SQLBuilder delete(int start, int end) {
		stringBuilder.delete(start, end);
		return this;
	}

	public SQLBuilder deleteCharAt(int index) {
		stringBuilder.deleteCharAt(index);
		return this;
	}

	public SQLBuilder replace(int start, int end, SQL sql) {
		stringBuilder.replace(start, end, sql.getString());
		return this;
	}

	public int indexOf(SQL sql) {
		return stringBuilder.indexOf(sql.getString());
	}

	public SQLBuilder insert(int offset, SQL sql) {
		stringBuilder.insert(offset, sql.getString());
		return this;
	}

	/**
	 * Gets a pooled SQL.
	 *
	 * @return SQL from the current content. This is intern(), that is the same instance is used
	 *         when the content is the same.
	 */
	public SQL getSQL() {
		return SQL.getInstance(stringBuilder.toString());
	}

	/**
	 * @return SQL from the current content. This is newly created object, use this sparingly as
	 *         it does not benefit from memory pooling for duplicates.
	 */
	public SQL newSQL() {
		return SQL.newInstance(stringBuilder.toString());
	}

	@Override
	public String toString() {
		return stringBuilder.toString();
	}
}
