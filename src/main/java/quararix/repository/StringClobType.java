/*
 * Maps a Java String to a CLOB column as a Hibernate UserType. Reads gather the column's character
 * stream into one string, and writes send the string as a character stream or as a typed NULL.
 * Each session-taking Hibernate method delegates to a session-free overload, which JDBC code such
 * as the operation log calls directly. Strings are immutable, so copying, caching and merging all
 * hand back the value itself.
 */
package quararix.repository;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate user type storing a long string in a CLOB column; the upgrade tasks use it directly
 * on JDBC statements too.
 */
public class StringClobType implements UserType {

	public int[] sqlTypes() {
		return new int[] { Types.CLOB };
	}

	public Class<?> returnedClass() {
		return String.class;
	}

	/**
	 * Null is equal only to null.
	 */
	public boolean equals(Object x, Object y) {
		return x == null ? y == null : x.equals(y);
	}

	public int hashCode(Object x) {
		return x == null ? 0 : x.hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
			throws SQLException {
		return nullSafeGet(rs, names, owner);
	}

	/**
	 * The text of the CLOB column names[0], or null.
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		// A null reader stands for SQL NULL and gives null. An empty CLOB gives a reader at end of
		// stream, and so the empty string.
		Reader reader = rs.getCharacterStream(names[0]);
		if (reader == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int count;
			// Reads chunks of up to 4096 chars until read returns -1. For example, 10000 chars
			// arrive as 4096, 4096 and 1808. An IOException is rethrown as HibernateException.
			while ((count = reader.read(buffer)) > 0) {
				text.append(buffer, 0, count);
			}
			reader.close();
		} catch (IOException e) {
			throw new HibernateException(e);
		}
		return text.toString();
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
			throws SQLException {
		nullSafeSet(st, value, index);
	}

	/**
	 * Sets parameter index to the string value as a CLOB, or to NULL.
	 */
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.CLOB);
		} else {
			String text = (String) value;
			// The length given is the string's char count, for example 5 for "hello", which the
			// driver takes as the stream length.
			st.setCharacterStream(index, new StringReader(text), text.length());
		}
	}

	public Object deepCopy(Object value) {
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) {
		return original;
	}
}
