/*
 * Runs the prepared-statement wrapper against an in-memory H2 database behind a c3p0 pool. Through
 * PStmt it performs inserts with generated keys, an update, a query and a refused insert. It then
 * checks the per-statement statistics that PStmt.logStatsCsv writes to the PStmtCommon logger. A
 * handler collects those lines; it is attached just before the stats are logged and removed in
 * finally, when the pool is also closed.
 */
package se.fennevik.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.mchange.v2.c3p0.ComboPooledDataSource;

class PStmtTest {

	@Test
	void insertUpdateQueryAndStatsOnPooledH2() throws Exception {
		ComboPooledDataSource pool = new ComboPooledDataSource();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open.
		pool.setJdbcUrl("jdbc:h2:mem:pstmt;DB_CLOSE_DELAY=-1");
		pool.setInitialPoolSize(1);
		pool.setMinPoolSize(1);
		List<String> csv = new ArrayList<>();
		Handler handler = new Handler() {
			@Override public void publish(LogRecord r) { csv.add(r.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger statsLog = Logger.getLogger(PStmtCommon.class.getName());
		try (Connection con = pool.getConnection()) {
			con.createStatement().execute("CREATE TABLE acct(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), qty INT)");
			// The two fragments are joined into "INSERT INTO acct(name, qty) VALUES (?, ?)".
			SQL insert = new SQLBuilder(SQL.getInstance("INSERT INTO acct(name, qty) ")).append(SQL.getInstance("VALUES (?, ?)")).getSQL();
			for (int i = 1; i <= 2; i++) {
				// A fresh PStmt is made for each row with the same SQL, so its statistics add up
				// to two instances and two executions.
				PStmt ps = PStmt.newInstance(con, insert, Statement.RETURN_GENERATED_KEYS);
				ps.get().setString(1, "n" + i);
				ps.get().setInt(2, 10 * i);
				// The return value is the update count of one row. The generated ids are 1 and 2
				// because the table starts empty.
				assertEquals(1, ps.executeUpdate().getReturnValue());
				ResultSet keys = ps.get().getGeneratedKeys();
				assertTrue(keys.next());
				assertEquals(i, keys.getInt(1));
				ps.close();
			}
			// n2 had qty 20, so adding 5 gives the 25 read back from the second row.
			PStmt update = PStmt.newInstance(con, SQL.getInstance("UPDATE acct SET qty = qty + ? WHERE name = ?"));
			update.get().setInt(1, 5);
			update.get().setString(2, "n2");
			assertEquals(1, update.executeUpdate().getReturnValue());
			update.close();
			PStmt query = PStmt.newInstance(con, SQL.newInstance("SELECT name, qty FROM acct ORDER BY id"));
			QueryResult result = query.executeQuery();
			ResultSet rs = result.getResultSet();
			assertTrue(rs.next());
			assertEquals("n1", rs.getString(1));
			assertTrue(rs.next());
			assertEquals(25, rs.getInt(2));
			assertTrue(result.getExecutionTime() > 0);
			query.close();

			// a statement the database refuses throws its exception and counts no execution
			PStmt dup = PStmt.newInstance(con, SQL.getInstance("INSERT INTO acct(id, name, qty) VALUES (?, ?, ?)"));
			// Id 1 already exists, so the primary key makes this insert fail.
			dup.get().setInt(1, 1);
			dup.get().setString(2, "x");
			dup.get().setInt(3, 0);
			assertThrows(SQLException.class, dup::executeUpdate);
			dup.close();

			// The handler is attached only now, so it sees just the stats lines.
			statsLog.addHandler(handler);
			PStmt.logStatsCsv();
		} finally {
			statsLog.removeHandler(handler);
			pool.close();
		}
		// instances,instancesAcc,lastExecuted,executionTimeAcc,executionCount,...,opText,shortTextLength,shortText
		assertTrue(csv.stream().anyMatch(l -> l.matches("PStmt stats csv: 0,2,\\d+,\\d+,2,\\d+,INSERT,27,\"INSERT INTO acct\\(name, qty\\)\"")), csv::toString);
		// The refused insert shows one instance with zero timing and count fields, and the update
		// shows one execution.
		assertTrue(csv.stream().anyMatch(l -> l.matches("PStmt stats csv: 0,1,0,0,0,0,INSERT,.*")), csv::toString);
		assertTrue(csv.stream().anyMatch(l -> l.matches("PStmt stats csv: 0,1,\\d+,\\d+,1,\\d+,UPDATE,.*")), csv::toString);
	}
}
