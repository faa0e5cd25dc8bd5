// Part of the backend stand-in (see Backend): the server's copy of the word libraries is the app's bundled word
// database (src/main/res/raw/dianbao, an SQLite file), read here through SQLite's JDBC driver (sqlite-jdbc): the
// libraries of each word and the units of each book, from the table wordlibrary.
package backend;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class WordDatabase {
    private static Connection open(File path) throws SQLException {
        Properties readOnly = new Properties();
        readOnly.setProperty("open_mode", "1"); // SQLITE_OPEN_READONLY
        return DriverManager.getConnection("jdbc:sqlite:" + path.getPath(), readOnly);
    }

    /** The libraries each word of the database stands in, comma-separated in the order of its rows. */
    public static Map<String, String> libraries(File path) throws SQLException {
        Map<String, String> libraries = new LinkedHashMap<>();
        try (Connection db = open(path); ResultSet rows = db.createStatement().executeQuery("SELECT word, library FROM wordlibrary")) {
            while (rows.next())
                libraries.merge(rows.getString(1), rows.getString(2), (a, b) -> a + "," + b);
        }
        return libraries;
    }

    /** How many units a book of a library has: its highest unit (0 for a book the database lacks). */
    public static int units(File path, String library, String book) throws SQLException {
        try (Connection db = open(path); PreparedStatement query = db.prepareStatement("SELECT max(unit) FROM wordlibrary WHERE library = ? AND book = ?")) {
            query.setString(1, library);
            query.setString(2, book);
            try (ResultSet row = query.executeQuery()) {
                return row.next() ? row.getInt(1) : 0;
            }
        }
    }
}
