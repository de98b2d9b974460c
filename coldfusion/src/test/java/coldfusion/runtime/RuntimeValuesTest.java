/*
 * Checks two runtime behaviours: a serialized ImqTableWrapper is expected to come back as an
 * imqTable with the same columns, rows and row count once a BootstrapClassLoader instance is
 * installed, and CFBigDecimal and CFBigInteger are expected to print the exact text they were
 * built from while comparing by numeric value.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.sql.imq.imqTable;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RuntimeValuesTest {

    @Test
    void wrapperReadBackUnderBootstrapLoaderBecomesImqTable() throws Exception {
        ImqTableWrapper w = new ImqTableWrapper();
        w.setCol_names(new String[] {"id", "name"});
        w.setRowVector(new ArrayList<>(List.of("1", "a")));
        w.setRow_count(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(w);
        }
        // The bootstrap loader is installed only after writing and before reading, and the
        // previous instance is restored in finally so later tests keep the loader they had.
        BootstrapClassLoader prev = BootstrapClassLoader.instance();
        BootstrapClassLoader.setInstance(
                new BootstrapClassLoader(new URL[0], getClass().getClassLoader(), new Properties(), null));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            imqTable t = (imqTable) in.readObject();
            assertArrayEquals(new String[] {"id", "name"}, t.colNames);
            assertEquals(List.of("1", "a"), t.rows);
            assertEquals(1, t.rowCount);
        } finally {
            BootstrapClassLoader.setInstance(prev);
        }
    }

    @Test
    void numbersKeepTheTextTheyWereMadeFrom() {
        CFNumber d = new CFBigDecimal("1.50");
        CFNumber i = new CFBigInteger("+007");
        assertEquals("1.50", d.toString());
        // compareTo is used because BigDecimal.equals also compares scale: 1.50 has scale 2 and
        // 1.5 has scale 1, so equals would fail while compareTo gives 0.
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) d));
        assertEquals("+007", i.toString());
        // BigInteger.equals succeeds here only if i is a BigInteger with value 7, even though its
        // text keeps the sign and leading zeros.
        assertEquals(BigInteger.valueOf(7), i);
    }
}
