/*
 * Creates an embedded Derby database under the user's home directory and, when the nfc_logger
 * table is missing, creates it with indexes on serial number and read time. createDB opens the
 * connection, runs the setup and closes again, and the connection and statement fields carry state
 * between those steps. Every failure is swallowed, so callers get no sign of whether setup worked.
 */
package com.velnoren.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil {
	
	private Connection connection;
	private Statement statement;
	
	/**
	 * label_id is assigned by the database, starting at 1001; each row holds the logger data as up
	 * to 4096 bytes.
	 */
	private final String createNfcLogger = 
			"create table nfc_logger(" +
				"    label_id bigint not null generated always as identity (start with 1001, increment by 1), " +
				"    serial_number varchar(12) not null, " +
				"    read_time  timestamp not null,\n" +
				"    logger_blob varchar(4096) for bit data not null, " +
				"    constraint primary_key primary key (label_id) )";
	
	private final String createSerialNumberIndex = "create index serial_number_idx on nfc_logger (serial_number)";
			
	private final String createReadTimeIndex = "create index read_time_idx on nfc_logger (read_time)";
				
	public void createDB() {
		createConnection();
		createTablesAndIndexes();
		closeConnection();
	}
	
	private void createTablesAndIndexes() {
		try {
			statement = connection.createStatement();
			// If creating the table throws, the exception leaves the block and the indexes are not
			// attempted.
			if (!isTablesExists()) {
				statement.executeUpdate(createNfcLogger);
				statement.executeUpdate(createSerialNumberIndex);
				statement.executeUpdate(createReadTimeIndex);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private String getDbURL() {
		String userHome = System.getProperty("user.home");
		// create=true makes Derby create the database on the first connect.
		return "jdbc:derby:" + userHome + "/emersonnfcdb;create=true";
	}

	private boolean isTablesExists() {
		String query = "select count(*) from nfc_logger";
		boolean result = false;
		
		try {
			statement = connection.createStatement();
			// Any exception, not only a missing table, makes this return false.
			statement.executeQuery(query);
			result = true;
		} catch (Exception e) {
			// table does not exist
		}
		
		return result;
	}
	
	private void createConnection() {
		try {
			// Loading the embedded driver registers it with DriverManager before the connection is
			// requested.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
			connection = DriverManager.getConnection(getDbURL());
		} catch (Exception e) {
			// do nothing
		}
	}

	private void closeConnection() {
		try {
			
			// The null checks cover a failed connect, where no statement was ever made.
			if (statement != null) statement.close();
			if (connection != null) connection.close();
		} catch (SQLException e) {
			// do nothing
		}
	}
}
