/*
 * Hands out connections; each openConnection call may fail with an IOException.
 */
package connection;

import java.io.IOException;

public interface ConnectionFactory {
    Connection openConnection() throws IOException;
}
